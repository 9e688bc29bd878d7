/*
 * Collects a phone number and submits it according to the mode held by session. In create-account
 * mode it starts the service with the intent from buildCommandIntent; in phone-login mode it calls
 * sendPhoneNumber. The submit area and the keyboard's Done action both go through resetState, and
 * setBusy locks the inputs while a request runs. On a failed-authentication intent in phone-login
 * mode, handleIntent switches to account creation and resubmits when the error text is empty or
 * lacks "exists"; otherwise it shows the error.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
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

import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;

public final class PhoneLoginFragment extends BaseLoginFragment {

    protected TextInputLayout phoneLayout;

    protected EditText phoneInput;

    private View approveLayout;

    private TextView mainButton;

    private View termsView;

    protected ProgressBar loadingBar;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated with a fixed light material theme and no parent, whatever the host's theme is.
        final Context wrapped = new ContextThemeWrapper(
                getActivity(), R.style.lorvivel_sdk_custom_light_material_theme);
        return inflater.cloneInContext(wrapped).inflate(R.layout.lorvivel_sdk_authentication_fragment,
                null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        phoneLayout = (TextInputLayout) view
                .findViewById(R.id.authentication_fragment_email_edit_text_lyt);

        phoneInput = (EditText) view
                .findViewById(R.id.authentication_fragment_email_edit_text);
        loadingBar = (ProgressBar) view.findViewById(R.id.authentication_fragment_loading);
        approveLayout = view.findViewById(R.id.approve_layout);
        mainButton = (TextView) view.findViewById(R.id.authentication_main_button);


        termsView = view.findViewById(R.id.login_terms_of_condition);
        // The help link opens a mail composer through ACTION_SENDTO. FLAG_ACTIVITY_NEW_TASK lets
        // the plain context from getContext start it.
        view.findViewById(R.id.login_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedInstance.getInstance();
                getActivity();
                getScreenName();
                LorvivelController.getInstance();
                Context ctx = getContext();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.setData(Uri.parse("mailto:support@company.example"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        });

        approveLayout.setOnClickListener(new SubmitClickListener(this));

        termsView.setOnClickListener(new TermsClickListener(this));

        // Reapplying the current mode lets the session refresh the screen. Create-account uses
        // Next on the keyboard; phone login uses Done, which editorActionListener turns into a
        // submit; other modes use Next and get the phone hint.
        if (session != null) {
            session.switchMode(session.getMode());
            if (session.getMode() == BaseLoginFragment.Mode.CreateAccount) {
                phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                phoneInput
                        .setImeOptions(session.getMode() == Mode.LoginPhone ? EditorInfo.IME_ACTION_DONE
                                : EditorInfo.IME_ACTION_NEXT);
                phoneLayout.setHint(getResources()
                        .getString(R.string.lorvivel_sdk_phone));

            }
            SharedInstance.getInstance();
            getActivity();
            getScreenName();
        }

        // loadAppIcon reads session.getAuthorizedApp(), so session and its authorized app must be
        // set by this point.
        loadAppIcon();

        phoneInput.setOnEditorActionListener(editorActionListener);

        // Any edit clears the error shown under the field.
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                phoneLayout.setError(null);
            }
        });

        // popup phone keyboard
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);

        // A non-empty EXTRA_PHONE_NUMBER argument pre-fills the field.
        if ((getArguments() != null) && (!TextUtils
                .isEmpty(getArguments().getString("com" +
                        ".lorvivel.android.EXTRA_PHONE_NUMBER", null)))) {
            phoneInput.setText(getArguments().getString("com.lorvivel.android" +
                    ".EXTRA_PHONE_NUMBER"));
        }

        // setBusy(false) later replaces this label with the create-my-lorvivel text.
        mainButton.setText(getString(R.string.lorvivel_sdk_get_activation_code));
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isPhoneFlow() {
        SharedInstance.getInstance();
        getActivity();
        return false;

    }

    /**
     * Only the authentication-failed action is handled; others are ignored. In phone-login mode,
     * an empty error text or one without "exists" switches to create-account and resubmits the
     * same number through resetState, with no error shown. Otherwise the base class handles the
     * intent, the field shows the error text or a generic failure message, and the mode returns to
     * phone login.
     */
    @Override
    public void handleIntent(final Intent intent) {
        String getHumanError = intent.getStringExtra("com.lorvivel.android" +
                ".EXTRA_HUMAN_ERROR");
        if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
            if (session.getMode() == Mode.LoginPhone) {
                if (TextUtils.isEmpty(getHumanError) || !getHumanError.contains("exists")) {
                    session.switchMode(Mode.CreateAccount);
                    SharedInstance.getInstance();
                    getActivity();
                    resetState();
                    return;
                }
            }

            super.handleIntent(intent);

            phoneLayout
                    .setError(!TextUtils.isEmpty(getHumanError) ? getHumanError
                            : getResources()
                            .getString(R.string.lorvivel_sdk_authentication_failed));

            SharedInstance.getInstance();
            getActivity();

            session.switchMode(Mode.LoginPhone);
        }
    }

    /**
     * While busy the label is blanked so the loading bar stands alone. When not busy the field,
     * terms link and submit area are re-enabled.
     */
    @Override
    public void setBusy(final boolean busy) {
        phoneLayout.setEnabled(!busy);
        termsView.setEnabled(!busy);
        loadingBar.setVisibility(busy ? View.VISIBLE : View.GONE);

        approveLayout.setEnabled(!busy);
        mainButton.setText(busy ? "    "
                : (getString(R.string.lorvivel_sdk_create_my_lorvivel)));

    }

    /**
     * Submits only when Done is pressed on a field configured for Done, which onViewCreated does
     * in phone-login mode. Returning false elsewhere leaves the keyboard's default action.
     */
    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(final TextView v, final int actionId,
                                      final KeyEvent event) {
            if ((actionId == EditorInfo.IME_ACTION_DONE) && (v.getImeOptions() == EditorInfo.IME_ACTION_DONE)) {

                resetState();
                return true;
            }
            return false;
        }
    };

    /**
     * Does nothing without a session. It hides the keyboard and rejects an empty field with an
     * error, then submits by mode. If buildCommandIntent returns null, it stops without going
     * busy. After a submit the error is set to the empty string, whatever the mode.
     */
    @Override
    protected void resetState() {
        if (session == null) {
            return;
        }
        Mode mode = session.getMode();
        KeyboardUtils.hideKeyboard(phoneInput);

        final String phoneNumber = phoneInput.getEditableText().toString();
        Context context = getContext();
        boolean isValidPhone;
        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            phoneLayout.setError(context.getResources()
                    .getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
            isValidPhone = false;
        } else {
            isValidPhone = true;
        }
        if (isValidPhone) {
            if (mode == Mode.CreateAccount) {

                SharedInstance.getInstance();
                getActivity();
                getScreenName();
                SharedInstance.getInstance();
                getActivity();

                final Intent intent = buildCommandIntent(phoneInput
                        .getEditableText().toString());
                if (intent == null) {
                    return;
                }
                setBusy(true);
                getActivity().startService(intent);

            } else if (mode == Mode.LoginPhone) {
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneLayout
                            .setError(getResources()
                                    .getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
                    SharedInstance.getInstance();
                    getActivity();
                    return;
                }
                // proceed to add phone number to user
                setBusy(true);
                SharedInstance.getInstance();
                getActivity();
                getScreenName();
                SharedInstance.getInstance();
                getActivity();
                sendPhoneNumber(phoneNumber);

            }
            phoneLayout.setError("");

        } else {
            SharedInstance.getInstance();
            getActivity();
        }

    }

    /**
     * Returns the field text, or null when it is empty.
     */
    public String getPhoneNumber() {
        String value = phoneInput.getText()
                .toString();
        if (!(TextUtils.isEmpty(value))) {

            value = phoneInput.getText().toString();
        } else {

            value = null;
        }
        return value;
    }

    /**
     * Loads the authorized app's icon from its image URL into the round image view; needs the view
     * created and session set.
     */
    @Override
    public void loadAppIcon() {
        final CircleImageView logoIv = (CircleImageView) getView().findViewById(R.id.app_icon);
        final String appIconUrl = session.getAuthorizedApp().mImageUrl;
        NetworkUtils.loadImageUrl(logoIv, appIconUrl);
    }
}
