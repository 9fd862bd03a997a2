/*
 * Fetches the category list from the API, parses it off the main thread and hands it back through
 * a promise. Static helpers keep the list in the shared AppData content map and find the Popular
 * category in it. setContentCategories both caches the list and passes it to the menu factory. A
 * fetched list is seen by getCachedCategories only after it has been stored through
 * setContentCategories.
 */
package tv.simple.worker;

import android.os.AsyncTask;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.config.AppData;
import com.caldavex.helpers.listener.IListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.Request;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.ApiCall;
import tv.simple.mixins.activities.menu.SimpleTvMenuFactory;
import tv.simple.model.Category;
import tv.simple.model.adapter.toModel.CategoryListAdapter;
import tv.simple.worker.filter.GroupFilter;

public class CategoryWorker {
   private static final String TAG = "CATEGORY-WORKER";
   private final Base mBase;


   public CategoryWorker(Base activity) {
      mBase = activity;
   }

   public Promise<List<Category>, Void, Void> getCategories(boolean showSpinner) {
      final DeferredObject<List<Category>, Void, Void> deferred = new DeferredObject<List<Category>, Void, Void>();

      // showSpinner is passed straight to the API call and controls the loading spinner during the
      // request.
      new ApiCall(Request.Methods.GET_CATEGORIES, null, mBase)
              .make(showSpinner)
              .done(new DoneCallback<JSONObject>() {
                 @Override
                 public void onDone(JSONObject jsonObject) {
                    parseCategoryList(jsonObject, new IListener<List<Category>>() {
                       @Override
                       public void onComplete(List<Category> categories) {
                          deferred.resolve(categories);
                       }
                    });
                 }
              })
              .fail(new FailCallback<ApiCall.Error>() {
                 @Override
                 public void onFail(ApiCall.Error error) {
                    // The API error is dropped, so callers only learn that the fetch failed, not
                    // why.
                    deferred.reject(null);
                 }
              });

      return deferred.promise();
   }

   private void parseCategoryList(JSONObject jsonObject, final IListener<List<Category>> listener) {
      // Parsing runs in doInBackground and the listener runs in onPostExecute, so the promise
      // resolves on the UI thread after parsing finishes.
      new AsyncTask<JSONObject, Void, List<Category>>() {

         @Override
         protected List<Category> doInBackground(JSONObject... jsonObjects) {
            CategoryListAdapter adapter = new CategoryListAdapter(jsonObjects[0]);
            return adapter.fromJSON();
         }

         @Override
         protected void onPostExecute(List<Category> categories) {
            listener.onComplete(categories);
         }
      }.execute(jsonObject);
   }

   public static void setContentCategories(List<Category> categories) {
      HashMap<Enum, Object> contentMap
              = AppData.getInstance().getHashMapByKey(Constants.MAPS.CONTENT);
      // Replaces any earlier list stored under the CATEGORIES key.
      contentMap.put(Constants.CONTENT.CATEGORIES, categories);

      SimpleTvMenuFactory.loadCategories(categories);
   }

   public static List<Category> getCachedCategories() {
      HashMap<Enum, Object> contentMap
              = AppData.getInstance().getHashMapByKey(Constants.MAPS.CONTENT);
      Object cachedObject = contentMap.get(Constants.CONTENT.CATEGORIES);
      if (cachedObject != null) {
         try {
            // Only the List type is checked here. A non-List value is printed and an empty list is
            // returned, the same as when nothing is cached.
            return (List<Category>) cachedObject;
         } catch (ClassCastException ex) {
            ex.printStackTrace();
         }
      }
      return new ArrayList<Category>();
   }

   public static Category getTopShowsCategory() {
      Category category = null;
      try {
         // Element casts happen while the loop iterates. If one fails, this logs and returns null
         // instead of throwing.
         category = getTopShowsCategory(getCachedCategories());
      } catch (ClassCastException ex) {
         Log.d(TAG, "Failed to cast stored categories");
      }
      
      return category;
   }

   public static Category getTopShowsCategory(List<Category> categoryList) {
      Category category = null;
      //look for top shows category
      for (Category cat : categoryList) {
         // Compares names case-insensitively under the app locale, so Popular, POPULAR and popular
         // all match. The first hit wins, and null means there was no match.
         if (cat.Name.toLowerCase(Helpers.getLocale()).equals("Popular".toLowerCase(Helpers.getLocale()))) {
            category = cat;
            // The matched category is changed in place with a filter keyed by its ID. The list
            // that was passed in, cached or not, therefore now holds the filtered instance.
            cat.filter = new GroupFilter(cat.ID, "Popular");
            break;
         }
      }
      return category;
   }
}
