/*
 * Opens ChannelSelectFragment with the given sources wrapped in a SourceList under the SOURCE_LIST
 * storage key, and overrides startActivity so this screen is always started for a result.
 */
package tv.simple.mixins.activities.starters;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;

import java.util.List;

import tv.simple.config.Constants;
import tv.simple.model.Source;
import tv.simple.model.SourceList;
import tv.simple.ui.fragment.detail.ChannelSelectFragment;

public class ChannelSelectActivtyStarter extends ActivityStartWithData<SourceList> {


	public ChannelSelectActivtyStarter(Base activity, List<Source> sources) {
		super(activity, new SourceList(sources), ChannelSelectFragment.class, Constants.STORAGE_KEYS.SOURCE_LIST.toString());
	}

	@Override
	public void startActivity() {
		super.startActivityForResult();
	}
}
