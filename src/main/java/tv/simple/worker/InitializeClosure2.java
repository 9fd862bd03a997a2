/*
 * Must be executed with at least one JSONObject, and only the first one is parsed. The listener is
 * held as a raw IListener, so the category list reaches it without a type check.
 */
package tv.simple.worker;

import android.os.AsyncTask;

import com.caldavex.helpers.listener.IListener;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.simple.model.Category;
import tv.simple.model.adapter.toModel.CategoryListAdapter;

/**
 * Parses a category list from JSON in the background and hands it to the listener.
 */
class InitializeClosure2 extends AsyncTask<JSONObject,Void, ArrayList<Category>> {

    final IListener listener;
    final Initialize initialize;

    InitializeClosure2(Initialize initialize, IListener listener) {
        this.initialize = initialize;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Category> doInBackground(JSONObject... json) {
        CategoryListAdapter factory = new CategoryListAdapter(json[0]);
        ArrayList<Category> categories = factory.fromJSON();
        return categories;
    }

    @Override
    protected void onPostExecute(ArrayList<Category> categoryGroupList) {
        // Runs on the UI thread after parsing completes.
        listener.onComplete(categoryGroupList);
    }

}
