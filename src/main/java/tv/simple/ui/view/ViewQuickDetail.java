/*
 * Shows a quick-detail panel for one programme and fills it in two phases. setup() uses the
 * TitleBlockInfo to set the title, season/episode line, group thumbnail and record button, and
 * wires the "more episodes" and "record series" buttons. It then hides the "more" section behind a
 * loading spinner and stores an ItemSetter that holds the activity and fragment. When the full
 * Item arrives, setItem() passes it through that setter. The setter hides the spinner, fills the
 * synopsis, play and record buttons, and reveals the "more" section. All child views are looked up
 * through a ViewCache built right after the layout is inflated.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.cache.ViewCache;
import com.caldavex.helpers.utility.Helpers;

import org.jdeferred.FailCallback;

import tv.simple.R;
import tv.simple.bigscreen.Receiver;
import tv.simple.bigscreen.SenderFactory;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.starters.DetailActivityStarter;
import tv.simple.model.Group;
import tv.simple.model.GroupInstance;
import tv.simple.model.Image;
import tv.simple.model.ImageImageList;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.model.PlayerViewModel;
import tv.simple.ui.activity.SimpleTvActivity;
import tv.simple.ui.fragment.epg.TitleBlockInfo;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.PlaybackWorker;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

public class ViewQuickDetail extends RelativeLayout {
    /**
     * Set once an image URL has been assigned; after that setImage ignores later calls, so the
     * group image applied during setup is kept even when the loaded item brings its own images.
     */
    private boolean mImageIsSet = false;
    /**
     * Final and built in the constructor right after inflation, so every lookup sees the inflated
     * children.
     */
    private final ViewCache mViewCache;
    /**
     * Stays null until setup() runs; setItem() checks it to tell whether setup has happened.
     */
    private ItemSetter mItemSetter;

    public ViewQuickDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Passing this as the root attaches the layout's children directly to this RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.view_quick_detail, this);
        mViewCache = new ViewCache(this);
    }

    public ViewQuickDetail(Context context) {
        // Both short constructors chain down to the three-argument one with defStyle 0, so every
        // construction path inflates the layout and creates the view cache.
        this(context, null);
    }

    public ViewQuickDetail(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Must be called before setItem(); a call to setItem() made earlier is silently ignored
     * because no ItemSetter exists yet.
     */
    public void setup(final TitleBlockInfo info,
                      final Base activity,
                      final Fragment fragment) {
        setupUI(info, activity, fragment);
        setupClickHandlers(info, activity);

        // The anonymous setter captures activity and fragment, so the later setItem() call reuses
        // the ones given here.
        mItemSetter = new ItemSetter(info) {
            @Override
            public void onItemSet(final Item item, final TitleBlockInfo info) {
                hideSpinner();
                // A null item still clears the spinner, but the "more" section stays hidden and
                // the buttons keep their setup state.
                if (item != null) {
                    setupThumbnail(item);
                    setupSynopsis(item.Description);
                    setupPlayButton(info.getGroup(), item, info.getInstance(), activity, fragment);
                    // Looks up the item's own instance whose ID matches the info's instance, so
                    // the record button is rebound to that instance rather than the one from
                    // setupUI.
                    setupRecordButton(item.getInstanceById(info.getInstance().ID), activity, fragment);
                    showMore();
                }
            }
        };
    }

    /**
     * Before setup() this does nothing; after setup() with a null TitleBlockInfo it throws
     * TitleBlockInfoNotSetException.
     */
    public void setItem(Item item) throws TitleBlockInfoNotSetException {
        if (mItemSetter != null) {
            mItemSetter.setItem(item);
        }
    }

    /**
     * Binds a TitleBlockInfo at creation and hands it to onItemSet with each item, refusing items
     * when the info is missing.
     */
    private abstract class ItemSetter {
        private final TitleBlockInfo mInfo;

        public ItemSetter(TitleBlockInfo info) {
            mInfo = info;
        }

        public void setItem(Item item) throws TitleBlockInfoNotSetException {
            if (mInfo != null) {
                onItemSet(item, mInfo);
            } else {
                throw new TitleBlockInfoNotSetException();
            }
        }

        public abstract void onItemSet(Item item, TitleBlockInfo titleBlockInfo);
    }

    /**
     * Checked exception with a fixed message, thrown by ItemSetter when it was built with null
     * info.
     */
    public static class TitleBlockInfoNotSetException extends Exception {
        @Override
        public String getMessage() {
            return "TitleBlockInfo must be set before Item";
        }
    }

    public void showSpinner() {
        final InlineSpinnerView spinner = (InlineSpinnerView) getView(R.id.more_spinner);
        if (spinner != null) {
            spinner.setSpinningMessage(Helpers.getStringValue(R.string.loading))
                    .show();
        }
    }

    public void hideSpinner() {
        final InlineSpinnerView spinner = (InlineSpinnerView) getView(R.id.more_spinner);
        if (spinner != null) {
            spinner.hide();
        }
    }

    /**
     * With null info only the loading state changes: the "more" section is hidden and the spinner
     * shown, with no text, image or record binding.
     */
    private void setupUI(final TitleBlockInfo info,
                         final Base activity,
                         final Fragment fragment) {
        if (info != null) {
            setupTitle(info.getInstance());
            setupSubtitle(info.getInstance());
            setupThumbnail(info.getGroup());
            setupRecordButton(info.getInstance(), activity, fragment);
        }

        hideMore();
        showSpinner();
    }

    private void setupTitle(GroupInstance instance) {
        if (instance != null) {
            setTitle(instance.Title);
        }
    }

    private void setTitle(String title) {
        final TextView titleView = (TextView) getView(R.id.episode_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setupSubtitle(GroupInstance instance) {
        if (instance != null) {
            setSeasonEpisode(createSeasonEpisodeString(instance.SeasonNumber, instance.EpisodeNumber));
        }
    }

    /**
     * Both numbers must be present: season 2, episode 5 passes 2 and 5 to the
     * season_episode_format resource, while a null in either gives an empty string that blanks the
     * subtitle.
     */
    private String createSeasonEpisodeString(Integer seasonNumber, Integer episodeNumber) {
        return ((seasonNumber == null) || (episodeNumber == null))
                ? ""
                : String.format(Helpers.getStringValue(R.string.season_episode_format), seasonNumber, episodeNumber);
    }

    private void setSeasonEpisode(String seasonEpisode) {
        final TextView subtitleView = (TextView) getView(R.id.season_episode);
        if (subtitleView != null) {
            subtitleView.setText(seasonEpisode);
        }
    }

    private void setupThumbnail(Item item) {
        if (item != null) {
            if (item.Images != null) {
                setImage(item.Images);
            }
        }
    }

    private void setupThumbnail(Group group) {
        if (group != null) {
            if (group.Images != null) {
                setImage(group.Images);
            }
        }
    }

    /**
     * The requested width is the quick-detail height times 1.33; a 120 px height gives 159.6,
     * rounded to 160. The flag is set only when a best-fit image is found, so a failed lookup lets
     * a later call try again.
     */
    private void setImage(ImageImageList images) {
        final NetworkImageView imageView = (NetworkImageView) getView(R.id.thumbnail);
        if (!mImageIsSet) {
            if ((imageView != null) && (images != null)) {
                final Image bestFitImage = images.getBestFitImage((int) Math.round(Helpers.getPixelsfromDimenstionValue(R.dimen.epg_quick_detail_height) * 1.33));
                if (bestFitImage != null) {
                    imageView.setImageUrl(bestFitImage.ImageUrl, new VolleyImageLoader());
                    mImageIsSet = true;
                }
            }
        }
    }

    /**
     * The activity must be a SimpleTvActivity for the cast to succeed. Each call gives the record
     * button a new RecordWorker and instance, replacing any earlier ones.
     */
    private void setupRecordButton(ItemInstance instance, Base activity, Fragment fragment) {
        final RecordButton recordButton = (RecordButton) getView(R.id.record_button);
        if (recordButton != null) {
            recordButton.setRecordWorker(new RecordWorker((SimpleTvActivity) activity, fragment))
                    .setInstance(instance);
        }
    }

    private void setupClickHandlers(TitleBlockInfo info,
                                    Base activity) {
        if (info != null) {
            setupMoreButton(info.getGroup(), activity);
            setupRecordSeriesButton(info.getGroup(), activity);
        }
    }

    /**
     * Nothing is wired when the group is null, so the button then has no click action from here.
     */
    private void setupMoreButton(final Group group, final Base activity) {
        final Button more = (Button) getView(R.id.more_episodes_button);
        if ((more != null) && (group != null)) {
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DetailActivityStarter(activity, group)
                            .startActivity(true);
                }
            });
        }
    }

    /**
     * Opens the same detail screen as the more button, but adds the SELECTED_TAB extra with value
     * TAB2.
     */
    private void setupRecordSeriesButton(final Group group, final Base activity) {
        final Button button = (Button) getView(R.id.record_series_button);
        if ((button != null) && (group != null)) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DetailActivityStarter(activity, group)
                            .putExtra("SELECTED_TAB", "TAB2")
                            .startActivity();
                }
            });
        }
    }

    /**
     * Visibility and the click handler are set separately: the button can be shown for a live
     * instance yet get no listener if the item or activity is null.
     */
    private void setupPlayButton(final Group group,
                                 final Item item,
                                 final GroupInstance instance,
                                 final Base activity,
                                 final Fragment fragment) {

        final View playButton = getView(R.id.play_button);
        updatePlayButtonVisibility(playButton, instance);
        setPlayButtonClickHandler(playButton, group, item, instance, activity, fragment);
    }

    /**
     * A null button or instance leaves the current visibility unchanged; otherwise the button is
     * shown only while the instance is airing.
     */
    private void updatePlayButtonVisibility(final View playButton, final GroupInstance instance) {
        if ((playButton != null) && (instance != null)) {
            if (instance.isCurrentlyAiring()) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    private void setupSynopsis(final String synopsis) {
        final TextView synopsisView = (TextView) getView(R.id.synopsis);
        if (synopsisView != null) {
            synopsisView.setText(synopsis);
        }
    }

    private void showMore() {
        updateMoreVisiblity(View.VISIBLE);
    }

    private void hideMore() {
        updateMoreVisiblity(View.GONE);
    }

    private void setPlayButtonClickHandler(final View playButton,
                                           final Group group,
                                           final Item item,
                                           final GroupInstance instance,
                                           final Base activity,
                                           final Fragment fragment) {
        // All five values must be non-null; otherwise no listener is set, and any listener set
        // earlier stays in place.
        if ((playButton != null) && (group != null) && (item != null) && (instance != null) && (activity != null)) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    launchPlayer(activity, getPlayerViewModel(group, item, instance), fragment);
                }
            });
        }
    }

    private void launchPlayer(final Base activity, final PlayerViewModel model, final Fragment fragment) {
        // The local playback runnable is passed, together with the model, to the Chromecast
        // sender's filterPlayCommand. Playback starts on this device only if that runnable is run.
        SenderFactory.get(activity, Receiver.TYPE.CHROMECAST).filterPlayCommand(new Runnable() {
            @Override
            public void run() {
                new PlaybackWorker(activity)
                        .startPlaybackForResult(new SystemWorker(activity), model, fragment)
                        .fail(onPlaybackFailed(activity, fragment));
            }
        }, model);
    }

    /**
     * Only NO_STORAGE triggers a user-visible response, a no-storage warning through a
     * RecordWorker; other errors reach this callback and produce no action.
     */
    private FailCallback<PlaybackWorker.PLAYBACK_ERROR> onPlaybackFailed(final Base activity, final Fragment fragment) {
        return new FailCallback<PlaybackWorker.PLAYBACK_ERROR>() {
            @Override
            public void onFail(PlaybackWorker.PLAYBACK_ERROR playbackError) {
                switch (playbackError) {
                    case NO_STORAGE:
                        new RecordWorker((SimpleTvActivity) activity, fragment).showNoStorageAttachedWarning();
                        break;
                }
            }
        };
    }

    private void updateMoreVisiblity(final int visibility) {
        final View more = getView(R.id.more);
        if (more != null) {
            more.setVisibility(visibility);
        }
    }

    /**
     * Returns null when the group or instance is null. Otherwise it wraps the group instance in a
     * new ItemInstance and builds a model flagged as live TV, titled with the group title and
     * carrying the group images.
     */
    private PlayerViewModel getPlayerViewModel(final Group group, final Item item, final GroupInstance instance) {
        PlayerViewModel model = null;

        if ((group != null) && (instance != null)) {
            final ItemInstance itemInstance = new ItemInstance(instance);
            model = new PlayerViewModel(null,
                    group.Images,
                    item,
                    itemInstance,
                    group.Title);
            model.IsLiveTV = true;
        }

        return model;
    }

    /**
     * Typed lookup through the view cache; the target type is inferred from the call site, so a
     * wrong cast only fails where the result is used.
     */
    private <T extends View> T getView(int id) {
        return (mViewCache != null) ? mViewCache.<T>getView(id) : null;
    }

    /**
     * Ends a scheduling round: it stores the new state on the record button and stops the progress
     * icon started by onScheduleRequestMade().
     */
    public void setInstanceState(Constants.INSTANCE_STATE newState) {
        RecordButton recordButton = (RecordButton) getView(R.id.record_button);
        if (recordButton != null) {
            recordButton.updateInstanceState(newState);
            recordButton.stopWorkInProgressIcon();
        }
    }

    /**
     * Starts the record button's progress icon; setInstanceState() stops it when the new state
     * arrives.
     */
    public void onScheduleRequestMade() {
        ((RecordButton) getView(R.id.record_button)).startWorkInProgressIcon();
    }
}
