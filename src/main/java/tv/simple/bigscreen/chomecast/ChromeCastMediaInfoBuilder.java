/*
 * Turns a StreamInfo into a Cast MediaInfo and reads the same data back from a MediaInfo reported
 * by a device. build fills in the HLS content type, a live or buffered stream type, a JSON
 * custom-data object and display metadata before delegating to the Cast builder. Custom-data keys
 * come from string resources, and getMediaInfo reads those same keys back into a RemoteMediaInfo,
 * so both sides must change together when a key is added or renamed.
 */
package tv.simple.bigscreen.chomecast;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldavex.helpers.utility.Helpers;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.simple.R;
import tv.simple.model.GroupImage;
import tv.simple.model.Image;
import tv.simple.model.ImageList;
import tv.simple.model.StreamInfo;

public class ChromeCastMediaInfoBuilder extends MediaInfo.Builder {
    /**
     * Holder for fields read back from custom data; getMediaInfo never sets isLive, so it stays
     * false.
     */
    public static class RemoteMediaInfo implements Serializable {
        public String episodeTitle;
        public String seriesTitle;
        public String episodeDetails;
        public boolean isLive;
        public ImageList<Image> groupImages;
        public String instanceId;
    }

    private StreamInfo mStreamInfo;

    /**
     * Only this constructor sets mStreamInfo; after the single-argument constructor, build throws
     * NullPointerException at the first mStreamInfo access.
     */
    public ChromeCastMediaInfoBuilder(String contentId, StreamInfo streamInfo) {
        this(contentId);
        mStreamInfo = streamInfo;
    }

    /**
     * Creates a builder for building {@link com.google.android.gms.cast.MediaInfo} instances.
     *
     * @param contentId The content identifier to use.
     */
    public ChromeCastMediaInfoBuilder(String contentId) throws IllegalArgumentException {
        super(contentId);
    }

    @Override
    public MediaInfo build() throws IllegalArgumentException {
        // The HLS MIME type is fixed, whatever the StreamInfo holds.
        setContentType("application/x-mpegURL");
        setStreamType(mStreamInfo.isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED);
        // Custom data and metadata are rebuilt on every call from the current mStreamInfo.
        setCustomData(createCustomData());
        setMetadata(createMetaData());

        return super.build();
    }

    private JSONObject createCustomData() {
        HashMap<String, String> customData = new HashMap<>();
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        // The air date is written in UTC with a literal Z; an instant at 15:05:09 UTC ends in
        // "T15:05:09Z".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(timezone);

        customData.put(Helpers.getStringValue(R.string.chromecast_receiver_description_key), mStreamInfo.description);
        customData.put(Helpers.getStringValue(R.string.chromecast_receiver_series_title_key), mStreamInfo.seriesTitle);
        customData.put(Helpers.getStringValue(R.string.chromecast_receiver_episode_title_key), mStreamInfo.episodeTitle);
        customData.put(Helpers.getStringValue(R.string.chromecast_receiver_air_date_key), dateFormat.format(mStreamInfo.airDate));
        customData.put(Helpers.getStringValue(R.string.chromecast_receiver_instance_id), mStreamInfo.instanceId);
        customData.put(Helpers.getStringValue(R.string.chromecast_stream_url), mStreamInfo.uri.toString());
        // Text fields go in through the map; the boolean and number fields are added afterwards
        // with put so they keep their JSON types.
        JSONObject customJSON = new JSONObject(customData);

        // If a put fails, the fields after it are skipped, but those already added remain in the
        // returned object.
        try {
            customJSON.put(Helpers.getStringValue(R.string.chromecast_receiver_hd_key), mStreamInfo.isHD);
            customJSON.put(Helpers.getStringValue(R.string.chromecast_receiver_episode_number_key), mStreamInfo.episodeNumber);
            customJSON.put(Helpers.getStringValue(R.string.chromecast_receiver_season_number_key), mStreamInfo.seasonNumber);

            JSONArray imageArray = new JSONArray();
            for (var image : mStreamInfo.groupImages) {
                // Each image is serialized with Gson as an Image and reparsed, so it nests as a
                // JSON object rather than a quoted string.
                imageArray.put(new JSONObject(new Gson().toJson(image, Image.class)));
            }

            customJSON.put(Helpers.getStringValue(R.string.chromecast_receiver_images_key), imageArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return customJSON;
    }

    private MediaMetadata createMetaData() {
        MediaMetadata metadata = new MediaMetadata();
        // The thumbnail is the only image; the series title becomes the title and the episode
        // title the subtitle.
        metadata.addImage(new WebImage(Uri.parse(mStreamInfo.thumbnailImageUrl)));
        metadata.putString(MediaMetadata.KEY_TITLE, mStreamInfo.seriesTitle);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, mStreamInfo.episodeTitle);
        // The instance id is also stored in the metadata, under the same resource key used in the
        // custom data.
        metadata.putString(Helpers.getStringValue(R.string.chromecast_receiver_instance_id), mStreamInfo.instanceId);
        return metadata;
    }

    /**
     * For a null mediaInfo this returns an empty RemoteMediaInfo with all fields unset, rather
     * than null.
     */
    public static RemoteMediaInfo getMediaInfo(MediaInfo mediaInfo) {
        RemoteMediaInfo remoteMediaInfo = new RemoteMediaInfo();

        if (mediaInfo != null) {
            JSONObject customData = mediaInfo.getCustomData();

            // A missing key stops reading at that point: earlier fields stay set and later ones
            // stay null. For example, a missing images key leaves groupImages and instanceId null.
            try {
                remoteMediaInfo.seriesTitle = customData.getString(Helpers.getStringValue(R.string.chromecast_receiver_series_title_key));
                remoteMediaInfo.episodeTitle = customData.getString(Helpers.getStringValue(R.string.chromecast_receiver_episode_title_key));
                remoteMediaInfo.episodeDetails = customData.getString(Helpers.getStringValue(R.string.chromecast_receiver_description_key));

                JSONArray imageArray = customData.getJSONArray(Helpers.getStringValue(R.string.chromecast_receiver_images_key));
                // The anonymous TypeToken subclass keeps the generic type ImageList<Image>, so
                // Gson builds that list type instead of a raw list.
                Type listType = new TypeToken<ImageList<Image>>() {
                }.getType();
                remoteMediaInfo.groupImages = new Gson().fromJson(imageArray.toString(), listType);
                remoteMediaInfo.instanceId = customData.getString(Helpers.getStringValue(R.string.chromecast_receiver_instance_id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return remoteMediaInfo;
    }
}
