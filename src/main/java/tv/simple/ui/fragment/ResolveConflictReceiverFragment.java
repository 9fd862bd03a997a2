/*
 * Base fragment that starts playback of item instances and handles the results of the activities
 * that playback starts. Subclasses supply instance, item, title and image lookups, plus a hook
 * that is told when a recording is scheduled. play chooses between a recording and live TV; both
 * paths end in startPlayer, which runs through the Chromecast sender before PlaybackWorker starts
 * the player for a result. When the player returns canceled with a schedule conflict, a
 * resolve-conflict activity can be launched with Action "Play". On its OK result,
 * handleConflictResolved either plays the instance or schedules a recording. Resume-play results
 * restart the player at the chosen position.
 */
package tv.simple.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import tv.simple.account.loadMoviePosition.LoadMoviePosition;
import tv.simple.account.loadMoviePosition.LoadMoviePositionFactory;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.SenderFactory;
import tv.simple.config.Constants;
import tv.simple.dialogs.MediaServerNotFound;
import tv.simple.mixins.activities.starters.ResolveConflictActivityStarter;
import tv.simple.mixins.activities.starters.ResumePlayActivityStarter;
import tv.simple.model.ImageList;
import tv.simple.model.InstanceState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.PlayerViewModel;
import tv.simple.model.ResumePlayViewModel;
import tv.simple.model.ScheduleConflict;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.worker.PlaybackWorker;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

public abstract class ResolveConflictReceiverFragment<T extends Serializable> extends BaseFragment<T> implements IPlayable
{
    /**
     * Created lazily by getSystemWorker and shared by every playback request from this fragment.
     */
    private SystemWorker mSystemWorker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (data != null && data.getExtras() != null)
            {
                // ACTIVITY_TAG tells which started activity produced the result; tags other than
                // the two handled here are ignored.
                if (data.getExtras().containsKey("ACTIVITY_TAG"))
                {
                    String source = data.getExtras().getString("ACTIVITY_TAG");
                    if ("RESOLVE-CONFLICT".equals(source))
                    {
                        handleConflictResolved(data);
                    }
                    else if ("RESUME-PLAY".equals(source))
                    {
                        handleResumePlaySelection(data);
                    }
                }


                // When the result reports how far an instance was played, that position is written
                // back into its local states.
                if (data.getExtras().containsKey("INTENT_PLAY_POSITION") && data.getExtras().containsKey("INTENT_INSTANCE_ID") && data.getExtras().containsKey("INTENT_PLAY_POSITION"))
                {
                    updateIsWatchedFlag(getInstanceById(data.getExtras().getString("INTENT_INSTANCE_ID")), data.getExtras().getInt("INTENT_PLAY_POSITION"));
                }

                // Each non-empty canceled instance id is rebroadcast as
                // INSTANCE_RECORD_STATE_CHANGED with state NONE, which is the broadcast
                // QuickDetailFragment's receiver listens for.
                if (data.getExtras().containsKey("CanceledInstances"))
                {
                    String[] canceled = data.getStringArrayExtra("CanceledInstances");
                    if (canceled != null)
                    {
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

                        for (int i = 0; i < canceled.length; i++)
                        {
                            String s = canceled[i];
                            if (s != null && !"".equals(s))
                            {
                                Intent intent = new Intent("INSTANCE_RECORD_STATE_CHANGED");
                                intent.putExtra("INSTANCE_ID", s);
                                intent.putExtra("NEW_INSTANCE_STATE", Constants.INSTANCE_STATE.NONE.toString());
                                intent.putExtra(Constants.IS_IN_RECORD, false);
                                lbm.sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // A canceled result from the player may carry a ScheduleConflict describing why tuning
            // failed; handleFailedTune decides what to show.
            if (data != null && data.getExtras() != null)
            {
                String source = data.getExtras().getString("ACTIVITY_TAG");
                if("PLAYER".equals(source))
                {
                    ScheduleConflict scheduleConflict = (ScheduleConflict) data.getSerializableExtra("SCHEDULE_CONFLICT_DATA");
                    String instanceId = data.getExtras().getString("INSTANCE_ID");
                    ItemInstance instance = getInstanceById(instanceId);

                    handleFailedTune(scheduleConflict, instance);
                }
            }
        }
    }

    protected abstract ItemInstance getInstanceById(String instanceId);

    protected abstract Item getItemByInstanceId(String instanceId);

    protected abstract String getTitleForPlayback(String instanceId);

    protected abstract ImageList getImagesForPlayback(String instanceId);

    protected abstract void onScheduleRequestMade(String instanceId);

    @Override
    public void startPlaybackFromBeginning(ItemInstance instance, Item itemForInstanceId)
    {
        // No resume position is set here, so playback starts from the beginning.
        PlayerViewModel viewModel = new PlayerViewModel(
                null,
                getImagesForPlayback(instance.ID),
                itemForInstanceId,
                instance,
                getTitleForPlayback(instance.ID)
        );

        startPlayer(viewModel);
    }

    @Override
    public void resumePlayback(Item itemForInstanceId)
    {
        ResumePlayViewModel viewModel = new ResumePlayViewModel();
        viewModel.item = itemForInstanceId;

        // Group images are taken from the item's first instance, if it has any
        if (viewModel.item.Instances != null && viewModel.item.Instances.size() > 0)
        {
            viewModel.groupImages = getImagesForPlayback(itemForInstanceId.Instances.get(0).ID);
        }
        else
        {
            viewModel.groupImages = new ImageList();
        }

        // Started for a result, so the selection comes back through onActivityResult.
        new ResumePlayActivityStarter(getBaseActivity(), viewModel)
                .startActivityForResult(this);
    }

    /**
     * Updates every state of the instance for the current media server. A position above 0 also
     * sets IsWatched; a position of 0 only stores the position and never clears the flag.
     */
    protected void updateIsWatchedFlag(ItemInstance instance, int playPosition)
    {
        if (instance != null)
        {
            for (InstanceState state : instance.getInstanceStates(SystemWorker.getCurrentMediaServerId()))
            {
                state.PlayPosition = playPosition;

                if (playPosition > 0)
                {
                    state.IsWatched = true;
                }
            }
        }
    }

    protected void play(ItemInstance instance)
    {
        if (instance != null)
        {
            // Playback is of the recording when one exists for the current media server; otherwise
            // live TV is tuned.
            if (hasRecording(instance))
            {
                playRecording(instance);
            }
            else
            {
                playLiveInstance(instance);
            }
        }
    }


    private void handleConflictResolved(Intent data)
    {
        String instanceId = data.getStringExtra("InstanceId");
        // Without Action "Play" the resolution means a recording should be scheduled, and the
        // subclass is told through onScheduleRequestMade.
        if (data.getExtras().containsKey("Action") && "Play".equals(data.getStringExtra("Action")))
        {
            play(getInstanceById(instanceId));
        }
        else
        {
            new RecordWorker((SimpleTvActivity) getActivity(), this)
                    .scheduleRecording(instanceId, false);

            onScheduleRequestMade(instanceId);
        }
    }

    private void handleResumePlaySelection(Intent data)
    {
        // Defaults to position 0 when the result has no PlaybackPosition; nothing is played if no
        // item matches the id.
        Integer pos = data.getIntExtra("PlaybackPosition", 0);
        String instanceId = data.getStringExtra("ResumePlay");
        Item item = getItemByInstanceId(instanceId);
        if (item != null)
        {
            PlayerViewModel viewModel = new PlayerViewModel(
                    null,
                    getImagesForPlayback(instanceId),
                    item,
                    getInstanceById(instanceId),
                    getTitleForPlayback(instanceId)
            );
            viewModel.ResumePosition = pos;
            startPlayer(viewModel);
        }
    }

    private void handleFailedTune(ScheduleConflict tuneErrorResponse, ItemInstance instance)
    {
        // No conflict data is shown as a media-server-not-found confirmation. A conflict without
        // solutions gets the generic tune error with its description. Only a conflict that has
        // solutions opens the resolve-conflict screen.
        if (tuneErrorResponse == null)
        {
            new MediaServerNotFound(getBaseActivity()).showConfirmation();
        }
        else if (tuneErrorResponse.getSolutions() == null || tuneErrorResponse.getSolutions().size() == 0)
        {
            new RecordWorker((SimpleTvActivity) getActivity(), this)
                    .showGenericTuneErrorAlert(tuneErrorResponse.Description);
        }
        else
        {
            launchResolveConflictActivity(tuneErrorResponse, instance);
        }
    }

    private void playLiveInstance(final ItemInstance instance)
    {
        // Live playback is tuned only after PlaybackWorker confirms the requirements; a failure is
        // passed to handleFailedPlaybackError instead.
        new PlaybackWorker(getBaseActivity())
                .confirmPlaybackRequirements(getSystemWorker(), true)
                .done(new DoneCallback<Void>()
                {
                    @Override
                    public void onDone(Void result)
                    {
                        tuneAndPlay(instance);
                    }
                })
                .fail(new FailCallback<PlaybackWorker.PLAYBACK_ERROR>()
                {
                    @Override
                    public void onFail(PlaybackWorker.PLAYBACK_ERROR playback_error)
                    {
                        handleFailedPlaybackError(playback_error);
                    }
                });
    }

    private boolean hasRecording(ItemInstance instance)
    {
        String mediaServerId = SystemWorker.getCurrentMediaServerId();
        // An instance counts as recorded if it has a recording, or if it is being recorded and its
        // stream location is not the empty string.
        return instance.hasRecording(mediaServerId) || (instance.isInRecord(mediaServerId) && !"".equals(instance.getStreamLocation(mediaServerId)));
    }

    private void tuneAndPlay(ItemInstance instance)
    {
        PlayerViewModel viewModel = new PlayerViewModel(
                null,
                getImagesForPlayback(instance.ID),
                getItemByInstanceId(instance.ID),
                instance,
                getTitleForPlayback(instance.ID)
        );
        // Marks the model as live TV, which is the only difference from starting a recording from
        // the beginning.
        viewModel.IsLiveTV = true;

        startPlayer(viewModel);
    }

    private void playRecording(final ItemInstance instance)
    {
        Item itemForInstance = getItemByInstanceId(instance.ID);

        // The factory resolves which position loader applies; resolvePosition then continues
        // playback. A failure shows the generic tune error with no description.
        LoadMoviePositionFactory.getInstance(getBaseActivity(), this, instance, itemForInstance)
                .done(new DoneCallback<LoadMoviePosition>()
                {
                    @Override
                    public void onDone(LoadMoviePosition result)
                    {
                        result.resolvePosition();
                    }
                })
                .fail(new FailCallback<Void>()
                {
                    @Override
                    public void onFail(Void result)
                    {
                        new RecordWorker((SimpleTvActivity) getActivity(), ResolveConflictReceiverFragment.this)
                                .showGenericTuneErrorAlert(null);
                    }
                });
    }

    private void launchResolveConflictActivity(ScheduleConflict tuneErrorResponse, ItemInstance instance)
    {
        if (tuneErrorResponse != null && instance != null)
        {
            // Action "Play" makes handleConflictResolved play the instance, rather than schedule
            // it, once the conflict is resolved.
            new ResolveConflictActivityStarter(getBaseActivity(), tuneErrorResponse.getSolutions())
                    .putExtra("InstanceId", instance.ID)
                    .putExtra("Action", "Play")
                    .startActivityForResult(this);
        }
    }

    private void startPlayer(final PlayerViewModel model)
    {
        // The local player start is wrapped in a runnable and given, with the model, to the
        // Chromecast sender's filterPlayCommand; local playback starts only if that runnable is
        // run.
        SenderFactory.get(getBaseActivity(), Receiver.TYPE.CHROMECAST).filterPlayCommand(new Runnable()
        {
            @Override
            public void run()
            {
                new PlaybackWorker(getBaseActivity())
                        .startPlaybackForResult(getSystemWorker(), model, ResolveConflictReceiverFragment.this)
                        .fail(new FailCallback<PlaybackWorker.PLAYBACK_ERROR>()
                        {
                            @Override
                            public void onFail(PlaybackWorker.PLAYBACK_ERROR playback_error)
                            {
                                handleFailedPlaybackError(playback_error);
                            }
                        });
            }
        }, model);
    }

    private SystemWorker getSystemWorker()
    {
        if (mSystemWorker == null)
        {
            mSystemWorker = new SystemWorker(getBaseActivity());
        }

        return mSystemWorker;
    }

    private void handleFailedPlaybackError(PlaybackWorker.PLAYBACK_ERROR playback_error)
    {
        // Only NO_STORAGE shows a warning; other playback errors are not reported here.
        switch (playback_error)
        {
            case NO_STORAGE:
                new RecordWorker((SimpleTvActivity) getActivity(), ResolveConflictReceiverFragment.this).showNoStorageAttachedWarning();
                break;
        }
    }
}
