package tv.simple.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldavex.helpers.listener.Listener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.jdeferred.DoneCallback;

import tv.simple.R;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.SplashScreenActivityStarter;
import tv.simple.ui.fragment.settings.AboutFragment;
import tv.simple.ui.fragment.settings.LegalFragment;
import tv.simple.ui.fragment.settings.RecordingFragment;
import tv.simple.ui.fragment.settings.SettingsOption;
import tv.simple.worker.Initialize;

/**
 * Activity that contains the settings menu for SimpleTV
 *
 * Modal view with 'settings_x' prefixed partials that function as the menu and all of the content.
 * When menu items are selected, they will replace the current menu
 * and show a content screen and back button
 * the back button will go back to the menu screen
 * back behavior can be customized using {@link #addOnBackPressedListener(OnBackPressedListener)}
 */
public class Settings extends SimpleTvActivity<tv.simple.model.system.System> implements View.OnClickListener {

    private static final String TAG = "TVSIMPLE-SETTINGS-ACTIVITY";

    /**
    * ArrayList containing  other ArrayLists of SettingsOption
    *  - this ArrayList will be used to render options on the menu screen
    */
    private ArrayList<ArrayList<SettingsOption<?>>> mOptions;

    /**
     * represents the currently selected menu option, if a fragment was set to be displayed, it should
     * be found in the fragmentManager by the tag: {@value mFragmentTag}
     */
    private SettingsOption<?> mActiveOption = null;

    /**
     * tag used for transaction fragment added to fragmentManager
     */
    private static final String mFragmentTag = "ACTIVE_OPTION_FRAGMENT";

    /**
     * android calls activity.onBackPressed() when you push the back button
     * -- this serves as a small event queue for back button presses
     * -- look through the list of onBackPressedListeners, if they return true, they are taking the
     * action to take on back presses, Android back behavior runs only if all return false
     **/
    private LinkedList<OnBackPressedListener> mOnBackPressedListeners = new LinkedList<>();

    private boolean mIsShowingContent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the copy saved in onSaveInstanceState, but only when nothing supplied
        // stored data already.
        if (this.mStoredData == null && savedInstanceState != null && savedInstanceState.containsKey("mStoredData")) {
            this.mStoredData = (tv.simple.model.system.System) savedInstanceState.getSerializable("mStoredData");
        }

        // Restores which screen was showing. onResume applies it.
        if (savedInstanceState != null && savedInstanceState.containsKey("IsShowingContent")) {
            this.mIsShowingContent = savedInstanceState.getBoolean("IsShowingContent");
        }

        setContentView(R.layout.activity_settings);

        Log.d(TAG, "set up content activity");

        mViewCache.getView(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Options are rebuilt on every resume, which creates new fragment instances each time.
        this.setupOptions();
        Log.d(TAG, "set up options");

        this.renderOptionTitles();
        Log.d(TAG, "rendered option titles");

        // hideMenu also registers the back listener. This matters after recreation, because the
        // listener list is not saved with the instance state.
        if (!this.mIsShowingContent) {
            this.showMenu();
        } else {
            this.hideMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IsShowingContent", mIsShowingContent);
        outState.putSerializable("mStoredData", this.mStoredData);
    }

    /**
     * Populate the mOptions object with groups of SettingsOption objects.
     * - Each group is displayed with a spacer after it.
     */
    private void setupOptions() {
        mOptions = new ArrayList<>();

        ArrayList<SettingsOption<?>> topOptions = new ArrayList<>();

        ArrayList<SettingsOption<?>> bottomOptions = new ArrayList<>();

        //check if we have sufficient data for the fragments that depends on it
        if (this.mStoredData != null) {
            // About and Recording need media servers from stored data. Without it, only Legal and
            // Logout are offered.
            Collections.addAll(
                topOptions,
                new SettingsOption<>(
                    this.getString(R.string.settings_about_link),
                    new AboutFragment(this.mStoredData.getMediaServers())
                ),
                new SettingsOption<>(
                    this.getString(R.string.settings_recording_link),
                    new RecordingFragment(this.mStoredData.getMediaServers(), this)
                )
            );
        }

        topOptions.add(new SettingsOption<>(
            this.getString(R.string.settings_legal_link),
            new LegalFragment()
        ));

        mOptions.add(topOptions);

        Collections.addAll(
            bottomOptions,
            new SettingsOption<>(
                this.getString(R.string.settings_logout_link),
                new Listener<>(this, "onLogoutClicked")
            )
        );

        mOptions.add(bottomOptions);
    }

    private void renderOptionTitles() {
        LayoutInflater layoutInflater = ViewHelpers.getLayoutInflater();
        LinearLayout optionsView = (LinearLayout) mViewCache.getView(R.id.settings_menu);
        // Cleared first because this runs on every resume; otherwise rows would pile up.
        optionsView.removeAllViews();

        for (ArrayList<SettingsOption<?>> option : mOptions) {

            // Holds the last row inflated for this group. A spacer follows only groups that
            // produced at least one row.
            LinearLayout viewToAdd = null;

            for (SettingsOption<?> setting : option) {

                viewToAdd = (LinearLayout) layoutInflater.inflate(
                        R.layout.view_settings_option,
                        null,
                        false
                );

                if (viewToAdd != null) {
                    ((TextView) viewToAdd.findViewById(R.id.text_link)).setText(setting.mOptionText);

                    viewToAdd.setTag(setting);
                    viewToAdd.setOnClickListener(this);

                    // Logout is recognised by its display text. Any option with the same text
                    // would also lose its caret.
                    if (this.getString(R.string.settings_logout_link).equals(setting.mOptionText)) {
                        // hide the right caret icon
                        viewToAdd.findViewById(R.id.right_icon).setVisibility(View.INVISIBLE);
                    }

                    optionsView.addView(viewToAdd);
                    setting.setRenderedOption(viewToAdd);
                }
            }

            if (viewToAdd != null) {
                // The spacer is an option row with both children hidden, so it keeps a row's
                // height. It has no tag or click listener, so onClick never reacts to it.
                View emptySpacerView = layoutInflater.inflate(
                        R.layout.view_settings_option,
                        null,
                        false
                );
                if (emptySpacerView != null) {
                    emptySpacerView.findViewById(R.id.text_link).setVisibility(View.INVISIBLE);
                    emptySpacerView.findViewById(R.id.right_icon).setVisibility(View.INVISIBLE);
                    optionsView.addView(emptySpacerView);
                }
            }
        }
    }

    /*View Manipulation*/
    private void showMenu() {
        this.mIsShowingContent = false;

        mViewCache.getView(R.id.settings_menu).setVisibility(View.VISIBLE);
        mViewCache.getView(R.id.settings_option_content_container).setVisibility(View.GONE);
    }

    /*View Manipulation*/
    private void hideMenu() {
        this.mIsShowingContent = true;
        // Calling this repeatedly is harmless, because duplicates are skipped when adding.
        this.addOnBackPressedListener(mShowContentBackPressedListener);

        mViewCache.getView(R.id.settings_menu).setVisibility(View.GONE);
        mViewCache.getView(R.id.settings_option_content_container).setVisibility(View.VISIBLE);
    }

    /**
    * Handles clicks on rendered option views; the clicked view's tag holds its SettingsOption.
    *
    * Here we are using onClick to determine the active option
    */
    @Override
    public void onClick(View v) {
        // Rows without a tag, such as spacers, are ignored. An option with both a fragment and a
        // listener gets both actions.
        if (v.getTag() != null) {//check if v has our custom tag
            try {
                SettingsOption<?> selectedOption = (SettingsOption<?>) v.getTag();

                if (selectedOption.mFragment != null) {
                    this.hideMenu();

                    this.showOptionContent(selectedOption);
                }

                if (selectedOption.mListener != null) {//prevent NPE
                    selectedOption.mListener.onComplete(null);
                }
            } catch(ClassCastException ex) {
                Log.d(TAG, "Clicked view tag was not castable to SettingsOption");
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean isHandled = false;

        // The most recently added listener runs first. The first one returning true stops the
        // walk, and later ones are not asked.
        for (int i = mOnBackPressedListeners.size() - 1; i >= 0; i--) {
            //start at the end of the list
            OnBackPressedListener listener = mOnBackPressedListeners.get(i);
            isHandled = listener.onBackPressed();

            if (isHandled) {
                break;//a listener said it handled the event
            }
        }

        //no listener handled the event
        if (!isHandled) {
            super.onBackPressed();//android default
        }
    }

    /**
    * Event handling for android back button
    *
    * default behavior will show the menu if they are showing content and show the android default behavior if they are not showing content
    *
    */
    private final OnBackPressedListener mShowContentBackPressedListener = new OnBackPressedListener() {
        @Override
        public boolean onBackPressed() {
            boolean isHandled = false;

            // if we are showing content, back button will show the menu
            // pass android back event behavior if not
            if (Settings.this.mIsShowingContent) {
                isHandled = true;
                Settings.this.showMenu();
            }

            return isHandled;
        }
    };

    /**
    * Adds a listener to mOnBackPressedListeners unless it is already present
    * @param listener
    */
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        // contains compares with equals, so each listener appears once and runs at most once per
        // press.
        if (!mOnBackPressedListeners.contains(listener)) {
            mOnBackPressedListeners.add(listener);
        }
    }

    /**
    * Removes a listener from mOnBackPressedListeners
    * @param listener
    */
    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListeners.remove(listener);
    }

    /**
    * Add the fragment to the fragment manager with the tag: {@value mFragmentTag}
    * Passing an option parameter effectively replace whatever content we are set to show with a given fragment
    *
    * if no option is passed, no transaction is made and only the active option is updated
    *
    * @param selectedOption
    */
    private void showOptionContent(SettingsOption<?> selectedOption) {
        if (selectedOption != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Replace when a fragment already holds the tag, so at most one content fragment
            // exists under it.
            if (fragmentManager.findFragmentByTag(mFragmentTag) != null) {
                fragmentTransaction.replace(R.id.settings_option_content_container,
                        selectedOption.mFragment, mFragmentTag);
            } else {
                fragmentTransaction.add(R.id.settings_option_content_container,
                        selectedOption.mFragment, mFragmentTag);
            }

            fragmentTransaction.commit();
            // Runs the commit now, so the fragment is attached before the option is recorded as
            // active.
            fragmentManager.executePendingTransactions();
        }

        // Also reached with null, which clears the active option without a transaction.
        this.onContentLoaded(selectedOption);
    }

    private void onContentLoaded(SettingsOption<?> selectedOption) {
        this.mActiveOption = selectedOption;
    }

    /**
    * Listener for back presses.
    * Returns true if it handled the event; if all listeners return false, android handles the back event
    *
    */
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }

    public void onLogoutClicked(Void nothing) {
        new SimpleTvConfirmationDialog(this)
            .showConfirmation(Helpers.getStringValue(R.string.confirm_logout))
            .done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void aVoid) {
                    // Auth is cleared before the splash screen starts. This activity is not
                    // finished here.
                    new Initialize(Settings.this).clearUserAuthenticationString();
                    new SplashScreenActivityStarter(Settings.this).startActivity();
                }
            });
    }
}
