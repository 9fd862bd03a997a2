/*
 * Asks whether to resume playback of the stored item or start over, and returns the chosen
 * position in seconds to the caller. The screen shows the group thumbnail, episode title and
 * season/episode line from the stored view model, then two buttons. The resume position is the
 * largest PlayPosition among the first instance's states for the current media server. The resume
 * button shows that position formatted, or is hidden when no hour, minute or second part is
 * positive. Both buttons return RESULT_OK through returnResult.
 */
package tv.simple.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.caldavex.helpers.utility.Duration;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.List;

import tv.simple.R;
import tv.simple.model.Image;
import tv.simple.model.InstanceState;
import tv.simple.model.ItemInstance;
import tv.simple.model.ResumePlayViewModel;
import tv.simple.utilities.VolleyImageLoader;
import tv.simple.worker.SystemWorker;

public class ResumePlay extends SimpleTvActivity<ResumePlayViewModel> {
    public static final String TAG = "RESUME-PLAY";
    /**
     * Result extra key under which the first instance's ID is returned.
     */
    public static final String INTENT_INSTANCE_ID = "ResumePlay";
    /**
     * Result extra holding the start position in seconds: 0 for start over, getResumePosition()
     * for resume.
     */
    public static final String INTENT_PLAYBACK_POSITION = "PlaybackPosition";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_resume_play);
        setupUI();
    }

    private void setupUI() {
        setupThumbnailImage();
        setupGroupMeta();
        setupButtons();
    }

    private void setupButtons() {

        findViewById(R.id.start_from_beginning_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFromBeginning();
            }
        });

        Button resumePlayButton = (Button) ViewHelpers.getView(R.id.resume_play_button, this);
        resumePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumePlay();
            }
        });

        // An empty label means there is nothing to resume, so the button is removed from the
        // layout instead of showing blank text.
        String resumeButtonText = getResumeButtonText(resumePlayButton);
        if (!"".equals(resumeButtonText)) {
            resumePlayButton.setText(resumeButtonText);
        } else {
            resumePlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the coarsest part that is positive: positive hours give hours, minutes and seconds;
     * otherwise positive minutes give minutes and seconds; otherwise positive seconds give seconds
     * alone; if none is positive the text stays empty.
     */
    private String getResumeButtonText(Button resumeButton) {
        Duration resumeDuration = Duration.fromSeconds(getResumePosition());
        String resumeText = "";

        if (0l < resumeDuration.getHours()) {
            resumeText = String.format(
                    getString(R.string.resume_h_m_s),
                    resumeDuration.getHours(),
                    resumeDuration.getMinutes(),
                    resumeDuration.getSeconds()
            );
        } else if (0l < resumeDuration.getMinutes()) {
            resumeText = String.format(
                    getString(R.string.resume_m_s),
                    resumeDuration.getMinutes(),
                    resumeDuration.getSeconds()
            );
        } else if (0l < resumeDuration.getSeconds()) {
            resumeText = String.format(getString(R.string.resume_s), resumeDuration.getSeconds());
        }

        return resumeText;
    }

    private void setupGroupMeta() {
        // Nothing is set when the model or item is missing, so the views keep their layout text.
        if (mStoredData != null && mStoredData.item != null) {
            TextView episodeTitleView = (TextView) ViewHelpers.getView(R.id.episode_title, this);
            episodeTitleView.setText(mStoredData.item.Title);

            String seasonAndEpisodeFormat = Helpers.getStringValue(R.string.season_episode_format);

            // The season/episode line is filled only when both numbers are present.
            if (mStoredData.item.EpisodeSeasonNo != null && mStoredData.item.EpisodeSeasonSequence != null) {
                TextView seasonEpisodeView = (TextView) ViewHelpers.getView(R.id.season_episode, this);
                seasonEpisodeView.setText(String.format(
                        seasonAndEpisodeFormat,
                        mStoredData.item.EpisodeSeasonNo,
                        mStoredData.item.EpisodeSeasonSequence
                ));
            }
        }
    }

    private void setupThumbnailImage() {
        final NetworkImageView imageView = (NetworkImageView) ViewHelpers.getView(R.id.group_image, this);

        // Runs after layout so the image view has its size when getBestFitImage chooses among the
        // group images.
        ViewHelpers.runRunnableOnLayoutChange(imageView, new Runnable() {
            @Override
            public void run() {
                // Without data or group images the view is left without a URL.
                if (mStoredData == null || mStoredData.groupImages == null) {
                    return;
                }

                Image thumbImage = mStoredData.groupImages.getBestFitImage(imageView);
                imageView.setImageUrl(thumbImage.ImageUrl, new VolleyImageLoader());
            }
        });
    }

    private void resumePlay() {
        Intent result = new Intent();
        result.putExtra(INTENT_PLAYBACK_POSITION, getResumePosition());

        returnResult(result);
    }

    private void startFromBeginning() {
        Intent result = new Intent();
        result.putExtra(INTENT_PLAYBACK_POSITION, 0);

        returnResult(result);
    }

    /**
     * Both buttons end here; the instance extras are added only when getInstance finds one, but
     * RESULT_OK is returned either way.
     */
    private void returnResult(Intent result) {
        ItemInstance instance = getInstance();

        if (instance != null) {
            result.putExtra("ACTIVITY_TAG", TAG);
            result.putExtra(INTENT_INSTANCE_ID, instance.ID);
        }

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Starts at 0 and keeps the maximum, so an empty state list or only non-positive positions
     * yields 0. Example: states at 120 and 300 seconds give 300.
     */
    private int getResumePosition() {
        ItemInstance instance = getInstance();
        if (instance == null) {
            return 0;
        }

        List<InstanceState> instanceStates = instance.getInstanceStates(SystemWorker.getCurrentMediaServerId());
        int resumeSeconds = 0;

        for (InstanceState instanceState : instanceStates) {
            if (resumeSeconds < instanceState.PlayPosition) {
                resumeSeconds = instanceState.PlayPosition;
            }
        }

        return resumeSeconds;
    }

    /**
     * Returns the item's first instance, or null when the model, the item or its instance list is
     * missing, or when the list is empty; every position and ID lookup goes through this.
     */
    private ItemInstance getInstance() {
        return mStoredData == null || mStoredData.item == null
                || mStoredData.item.Instances == null
                || mStoredData.item.Instances.size() == 0
                ? null
                : mStoredData.item.Instances.get(0);
    }
}
