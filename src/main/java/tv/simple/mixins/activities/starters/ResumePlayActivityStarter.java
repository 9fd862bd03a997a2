/*
 * Opens the ResumePlay screen with the given view model stored under the RESUME_PLAY key; all
 * starting behaviour comes from the base class.
 */
package tv.simple.mixins.activities.starters;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;

import tv.simple.config.Constants;
import tv.simple.model.ResumePlayViewModel;
import tv.simple.ui.activity.ResumePlay;

public class ResumePlayActivityStarter extends ActivityStartWithData<ResumePlayViewModel> {
	
	public ResumePlayActivityStarter(Base activity, ResumePlayViewModel viewModel) {
		super(activity, viewModel, ResumePlay.class, Constants.STORAGE_KEYS.RESUME_PLAY.toString());
	}
}
