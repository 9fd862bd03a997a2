// Stands in for the Simple.TV cloud services (service directory, system, content, tune, schedule and the pub/sub
// event service) and for the customers' media servers (ping, HLS streams, images), on the loopback of this machine,
// so that the app's own code can run against it. Plain JDK, one file:
//     java stubs/server/SimpleTvServer.java [port (80)] [data file (stubs/server/data.tsv)]
// The app finds the directory at http://directory.example/ (tv.simple.api.Constants.ENDPOINTS) when its JVM resolves
// host names through -Djdk.net.hosts.file=stubs/hosts; the directory hands out http://127.0.0.1:<port>/<service>.
// Answers follow the data file and what the app asked before; the wire values are those of tv.simple.config.Constants.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SimpleTvServer {
	static final long T0 = 1704067200L; // 2024-01-01T00:00:00Z, where the loop of every channel starts
	static final int SLOT = 1800, DAYS14 = 672 * SLOT;
	static final DateTimeFormatter ISO = fmt("yyyy-MM-dd'T'HH:mm:ss'Z'"), TRANGE = fmt("yyyyMMddHHmmss"), STAMP = fmt("yyyyMMddHHmm");
	static final String JSON = "application/json", XML = "text/xml";
	static final Object[] OK = { 200, JSON, "{}" }, NOT_FOUND = { 404, JSON, "{}" };

	record Account(String email, String password, List<String> servers) {}
	record Category(String id, String name) {}
	record Episode(String id, Integer season, Integer number, String title, String description) {}
	record Source(String id, String name, String channel, String station, boolean hd, List<Show> loop) {}
	static class Show { String id, category, title, description; int slots; final List<Episode> episodes = new ArrayList<>(); }
	record Airing(Source source, Show show, long cycle, long start) {
		Episode episode() { return show.episodes.get((int) Math.floorMod(cycle, show.episodes.size())); }
		boolean isNew() { return Math.floorMod(cycle, show.episodes.size()) == 0; }
		int duration() { return show.slots * SLOT; }
		long end() { return start + duration(); }
		String id() { return "I-" + source.id + "-" + STAMP.format(Instant.ofEpochSecond(start)); }
	}
	// A recording of a media server: "Record" turns InRecord while the show airs and Library once it has ended
	static class Rec {
		final Airing airing; String state; boolean series; int position, recorded;
		Rec(Airing airing, String state) { this.airing = airing; this.state = state; }
	}
	static class Server {
		String id, name, model; int tuners, guardStart = 60, guardEnd = 120; boolean local, premium, unbound, silent;
		final Map<String, Rec> recs = new LinkedHashMap<>();
		final Map<String, String[]> rules = new HashMap<>(); // show id -> RecordAction, LockSourceId, ScheduleOnlyHd
	}

	// What the data file holds, and the state of the media servers
	static class Data {
		final List<Account> accounts = new ArrayList<>();
		final List<Category> categories = new ArrayList<>();
		final List<Source> sources = new ArrayList<>();
		final Map<String, Show> shows = new LinkedHashMap<>();
		final Map<String, Server> servers = new LinkedHashMap<>();
		long listed; // how far ahead of now the guide knows what airs (s)

		Data(Path file) throws IOException {
			long now = now();
			for (String line : Files.readAllLines(file)) {
				String[] f = line.split("\t");
				switch (line.startsWith("#") ? "" : f[0]) {
					case "listings" -> listed = Long.parseLong(f[1]) * 86400;
					case "category" -> categories.add(new Category(f[1], f[2]));
					case "show" -> {
						Show h = new Show();
						h.id = f[1]; h.category = f[2]; h.slots = Integer.parseInt(f[3]); h.title = f[4]; h.description = f[5];
						shows.put(h.id, h);
					}
					case "episode" -> shows.get(f[1]).episodes.add(new Episode(f[2], number(f[3]), number(f[4]), f[5], f[6]));
					case "source" -> sources.add(new Source(f[1], f[2], f[3], f[4], f[5].equals("HD"), Arrays.stream(f[6].split(" ")).map(shows::get).toList()));
					case "mediaserver" -> {
						Server m = new Server();
						m.id = f[1]; m.name = f[2]; m.model = f[3]; m.tuners = Integer.parseInt(f[4]); m.local = f[5].equals("local");
						servers.put(m.id, m);
					}
					case "account" -> accounts.add(new Account(f[1], f[2], List.of(f).subList(3, f.length)));
					case "recorded" -> {
						List<Airing> past = airings(now - DAYS14, now).stream().filter(a -> a.show.id.equals(f[2]) && a.end() <= now).toList();
						for (Airing a : past.subList(Math.max(0, past.size() - Integer.parseInt(f[3])), past.size())) {
							servers.get(f[1]).recs.put(a.id(), new Rec(a, "Library"));
						}
					}
					default -> {}
				}
			}
		}

		List<Airing> airings(long from, long to) {
			List<Airing> out = new ArrayList<>();
			to = Math.min(to, now() + listed);
			for (Source s : sources) {
				long length = s.loop.stream().mapToInt(h -> h.slots).sum() * (long) SLOT;
				for (long cycle = Math.floorDiv(from - T0, length); T0 + cycle * length < to; cycle++) {
					long start = T0 + cycle * length;
					for (Show h : s.loop) {
						Airing a = new Airing(s, h, cycle, start);
						if (a.start < to && a.end() > from) out.add(a);
						start = a.end();
					}
				}
			}
			out.sort(Comparator.comparingLong(Airing::start));
			return out;
		}

		Airing airing(String id) {
			try {
				long t = LocalDateTime.parse(id.substring(id.lastIndexOf('-') + 1), STAMP).toEpochSecond(ZoneOffset.UTC);
				return airings(t, t + 1).stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	final Path file;
	final String base;
	volatile Data data;

	SimpleTvServer(Path file, int port) throws IOException {
		this.file = file;
		base = "http://127.0.0.1:" + port;
		data = new Data(file);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		SimpleTvServer stub = new SimpleTvServer(Path.of(args.length > 1 ? args[1] : "stubs/server/data.tsv"), port);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		http.createContext("/", stub::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		System.out.println("Simple.TV stand-in on " + stub.base);
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), UTF_8);
			if (path.startsWith("/event/")) {
				pubsub(x, path, body);
				return;
			}
			String method = Optional.ofNullable(x.getRequestHeaders().getFirst("X-RSSINC-HTTP-METHOD-OVERRIDE")).orElse(x.getRequestMethod());
			Object[] r;
			synchronized (this) {
				r = answer(method, path, query(x.getRequestURI().getRawQuery()), x.getRequestHeaders().getFirst("Authorization"));
			}
			send(x, (int) r[0], (String) r[1], r[2] instanceof byte[] b ? b : r[2].toString().getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, JSON, "{}".getBytes(UTF_8));
		} finally {
			x.close();
		}
	}

	Object[] answer(String method, String path, Map<String, String> q, String authorization) throws IOException {
		long now = now();
		Matcher m;
		switch (path) {
			case "/dir/player/1_0/servicedirectory.xml" -> {
				StringBuilder s = new StringBuilder("<serviceDirectory><globalConfig directoryUpdatePeriod=\"86400\" serviceURLs=\"\"/><services>");
				for (String[] c : new String[][] { { "1007", "system" }, { "1008", "content" }, { "1010", "tune" }, { "1012", "event" }, { "1016", "schedule" } }) {
					s.append("<service code=\"").append(c[0]).append("\" url=\"").append(base).append('/').append(c[1]).append("\"/>");
				}
				return xml(s + "</services></serviceDirectory>");
			}
			case "/system/dataset/system" -> {
				Account account = account(authorization);
				if (account == null) return new Object[] { 401, JSON, "{}" };
				// gson-xml takes an empty <MediaServers> for a string, unless it has an attribute
				return xml("<System><MediaServers count=\"" + account.servers.size() + "\">"
						+ xml("MediaServer", account.servers.stream().map(id -> mediaServer(data.servers.get(id), false)).toList()) + "</MediaServers></System>");
			}
			case "/system/actions/eventchannels" -> {
				return xml("<EventChannels><Channel>/system/events</Channel><MediaServerChannelPattern>/mediaserver/*/events</MediaServerChannelPattern></EventChannels>");
			}
			case "/test/reset" -> { // test-only: back to the data file, every media server basic again
				data = new Data(file);
				return OK;
			}
		}
		if (path.startsWith("/img/")) return png(path);

		// Everything else names a media server: the rest of the path says what of it
		Matcher id = Pattern.compile("/(?:mediaserver|ms|premium|unbound|silent|ond/contentmap)/([^/]+)").matcher(path);
		Server ms = id.find() ? data.servers.get(id.group(1)) : null;
		if (ms == null) return NOT_FOUND;
		String p = path.substring(id.end());
		if (path.startsWith("/test/premium/")) { // test-only: a test makes this media server premium until /test/reset
			ms.premium = true;
			return OK;
		}
		if (path.startsWith("/test/unbound/") || path.startsWith("/test/silent/")) { // test-only: no storage bound; no events
			if (path.startsWith("/test/unbound/")) ms.unbound = true; else ms.silent = true;
			return OK;
		}
		if (p.isEmpty()) return ok(json(mediaServer(ms, true)));
		if (p.startsWith("/streamserver/")) return ok(json(streamServer(ms)));
		if ((m = match(p, "/sysconfig/[^/]+/recordguards/start/(\\d+)/end/(\\d+)")) != null) {
			ms.guardStart = Integer.parseInt(m.group(1));
			ms.guardEnd = Integer.parseInt(m.group(2));
			return OK;
		}
		if (p.equals("/categories")) {
			return ok(json(data.categories.stream().map(c -> map("ID", c.id, "Name", c.name,
					"TotalGroups", data.shows.values().stream().filter(h -> h.category.equals(c.id)).count())).toList()));
		}
		if (p.equals("/groups")) return ok(groups(ms, q, now));
		if (p.equals("/groups/segment")) return ok(segments(ms, q, now));
		if (p.equals("/sources")) return ok(json(data.sources.stream().map(this::source).toList()));
		if ((m = match(p, "/source/([^/]+)")) != null) {
			String sourceId = m.group(1);
			return data.sources.stream().filter(s -> s.id.equals(sourceId)).findFirst().map(s -> ok(json(source(s)))).orElse(NOT_FOUND);
		}
		if ((m = match(p, "/group/([^/]+)(/detail|/iteminstances)?")) != null) {
			Show h = data.shows.get(m.group(1));
			if (h == null) return NOT_FOUND;
			if (m.group(2) == null && method.equals("DELETE")) { // delete the recordings of the show
				ms.recs.values().removeIf(r -> r.airing.show == h && state(r, now).equals("Library"));
				return OK;
			}
			if ("/iteminstances".equals(m.group(2))) return ok(items(ms, h, q, now));
			List<Airing> coming = data.airings(now, now + DAYS14);
			return ok(json(group(ms, h, coming.stream().filter(a -> a.show == h).toList(), coming, now)));
		}
		if ((m = match(p, "/instances/1/instance/([^/]+)/playposition/(\\d+)")) != null) {
			Rec r = ms.recs.get(m.group(1));
			if (r != null) r.position = Integer.parseInt(m.group(2));
			return OK;
		}
		if ((m = match(p, "/instance/([^/]+)(/schedule)?")) != null) {
			Airing a = data.airing(m.group(1));
			if (a == null) return NOT_FOUND;
			if (m.group(2) != null) return method.equals("DELETE") ? stop(ms, a, now) : record(ms, a, now);
			return method.equals("DELETE") ? delete(ms, a) : NOT_FOUND;
		}
		if ((m = match(p, "/groupid/([^/]+)/schedule")) != null) {
			Show h = data.shows.get(m.group(1));
			return h == null ? NOT_FOUND : series(ms, h, method.equals("DELETE"), q, now);
		}
		if (p.equals("/tune")) {
			Airing a = data.airing(q.getOrDefault("instanceid", ""));
			return a == null ? NOT_FOUND : tune(ms, a, now);
		}
		// the media server itself: ping, HLS
		if ((m = match(p, "/(local|remote)/ping")) != null) return m.group(1).equals("local") && !ms.local ? NOT_FOUND : OK;
		if ((m = match(p, "/(?:local|remote)/(rec|live)/([^/]+)/(index\\.m3u8|\\d+\\.ts)")) != null) {
			if (m.group(3).endsWith(".ts")) return new Object[] { 200, "video/MP2T", TS };
			if (m.group(1).equals("live")) return new Object[] { 200, "application/x-mpegURL", playlist(now / 10, 3, false) };
			Rec r = ms.recs.get(m.group(2));
			if (r == null || !state(r, now).equals("Library")) return NOT_FOUND;
			return new Object[] { 200, "application/x-mpegURL", playlist(0, (recorded(r) + 9) / 10, true) };
		}
		return NOT_FOUND;
	}

	// ---- content

	String groups(Server ms, Map<String, String> q, long now) {
		long[] w = window(q.get("trange"), now);
		List<Airing> window = data.airings(w[0], w[1]);
		String category = q.get("categoryid"), search = q.get("titlesearch"), state = q.get("state");
		Map<Show, List<Airing>> found = new LinkedHashMap<>();
		for (Show h : data.shows.values()) {
			List<Airing> instances = state != null ? recorded(ms, h, state, now) : window.stream().filter(a -> a.show == h).toList();
			if ((category == null || category.isEmpty() || category.equals(h.category))
					&& (search == null || h.title.toLowerCase().contains(search.toLowerCase())) && !instances.isEmpty()) {
				found.put(h, instances);
			}
		}
		List<Show> shows = new ArrayList<>(found.keySet());
		if ("recordedtime".equals(q.get("orderby"))) shows.sort(Comparator.comparingLong(h -> found.get(h).get(found.get(h).size() - 1).start));
		else shows.sort(Comparator.comparing(h -> h.title));
		if ("false".equals(q.get("asc"))) Collections.reverse(shows);
		return json(map("GroupsCount", shows.size(), "Groups", page(shows, q.get("page")).stream().map(h -> group(ms, h, found.get(h), window, now)).toList()));
	}

	// One segment per half-hour of the trange, with the shows on the air then
	String segments(Server ms, Map<String, String> q, long now) {
		long[] w = window(q.get("trange"), now);
		List<Airing> window = data.airings(w[0], w[1]);
		List<Object> segments = new ArrayList<>();
		for (long t = w[0]; t < w[1]; t += SLOT) {
			Map<Show, List<Airing>> on = new LinkedHashMap<>();
			for (Airing a : window) {
				if (a.start < t + SLOT && a.end() > t) on.computeIfAbsent(a.show, h -> new ArrayList<>()).add(a);
			}
			List<Object> groups = new ArrayList<>();
			on.forEach((h, instances) -> groups.add(group(ms, h, instances, window, now)));
			segments.add(map("DateTime", iso(t), "Groups", groups));
		}
		return json(segments);
	}

	// One row per airing (item instance), paged
	String items(Server ms, Show h, Map<String, String> q, long now) {
		long[] w = window(q.get("trange"), now);
		List<Airing> instances = q.containsKey("state") ? recorded(ms, h, q.get("state"), now)
				: data.airings(w[0], w[1]).stream().filter(a -> a.show == h).toList();
		return json(page(instances, q.get("page")).stream().map(a -> map("ID", a.episode().id, "Title", a.episode().title,
				"Description", a.episode().description, "Duration", a.duration(), "EpisodeSeasonNo", a.episode().season,
				"EpisodeSeasonSequence", a.episode().number, "Images", images(a.episode().id, 160, 90), "Instances", List.of(instance(ms, a, now)))).toList());
	}

	Map<String, Object> group(Server ms, Show h, List<Airing> instances, List<Airing> window, long now) {
		List<String> sourceIds = instances.stream().map(a -> a.source.id).distinct().toList();
		if (sourceIds.isEmpty()) sourceIds = data.sources.stream().filter(s -> s.loop.contains(h)).map(s -> s.id).toList();
		List<Object> images = images(h.id, 160, 90);
		int[] counts = new int[3];
		for (Rec r : ms.recs.values()) {
			int i = r.airing.show == h ? List.of("Record", "InRecord", "Library").indexOf(state(r, now)) : -1;
			if (i >= 0) counts[i]++;
		}
		String[] rule = ms.rules.getOrDefault(h.id, new String[] { "None", "", "false" });
		Map<String, Object> state = map("RecordAction", rule[0], "LockSourceId", rule[1], "ScheduleOnlyHd", Boolean.parseBoolean(rule[2]),
				"RecordCount", counts[0], "InRecordCount", counts[1], "LibraryCount", counts[2],
				"HasFirstRun", window.stream().anyMatch(a -> a.show == h && a.isNew()), "IsWatched", false);
		return map("ID", h.id, "Title", h.title, "Description", h.description, "CategoryId", h.category, "SourceIds", sourceIds,
				"NextAirDate", instances.isEmpty() ? null : iso(instances.get(0).start), "Image", images.get(0), "Images", images,
				"States", map(ms.id, state), "Instances", instances.stream().limit(10).map(a -> instance(ms, a, now)).toList()); // the first ten
	}

	Map<String, Object> instance(Server ms, Airing a, long now) {
		Rec r = ms.recs.get(a.id());
		String state = state(r, now);
		boolean library = state.equals("Library");
		return map("ID", a.id(), "Title", a.episode().title, "SeasonNumber", a.episode().season, "EpisodeNumber", a.episode().number,
				"SourceID", a.source.id, "DateTime", iso(a.start), "Duration", a.duration(), "Properties", a.source.hd ? List.of("HD") : List.of(),
				"AiringType", a.isNew() ? "New" : "Repeat",
				"InstanceState", map("ID", "IS-" + a.id(), "InstanceId", a.id(), "State", state, "RecState", "Success", "RecDetail", "",
						"PlayPosition", r == null ? 0 : r.position, "IsWatched", false, "RecordedDuration", library ? recorded(r) : null,
						"Streams", library ? List.of(map("Location", "rec/" + a.id() + "/index.m3u8", "ProfileID", "1", "ContainerType", "HLS")) : List.of()));
	}

	Map<String, Object> source(Source s) {
		return map("ID", s.id, "Name", s.name, "ChannelID", s.channel, "StationIdent", s.station, "Images", images(s.id, 96, 32));
	}

	// A picture in two sizes, the smaller first (a group's Image, shown in list rows): 16:9 for shows, 3:1 for station logos
	List<Object> images(String name, int width, int height) {
		return List.of(image(name, width / 2, height / 2), image(name, width, height));
	}

	Map<String, Object> image(String name, int width, int height) {
		return map("ImageUrl", img(name, width, height), "Width", width, "Height", height, "IsGeneric", false);
	}

	String img(String name, int width, int height) { // what png() draws
		return base + "/img/" + name + "-" + width + "x" + height + ".png";
	}

	// ---- recording, tuning

	Object[] record(Server ms, Airing a, long now) {
		if (a.end() <= now) return new Object[] { 409, JSON, json(map("Description", "This show has already aired.")) };
		List<Airing> busy = busy(ms, a, now);
		if (busy != null) return new Object[] { 409, JSON, conflict(ms, a, busy) };
		Rec r = ms.recs.get(a.id());
		if (r == null || !r.state.equals("Record")) ms.recs.put(a.id(), new Rec(a, "Record"));
		publish(ms, List.of(event(3, a.start <= now ? 2 : 4, a, false)));
		return OK;
	}

	Object[] stop(Server ms, Airing a, long now) {
		Rec r = ms.recs.get(a.id());
		if (state(r, now).equals("InRecord")) { // what has been recorded stays
			r.state = "Library";
			r.recorded = (int) (now - a.start);
			publish(ms, List.of(event(3, 3, a, r.series)));
		} else {
			if (state(r, now).equals("Record")) ms.recs.remove(a.id());
			publish(ms, List.of(event(0, null, a, r != null && r.series)));
		}
		return OK;
	}

	Object[] delete(Server ms, Airing a) {
		ms.recs.remove(a.id());
		publish(ms, List.of(event(0, null, a, false)));
		return OK;
	}

	// A series rule records each episode once, at its first airing in the coming 14 days that fits it and a tuner
	Object[] series(Server ms, Show h, boolean cancel, Map<String, String> q, long now) {
		List<Object> events = new ArrayList<>();
		if (cancel) {
			ms.rules.remove(h.id);
			for (Iterator<Rec> i = ms.recs.values().iterator(); i.hasNext(); ) {
				Rec r = i.next();
				if (r.series && r.airing.show == h && r.airing.start > now) {
					i.remove();
					events.add(event(0, null, r.airing, true));
				}
			}
		} else {
			boolean firstRun = "firstrun".equals(q.get("type")), hd = "true".equals(q.get("onlyhd"));
			String source = q.getOrDefault("source", "");
			ms.rules.put(h.id, new String[] { firstRun ? "SeriesFirstRunOnly" : "SeriesAll", source, String.valueOf(hd) });
			Set<Episode> taken = new HashSet<>();
			for (Airing a : data.airings(now, now + DAYS14)) {
				if (a.show == h && (!firstRun || a.isNew()) && (source.isEmpty() || source.equals(a.source.id)) && (!hd || a.source.hd)
						&& !ms.recs.containsKey(a.id()) && !taken.contains(a.episode()) && busy(ms, a, now) == null) {
					taken.add(a.episode());
					Rec r = new Rec(a, "Record");
					r.series = true;
					ms.recs.put(a.id(), r);
					events.add(event(1, 5, a, true));
					events.add(event(3, a.start <= now ? 2 : 4, a, true));
				}
			}
		}
		if (!events.isEmpty()) publish(ms, events);
		return OK;
	}

	// Live TV needs a tuner that no recording holds; the stream location comes as XML action events
	Object[] tune(Server ms, Airing a, long now) {
		List<Airing> busy = ms.recs.values().stream().filter(r -> state(r, now).equals("InRecord")).map(r -> r.airing).toList();
		if (busy.size() >= ms.tuners) return new Object[] { 409, JSON, conflict(ms, a, busy) };
		int action = ++actions;
		for (String state : new String[] { "Pending", "Completed" }) {
			publish(ms, "<Event type=\"Action\"><mediaServerId>" + ms.id + "</mediaServerId><action name=\"Tune\" id=\"" + action
					+ "\" state=\"" + state + "\"><tunerIndex>" + busy.size() + "</tunerIndex>"
					+ (state.equals("Completed") ? "<data>Tune.Location|live/" + a.source.id + "/index.m3u8</data>" : "") + "</action></Event>");
		}
		return OK;
	}

	int actions;

	// The recordings overlapping the airing, if at some moment of it they hold every tuner; else null
	List<Airing> busy(Server ms, Airing a, long now) {
		List<Airing> overlapping = ms.recs.values().stream().filter(r -> r.state.equals("Record") && r.airing.end() > now).map(r -> r.airing)
				.filter(b -> !b.equals(a) && b.start < a.end() && b.end() > a.start).toList();
		for (long t : overlapping.stream().mapToLong(b -> Math.max(b.start, a.start)).toArray()) {
			if (overlapping.stream().filter(b -> b.start <= t && b.end() > t).count() >= ms.tuners) return overlapping;
		}
		return null;
	}

	String conflict(Server ms, Airing a, List<Airing> busy) {
		Map<String, Object> info = info(a);
		info.put("ScheduledShows", busy.stream().map(this::info).toList());
		info.put("ResolveConflictSolutions", busy.stream().map(b -> List.of(info(b))).toList());
		return json(map("Description", "All " + ms.tuners + " tuners are busy at that time.", "Context", "Schedule", "Type", 1, "Value", 4519,
				"ScheduleConflictInfo", List.of(info)));
	}

	Map<String, Object> info(Airing a) {
		return map("InstanceId", a.id(), "GroupId", a.show.id, "GroupTitle", a.show.title, "ItemTitle", a.episode().title,
				"EpisodeSeasonNo", a.episode().season, "EpisodeSeasonSequence", a.episode().number, "DateTime", iso(a.start), "Duration", a.duration(),
				"ChannelName", a.source.name + " " + a.source.channel,
				"GroupImages", List.of(map("Url", img(a.show.id, 160, 90), "Width", 160), map("Url", img(a.show.id, 80, 45), "Width", 80)));
	}

	static Map<String, Object> event(int action, Integer state, Airing a, boolean series) {
		return map("Action", action, "State", state, "InstanceId", a.id(), "Id", "IS-" + a.id(), "IsSeriesRecording", series);
	}

	static String state(Rec r, long now) {
		if (r == null) return "None";
		if (!r.state.equals("Record") || now < r.airing.start) return r.state;
		return now < r.airing.end() ? "InRecord" : "Library";
	}

	static List<Airing> recorded(Server ms, Show h, String state, long now) {
		return ms.recs.values().stream().filter(r -> r.airing.show == h && state(r, now).equalsIgnoreCase(state)).map(r -> r.airing)
				.sorted(Comparator.comparingLong(Airing::start)).toList();
	}

	static int recorded(Rec r) {
		return r.recorded > 0 ? r.recorded : r.airing.duration();
	}

	// ---- system

	Map<String, Object> mediaServer(Server m, boolean json) {
		Map<String, Object> profile = map("_id", "1", "Name", "HLS-HD", "LocalPlaybackRank", 1, "RemotePlaybackRank", 2, "ProcessOnDemand", false, "IsDefault", true);
		if (json) profile.put("StreamVariants", List.of(map("EnableVideo", true, "EnableAudio", true,
				"VideoProperties", map("VideoCodec", "h264", "HorizontalResolution", 1280, "VerticalResolution", 720))));
		return map("_id", m.id,
				"SysInfo", map("Manufacturer", "Simple.TV", "Model", m.model, "MediaServerStatus", "Online"),
				"StreamServer", streamServer(m),
				"SysConfig", map("Name", m.name, "CountryCode", "US", "ZipPostalCode", "00000", "RecordGuardStart", m.guardStart,
						"RecordGuardEnd", m.guardEnd, "IsPremium", m.premium),
				"StorageDeviceStates", map("StorageDeviceState", List.of(map("_id", "1", "State", m.unbound ? "Unbound" : "Bound", "Ready", true,
						"Capacity", 1000000000000L, "FreeSpace", 500000000000L))),
				"ProcessingConfig", map("StreamProfiles", map("StreamProfile", List.of(profile))),
				"SoftwareConfig", map("MediaServerID", m.id, "LatestVersion", 210),
				"ProductState", m.premium ? map("_id", "1", "ProductCode", "P", "ProductName", "Premier", "SubscriptionState", "Active", "Expired", false)
						: map("_id", "1", "ProductCode", "B", "ProductName", "Basic", "SubscriptionState", "None", "Expired", false));
	}

	Map<String, Object> streamServer(Server m) {
		String ms = base + "/ms/" + m.id;
		return map("ServerAccessType", m.local ? "Local" : "Relay", "LocalStreamBaseURL", ms + "/local/", "LocalPingURL", ms + "/local/ping",
				"RemoteStreamBaseURL", ms + "/remote/", "RemotePingURL", ms + "/remote/ping");
	}

	Account account(String authorization) {
		try {
			String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), UTF_8);
			return data.accounts.stream().filter(a -> credentials.equals(a.email + ":" + a.password)).findFirst().orElse(null);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---- pub/sub long poll, as com.caldavex.helpers.pubsubclient.PubsubClient speaks it

	static class Client {
		final Set<String> channels = new HashSet<>();
		final BlockingQueue<String[]> queue = new LinkedBlockingQueue<>();
	}

	final Map<String, Client> clients = new ConcurrentHashMap<>();
	final Deque<Object[]> backlog = new ArrayDeque<>(); // the last 10 s of messages, for clients that subscribe late

	void publish(Server ms, List<Object> instanceStates) {
		publish(ms, json(map("MediaServerId", ms.id, "InstanceState", instanceStates)));
	}

	void publish(Server ms, String message) {
		if (ms.silent) return;
		String channel = "/mediaserver/" + ms.id + "/events";
		synchronized (backlog) {
			backlog.add(new Object[] { System.currentTimeMillis(), channel, message });
			while ((long) backlog.peek()[0] < System.currentTimeMillis() - 10000) backlog.poll();
			for (Client c : clients.values()) if (c.channels.contains(channel)) c.queue.add(new String[] { channel, message });
		}
	}

	void pubsub(HttpExchange x, String path, String body) throws Exception {
		String id = x.getRequestHeaders().getFirst("x-clientid");
		Client c = id == null ? null : clients.get(id);
		List<String> channels = body.isEmpty() ? List.of() : List.of(body.split("\n"));
		if (path.equals("/event/c")) {
			id = UUID.randomUUID().toString();
			clients.put(id, new Client());
			x.getResponseHeaders().set("x-clientid", id);
			send(x, 200, null, new byte[0]);
		} else if (c == null) {
			send(x, 403, null, new byte[0]);
		} else if (path.equals("/event/s")) {
			synchronized (backlog) {
				for (Object[] e : backlog) {
					if (channels.contains(e[1]) && !c.channels.contains(e[1]) && (long) e[0] > System.currentTimeMillis() - 10000) {
						c.queue.add(new String[] { (String) e[1], (String) e[2] });
					}
				}
				c.channels.addAll(channels);
			}
			send(x, 200, null, new byte[0]);
		} else if (path.equals("/event/u") || path.equals("/event/d")) {
			synchronized (backlog) {
				c.channels.removeAll(channels);
			}
			if (path.equals("/event/d")) clients.remove(id);
			send(x, 200, null, new byte[0]);
		} else if (path.equals("/event/")) {
			String[] message = c.queue.poll(25, TimeUnit.SECONDS);
			if (message == null) {
				send(x, 204, null, new byte[0]);
			} else {
				x.getResponseHeaders().set("x-channelname", message[0]);
				send(x, 200, message[1].startsWith("{") ? JSON : XML, message[1].getBytes(UTF_8));
			}
		} else {
			send(x, 404, null, new byte[0]);
		}
	}

	// ---- helpers

	// The picture of /img/<name>-<width>x<height>.png: of the size the answers give, in a light colour of its own for each name
	static Object[] png(String path) throws IOException {
		Matcher m = Pattern.compile("/img/(.+)-(\\d+)x(\\d+)\\.png").matcher(path);
		if (!m.matches()) return NOT_FOUND;
		int width = Integer.parseInt(m.group(2)), height = Integer.parseInt(m.group(3));
		int[] pixels = new int[width * height];
		// A flat colour hashed from the name stands in for show and station artwork; only the size
		// matches what was asked.
		Arrays.fill(pixels, Color.HSBtoRGB((float) Math.abs(m.group(1).hashCode() * 0.618034 % 1), 0.35f, 0.95f));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Object[] { 200, "image/png", out.toByteArray() };
	}

	/**
	 * Each segment is this lone null packet, so players get no picture or sound, where a media
	 * server's HLS segments carry the video.
	 */
	static final byte[] TS = new byte[188]; // one MPEG-TS null packet per segment
	static {
		Arrays.fill(TS, (byte) 0xFF);
		TS[0] = 0x47; TS[1] = 0x1F; TS[3] = 0x10;
	}

	static String playlist(long first, long count, boolean recording) {
		StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
		for (long i = first; i < first + count; i++) s.append("#EXTINF:10.0,\n").append(i).append(".ts\n");
		return recording ? s + "#EXT-X-ENDLIST\n" : s.toString();
	}

	// trange = <slots before>:<slots after>[:<base yyyyMMddHHmmss UTC>], the base by default the current half-hour
	static long[] window(String trange, long now) {
		String[] t = (trange == null ? "0:672" : trange).split(":");
		long base = t.length > 2 ? LocalDateTime.parse(t[2], TRANGE).toEpochSecond(ZoneOffset.UTC) : now - now % SLOT;
		return new long[] { base - Long.parseLong(t[0]) * SLOT, base + Long.parseLong(t[1]) * SLOT };
	}

	// page = <first>-<last>, 1-based
	static <T> List<T> page(List<T> all, String page) {
		if (page == null) return all;
		String[] p = page.split("-");
		int first = Math.min(all.size(), Integer.parseInt(p[0]) - 1);
		return all.subList(first, Math.max(first, Math.min(all.size(), Integer.parseInt(p[1]))));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(pair.substring(0, i).toLowerCase(), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return q;
	}

	static Matcher match(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof Collection<?> c) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			c.forEach(v -> j.add(json(v)));
			return j.toString();
		}
		if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		return '"' + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// The same maps as XML: lists repeat their element, "_id" becomes an attribute (gson-xml needs one on nested list items)
	static String xml(String name, Object v) {
		if (v instanceof List<?> l) return l.stream().map(e -> xml(name, e)).reduce("", String::concat);
		if (!(v instanceof Map<?, ?> m)) return "<" + name + ">" + v + "</" + name + ">";
		StringBuilder open = new StringBuilder("<" + name), inner = new StringBuilder();
		m.forEach((k, e) -> {
			if (k.equals("_id")) open.append(" _id=\"").append(e).append('"');
			else if (e != null) inner.append(xml((String) k, e));
		});
		return open + ">" + inner + "</" + name + ">";
	}

	static Object[] xml(String body) {
		return new Object[] { 200, XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body };
	}

	static Object[] ok(String json) {
		return new Object[] { 200, JSON, json };
	}

	static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	static String iso(long epochSecond) {
		return ISO.format(Instant.ofEpochSecond(epochSecond));
	}

	static Integer number(String s) {
		return s.equals("-") ? null : Integer.valueOf(s);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static DateTimeFormatter fmt(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC);
	}
}
