/*
 * Drives a sign-in screen with four entry paths: an emailed login link, email and password,
 * account creation, and an invite request, plus an immediate request when the auth method resource
 * is "auto". onViewCreated looks up the widgets and wires text watchers that enable each button
 * only while its inputs look valid, then wires click handlers that send requests through
 * TPProtocol. setMode picks which panel is visible on the UI thread and records which signup kind
 * the shared Continue button submits. Responses come back through listener callbacks: success
 * copies the returned profile into the session user and tells the host TPMainActivity to finish,
 * while failures show alerts or offer to request an invite.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TPLoginLinkResponseListener;
import com.zalnolin.touchpoint.TPPasswordResetResponseListener;
import com.zalnolin.touchpoint.TPRequestInviteResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;
import com.zalnolin.touchpoint.net.TPLoginLinkResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TPAuthenticationFragment extends TPFragment
        implements TPAuthenticationResponseListener {

	public static final String kMechanismAnonymous = "anonymous";

	/**
	 * Mode values passed to setMode. setMode compares them only for equality, so only their
	 * distinctness matters; any value other than send-link, auto, login, link-sent or processing
	 * falls into its signup branch and is stored in signupMode.
	 */
	private static final int modeAuto = 4;

	private static final int modeSendLink = 0;
	private static final int modeLogin = 1;
	private static final int modeSignup = 2;
	private static final int modeLinkSent = 3;
	private static final int modeSignupAndRequestInvite = 5;
	private static final int modeProcessingRequest = 6;
	/**
	 * Compared against payload.error.type from failed requests to decide whether to offer sign-up
	 * or an invite instead of a plain error alert.
	 */
	private static final String kInvalidAccount = "invalid-account";
	private static final String kRequestInvite = "request-invite";

	/**
	 * Last signup-branch mode given to setMode, either modeSignup or modeSignupAndRequestInvite;
	 * the Continue handler reads it to choose between creating an account and requesting an
	 * invite. It starts at 0 (modeSendLink), a value for which Continue sends nothing.
	 */
	int signupMode;

	/**
	 * entryContainer holds the three entry forms and the terms and privacy links, while
	 * emailContainer is a separate confirmation panel; setMode makes exactly one of the two
	 * visible.
	 */
	LinearLayout entryContainer;
	LinearLayout loginLinkContainer;
	LinearLayout puaContainer;
	LinearLayout signupContainer;
	LinearLayout emailContainer;

	FMSEditText email1EditText;
	FMSButton sendLinkButton;
	FMSTextView switchToPUATextView;

	FMSEditText email2EditText;
	FMSEditText passwordEditText;
	FMSButton loginButton;
	FMSTextView forgotPasswordTextView;
	FMSTextView switchToLLTextView;

	FMSEditText firstNameEditText;
	FMSEditText lastNameEditText;
	FMSButton continueButton;
    FMSTextView cancelTextView;

	FMSTextView noLinkTextView;
	FMSTextView emailDescriptionTextView;
	FMSTextView emailTitleTextView;
    FMSButton emailOKButton;

	FMSTextView termsTextView;
	FMSTextView privacyPolicyTextView;

	/**
	 * Created on the first showActivityIndicator call and reused afterwards; it stays null if no
	 * activity was attached at that moment.
	 */
	FMSActivityIndicator activityIndicator;

	/**
	 * Inflated without attaching to the container; the fragment framework attaches the returned
	 * root itself.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.tp_authentication_fragment,
				container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//
		// Get references to various widgets
		//
		entryContainer = view.findViewById(R.id.entry_container);

        // Each form's widgets are searched for inside that form's container, so a widget must sit
        // within the container it is looked up from, or its field ends up null.
        loginLinkContainer = entryContainer.findViewById(R.id.login_link_container);
		email1EditText = loginLinkContainer.findViewById(R.id.email1);
		sendLinkButton = loginLinkContainer.findViewById(R.id.send_link);
		switchToPUATextView = loginLinkContainer.findViewById(R.id.switch_to_pua);

		puaContainer = entryContainer.findViewById(R.id.pua_container);
		email2EditText = puaContainer.findViewById(R.id.email2);
		passwordEditText = puaContainer.findViewById(R.id.password);
		loginButton = puaContainer.findViewById(R.id.log_me_in);
		forgotPasswordTextView = puaContainer.findViewById(R.id.forgot_password);
		switchToLLTextView = puaContainer.findViewById(R.id.switch_to_ll);

		signupContainer = entryContainer.findViewById(R.id.signup_container);
		firstNameEditText = signupContainer.findViewById(R.id.first_name);
		lastNameEditText = signupContainer.findViewById(R.id.last_name);
		continueButton = signupContainer.findViewById(R.id.continue_button);
		cancelTextView = signupContainer.findViewById(R.id.cancel);

		emailContainer = view.findViewById(R.id.email_container);
		noLinkTextView = emailContainer.findViewById(R.id.no_link);
		emailDescriptionTextView = emailContainer.findViewById(R.id.email_description);
		emailTitleTextView = emailContainer.findViewById(R.id.email_title);
		emailOKButton = emailContainer.findViewById(R.id.email_ok_button);

		termsTextView = entryContainer.findViewById(R.id.terms_of_use);
		privacyPolicyTextView = entryContainer.findViewById(R.id.hamburger_privacy_policy);


		// In "auto" mode all forms are hidden and a request built with no arguments is sent at
		// once. The method returns before any handlers are wired, so the form widgets stay inert
		// and the result arrives only through this fragment's authenticationWasSuccessful or
		// authenticationDidFail.
		String authMethod = getResources().getString(R.string.tp_auth_method);
		if (authMethod.equals("auto")) {
			showActivityIndicator();
			setMode(modeAuto);
			TPAuthenticationRequest authenticationRequest =
					new TPAuthenticationRequest();
			TPProtocol.sendAuthenticationRequest(authenticationRequest,
					TPAuthenticationFragment.this);
			return;
		}

		//
		// Set up tap handlers for UI controls
		//

		final TextWatcher sendLinkButtonTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i,
					int i1, int i2) { }

			@Override
			public void afterTextChanged(Editable editable) {
				updateSendLinkButtonState();
			}
		};

		// Re-evaluates the send-link button after every edit of the link form's email field.
		email1EditText.addTextChangedListener(sendLinkButtonTextWatcher);

		sendLinkButton.setOnClickListener(v -> getALinkClick());
		noLinkTextView.setOnClickListener(v -> setMode(modeSendLink));
		switchToPUATextView.setOnClickListener(v -> setMode(modeLogin));
		// Reads email and password exactly as typed, with no trimming, and sends a credential
		// request; the indicator is shown only after the send. Any exception thrown inside the
		// block, such as requireNonNull on a null Editable, is caught and discarded, so nothing
		// further happens.
		loginButton.setOnClickListener(v -> {
			try {
                String email = Objects.requireNonNull(email2EditText.getText()).toString();
                String password = Objects.requireNonNull(passwordEditText.getText()).toString();
                TPAuthenticationRequest authenticationRequest =
                        new TPAuthenticationRequest(email, password);
                TPProtocol.sendAuthenticationRequest(authenticationRequest,
						TPAuthenticationFragment.this);
                showActivityIndicator();
            }
            catch (Exception ignored) {

            }
        });
		forgotPasswordTextView.setOnClickListener(v -> forgotPasswordClick());

		final TextWatcher loginButtonTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void afterTextChanged(Editable editable) {
				updateLoginButtonState();
			}
		};

		// The same watcher is registered on both fields, so the button state follows whichever
		// field changes.
		email2EditText.addTextChangedListener(loginButtonTextWatcher);
		passwordEditText.addTextChangedListener(loginButtonTextWatcher);

		switchToLLTextView.setOnClickListener(v -> setMode(modeSendLink));

		final TextWatcher continueButtonTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
										  int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void afterTextChanged(Editable editable) {
				updateContinueButtonState();
			}
		};

		firstNameEditText.addTextChangedListener(continueButtonTextWatcher);
        lastNameEditText.addTextChangedListener(continueButtonTextWatcher);

        // Takes the email from the link form's field (email1), not from the signup form, and
        // returns silently if the trimmed text does not match the email pattern.
        continueButton.setOnClickListener(v -> {
			Editable emailEditable = email1EditText.getText();
			if (emailEditable == null) { return; }
			String email = emailEditable.toString().trim();
			Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher matcher = emailPattern.matcher(email);
			if (!matcher.matches()) { return; }


			Editable firstNameEditable = firstNameEditText.getText();
			String firstName = null;
			if (firstNameEditable != null) {
				firstName = firstNameEditable.toString().trim();
			}
			// Blank names are sent as null rather than "". A name of only spaces still enables the
			// button, because updateContinueButtonState checks the untrimmed text, but it is sent
			// as null here.
			if (TextUtils.isEmpty(firstName)) { firstName = null; }

			Editable lastNameEditable = lastNameEditText.getText();
			String lastName = null;
			if (lastNameEditable != null) {
				lastName = lastNameEditable.toString().trim();
			}
			if (TextUtils.isEmpty(lastName)) { lastName = null; }

			TPAuthenticationRequest authenticationRequest =
					new TPAuthenticationRequest(email, firstName, lastName);

			// Create-account success moves to the link-sent panel and invite success moves to the
			// processing panel. Both failures are routed to this fragment's authenticationDidFail.
			// Any other signupMode value sends nothing.
			if (signupMode == modeSignup) {
				TPProtocol.sendCreateAccountRequest(authenticationRequest,
						new TPAuthenticationResponseListener() {
							@Override
							public void authenticationWasSuccessful(
									TPAuthenticationRequest request,
									TPAuthenticationResponse response) {
								setMode(modeLinkSent);
							}

							@Override
							public void authenticationDidFail(
									TPAuthenticationRequest request,
									FMSWebserviceCommonResponsePayload payload) {
								TPAuthenticationFragment.this
										.authenticationDidFail(request, payload);
							}
						});
			}
			else if (signupMode == modeSignupAndRequestInvite) {
				TPProtocol.sendRequestInviteRequest(authenticationRequest,
						new TPRequestInviteResponseListener() {
					@Override
					public void requestInviteWasSuccessful(
							TPAuthenticationRequest request,
							TPAuthenticationResponse response) {
						setMode(modeProcessingRequest);
					}

					@Override
					public void requestInviteDidFail(
							TPAuthenticationRequest request,
							FMSWebserviceCommonResponsePayload payload) {
						TPAuthenticationFragment.this
								.authenticationDidFail(request, payload);
					}
				});
			}


        });

        // Cancelling the signup form returns to the link form; the values already typed into the
        // fields are left in place.
        cancelTextView.setOnClickListener(v -> setMode(modeSendLink));

		emailOKButton.setOnClickListener(v -> setMode(modeSendLink));

		// Opens the terms page in an FMSSimpleWebBrowser, passing the URL and title through the
		// "url" and "title" arguments.
		termsTextView.setOnClickListener(v -> {
			String tosUrl = TP.getTermsUrl();
			FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
			Bundle args = new Bundle();
			args.putString("url", tosUrl);
			args.putString("title", getString(R.string.tp_tos_title));
			fragment.setArguments(args);
			present(fragment, true, null);
		});

		privacyPolicyTextView.setOnClickListener(v -> {
			String policyUrl = TP.getPolicyUrl();
			FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
			Bundle args = new Bundle();
			args.putString("url", policyUrl);
			args.putString("title", getString(R.string.tp_privacy_policy_title));
			fragment.setArguments(args);
			present(fragment, true, null);
		});

		// Text watchers fire only on changes, so each button's enabled state is set once here
		// before any typing; the link form is then shown as the starting mode.
		updateSendLinkButtonState();
		updateLoginButtonState();
		updateContinueButtonState();
		setMode(modeSendLink);

	}

	/**
	 * Applies the change through runOnUiThread, which runs the change immediately when already on
	 * the UI thread and posts it otherwise, so response listeners can call this from any thread.
	 * It does nothing once the fragment is detached.
	 */
	final void setMode(int mode) {
		Activity activity = getActivity();
		if (activity == null) { return; }
		//noinspection ConstantConditions
		activity.runOnUiThread(() -> {
			// Both confirmation states share one panel. Link-sent shows the "no link" retry text
			// and hides the OK button, and the processing state does the reverse; each way out
			// leads back to modeSendLink.
			if (mode == modeLinkSent || mode == modeProcessingRequest) {
				emailContainer.setVisibility(View.VISIBLE);
				entryContainer.setVisibility(View.GONE);
				if (mode == modeLinkSent) {
					emailTitleTextView.setText(R.string.tp_auth_check_your_email);
					emailDescriptionTextView.setText(R.string.tp_auth_we_sent_a_link);
					noLinkTextView.setVisibility(View.VISIBLE);
					emailOKButton.setVisibility(View.GONE);
				}
				else {
					emailTitleTextView.setText(R.string.tp_auth_your_request_has_been_sent);
					emailDescriptionTextView.setText(R.string.tp_auth_processing_request);
					noLinkTextView.setVisibility(View.GONE);
					emailOKButton.setVisibility(View.VISIBLE);
				}
			}
			else {
				emailContainer.setVisibility(View.GONE);
				entryContainer.setVisibility(View.VISIBLE);
				if (mode == modeSendLink) {
					loginLinkContainer.setVisibility(View.VISIBLE);
					puaContainer.setVisibility(View.GONE);
					signupContainer.setVisibility(View.GONE);
				} else if (mode == modeAuto) {
					loginLinkContainer.setVisibility(View.GONE);
					puaContainer.setVisibility(View.GONE);
					signupContainer.setVisibility(View.GONE);
				} else if (mode == modeLogin) {
					loginLinkContainer.setVisibility(View.GONE);
					puaContainer.setVisibility(View.VISIBLE);
					signupContainer.setVisibility(View.GONE);
				} else { // Sign up or request invite mode
					loginLinkContainer.setVisibility(View.GONE);
					puaContainer.setVisibility(View.GONE);
					signupContainer.setVisibility(View.VISIBLE);
					// Stored so the Continue handler knows which request to send; for example,
					// setMode(5) stores 5, and Continue then sends an invite request.
					signupMode = mode;
				}
			}
		});
	}

	/**
	 * Builds a reset dialog with its own email field, separate from the login form. Reset
	 * validates the entered address and sends a password-reset request, and both the success and
	 * the failure are reported in follow-up alerts.
	 */
	private void forgotPasswordClick() {

		//noinspection ConstantConditions
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(activity);
		View forgotLayout = inflater.inflate(R.layout.authorization_forgot_password_layout, null,
				false);

		Editable emailEditableText = email2EditText.getText();
		String emailString = "";
		if (emailEditableText != null) {
			emailString = emailEditableText.toString();
		}
		final FMSEditText editText = forgotLayout.findViewById(R.id.editText);
		// The dialog's field is prefilled from the password form only when that form already has
		// text.
		if (!emailString.isEmpty())
			editText.setText(emailString);
		final FMSAlertController alertController = new FMSAlertController(activity,
				R.string.authorization_forgot_password_dialog_title,
				R.string.authorization_forgot_password_dialog_msg,
			forgotLayout, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		FMSAlertAction resetAction = new FMSAlertAction(R.string.authorization_forgot_password_btn_reset,
			FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
			dialogInterface -> {
				Editable editableText = editText.getText();
				String enteredEmail = "";
				boolean matches = false;
				if (editableText != null) {
					enteredEmail = editableText.toString();

					//
					// Ensure that the email address looks like an email address
					//

					Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
					Matcher matcher = emailPattern.matcher(enteredEmail);
					if (matcher.matches()) {
						matches = true;
					}
				}
				if (matches) {
					showActivityIndicator();
				} else {
					FMSAlertController failureAlert = new FMSAlertController(activity,
							R.string.authorization_forgot_password_reset_failed,
							R.string.authorization_forgot_password_reset_failed_msg,
						FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
					FMSAlertAction agreeAction = new FMSAlertAction(R.string.fms_ok,
						FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
						null);
					failureAlert.addAction(agreeAction);
					failureAlert.show();
					return;
				}
				// Sent after the indicator is shown. Each callback hides the indicator and then
				// posts its alert to the UI thread; the failure alert's message is
				// payload.error.description.
				TPProtocol.sendResetPasswordRequest(enteredEmail,
						new TPPasswordResetResponseListener() {
					@Override
					public void passwordResetWasSuccessful() {
						TPAuthenticationFragment.this.hideActivityIndicator();
						activity.runOnUiThread(() -> {
							FMSAlertController successAlert = new FMSAlertController(activity,
									R.string.authorization_forgot_password_reset_success,
									R.string.authorization_forgot_password_reset_success_msg,
								FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
							FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok,
								FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
								null);
							successAlert.addAction(okAction);
							successAlert.show();
						});
					}

					@Override
					public void passwordResetDidFail(FMSWebserviceCommonResponsePayload payload) {
						TPAuthenticationFragment.this.hideActivityIndicator();
						activity.runOnUiThread(() -> {
							FMSAlertController failureAlert = new FMSAlertController(activity,
								activity.getString(R.string.authorization_forgot_password_reset_failed),
								payload.error.description,
							FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
							FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok,
								FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
							failureAlert.addAction(okAction);
							failureAlert.show();
						});
					}
				});
			});

		FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel,
			FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);

		alertController.addAction(resetAction);
		alertController.addAction(cancelAction);

		alertController.show();

		// The window is fetched only after show(), so the dialog already has one; forcing the soft
		// keyboard visible lets the user type into the email field straight away. The null check
		// skips this when no window is returned.
		final Window window = alertController.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * The send-link button is normally disabled for invalid input, but the trimmed email is
	 * checked again here, and the method returns silently on a mismatch.
	 */
	private void getALinkClick() {
		//
		// Validate the entered email address
		//

		Editable emailEditable = email1EditText.getText();
		if (emailEditable == null) { return; }
		String email = emailEditable.toString().trim();
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = emailPattern.matcher(email);
		if (!matcher.matches()) { return; }

		//
		// Get a login link from the web service
		//

		showActivityIndicator();
		// On success the indicator is hidden and the confirmation panel switches to its link-sent
		// state.
		TPProtocol.sendLoginLinkRequest(email,
				new TPLoginLinkResponseListener() {
					@Override
					public void loginLinkRequestWasSuccessful(
							TPLoginLinkResponse response) {
						TPAuthenticationFragment.this.hideActivityIndicator();
						TPAuthenticationFragment.this.setMode(modeLinkSent);
					}

					@Override
					public void loginLinkRequestDidFail(
							FMSWebserviceCommonResponsePayload payload) {
						TPAuthenticationFragment.this.hideActivityIndicator();

						Activity activity = TPAuthenticationFragment.this.getActivity();
						if (activity == null) { return; }
						activity.runOnUiThread(() -> {
							// Example: type "invalid-account" with tp_auth_create_account true, or
							// type "request-invite" in any case, leads to sign-up handling;
							// "invalid-account" with the flag false, or any other type, shows a
							// generic alert built from payload.error.description.
							if ((payload.error.type.equals(kInvalidAccount)
									&& getResources().getBoolean(R.bool.tp_auth_create_account))
									|| payload.error.type.equals(kRequestInvite)) {

								// Account not found; if sign-up is enabled,
								// ask the user what to do.

								FMSTextView emailView =
										signupContainer.findViewById(R.id.email3);
								// The email3 view is looked up on demand and is optional; when
								// present, it shows the address taken from the link form through
								// the tp_auth_email_format string.
								if (emailView != null) {
									String title = String.format(
											getString(R.string.tp_auth_email_format),
											email);
									emailView.setText(title);
								}

								// An invite requirement first asks the user through a yes/no
								// dialog, while a missing account goes straight to the signup
								// form.
								if (payload.error.type.equals(kRequestInvite)) {
									handleRequestInviteResponse(payload);
								} else {
									setMode(modeSignup);
								}
							} else {

								// Another problem has occurred, or sign-up is not enabled

								FMSAlertController alertController =
										new FMSAlertController(activity,
										activity
										.getString(R.string.authorization_get_a_link_failed),
										payload.error.description,
										FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
								FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok,
										FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
										null);
								alertController.addAction(okAction);
								alertController.show();
							}
						});
					}
				});
	}

	/**
	 * Shows the server's description with Yes and No actions. Yes switches to the invite form, and
	 * No only dismisses the dialog, leaving the current mode unchanged. Nothing is shown once the
	 * fragment is detached.
	 */
	private void handleRequestInviteResponse(
			@NonNull FMSWebserviceCommonResponsePayload payload) {
		//noinspection ConstantConditions
		Activity activity = getActivity();
		if (activity == null) { return; }
		FMSAlertController alertController = new FMSAlertController(activity,
			activity.getString(R.string.tp_auth_request_invite_title),
			payload.error.description,
			FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
		FMSAlertAction yesAction = new FMSAlertAction(R.string.fms_yes,
			FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
			dialogInterface -> setMode(modeSignupAndRequestInvite));
		alertController.addAction(yesAction);
		FMSAlertAction noAction = new FMSAlertAction(R.string.fms_no,
			FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
		alertController.addAction(noAction);
		alertController.show();
	}

	/**
	 * Shared by the button-state updates. The text is trimmed before matching, so leading or
	 * trailing spaces do not disable a button, and a null Editable counts as no match.
	 */
	private boolean matchesEmailAddressPattern(@NonNull FMSEditText editText) {
		Editable emailEditable = editText.getText();
		if (emailEditable == null) { return false; }
		String email = emailEditable.toString().trim();
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = emailPattern.matcher(email);
		return matcher.matches();
	}

	private void updateSendLinkButtonState() {
		sendLinkButton.setEnabled(matchesEmailAddressPattern(email1EditText));
	}

	/**
	 * Enabled only when the email matches the pattern and the password is non-empty; the password
	 * is not trimmed, so spaces alone count as input.
	 */
	private void updateLoginButtonState() {
		loginButton.setEnabled(matchesEmailAddressPattern(email2EditText)
				&& !TextUtils.isEmpty(passwordEditText.getText()));
	}

	/**
	 * Either name is enough to enable Continue; both may be empty only while it stays disabled.
	 */
	private void updateContinueButtonState() {
		continueButton.setEnabled(!TextUtils.isEmpty(firstNameEditText.getText())
				|| !TextUtils.isEmpty(lastNameEditText.getText()));
	}

	/**
	 * Copies the returned profile into the session user, takes the method from the request rather
	 * than the response, and caches it before notifying the host. The cast requires the host
	 * activity to be a TPMainActivity; another host would throw ClassCastException, and a detached
	 * fragment skips the notification.
	 */
	@SuppressWarnings("NullableProblems")
	@Override
	public void authenticationWasSuccessful(TPAuthenticationRequest request,
			TPAuthenticationResponse response) {
		hideActivityIndicator();
		TPUser user = TPAuthSession.getInstance().getUser();
		user.setFirstname(response.firstname);
		user.setLastname(response.lastname);
		user.setEmail(response.email);
		user.setIdentifier(response.identifier);
		user.setMethod(request.method);
		user.cacheData();
		TPMainActivity activity = (TPMainActivity) getActivity();
		if (activity != null) { activity.authenticationFragmentDidFinish(); }
	}

	@Override
    public void authenticationDidFail(TPAuthenticationRequest request,
									  FMSWebserviceCommonResponsePayload payload) {
        hideActivityIndicator();

		final Activity activity = getActivity();

		// The invite offer applies only to non-anonymous requests; anonymous failures, and every
		// other error type, fall through to the generic alert below.
		if (!request.method.equals(TPAuthenticationRequest.Method.anonymous.toString())) {
			if (payload.error.type.equals(kRequestInvite)) {

				// An invitation is required; offer to request one

				handleRequestInviteResponse(payload);
				return;
			}
		}

		// When the fragment is detached, nothing is shown beyond hiding the indicator.
		if (activity != null) {
			activity.runOnUiThread(() -> {
				FMSAlertController alertController = new FMSAlertController(activity,
						getString(R.string.tp_authentication_error_alert_title),
				payload.error.description,
						FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
				FMSAlertAction action = new FMSAlertAction(R.string.fms_ok,
						FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
				alertController.addAction(action);
				alertController.show();
			});
		}
    }

	/**
	 * The indicator can be created only while an activity is attached; if none is attached, this
	 * call does nothing and a later call will try again.
	 */
	private void showActivityIndicator() {
		if (activityIndicator == null) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activityIndicator = new FMSActivityIndicator(activity);
			}
		}
		if (activityIndicator != null) { activityIndicator.show(); }
	}

	/**
	 * Does nothing if the indicator was never created.
	 */
	final void hideActivityIndicator() {
		if (activityIndicator != null) { activityIndicator.hide(); }
	}

}
