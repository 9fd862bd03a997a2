/*
 * Builds and drives a sliding side menu attached to a Base activity, with entries for Live TV, My
 * Shows, data-driven categories with show counts, search, settings, DVR switching and logout. The
 * constructor inflates the menu layout and wires lifecycle hooks, fixed click handlers and the
 * search keyboard; the factory then calls setLiveTv, setMyShows and setCategories to build and
 * highlight entries against mCategoryID. Search text goes through a throttled callback to a lazily
 * made SearchWorker, whose results fill an overlay fragment added over the activity content. That
 * overlay is removed when the menu closes, the activity pauses, the input loses focus or the term
 * is too short. At most one icon is tracked as highlighted, and each new highlight whitens the
 * previous one.
 */
package tv.simple.mixins.activities.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.caldavex.helpers.activity.Base;
import com.caldavex.helpers.listener.ThrottledClickListener;
import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.utility.Throttled;
import com.caldavex.helpers.view.ImageViewHelpers;
import com.caldavex.helpers.view.TextViewHelpers;
import com.caldavex.helpers.view.ViewHelpers;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

import tv.simple.R;
import tv.simple.config.Constants;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.SimpleTvLoadingSpinner;
import tv.simple.mixins.activities.starters.FocusActivityStarter;
import tv.simple.mixins.activities.starters.MyShowsActivityStarter;
import tv.simple.mixins.activities.starters.SettingsActivityStarter;
import tv.simple.mixins.activities.starters.SplashScreenActivityStarter;
import tv.simple.model.Category;
import tv.simple.model.GroupList;
import tv.simple.ui.fragment.focus.FocusActivityOverlayFragment;
import tv.simple.ui.fragment.focus.SearchOverlayFragment;
import tv.simple.worker.Initialize;
import tv.simple.worker.SearchWorker;

import static com.caldavex.helpers.view.ViewHelpers.colorDrawable;
import static com.caldavex.helpers.view.ViewHelpers.getView;

/**
 * This is the implementation of the SlidingMenu for the SimpleTV application.
 */
public class SimpleTvMenu extends SlidingMenu {

    /**
     * Used both when the results fragment is pushed onto the back stack and when it is popped
     * inclusively, so both places must share this exact name.
     */
    private static final String SEARCH_RESULTS_BACK_STACK_ENTRY = "SEARCH-RESULTS-BACK-STACK-ENTRY";

    /**
     * Initialised before the constructor body runs, so the constructor can inflate the menu with
     * it.
     */
    private final LayoutInflater mItemInflater = ViewHelpers.getLayoutInflater();

    /**
     * Created on first use by getSearchWorker and then reused for every later search.
     */
    private SearchWorker mSearchWorker;

    private static final String TAG = "SIMPLE-TV-MENU";

    /**
     * Given to every ThrottledClickListener in this menu, so all menu taps share one throttle
     * interval.
     */
    private static final Long CLICK_THROTTLE_DURATION = 4000L;

    // the outermost view in the menu_frame.xml
    private final View mMenuView;

    // the linear layout within the scroll view
    private final ViewGroup mLinearLayout;

    /**
     * The icon last tinted active; hiliteIcon whitens it before replacing it, so only one icon
     * looks selected.
     */
    private ImageView mCurrentlyHilited;

    /**
     * True from the start of a search until its promise settles either way; while true,
     * getSearchInput leaves the spinner icon in place.
     */
    private boolean mSearching;

    private EditText mSearchInput;

    /**
     * Null whenever no results overlay is tracked; cleared by hideSearchResults and by the
     * fragment's own detach listener.
     */
    private SearchOverlayFragment mSearchResultsFragment;

    /**
     * Only onTextChanged does anything; the other two callbacks are required by the interface and
     * left empty.
     */
    private final TextWatcher mEditorTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Passes the whole current text to the throttled searcher instead of searching on
            // every keystroke.
            mDoTextSearchThrottled.set(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    // Here is an example of using an inner class to wrap around some code that should only be executed if the menu
    // is showing at the time of execution
    final Throttled<String> mDoTextSearchThrottled = new Throttled<String>(1000) {
        @Override
        protected void exec(String value) {
            // A term that fires after the menu was closed is dropped, not kept for later.
            if (isMenuShowing()) {
                doTextSearch(value);
            }
        }
    };

    // hash map containing all the category views drawn in the menu
    private final HashMap<String, View> mCategoryViews = new HashMap<String, View>();

    // the base object
    private final Base mBase;

    // category data
    private List<Category> mCategories;

    // the category ID
    private String mCategoryID;

    /**
     * Only stores the id; highlights change when a lite method next runs, for example on resume
     * while the menu is open.
     */
    public void setCategoryID(String categoryID) {
        mCategoryID = categoryID;
    }

    /**
     * Override the default constructor in order to set up the menu_frame.xml we've defined for TV.- as well as add
     * listeners.
     *
     * @param base       the activity window
     * @param categoryID the category ID of the initially selected category
     */
    public SimpleTvMenu(Base base, String categoryID) {
        super(base);

        mBase = base;

        // Inflated without a parent; the factory later hands it to setMenu as the menu's content.
        mMenuView = mItemInflater.inflate(R.layout.menu_frame, null);

        mLinearLayout = (ViewGroup) getView(R.id.menu_linear_layout, mMenuView);

        mCategoryID = categoryID;

        // Runs after mMenuView is assigned, because the listener and keyboard setup look up child
        // views inside it.
        setActivityLifeCycleListeners();
        setOnClickListeners();
        setKeyboard();
    }

    private void setActivityLifeCycleListeners() {
        setOnResumeListener();
        setOnPauseListener();
    }

    private void setOnPauseListener() {
        mBase.registerOnPauseListener(new Base.ActivityOnPauseListener() {
            @Override
            public void onPause() {
                // Removes any search overlay so it does not stay over the content while the
                // activity is paused.
                hideSearchResults();
            }
        });
    }

    private void setOnResumeListener() {
        mBase.registerOnResumeListener(new Base.ActivityOnResumeListener() {
            @Override
            public void onResume() {
                // On resume with the menu open, closes it without animation and re-applies every
                // highlight from mCategoryID, so the icons match the category now current.
                if (isMenuShowing()) {
                    showContent(false);
                    liteMyShows();
                    liteLiveTv();
                    liteCategories();
                }
            }
        });
    }

    private void setOnClickListeners() {
        final Base base = mBase;
        // Every click handler looks up child views in mMenuView, so nothing is wired when it is
        // absent.
        if (mMenuView != null) {
            setSearchOnClickListener();
            setLogoutOnClickListener(base);
            setSettingsOnClickListener(base);
            setSwitchDVROnClickListener(base);
        }
    }

    private void setKeyboard() {
        if (mMenuView != null) {
            final EditText editText = (EditText) this.mMenuView.findViewById(R.id.query_input);
            if (editText != null) {
                // Shows a search action key on the soft keyboard; pressing it searches the current
                // text through the throttle.
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                editText.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Editable editable = editText.getText();
                        if (editable != null) {
                            mDoTextSearchThrottled.set(editable.toString());
                        }
                        // Returning false reports the action as not consumed, so the system's
                        // default handling still runs.
                        return false;
                    }
                });
            }
        }
    }

    private void setSearchOnClickListener() {
        View searchActivity = mMenuView.findViewById(R.id.menu_search_layout);
        if (searchActivity != null) {
            searchActivity.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                @Override
                public void onClickRegistered(View v) {
                    // Only gives focus to the search input; typing or the icon then starts the
                    // actual query.
                    startSearch();
                }
            });
        }
    }

    private void setSwitchDVROnClickListener(final Base base) {
        View selectDVRActivity = mMenuView.findViewById(R.id.menu_item_select_dvr);
        if (selectDVRActivity != null) {
            selectDVRActivity.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                @Override
                public void onClickRegistered(View v) {
                    // Closes the menu first, then broadcasts OPEN_DASHBOARD locally for whatever
                    // receiver the app has registered.
                    showContent();
                    LocalBroadcastManager lbm;
                    lbm = LocalBroadcastManager.getInstance(base);
                    Intent intent = new Intent(Constants.BROADCAST_MESSAGE.OPEN_DASHBOARD.toString());
                    lbm.sendBroadcast(intent);
                }
            });
        }
    }

    private void setSettingsOnClickListener(final Base base) {
        final View settings = mMenuView.findViewById(R.id.menu_item_settings);
        if (settings != null) {
            settings.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                @Override
                public void onClickRegistered(View v) {
                    // Highlights the settings icon as the current one before the settings screen
                    // starts.
                    hiliteIcon((ImageView) settings.findViewById(R.id.menu_item_icon_settings));
                    new SettingsActivityStarter(base, null).startActivity();
                }
            });
        }
    }

    private void setLogoutOnClickListener(final Base base) {
        View logOut = mMenuView.findViewById(R.id.menu_item_log_out);
        if (logOut != null) {
            logOut.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                @Override
                public void onClickRegistered(View v) {
                    // Logout proceeds only when the confirmation resolves; if it is declined
                    // nothing runs.
                    new SimpleTvConfirmationDialog(base)
                            .showConfirmation(Helpers.getStringValue(R.string.confirm_logout))
                            .done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void result) {
                                    // Clears the stored authentication before sending the user
                                    // back to the splash screen.
                                    new Initialize(base).clearUserAuthenticationString();
                                    new SplashScreenActivityStarter(base).startActivity();
                                }
                            });
                }
            });
        }
    }

    /**
     * Both showContent overrides end in onClose, so any close through them also drops search focus
     * and the results overlay.
     */
    @Override
    public void showContent() {
        super.showContent();
        onClose();
    }

    @Override
    public void showContent(boolean animate) {
        super.showContent(animate);
        onClose();
    }

    private void onClose() {
        // getSearchInput may build the input lazily here; it returns null only when there is no
        // menu view.
        if (getSearchInput() != null && getSearchInput().hasFocus()) {
            getSearchInput().clearFocus();
            // Moves focus to the menu root so it does not stay on the input after clearing.
            mMenuView.requestFocus();
        }

        // Runs even when the input had no focus, since results may be showing anyway.
        hideSearchResults();
    }

    private void startSearch() {
        if (!getSearchInput().hasFocus()) {
            getSearchInput().requestFocus();
        }
    }

    /**
     * Lazy initialiser: the first call finds the input and wires its focus listener, text watcher
     * and icon click, and later calls return the cached view. Typing feeds the throttled search
     * only after this has run once.
     */
    private EditText getSearchInput() {
        if (mSearchInput == null) {
            if (mMenuView == null) {
                return null;
            }

            // Resets the query icon to the plain search glyph unless a search is in progress.
            if (!mSearching) {
                hideSearchSpinner();
            }

            this.mSearchInput = (EditText) mMenuView.findViewById(R.id.query_input);
            this.mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Losing focus hides the soft keyboard and removes the results overlay.
                    if (!hasFocus) {
                        InputMethodManager inputManager = (InputMethodManager) mBase.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                        hideSearchResults();
                    } else {
                        // On focus, clears the text if it equals the localized search label,
                        // treating that label as placeholder text.
                        if (mSearchInput.getText().toString().equals(Helpers.getStringValue(R.string.search))) {
                            mSearchInput.setText("");
                        }
                    }
                }
            });
            this.mSearchInput.addTextChangedListener(this.mEditorTextWatcher);

            View imageView = mMenuView.findViewById(R.id.query_icon);
            imageView.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                @Override
                public void onClickRegistered(View v) {
                    // An icon tap searches at once, bypassing the throttle and the menu-showing
                    // check in mDoTextSearchThrottled.
                    doTextSearch(mSearchInput.getText().toString());
                }
            });
        }

        return this.mSearchInput;
    }

    private void doTextSearch(final String searchTerm) {
        // Terms shorter than three characters remove the overlay instead of searching: "ab" hides
        // the results, "abc" starts a query.
        if (searchTerm.length() >= 3) {
            this.mSearching = true;
            showSearchSpinner();

            SearchWorker searchWorker = getSearchWorker();
            searchWorker.search(searchTerm)
                    .done(new DoneCallback<GroupList>() {
                        @Override
                        public void onDone(GroupList result) {
                            // Results are dropped if the activity is no longer active or the menu
                            // closed while the search was running.
                            if (mBase.isActive() && isMenuShowing()) {
                                populateSearchResults(result);
                            }
                        }
                    })
                    .always(new AlwaysCallback<GroupList, Void>() {
                        // Runs on both success and failure, so the flag and the search icon are
                        // always restored once the promise settles.
                        @Override
                        public void onAlways(Promise.State state, GroupList resolved, Void rejected) {
                            mSearching = false;
                            hideSearchSpinner();
                        }
                    });
        } else {
            hideSearchResults();
        }
    }

    /**
     * Swaps the query icon for the transferring drawable and spins it; if the animation fails to
     * load, the icon just stays still.
     */
    private void showSearchSpinner() {
        ImageView imgV = ImageViewHelpers.getImageView(R.id.query_icon, mMenuView);
        imgV.setImageDrawable(Helpers.getDrawable(R.drawable.icon_transferring));
        Animation animation = AnimationUtils.loadAnimation(mBase, R.anim.rotation);
        if (animation != null) {
            imgV.startAnimation(animation);
        }
    }

    /**
     * Undoes showSearchSpinner by restoring the search glyph and stopping any running animation.
     */
    private void hideSearchSpinner() {
        ImageView imgV = ImageViewHelpers.getImageView(R.id.query_icon, mMenuView);
        imgV.setImageDrawable(Helpers.getDrawable(R.drawable.icon_search));
        imgV.clearAnimation();
    }

    private void populateSearchResults(GroupList result) {
        // Gets the overlay, attaching it if needed, and passes in the results before showing it.
        getSearchResultsFragment(result).show();
    }

    /**
     * Does nothing when no overlay is tracked.
     */
    private void hideSearchResults() {
        if (mSearchResultsFragment != null) {
            Log.d(TAG, "Removing search results fragment");
            // Removes the fragment, then pops its named back-stack entry inclusively, so a later
            // back press cannot bring it back.
            mBase.getSupportFragmentManager().beginTransaction()
                    .remove(mSearchResultsFragment)
                    .commit();
            mBase.getSupportFragmentManager().popBackStack(SEARCH_RESULTS_BACK_STACK_ENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            try {
                // Applies the removal at once; an IllegalStateException is printed and ignored,
                // and the field is still cleared below.
                mBase.getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException ill) {
                ill.printStackTrace();
            }
            mSearchResultsFragment = null;
        }
    }

    /**
     * Returns the tracked or newly attached overlay without changing its results.
     */
    private SearchOverlayFragment getSearchResultsFragment() {
        return getSearchResultsFragment(null);
    }

    /**
     * Lookup order: the cached field, then a fragment already in the layout under
     * search_overlay_fragment, then a new instance.
     */
    private SearchOverlayFragment getSearchResultsFragment(GroupList groups) {
        if (mSearchResultsFragment == null) {
            mSearchResultsFragment = (SearchOverlayFragment) mBase.getFragment(R.id.search_overlay_fragment);

            if (mSearchResultsFragment == null) {
                mSearchResultsFragment = new SearchOverlayFragment(null);
                Log.d(TAG, "Creating a new search results fragment");
            }
        }

        // A fragment not yet added is placed over android.R.id.content with a named back-stack
        // entry, and pending transactions run at once so it is attached before results are set.
        if (!mSearchResultsFragment.isAdded()) {
            Log.d(TAG, "Adding the search results fragment");
            FragmentTransaction fragmentTransaction = mBase.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, mSearchResultsFragment)
                    .addToBackStack(SEARCH_RESULTS_BACK_STACK_ENTRY).commit();

            try {
                mBase.getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException ill) {
                ill.printStackTrace();
            }

            Log.d(TAG, "Adding onDetach Listener");
            // Registered only when the fragment is newly added; on detach the field is cleared, so
            // the next search looks it up or creates it again.
            mSearchResultsFragment.addOnDetachListener(new FocusActivityOverlayFragment.OnDetachListener() {
                @Override
                public void onDetach() {
                    mSearchResultsFragment = null;
                }
            });
        }

        // A null list leaves the results already shown unchanged.
        if (groups != null) {
            Log.d(TAG, "Setting groups");
            mSearchResultsFragment.setResults(groups);
        }

        return mSearchResultsFragment;
    }

    private SearchWorker getSearchWorker() {
        if (mSearchWorker == null) {
            mSearchWorker = new SearchWorker(mBase);
        }

        return mSearchWorker;
    }

    /**
     * Live TV counts as selected when its id, as a string, equals mCategoryID; otherwise its icon
     * is whitened.
     */
    private void liteLiveTv() {
        if (tv.simple.api.Constants.LIVE_TV.ID.toString().equals(mCategoryID)) {
            hiliteIcon((ImageView) getView(R.id.menu_item_icon_live_tv, mLinearLayout));
        } else {
            loliteIcon((ImageView) getView(R.id.menu_item_icon_live_tv, mLinearLayout));
        }

    }

    /**
     * Applies the initial highlight, then wires the Live TV row's click handler.
     */
    public void setLiveTv() {
        liteLiveTv();
        mLinearLayout.findViewById(R.id.menu_item_live_tv).setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
            @Override
            public void onClickRegistered(View v) {
                // Tapping the entry that is already selected only closes the menu.
                if (tv.simple.api.Constants.LIVE_TV.ID.toString().equals(mCategoryID)) {
                    showContent();
                } else {
                    // make a pseudo category for Live TV
                    Category liveTv = new Category(tv.simple.api.Constants.LIVE_TV.ID.toInteger() + "", tv.simple.api.Constants.LIVE_TV.NAME.toString(), tv.simple.api.Constants.LIVE_TV.ID.toInteger());
                    showSpinner();
                    dimCurrentlyHilited();
                    hiliteIcon((ImageView) getView(R.id.menu_item_icon_live_tv, mLinearLayout));
                    new FocusActivityStarter(mBase, liveTv).startActivity();
                }
            }
        });
    }

    private void liteMyShows() {
        // Same selection test as Live TV, using the My Shows id.
        if (tv.simple.api.Constants.MY_SHOWS.ID.toString().equals(mCategoryID)) {
            hiliteIcon((ImageView) getView(R.id.menu_item_icon_my_shows, mLinearLayout));
        } else {
            loliteIcon((ImageView) getView(R.id.menu_item_icon_my_shows, mLinearLayout));
        }
    }

    public void setMyShows() {
        liteMyShows();
        Log.d(TAG, "Set My Shows");
        mLinearLayout.findViewById(R.id.menu_item_my_shows).setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
            @Override
            public void onClickRegistered(View v) {
                Log.d(TAG, "My Shows clicked!");
                // An already selected My Shows entry just closes the menu; otherwise the highlight
                // moves and My Shows starts.
                if (tv.simple.api.Constants.MY_SHOWS.ID.toString().equals(mCategoryID)) {
                    showContent();
                } else {
                    showSpinner();
                    dimCurrentlyHilited();
                    hiliteIcon((ImageView) getView(R.id.menu_item_icon_my_shows, mLinearLayout));
                    new MyShowsActivityStarter(mBase).startActivity();
                }
            }
        });
    }

    /**
     * Returns early until categories are known, and skips categories with no groups because
     * setCategories never drew rows for them.
     */
    private void liteCategories() {
        if (mCategories == null) {
            return;
        }
        // for each category listed in the menu, hilite the icon if the category is selected...
        for (Category category : mCategories) {
            if (category.TotalGroups > 0) {
                View menuItem = mCategoryViews.get(category.ID);
                if (menuItem != null) {
                    ImageView icon = (ImageView) getView(R.id.menu_item_icon, menuItem);
                    if (icon != null) {
                        // Puts a fresh icon drawable in place before tinting, so the tint starts
                        // from the category's own icon.
                        icon.setImageDrawable(ViewHelpers.getDrawable(getIconId(category)));
                        if (category.ID.equals(mCategoryID)) {
                            hiliteIcon(icon);
                        } else {
                            loliteIcon(icon);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the list, removes the rows already in the add_here container, then rebuilds them.
     */
    public void setCategories(List<Category> categories) {
        this.mCategories = categories;

        // clear any previously listed menu items
        View view = mLinearLayout.findViewById(R.id.add_here);
        if (view != null) {
            ((ViewGroup) view).removeAllViews();
        }
        setCategories();
    }

    /**
     * Draws one row per category whose TotalGroups is above zero and records it by ID in
     * mCategoryViews for liteCategories. With a null list or no such category, the discover
     * description is hidden instead.
     */
    public void setCategories() {
        if (mCategories != null) {
            boolean thereAreCategories = false;
            LinearLayout view = (LinearLayout) mLinearLayout.findViewById(R.id.add_here);

            // List out all the categories
            for (final Category category : this.mCategories) {
                // The count becomes the row's badge text: a TotalGroups of 12 shows "12", and 0
                // skips the row entirely.
                final int numberOfShows = category.TotalGroups;
                if (numberOfShows > 0) {
                    thereAreCategories = true;
                    View menuItem = mItemInflater.inflate(R.layout.menu_item, null);
                    this.mCategoryViews.put(category.ID, menuItem);
                    TextView textView = TextViewHelpers.getTextView(R.id.menu_item_title, menuItem);
                    textView.setText(category.Name);
                    TextView numberView = (TextView) getView(R.id.menu_item_number, menuItem);
                    // Gives the count badge a background tinted with the light menu colour.
                    ViewHelpers.setDrawable(numberView, ViewHelpers.colorDrawable(Helpers.getDrawable(R.drawable.detail_record_button_background), R.color.menu_light_background));
                    numberView.setText(numberOfShows + "");
                    if (menuItem != null) {
                        view.addView(menuItem);
                    }
                    if (menuItem != null) {
                        final View finalMenuItem = menuItem;
                        menuItem.setOnClickListener(new ThrottledClickListener(CLICK_THROTTLE_DURATION) {
                            @Override
                            public void onClickRegistered(View v) {
                                // Tapping the current category only closes the menu.
                                if (category.ID.equals(mCategoryID)) {
                                    showContent();
                                } else {
                                    // explicitly clear out any previously loaded groups
                                    if (category.Groups != null) {
                                        // Clears groups held on this shared Category object, so
                                        // the focus activity does not start with groups from an
                                        // earlier load.
                                        category.Groups.clear();
                                    }

                                    showSpinner();
                                    dimCurrentlyHilited();
                                    hiliteIcon((ImageView) getView(R.id.menu_item_icon, finalMenuItem));
                                    new FocusActivityStarter(mBase, category).startActivity();
                                }
                            }
                        });
                    }
                }
            }

            if (thereAreCategories) {
                // Applies highlight state only after rows exist, since liteCategories finds icons
                // through mCategoryViews.
                liteCategories();
            } else {
                hideCategoriesTitle();
            }
        } else {
            hideCategoriesTitle();
        }
    }

    /**
     * Parses the category ID as an integer for the icon lookup, so a non-numeric ID throws
     * NumberFormatException. A null lookup result falls back to the MISSING icon.
     */
    private Integer getIconId(Category category) {
        Integer fileId = Constants.CATEGORY_ID.getIconFileFor(Integer.parseInt(category.ID));
        if (fileId == null) {
            fileId = Constants.CATEGORY_ID.MISSING.getIconFileId();
        }
        return fileId;
    }

    private void hideCategoriesTitle() {
        // Hides the discover description; it is called when there is no category row to show under
        // it.
        View discoverDescription = getView(R.id.discover_description, mLinearLayout);
        discoverDescription.setVisibility(View.GONE);
    }

    /**
     * The factory passes this view to setMenu as the menu's content.
     */
    public View getMenuView() {
        return mMenuView;
    }

    /**
     * Only stores the list; rows appear when setCategories() runs.
     */
    public void loadCategories(List<Category> categories) {
        mCategories = categories;
    }

    /**
     * Whitens the previous icon, records this one as current, then tints it with the active
     * colour.
     */
    private void hiliteIcon(ImageView icon) {
        dimCurrentlyHilited();
        setCurrentlyHilited(icon);

        colorDrawable(icon.getDrawable(), R.color.menu_button_active);
    }

    /**
     * Whitens the icon without changing which icon is tracked as current.
     */
    private void loliteIcon(ImageView icon) {
        colorDrawable(icon.getDrawable(), R.color.white);
    }

    private void showSpinner() {
        // Shows a loading spinner before a new activity starts.
        new SimpleTvLoadingSpinner(mBase).showSpinner(null, Helpers.getStringValue(R.string.loading));
    }

    private void setCurrentlyHilited(ImageView imageView) {
        mCurrentlyHilited = imageView;
    }

    /**
     * Does nothing until some icon has been highlighted.
     */
    private void dimCurrentlyHilited() {
        if (mCurrentlyHilited != null) {
            loliteIcon(mCurrentlyHilited);
        }
    }
}
