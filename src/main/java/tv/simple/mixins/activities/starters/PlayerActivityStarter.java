/*
 * Starts the Player screen for a PlayerViewModel, first filling in the stream server when the
 * model lacks it. Each start variant wraps its base-class call in ensureModelIsComplete. That
 * method calls back at once when Instance and StreamServer are both set, and otherwise runs
 * getData. getData asks SystemWorker for the stream server, stores it on the model, and then
 * notifies its listener.
 */
package tv.simple.mixins.activities.starters;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.caldavex.helpers.activity.ActivityStartWithData;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.IListener;

import tv.simple.config.Constants;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.system.StreamServer;
import tv.simple.ui.activity.Player;
import tv.simple.worker.SystemWorker;

public class PlayerActivityStarter extends ActivityStartWithData<PlayerViewModel> {

	public PlayerActivityStarter(Activity activity, PlayerViewModel playerViewModel) {
		// The cast requires the passed Activity to be a Base; any other activity throws
		// ClassCastException here.
		super((Base)activity, playerViewModel, Player.class, Constants.STORAGE_KEYS.PLAYBACK.toString());
	}

	public void startActivity() {
		ensureModelIsComplete(mActivity, mData, new IListener<Void> () {
			@Override public void onComplete(Void result) {
				PlayerActivityStarter.super.startActivity();
			}
		});
	}
	
	public void startActivityForResult(final Fragment context) {
		ensureModelIsComplete(mActivity, mData, new IListener<Void> () {
			@Override public void onComplete(Void result) {
				PlayerActivityStarter.super.startActivityForResult(context);
			}
		});
	}
	
	public void startActivityForResult() {
		ensureModelIsComplete(mActivity, mData, new IListener<Void> () {
			@Override
			public void onComplete(Void result) {
				PlayerActivityStarter.super.startActivityForResult();
			}
		});
	}
	
	public static void ensureModelIsComplete(Base activity, final PlayerViewModel playerViewModel, final IListener<Void> onComplete) {
		// Either field being null triggers the fetch. getData writes only StreamServer, so a
		// missing Instance is still null when onComplete runs.
		if (playerViewModel.Instance == null|| playerViewModel.StreamServer == null) {
			getData(activity, playerViewModel, new IListener<PlayerViewModel>() {
				@Override public void onComplete(PlayerViewModel result) {
					onComplete.onComplete(null);
				}
			});
		}
		else {
			// On this path the callback runs synchronously, before ensureModelIsComplete returns.
			onComplete.onComplete(null);
		}
	}

	public static void getData(Base activity, final PlayerViewModel playerViewModel, final IListener<PlayerViewModel> onComplete) {
		new SystemWorker(activity).getStreamServer(new IListener<StreamServer>() {
			@Override
			public void onComplete(StreamServer result) {
				playerViewModel.StreamServer = result;
				onComplete.onComplete(playerViewModel);
			}
		});
	}

}
