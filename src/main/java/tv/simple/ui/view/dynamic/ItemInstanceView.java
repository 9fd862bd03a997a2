/*
 * Renders one row of a flattened item list. editView takes a view model holding an Item and fills
 * in the title, description, duration and season/episode text. It then sets up the play and record
 * buttons, the badge icons, the selection checkbox, the airing time and the view tags. Nearly
 * every step reads the Item's first instance. The media server ID is fetched once and cached in
 * the view. Click listeners are attached in inflateView, apart from the per-item editing, and
 * subclasses may override setupRecordedDuration to show a recorded length.
 */
package tv.simple.ui.view.dynamic;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldavex.helpers.utility.FunctionalList;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;
import com.caldavex.helpers.view.dynamic.InflatedFrameLayout;

import java.util.List;

import tv.simple.R;
import tv.simple.adapter.FlattenedItemListAdapter;
import tv.simple.config.Constants;
import tv.simple.config.Constants.INSTANCE_STATE;
import tv.simple.model.AirDate;
import tv.simple.model.InstanceState;
import tv.simple.model.Item;
import tv.simple.model.ItemInstance;
import tv.simple.ui.view.RecordButton;
import tv.simple.worker.RecordWorker;
import tv.simple.worker.SystemWorker;

public class ItemInstanceView extends InflatedFrameLayout<FlattenedItemListAdapter.ItemInstanceViewModel> {

	/** The tag for logging and what not */
	private static final String TAG = "ITEM-INSTANCE-VIEW";

	/**
	 * The item currently shown. It is set by setItem at the start of editView and read by every
	 * later setup step.
	 */
	protected Item mItem;
	/**
	 * Handed to the record button in setupIcons, so setRecordWorker must be called before editView
	 * for the button to receive it.
	 */
	private RecordWorker mRecordWorker;
	/**
	 * Media server ID, filled lazily by getMediaServer on first use and then reused.
	 */
	protected String mServer;
	/**
	 * Generation 1 hides the unwatched icon in setupWatchStatusIcon; other values allow it.
	 */
	protected int mGeneration = 1;
	/**
	 * Pairs of child view ID and listener. Each ID must resolve to a child of the inflated layout,
	 * because setClickHandlers calls setOnClickListener on whatever it finds.
	 */
	protected final List<Pair<Integer, OnClickListener>> mClickListeners;

	/**
	 * Constructor for the base item instance view.
	 *
	 * @param layoutId the layout ID for this view
	 * @param clickListeners pairs of child view ID and the click listener to attach to it
	 * @param generation the generation
	 */
	public ItemInstanceView(int layoutId, List<Pair<Integer, OnClickListener>> clickListeners, int generation) {
		super(layoutId);
		mGeneration = generation;
		mClickListeners = clickListeners;
	}

	@Override
	protected void inflateView(FlattenedItemListAdapter.ItemInstanceViewModel data) {
			// Listeners are attached at inflation; editView does not touch them.
			setClickHandlers();
	}

	/**
	 * Register this container's click handlers
	 */
	private void setClickHandlers() {
		for (Pair<Integer, OnClickListener> listenerConfig : mClickListeners) {
			ViewHelpers.getView(listenerConfig.first, this).setOnClickListener(listenerConfig.second);
		}
	}

	@Override
	protected void editView(FlattenedItemListAdapter.ItemInstanceViewModel data, int position) {

		// Must run first, because the checkbox, airing time and tag steps below all read mItem.
		setItem(data.item);

		setupCheckBox(data.isSelectable, data.isSelected);

		setupAiringTime();

		// sets tags for children on the row
		setViewTags(data.item, position);

	}

	private void setItem(Item flattenedItem) {
		mItem = flattenedItem;
		setViewText();
		setEpisodeInfo();
		setupIcons();
	}

	public void setRecordWorker(RecordWorker recordWorker) {
		mRecordWorker = recordWorker;
	}

	public ImageView getActionIcon() {
		return (ImageView) ViewHelpers.getView(R.id.record_button, this);
	}

	/**
	 * Shows either the selection checkbox or the record button, depending on whether
	 * the row is selectable.
	 * @param shouldShow if the row is selectable
	 * @param isSelected if the row is currently selected
	 */
	private void setupCheckBox(boolean shouldShow, boolean isSelected) {

		CheckBox checkbox = (CheckBox) ViewHelpers.getView(R.id.select_box, this);

		// A row counts as recorded only when its first instance has a recording on the cached
		// media server; an empty instance list counts as not recorded.
		boolean isRecorded = mItem.Instances.size() > 0 && mItem.Instances.get(0).hasRecording(getMediaServer());
		INSTANCE_STATE instanceState = getCurrentInstanceState();
		boolean noRecording = !isRecorded;

        if (noRecording) {
            checkbox.setVisibility(View.GONE);
        }

        RecordButton recordButton = getRecordButton();
		// In selection mode the record button always hides. Otherwise the button's own rule
		// decides from the first instance's state, which is null when there are no states.
		if (shouldShow) {
			recordButton.setVisibility(View.GONE);
		} else if (recordButton.shouldBeVisible(instanceState)) {
			recordButton.setVisibility(View.VISIBLE);
		} else {
			recordButton.setVisibility(View.GONE);
		}

		// Selection mode overrides the earlier hide, so the checkbox shows whenever the row is
		// selectable, recorded or not.
		if (shouldShow) {
	        checkbox.setChecked(isSelected);
	        checkbox.setVisibility(View.VISIBLE);
	    } else {
	        checkbox.setVisibility(View.GONE);
	    }
	}

	/**
	 * Returns the parsed state of the first instance's first state entry for the current server,
	 * or null when there is no instance or no state entry.
	 */
	private INSTANCE_STATE getCurrentInstanceState() {
		if (mItem.Instances.size() > 0) {
			List<InstanceState> instanceStates = mItem.Instances.get(0).getInstanceStates(SystemWorker.getCurrentMediaServerId());
			if (instanceStates != null && instanceStates.size() > 0) {
				return INSTANCE_STATE.fromString(instanceStates.get(0).State);
			}
		}
		return null;
	}

	public void setupAiringTime() {
		if (mItem.Instances != null && mItem.Instances.size() > 0) {
			ItemInstance instance = mItem.Instances.get(0);
			AirDate airDate = new AirDate(instance.DateTime);
			// An instance that is airing now shows the "on now" text in place of a date.
			if (instance.isCurrentlyAiring()) {
				setTimeOfAiring(Helpers.getStringValue(R.string.on_now_caps));
			} else {
				setTimeOfAiring(
						airDate.toDisplayString(R.string.display_date_format, R.string.today_time_format,
								R.string.tomorrow_time_format));
			}
		}
	}

	private void setTimeOfAiring(String text) {
		TextView dividerBar = (TextView) findViewById(R.id.time_of_airing);
		dividerBar.setText(text);
	}

	private void setViewText() {
		TextViewHelpers.setText(mItem.Title, R.id.episode_title, this);
		TextViewHelpers.setText(mItem.Description, R.id.description, this);

		TextView duration = (TextView) ViewHelpers.getView(R.id.duration, this);
		// The first instance's duration takes priority. The item's own duration is used only when
		// there is no first instance and it is positive; with neither, the text view is left
		// unchanged.
		if (mItem.Instances != null && mItem.Instances.size() > 0 && mItem.Instances.get(0) != null) {
			Float dur = mItem.Instances.get(0).Duration;
			duration.setText(convertDuration(dur));
		} else if (0.0f < mItem.Duration) {
			Float showDur = mItem.Duration;
			duration.setText(convertDuration(showDur));
		}
	}

	private void setEpisodeInfo() {

		// Both season and episode numbers are needed; otherwise the indicator is set to an empty
		// string.
		if (mItem.EpisodeSeasonNo != null && mItem.EpisodeSeasonSequence != null) {
			TextViewHelpers.setText(
					String.format(
							Helpers.getStringValue(R.string.season_episode_format),
							mItem.EpisodeSeasonNo, mItem.EpisodeSeasonSequence),
					R.id.season_episode_indicator, this);
		} else {
			TextViewHelpers.setText("", R.id.season_episode_indicator, this);
		}
	}


	/**
	 * Sets up the play and record buttons and the badge icons.
	 */
	private void setupIcons() {
		final String server = getMediaServer();

		// Set some initial states
		hidePlayButton();

		ItemInstance firstInstance = getFirstInstance(mItem);
		// The record button gets the worker and the first instance, which is null when the item
		// has no instances.
		getRecordButton().setRecordWorker(mRecordWorker).setInstance(firstInstance);

		ItemInstance itemInstance = getFirstInstance(mItem);

		if (itemInstance != null) {

			// The play button, hidden just above, reappears when the instance airs now or when any
			// of its states on this server is LIBRARY with a SUCCESS recording state.
			if (itemInstance.isCurrentlyAiring()) {
				showPlayButton();
			}

			List<InstanceState> itemInstance_instancestates = itemInstance.getInstanceStates(server);
			if (itemInstance_instancestates.size() > 0) {
				for (InstanceState instanceState : itemInstance_instancestates) {
					Constants.INSTANCE_STATE currentState = Constants.INSTANCE_STATE.fromString(instanceState.State);
					if (currentState == Constants.INSTANCE_STATE.LIBRARY
							&& Constants.ERROR_STATE.SUCCESS.equals(instanceState.RecState)) {
						showPlayButton();
					}
				}
			}
		}

		setupHDSDIcon();
		setupRatingIcon();
		setupWatchStatusIcon();
		setupNewIcon();

		setupRecordedDuration();

	}

	private ItemInstance getFirstInstance(Item item) {
		if (item != null &&
				item.Instances != null &&
				item.Instances.size() > 0) {
			return item.Instances.get(0);
		}
		return null;
	}

	/**
	 * Hides the recorded duration view; subclasses may show it instead.
	 */
	protected void setupRecordedDuration() {
		TextView recordedDuration = (TextView) findViewById(R.id.recorded_duration);
		if (recordedDuration != null) {
			recordedDuration.setVisibility(View.GONE);
		}
	}

	/**
	 * Splits seconds into hours, minutes and seconds with integer division and leaves out zero
	 * parts. For example, 3725 gives 1 hour, 2 minutes and 5 seconds, wrapped in parentheses. With
	 * zero hours the text starts with a space, and 0 yields empty parentheses.
	 */
	private String formatRecordedDuration(int recordedDuration) {
		String out = "";
		long hour = Math.round(Math.floor(recordedDuration / 3600));
		long min = Math.round(Math.floor((recordedDuration - hour * 3600) / 60));
		long sec = recordedDuration - (hour * 3600 + min * 60);

		if (0 < hour) {
			out += String.format("%d %s", hour, Helpers.getStringValue(R.string.hour));
		}
		if (0 < min) {
			out += String.format(" %d %s", min, Helpers.getStringValue(R.string.min));
		}
		if (0 < sec) {
			out += String.format(" %d %s", sec, Helpers.getStringValue(R.string.sec));
		}

		return "(" + out + ")";
	}

	private void showPlayButton() {
		findViewById(R.id.play_button).setVisibility(View.VISIBLE);
	}

	private void hidePlayButton() {
		findViewById(R.id.play_button).setVisibility(View.GONE);
	}

	/**
	 * Sets the watch status icon.
	 *
	 * The watch state is read once when the view is set up and is not updated afterwards.
	 */
	private void setupWatchStatusIcon() {
		// In order of priority: any instance in IN_RECORD on the current server shows the record
		// icon. Failing that, generation 1 hides the icon, and later generations show the
		// unwatched icon when the item has unwatched instances on that server.
		final ImageView imageView = (ImageView) findViewById(R.id.state_indicator);
		String defaultCurrentServer = SystemWorker.getCurrentMediaServerId();

		if (itemIsCurrentlyInRecord()) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(Helpers.getDrawable(R.drawable.icon_group_record));
		} else if (mGeneration == 1) {
			imageView.setVisibility(View.GONE);
		} else if (mItem.hasUnwatchedInstances(defaultCurrentServer)) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(Helpers.getDrawable(R.drawable.detail_unwatched_icon2));
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Gathers every instance's states for the current server into one list, keeps those whose
	 * state is IN_RECORD, and reports whether any remain.
	 */
	private boolean itemIsCurrentlyInRecord() {
		List<InstanceState> inRecord_InstanceStates = new FunctionalList<>(mItem.Instances)
				.selectAll(new FunctionalList.Select<ItemInstance, InstanceState>() {
							@Override
							public List<InstanceState> run(ItemInstance instance) {
								return instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
							}
						})
				.filter(new FunctionalList.Iterator<InstanceState>() {
							@Override
							public boolean run(InstanceState val) {
								return INSTANCE_STATE.fromString(val.State).equals(INSTANCE_STATE.IN_RECORD);
							}
						});
		return inRecord_InstanceStates.size() > 0;
	}

	/**
	 * The HD text shows if any instance is HD; the loop stops at the first match.
	 */
	private void setupHDSDIcon() {
		String hd_or_sd = "";
		for (ItemInstance instance : mItem.Instances) {
			if (instance.isHD()) {
				hd_or_sd = Helpers.getStringValue(R.string.hd);
				break;
			}
		}
		if (!hd_or_sd.equals("")) {
			findViewById(R.id.hd_icon).setVisibility(View.VISIBLE);
			TextViewHelpers.setText(hd_or_sd, R.id.hd_icon, this);
		} else {
			findViewById(R.id.hd_icon).setVisibility(View.GONE);
		}

	}

	private void setupRatingIcon() {
	}

	/**
	 * Shows the new badge when the first instance is a new airing.
	 */
	private void setupNewIcon() {
		// The new badge requires a first instance whose airing type equals the string form of the
		// NEW constant.
		if (thereAreItemInstances() && Constants.AIRING_TYPE.NEW.toString().equals(mItem.Instances.get(0).AiringType)) {
			findViewById(R.id.new_badge).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.new_badge).setVisibility(View.GONE);
		}
	}

	private boolean thereAreItemInstances() {
		return mItem != null && mItem.Instances.size() > 0 && mItem.Instances.get(0) != null;
	}

	private String convertDuration(float duration) {
		// Truncates to an int, then integer-divides by 60 before formatting; 1799.9 becomes 1799
		// and then 29.
		int intDuration = (int) duration;
		return String.format(Helpers.getStringValue(R.string.show_duration_format), intDuration / 60);
	}

	/**
	 * Get the current media server ID
	 */
	private String getMediaServer() {

		// Cached on the first call, so a later change of the current server is not picked up by
		// this view.
		if (mServer == null) {
			mServer = SystemWorker.getCurrentMediaServerId();
		}

		return mServer;
	}

	/**
	 * Stores the item ID, the first instance ID and the list position on the row, the play button,
	 * the record button and the checkbox, where click handlers can read them back. The item needs
	 * at least one instance, since every instance tag reads the first.
	 */
	private void setViewTags(Item flattenedItem, int position) {
		this.setTag(R.id.ITEM_ID, flattenedItem.ID);
		this.setTag(R.id.INSTANCE_ID, flattenedItem.Instances.get(0).ID);
		this.setTag(R.id.VIEW_POSITION, position);
		View btn = findViewById(R.id.play_button);
		btn.setTag(R.id.INSTANCE_ID, flattenedItem.Instances.get(0).ID);
		btn.setTag(R.id.PLAY_ICON_ITEM_INSTANCE, flattenedItem.Instances.get(0));
		btn.setTag(R.id.VIEW_POSITION, position);

		getRecordButton().setTag(R.id.VIEW_POSITION, position);

		CheckBox checkbox = (CheckBox) ViewHelpers.getView(R.id.select_box, this);
		checkbox.setTag(R.id.INSTANCE_ID, flattenedItem.Instances.get(0).ID);
		checkbox.setTag(R.id.VIEW_POSITION, position);

	}

	public RecordButton getRecordButton() {
		return (RecordButton) ViewHelpers.getView(R.id.record_button, this);
	}

	public void showDivider() {
		TextView dividerBar = (TextView) findViewById(R.id.divider);
		if (dividerBar != null) {
			// Shows the season label by letting the divider wrap its content. hideDivider
			// collapses it by setting its height to 0 rather than changing visibility.
			dividerBar.setText(String.format(Helpers.getStringValue(R.string.season_format), mItem.EpisodeSeasonNo));
			ViewGroup.LayoutParams divParams = dividerBar.getLayoutParams();
			if (divParams != null) {
				divParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				dividerBar.setLayoutParams(divParams);
			}
		}
	}

	public void hideDivider() {
		TextView dividerBar = (TextView) findViewById(R.id.divider);
		if (dividerBar != null) {
			ViewGroup.LayoutParams divParams = dividerBar.getLayoutParams();
			if (divParams != null) {
				divParams.height = 0;
				dividerBar.setLayoutParams(divParams);
			}
		}
	}
}
