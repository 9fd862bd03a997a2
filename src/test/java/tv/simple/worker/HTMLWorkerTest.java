/*
 * Checks HTMLWorker under Robolectric. populateTextView must turn a link to a bare file name into
 * a span that hands the name to the listener, while an http link stays a URLSpan. readHTMLFile
 * must return an asset's text, or an empty string for a missing asset.
 */
package tv.simple.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HTMLWorkerTest {

	/**
	 * JUnit builds a fresh instance for each test, so each test gets its own worker.
	 */
	private final HTMLWorker mWorker = new HTMLWorker(RuntimeEnvironment.getApplication());

	@Test
	public void linksToLocalFilesCallBackWithTheFileNameAndOthersStayWebLinks() {
		final List<String> opened = new ArrayList<>();
		TextView view = mWorker.populateTextView(new TextView(RuntimeEnvironment.getApplication()),
				"<a href=\"terms.html\">Terms</a> <a href=\"http://example.com/x.html\">Web</a>",
				new IListener<String>() {
					@Override
					public void onComplete(String fileName) {
						opened.add(fileName);
					}
				});

		Spanned text = (Spanned) view.getText();
		URLSpan[] webLinks = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(1, webLinks.length);
		assertEquals("http://example.com/x.html", webLinks[0].getURL());

		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// Both anchors are ClickableSpans, but only the http one is a URLSpan, so the other one
		// must be the file-name link.
		assertEquals(2, links.length);
		for (ClickableSpan link : links) {
			// A URLSpan is skipped because clicking it starts a view intent.
			if (!(link instanceof URLSpan)) {
				link.onClick(view);
			}
		}
		assertEquals(1, opened.size());
		assertEquals("terms.html", opened.get(0));
	}

	@Test
	public void readsAnAssetAndGivesEmptyTextForAMissingOne() {
		assertTrue(mWorker.readHTMLFile("legal.html").contains("terms.html"));
		assertEquals("", mWorker.readHTMLFile("no-such-file.html"));
	}
}
