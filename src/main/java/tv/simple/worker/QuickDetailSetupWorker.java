/*
 * Fills a quick-detail view for an EPG title block: the view is set up with the block info, the
 * activity and the fragment first, and the matching item is then looked up through the inherited
 * ItemWorker and passed to the view. Null view or null info makes the call do nothing.
 */
package tv.simple.worker;

import android.support.v4.app.Fragment;

import com.caldavex.helpers.activity.Base;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

import tv.simple.model.Item;
import tv.simple.ui.fragment.ResolveConflictReceiverFragment;
import tv.simple.ui.fragment.epg.TitleBlockInfo;
import tv.simple.ui.view.ViewQuickDetail;

public class QuickDetailSetupWorker extends ItemWorker {

    private final Fragment mFragment;

    public QuickDetailSetupWorker(Base activity, ResolveConflictReceiverFragment fragment) {
        super(activity, new ItemCache());
        mFragment = fragment;
    }

    public void setupQuickDetailView(final ViewQuickDetail detail, TitleBlockInfo titleBlockInfo) {
        if(null != detail && null != titleBlockInfo) {
            detail.setup(titleBlockInfo, mActivity, mFragment);
            // The always callback also runs when the lookup is rejected; the view then gets a null
            // item.
            getItemForInfo(titleBlockInfo.getGroup(), titleBlockInfo.getInstance()).always(new AlwaysCallback<Item, Void>() {
                @Override
                public void onAlways(Promise.State state, Item item, Void aVoid) {
                    // setup above has already given the view its info, so this exception is only
                    // printed, not rethrown.
                    try {
                        detail.setItem(item);
                    } catch (ViewQuickDetail.TitleBlockInfoNotSetException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
