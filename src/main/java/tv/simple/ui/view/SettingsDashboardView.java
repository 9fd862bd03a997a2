/*
 * Shows a settings dashboard that loads system data and lists its media servers in a slider with
 * one dot per server. open stores the event bus, shows a loading spinner while no servers are
 * known, and requests system data. On success the slider and dots are filled; on failure an error
 * dialog is shown and an error event is posted; the spinner is hidden either way. The dots follow
 * the MEDIA_SERVER_CHANGED channel, and open must come first because the callbacks use the bus it
 * stores.
 */
package tv.simple.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.events.EventBus;
import com.caldavex.helpers.events.EventBus.ChannelSubscriber;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import tv.simple.R;
import tv.simple.config.BUS;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.model.system.MediaServer;
import tv.simple.model.system.MediaServers;
import tv.simple.model.system.System;
import tv.simple.worker.SystemWorker;

public class SettingsDashboardView extends RelativeLayout {
    private MediaServers mMediaServers;
    /**
     * Cast to Base in open and refreshMediaServerList, so the view needs a Base activity as its
     * context.
     */
    private Context mContext;
    private EventBus mEventBus;
    /**
     * Current server-change subscriber, kept so a reload can remove the old one before adding a
     * new one.
     */
    private ChannelSubscriber<String> mDotSubscriber;

    public SettingsDashboardView(Context context) {
        super(context);
        init(context);
    }

    public SettingsDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingsDashboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        ViewHelpers.getLayoutInflater().inflate(R.layout.view_settings_dashboard, this);
    }

    public void open(EventBus eventBus) {
        mEventBus = eventBus;
        // The spinner shows only when no servers are loaded yet; on a later open the old list
        // stays visible while data reloads.
        if (mMediaServers == null || mMediaServers.getMediaServer() == null || mMediaServers.getMediaServer().size() == 0) {
            ((InlineSpinnerView)findViewById(R.id.loading_spinner)).
                setSpinningMessage(Helpers.getStringValue(R.string.loading)).
                showSpinner();
        }
        new SystemWorker((Base)mContext).
                getSystemData(false).
                done(onDoneGettingSystemData()).
                fail(onFailGettingSystemData()).
                always(new AlwaysCallback<System, SystemWorker.Error>() {
                    @Override
                    public void onAlways(Promise.State state, System resolved, SystemWorker.Error rejected) {
                        ((InlineSpinnerView)findViewById(R.id.loading_spinner)).hide();
                    }
                });
    }

    private FailCallback<SystemWorker.Error> onFailGettingSystemData() {
        return new FailCallback<SystemWorker.Error>() {
            @Override
            public void onFail(SystemWorker.Error result) {
                // After the dialog closes, whichever way it resolves, the dashboard error event is
                // posted on the stored bus.
                new SimpleTvConfirmationDialog(mContext).showConfirmation(
                        Helpers.getStringValue(R.string.media_server_connection_error),
                        Helpers.getStringValue(R.string.okay),
                        null).always(new AlwaysCallback<Void, Void>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Void rejected) {
                        mEventBus.triggerVoidEvent(BUS.MEDIA_SERVER_DASHBOARD_ERROR.code());
                    }
                });
            }
        };
    }

    private DoneCallback<System> onDoneGettingSystemData() {
        return new DoneCallback<System>() {
            @Override
            public void onDone(System result) {
                refreshMediaServerList(result.getMediaServers());
            }
        };
    }

    /**
     * Each call registers one more pause listener, which stops the slider's polling when the
     * activity pauses.
     */
    private void refreshMediaServerList(final MediaServers mediaServers) {
        mMediaServers = mediaServers;
        final MediaServerSliderView sliderView = (MediaServerSliderView)ViewHelpers.getView(R.id.media_server_slider, this);
        ((Base)mContext).registerOnPauseListener(new Base.ActivityOnPauseListener() {
            @Override
            public void onPause() {
                sliderView.stopPolling();
            }
        });
        // The slider gets the same event bus the dots listen on.
        sliderView.setMediaServers(mediaServers.getMediaServer(), getEventBus());
        addDots();
    }

    private void addDots() {
        // Dots are built only for two or more servers; with fewer, the dot container is left as it
        // was.
        if (1 < mMediaServers.getMediaServer().size()) {
            LinearLayout dotContainer = (LinearLayout) findViewById(R.id.appliance_pager);
            List<Button> buttons = createMediaServerDots(dotContainer);
            setupDotMediaServerChangedListeners(buttons);
        }
    }

    private List<Button> createMediaServerDots(LinearLayout dotContainer) {
        ArrayList<Button> buttons = new ArrayList<Button>();
        int numMediaServers = mMediaServers.getMediaServer().size();
        // Removes dots from an earlier load so a reload does not duplicate them.
        dotContainer.removeAllViews();
        for (int i = 0; i < numMediaServers; i++) {
            String mediaServerId = ((MediaServer) mMediaServers.getMediaServer().get(i)).getId();
            Button button = createDotButton(i, mediaServerId);
            dotContainer.addView(button);
            buttons.add(button);
            // The dot for the current server starts selected; getCurrentMediaServerId must return
            // non-null here.
            button.setSelected(SystemWorker.getCurrentMediaServerId().equals(mediaServerId));
            setupDotLayout(button);
        }
        return buttons;
    }

    private Button createDotButton(int i, String mediaServerId) {
        Button button = new Button(mContext);
        ViewHelpers.setBackground(button, R.drawable.media_server_dot);
        button.setTag(R.id.VIEW_POSITION, i);
        button.setTag(R.id.MEDIA_SERVER_ID, mediaServerId);
        return button;
    }

    private void setupDotLayout(Button button) {
        // The params are the ones LinearLayout gave the button in addView; when they are null the
        // dot keeps its default size.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        int margins = Helpers.getPixelsfromDimenstionValue(R.dimen.media_server_dot_margin);
        if (params != null) {
            params.setMargins(margins, 0, margins, 0);
            params.width = Helpers.getPixelsfromDimenstionValue(R.dimen.media_server_dot_diameter);
            params.height = Helpers.getPixelsfromDimenstionValue(R.dimen.media_server_dot_diameter);
            button.setLayoutParams(params);
        }
    }

    /**
     * The subscriber captures this button list; on each event exactly the dot tagged with the
     * received ID is selected, and a null ID deselects all.
     */
    private void setupDotMediaServerChangedListeners(final List<Button> buttons) {
        if (mDotSubscriber != null) {
            getEventBus().removeStringSubscriber(BUS.MEDIA_SERVER_CHANGED.code(), mDotSubscriber);
        }
        mDotSubscriber = new ChannelSubscriber<String>() {
            @Override
            public void receive(String result) {
                for (Button button : buttons) {
                    if (result != null && result.equals(ViewHelpers.getTag(button, R.id.MEDIA_SERVER_ID))) {
                        button.setSelected(true);
                    } else {
                        button.setSelected(false);
                    }
                }
            }
        };
        getEventBus().addStringSubscriber(BUS.MEDIA_SERVER_CHANGED.code(), mDotSubscriber);
    }

    /**
     * Null until open has been called.
     */
    public EventBus getEventBus() {
        return mEventBus;
    }
}
