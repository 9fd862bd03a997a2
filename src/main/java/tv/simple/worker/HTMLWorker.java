/*
 * Reads HTML text from the app's assets and puts the rendered HTML into a TextView. Relative links
 * to .html pages become click callbacks that receive the link target, and all other links keep
 * their normal URL spans.
 */
package tv.simple.worker;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HTMLWorker {
   private static final String TAG = "HTML-WORKER";
   private final Context mContext;

   public HTMLWorker(Context context) {
      mContext = context;
   }

   /*
   reads an HTML file from the app's assets, "" if it can't be read
    */
   public String readHTMLFile(String fileName) {
      try {
         InputStream in = mContext.getAssets().open(fileName);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int read;
         // Copies in 4096-byte chunks until read returns -1, then decodes the bytes as UTF-8; any
         // IOException is logged and yields an empty string.
         while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
         }
         in.close();
         return out.toString("UTF-8");
      } catch (IOException e) {
         Log.e(TAG, "Could not read " + fileName + ": " + e);
         return "";
      }
   }

   /*
   shows the HTML in the TextView; links to other local HTML files call onLocalLinkClicked with the file's name
    */
   public TextView populateTextView(TextView view, String html, final IListener<String> onLocalLinkClicked) {
      SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
      for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
         final String url = span.getURL();
         // Links with a scheme separator, or not ending in .html, keep their URLSpan: "help.html"
         // is replaced, "notes.pdf" is kept.
         if (url.contains("://") || !url.endsWith(".html")) {
            continue;
         }
         int start = text.getSpanStart(span);
         int end = text.getSpanEnd(span);
         // The new span covers the same start and end, so the same text becomes clickable, and the
         // callback receives the href unchanged.
         text.removeSpan(span);
         text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
               onLocalLinkClicked.onComplete(url);
            }
         }, start, end, 0);
      }
      view.setText(text);
      return view;
   }
}
