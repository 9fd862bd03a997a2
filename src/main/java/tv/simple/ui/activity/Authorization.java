/*
 * Drives the sign-in screen. onCreate wires up the submit and forgot-password buttons, the two
 * text boxes and a LogInFragment that is added without a view and performs the login. A submit
 * click checks both fields locally, swaps the form for a spinner and calls the fragment's login
 * promise. That promise's done callback starts the focus activity for the returned Category. Its
 * fail callback restores the form and shows an inline error or a dialog. On recreation the
 * fragment is found again by tag, so a login still in flight is reattached to fresh callbacks, and
 * the typed email comes back from the saved-instance bundle.
 */
package tv.simple.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.caldavex.helpers.utility.Helpers;
import com.caldavex.helpers.utility.Log;
import com.caldavex.helpers.view.TextViewHelpers;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import tv.simple.R;
import tv.simple.mixins.activities.SimpleTvConfirmationDialog;
import tv.simple.mixins.activities.starters.FocusActivityStarter;
import tv.simple.model.Category;
import tv.simple.ui.fragment.LogInFragment;
import tv.simple.ui.view.CustomButton;
import tv.simple.ui.view.InlineSpinnerView;
import tv.simple.worker.Initialize;
import tv.simple.worker.SystemWorker;

/**
 * This activity provides the user interface for logging in. When a user logs in
 * successfully we launch one of the main viewing activities to display content.
 */
public class Authorization extends SimpleTvActivity implements View.OnClickListener {
	private static final String TAG = "AUTHORIZATION";
	/**
	 * Tag used both when adding the LogInFragment and when finding it again after the activity is
	 * recreated.
	 */
	private static final String LOG_IN_FRAGMENT_TAG = "LOG-IN-FRAGMENT";

	/**
	 * These red-font HTML strings read their resources through Helpers.getContext() during class
	 * initialization, not per instance.
	 */
	private static final String WARNING_EMAIL_RED = "<font color='red'>" + Helpers.getContext().getString(R.string.err_sign_in_email) + "</font>";
	private static final String WARNING_PASSWORD_RED = "<font color='red'>" + Helpers.getContext().getString(R.string.err_sign_in_password) + "</font>";
	private static final String WARNING_INVALID = "<font color='red'>" + Helpers.getContext().getString(R.string.err_sign_in_invalid) + "</font>";

	/**
	 * Bundle key under which onSaveInstanceState writes the typed email and onCreate reads it
	 * back.
	 */
	private static final String EMAIL_ADDRESS = "EMAIL-ADDRESS";
	private EditText mEmail_address, mPassword;

	private LogInFragment mLogInFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "created");

		setContentView(R.layout.activity_sign_in);

		CustomButton submit = (CustomButton) mViewCache.getView(R.id.login_submit);
		submit.setOnClickListener(this);

		CustomButton lostPassword = (CustomButton) mViewCache.getView(R.id.login_forgot);
		lostPassword.setOnClickListener(this);

		smoothBackground();

		TextView moreInfo = (TextView) mViewCache.getView(R.id.more_info_link);
		// The link text is HTML from resources: LinkMovementMethod makes its anchors clickable,
		// and stripUnderlines then removes the underlines.
		moreInfo.setText(Html.fromHtml(Helpers.getStringValue(R.string.dont_have_a_simple_tv)));
		moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
		TextViewHelpers.stripUnderlines(moreInfo);

		setupEmailTextBox();
		setupPasswordTextBox();

		// The watcher is already attached at this point, so a non-empty restored email fires
		// onTextChanged, which hides login_error.
		if (savedInstanceState != null && savedInstanceState.containsKey(EMAIL_ADDRESS)) {
			mEmail_address.setText(savedInstanceState.getString(EMAIL_ADDRESS));
		}

        // This must run after both text boxes exist, because reattaching to a pending login calls
        // showSpinner, which clears errors on mEmail_address and mPassword.
        setupLoginFragment();
	}

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit window surface, which together with the dithering in smoothBackground
        // reduces colour banding in the background.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    // makes the login background look a bit smoother
	private void smoothBackground() {
		// Both null checks let a layout without login_container, or a container without a
		// background, skip dithering instead of crashing.
		View container = findViewById(R.id.login_container);
		if (container != null) {
			Drawable background = container.getBackground();
			if (background != null) {
				background.setDither(true);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Saves email address to bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the email is written here; nothing in this method stores the password.
		if (mEmail_address.getText() != null) {
			outState.putString(EMAIL_ADDRESS, mEmail_address.getText().toString());
		}
	}

	/**
	 * Initializes password text box.
	 */
	private void setupPasswordTextBox() {

		mPassword = (EditText) mViewCache.getView(R.id.login_password);
		mPassword.addTextChangedListener(new LoginTextWatcher(mPassword));
	}

	/**
	 * Initializes emailAddress text box.
	 */
	private void setupEmailTextBox() {

		mEmail_address = (EditText) mViewCache.getView(R.id.login_login);
		mEmail_address.addTextChangedListener(new LoginTextWatcher(mEmail_address));
	}

    private void setupLoginFragment() {
        // Finding the fragment by tag lets an activity recreated mid-login reuse the instance that
        // holds the running request instead of starting a second one.
        Fragment existingLoginFragment = getSupportFragmentManager().findFragmentByTag(LOG_IN_FRAGMENT_TAG);

        if (existingLoginFragment == null) {
            mLogInFragment = new LogInFragment(new Initialize(this), new SystemWorker(this));
            getSupportFragmentManager().beginTransaction().add(mLogInFragment, LOG_IN_FRAGMENT_TAG).commit();
        } else {
            // restores the state if we are still processing the login
            mLogInFragment = (LogInFragment) existingLoginFragment;
            // A null from restore() means there is no login to reattach to; a promise that has
            // already settled still runs callbacks, which jdeferred invokes immediately on
            // attachment.
            Promise<Category, String, Void> restoredLoginPromise = mLogInFragment.restore();
            if (restoredLoginPromise!= null) {
                // The spinner appears only while the login is pending; for a settled promise the
                // callbacks go straight to the next screen or restore the form.
                if (restoredLoginPromise.isPending()) {
                    showSpinner();
                }
                restoredLoginPromise.done(onLoginDoneCallback()).fail(onLoginFailCallback());
            }
        }
    }

	private void showSpinner() {
        // Errors are cleared first so no field error icon lingers while the form is hidden.
        mEmail_address.setError(null);
        mPassword.setError(null);

		mViewCache.getView(R.id.login_form_container).setVisibility(View.GONE);
		mViewCache.getView(R.id.more_info_container).setVisibility(View.GONE);

		mViewCache.getView(R.id.submit_spinner_container).setVisibility(View.VISIBLE);
		InlineSpinnerView spinner = (InlineSpinnerView) mViewCache.getView(R.id.submit_spinner);
		spinner.setTextColor(getResources().getColor(R.color.gray_b6)).setSpinningMessage(Helpers.getStringValue(R.string.logging_in)).show();
	}

	private void hideSpinner() {
		// Reverses showSpinner, putting the form and more-info sections back.
		InlineSpinnerView spinner = (InlineSpinnerView) mViewCache.getView(R.id.submit_spinner);
		spinner.hide();

		mViewCache.getView(R.id.login_form_container).setVisibility(View.VISIBLE);
		mViewCache.getView(R.id.more_info_container).setVisibility(View.VISIBLE);

		mViewCache.getView(R.id.submit_spinner_container).setVisibility(View.GONE);
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Handles user click events.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "clicky: " + v.getId() + " - " + R.id.login_submit);

		switch (v.getId()) {
			case R.id.login_submit:
				onClickSubmit(v);
				break;
			case R.id.login_forgot:
				onClickForgot(v);
				break;
		}
	}

	/**
	 * Handles user click on forgot password link.
	 */
	private void onClickForgot(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Helpers.getStringValue(R.string.forgot_password_href)));
		startActivity(intent);
	}

	/**
	 * Handles user click on submit button.
	 */
	private void onClickSubmit(View v) {
		Editable emailText = mEmail_address.getText();
		Editable passwordText = mPassword.getText();
		String email = null;
		String password = null;

		// When either Editable is null, both strings stay null, which also turns off the auto-fill
		// below.
		if (emailText != null && passwordText != null) {
			email = mEmail_address.getText().toString();
			password = mPassword.getText().toString();
		}
		// With the auto_sign_in resource flag on and both boxes at length 0, the fields are filled
		// from the user_username and user_password strings, so validation passes and those values
		// are sent.
		if ( Helpers.getBooleanValue(R.bool.auto_sign_in) && email != null && email.length() == 0 && password != null && password.length() == 0 ) {
			mEmail_address.setText(getString(R.string.user_username));
			mPassword.setText(getString(R.string.user_password));
		}

		// validateForm and doLogin both read the boxes again, so any auto-filled values are what
		// get checked and sent.
		if (validateForm(mEmail_address, mPassword)) {
            showSpinner();
            doLogin();
		}
	}

    private void doLogin() {
        // The fragment owns the request; the callbacks are attached here and again on restore,
        // each time bound to whichever activity instance is current.
        mLogInFragment.login(mEmail_address.getText().toString(), mPassword.getText().toString())
                .done(onLoginDoneCallback())
                .fail(onLoginFailCallback());
    }

    private FailCallback<String> onLoginFailCallback() {
        return new FailCallback<String> () {
            @Override
            public void onFail(final String message) {
                // isActive() gates every UI change, so a result that arrives for an inactive
                // instance changes nothing on screen.
                if (isActive()) {
                    hideSpinner();
                    mLogInFragment.reset();

                    // A null or empty message shows the inline login_error text; any other message
                    // is shown in a dialog with a close button.
                    if (message == null || "".equals(message)) {
                        mViewCache.getView(R.id.login_error).setVisibility(View.VISIBLE);
                    } else {
                        new SimpleTvConfirmationDialog(Authorization.this).showAlert(message, Helpers.getStringValue(R.string.close));
                    }
                }
            }
        };
    }

    private DoneCallback<Category> onLoginDoneCallback() {
        return new DoneCallback<Category> () {
            @Override
            public void onDone(Category startingCategory) {
                if (isActive()) {
                    // Opens the focus screen for the Category the login resolved with.
                    new FocusActivityStarter(Authorization.this, startingCategory).startActivity(false);
                }
            }
        };
    }

	/**
	 * Local validation of fields already filled out in sign in form.
	 *
	 * @param emailAddress Email address edit text.
	 * @param password     Password edit text.
	 * @return Is detail form filled out correctly.
	 */
	private boolean validateForm(EditText emailAddress, EditText password) {
		// Both fields are always checked, and only trimmed length counts: email "a@b" with
		// password "   " returns false and shows the single shared login_error instead of a
		// per-field error.
		boolean isValid = true;
		if (emailAddress.getText().toString().trim().length() == 0) {
			Log.d(TAG, "error: " + getString(R.string.err_sign_in_email));
			isValid = false;
		}
		if (password.getText().toString().trim().length() == 0) {
			isValid = false;
		}
		if( ! isValid ) {
			mViewCache.getView(R.id.login_error).setVisibility(View.VISIBLE);
		}
		return isValid;
	}

	/**
	 * Hides errors when a key has been pressed in text inputs.
	 */
	private class LoginTextWatcher implements TextWatcher {

		private final TextView mInput;
		private CharSequence mPreviousValue;

		public LoginTextWatcher(TextView input) {
			mInput = input;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// The error hides only when the length changes. Typing one character gives before 0
			// and count 1, so it hides, but replacing one character with another (before 1, count
			// 1) leaves it shown.
			if (before != count) {
				mViewCache.getView(R.id.login_error).setVisibility(View.GONE);
			}
			mPreviousValue = charSequence;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	}
}
