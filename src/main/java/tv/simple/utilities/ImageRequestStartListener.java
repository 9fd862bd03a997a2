/*
 * Callback tied to one request URL: isCorrectUrl matches only an identical, non-null URL, and
 * subclasses supply onRequestStart.
 */
package tv.simple.utilities;

public abstract class ImageRequestStartListener {
   private final String mRequestUrl;


   public ImageRequestStartListener(String requestUrl) {
      mRequestUrl = requestUrl;
   }

   public boolean isCorrectUrl(String requestUrl) {
      return mRequestUrl != null && mRequestUrl.equals(requestUrl);
   }

   public abstract void onRequestStart();
}
