/*
 * Collects a phone number and runs the sign-in or sign-up request for it, depending on the host's
 * mode. A submit comes from the approve view or the keyboard's Done action and is checked by
 * PhoneValidator; a valid number ends in a service start through the base helpers. Failure
 * broadcasts come back through handleIntent, which either retries as account creation with the
 * same text or shows the error and returns to LoginPhone. The host must be set before the view is
 * created, since updateFormState, loadAppIcon and the listeners read it.
 */
package com.lorvivel.dashboard.fragment.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PhoneValidator;
import com.lorvivel.core.ScreenUtils;
import com.lorvivel.core.ServiceScheduler;

/**
 * Phone entry screen. In LoginPhone mode it sends the number with command 1; in CreateAccount mode
 * it starts command 2 from buildCommandIntent.
 */
public class PhoneLoginFragment extends BaseLoginFragment {

    /**
     * Protected so subclasses can reuse the phone field, its error layout and the progress bar.
     */
    protected TextInputLayout phoneLayout;
    protected EditText phoneEditText;
    private View approveLayout;
    private TextView mainButton;
    private View termsLayout;

    protected ProgressBar progressBar;

    public PhoneLoginFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        // Inflates through a copy themed with the SDK's light material theme, independent of the
        // activity's theme.
        final Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.lorvivel_sdk_custom_light_material_theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        return localInflater.inflate(R.layout.lorvivel_sdk_authentication_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        phoneLayout = (TextInputLayout) view.findViewById(R.id.authentication_fragment_email_edit_text_lyt);
        phoneEditText = (EditText) view.findViewById(R.id.authentication_fragment_email_edit_text);
        progressBar = (ProgressBar) view.findViewById(R.id.authentication_fragment_loading);

        approveLayout = view.findViewById(R.id.approve_layout);
        mainButton = (TextView) view.findViewById(R.id.authentication_main_button);
        termsLayout = view.findViewById(R.id.login_terms_of_condition);

        // The help link records an analytics event, then opens the support email.
        view.findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent(
                        getActivity(),
                        "Welcome Flow",
                        getScreenName(),
                        "Tap on Help Link");

                ServiceScheduler.getInstance().openSupportEmail(getContext());
            }
        });
        bindClickListeners();

        // Both calls read the host. updateFormState returns early without one, while loadAppIcon
        // also needs the host's app data.
        updateFormState();
        loadAppIcon();

        phoneEditText.setOnEditorActionListener(editorListener);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error shown under the field.
                phoneLayout.setError(null);
            }
        });
        phoneEditText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        // A non-empty number in the arguments pre-fills the field; a null or empty one leaves it
        // blank.
        if (getArguments() != null) {
            String phone = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER", null);
            if (!TextUtils.isEmpty(phone)) {
                phoneEditText.setText(phone);
            }
        }
        mainButton.setText(getString(R.string.lorvivel_sdk_get_activation_code));
    }

    /**
     * Protected hook so subclasses can bind the approve and terms views differently.
     */
    protected void bindClickListeners() {
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendAbTestEvent(
                        getActivity(),
                        "Terms and conditions click",
                        host.getPhoneNumber());
                // The terms page opens outside the app through an ACTION_VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms.html"));
                getActivity().startActivity(intent);
            }
        });
    }

    public boolean onBackPressed2() {

        // Records the back press, then returns false with no other effect.
        AnalyticsTracker.getInstance().sendAbTestEvent(
                getActivity(),
                "Back pressed from phone screen",
                host.getPhoneNumber());

        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        String msg = intent.getStringExtra("com.lorvivel.android.EXTRA_HUMAN_ERROR");
        String action = intent.getAction();
        // Only authentication-failed broadcasts are handled; any other action is ignored.
        if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
            if (host.getMode() == Mode.LoginPhone) {
                // In LoginPhone mode, a failure whose message is empty or lacks "exists" switches
                // the host to CreateAccount and resubmits the same text. For example, "no such
                // user" switches, while "phone already exists" falls through to the error below.
                if (TextUtils.isEmpty(msg) || !msg.contains("exists")) {
                    host.switchMode(Mode.CreateAccount);
                    AnalyticsTracker.getInstance().sendAbTestEvent(
                            getActivity(),
                            "Enter phone change state from sign in to sign up since user doesn't exist",
                            host.getPhoneNumber());
                    onSubmit();
                    return;
                }
            }
            {
                // Reached for a failure in any mode other than LoginPhone, or one whose message
                // mentions "exists". It shows the message, or the default failure text when there
                // is none, and returns to LoginPhone.
                super.handleIntent(intent);
                phoneLayout.setError(TextUtils.isEmpty(msg) ? getResources().getString(R.string.lorvivel_sdk_authentication_failed) : msg);
                AnalyticsTracker.getInstance().sendAbTestEvent(
                        getActivity(),
                        "User enter invalid sms",
                        host.getPhoneNumber());
                host.switchMode(Mode.LoginPhone);

            }
        }
    }

    public void updateFormState() {

        if (host == null){
            return;
        }
        // Reapplies the current mode through the host before the field is configured from it.
        host.switchMode(host.getMode());

        // Only LoginPhone gets the Done action, which is the one editorListener submits on;
        // CreateAccount and other modes get Next. The phone hint is set only outside
        // CreateAccount.
        if (host.getMode() == Mode.CreateAccount) {
            phoneEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            phoneEditText.setImeOptions(host.getMode() == Mode.LoginPhone ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            phoneLayout.setHint(getResources().getString(R.string.lorvivel_sdk_phone));
        }

        AnalyticsTracker.getInstance().sendScreenView(getActivity(), getScreenName());
    }

    @Override
    public void setBusy(boolean isLoading) {
        phoneLayout.setEnabled(!isLoading);
        termsLayout.setEnabled(!isLoading);
        // While loading, the main button's text is blanked to spaces and the progress bar is
        // shown. When loading ends, the button shows the create-account label.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE
        );
        approveLayout.setEnabled(!isLoading);
        mainButton.setText(isLoading ? "    " : getString(R.string.lorvivel_sdk_create_my_lorvivel));
    }

    protected TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Both the action id and the field's configured IME option must be Done, so a Done key
            // while the field is set to Next does not submit. Returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE && v.getImeOptions() == EditorInfo.IME_ACTION_DONE) {
                PhoneLoginFragment.this.onSubmit();
                return true;
            }
            return false;
        }
    };

    protected void onSubmit() {
        if (host == null){
            return;
        }
        Mode currentMode = host.getMode();
        // The keyboard is hidden before validation, so it closes even when the number is rejected.
        ScreenUtils.hideKeyboard(phoneEditText);

        String userName = phoneEditText.getEditableText().toString();
        Intent intent;
        if (validatePhone()) {

            // In CreateAccount, setLoading runs only after the intent is known to be non-null, so
            // an empty field never leaves the form busy.
            if (currentMode == Mode.CreateAccount) {
                AnalyticsTracker.getInstance().sendEvent(getActivity(), "Welcome Flow", getScreenName(), "Create Lorvivel Account");
                AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "Sign up with enter phone", "Authentication Version1");
                intent = buildCommandIntent(phoneEditText.getEditableText().toString());
                // Null only for empty text, in which case buildCommandIntent has already cleared
                // loading.
                if (intent == null) {
                    return;
                }
                setLoading(true);
                getActivity().startService(intent);
            } else if (currentMode == Mode.LoginPhone) {
                // An empty number shows the invalid-number error and stops before loading starts.
                if (TextUtils.isEmpty(userName)) {
                    phoneLayout.setError(getResources().getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
                    AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "User enter invalid phone number", host.getPhoneNumber());
                    return;
                }
                setLoading(true);
                AnalyticsTracker.getInstance().sendEvent(getActivity(), "Welcome Flow", getScreenName(), "Login With Phone");
                AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "Sign in with enter phone", "Authentication Version1");
                sendPhoneNumber(userName);
            }
            // Runs after either mode branch that did not return; the error is set to an empty
            // string.
            clearError();
        } else {
            // Invalid input records an analytics event and starts nothing.
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "User enter invalid phone number", host.getPhoneNumber());
        }

    }

    protected void clearError() {
        phoneLayout.setError("");
    }

    protected boolean validatePhone() {
        return PhoneValidator.validatePhoneNumber(getContext(), phoneLayout, phoneEditText.getText().toString());
    }

    public String getPhoneNumber() {
        // Returns null rather than an empty string when the field is empty.
        if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
            return phoneEditText.getText().toString();
        }
        return null;
    }

    public boolean hasPendingChanges() {
        return false;
    }

    @Override
    public void loadAppIcon(){
        CircleImageView appIcon = (CircleImageView)getView().findViewById(R.id.app_icon);
        NetworkUtils.loadImageUrl(appIcon, host.getAppData().mImageUrl);
    }

}
