/*
 * Collects the SMS verification code for a phone number and submits it. The arguments supply the
 * phone number, shown masked to its last four digits, and the confirmation token. When a session
 * exists, setup slides the form in and wires three submit paths: the button, the keyboard action
 * through EditorActionListener, and a received SMS whose digits are filled in automatically. Each
 * path validates the field, starts CommandService with command 5, the token and the code, and
 * stays busy until handleIntent gets a reply. ResendClickListener and ResendDelayRunnable request
 * a new code and step the link text through its states.
 */
package com.lorvivel.command;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.dashboard.view.widget.RobotoMediumTextView;
import com.lorvivel.standalonesdk.R;

public final class PhoneVerificationFragment extends BaseLoginFragment {
    /**
     * Package-visible because EditorActionListener and ResendClickListener read and reset it
     * directly.
     */
    EditText codeInput;
    /**
     * Assigned only after setup has run, which works because it is read only from event handlers
     * that fire later.
     */
    TextInputLayout codeLayout;
    /**
     * Left null when the arguments lack the token; the submit paths then send a null extra.
     */
    public String confirmationToken;
    TextSwitcher linkSwitcher;
    String phoneNumber;
    private View loadingView;
    /**
     * Registered in onViewCreated only on API 19 and above, and only with the SMS receive
     * permission granted. Each message in the broadcast is handled on its own, so several matching
     * messages each fill the field and submit.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // Telephony.Sms.Intents.getMessagesFromIntent exists only from API 19, so the version
            // is checked here as well as at registration.
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()) && Build.VERSION.SDK_INT >= 19) {
                for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    String messageBody = smsMessage.getMessageBody();
                    if (messageBody == null || !messageBody.toLowerCase().contains("lorvivel")) {
                        continue;
                    }
                    EditText editText = PhoneVerificationFragment.this.codeInput;
                    String smsCode = "";
                    // Only a message containing the keyword, in any case, is used, and all its
                    // non-digits are stripped, e.g. "code 12-34" gives "1234". Any other message
                    // is ignored and leaves the field as it is.
                    if (messageBody != null) {
                        String toLowerCase = messageBody.toLowerCase();
                        if (messageBody.length() != 0) {
                            if (toLowerCase.contains("lorvivel")) {
                                smsCode = messageBody.replaceAll("[^0-9]+", smsCode);
                            }
                        }
                    }
                    // A matching message with no digits yields an empty string. The field is then
                    // emptied and the missing-code branch below runs.
                    editText.setText(smsCode);
                    SharedInstance.getInstance();
                    PhoneVerificationFragment.this.getActivity();
                    PhoneVerificationFragment.this.codeLayout.setError("");
                    // From here the steps match submitClickListener, reading back the text just
                    // set.
                    String code = PhoneVerificationFragment.this.codeInput.getText().toString();
                    if (TextUtils.isEmpty(code)) {
                        SharedInstance.getInstance();
                        PhoneVerificationFragment.this.getActivity();
                        PhoneVerificationFragment.this.codeLayout.setError(PhoneVerificationFragment.this.getString(R.string.lorvivel_sdk_phone_code_missing));
                    } else if (NetworkUtils.isNetworkAvailable2(PhoneVerificationFragment.this.getActivity())) {
                        KeyboardUtils.hideKeyboard(PhoneVerificationFragment.this.codeInput);
                        PhoneVerificationFragment.this.codeInput.clearFocus();
                        PhoneVerificationFragment.this.setBusy(true);
                        Intent intent2 = new Intent(PhoneVerificationFragment.this.getActivity(), CommandService.class);
                        intent2.putExtra("com.lorvivel.android.EXTRA_COMMAND", 5);
                        intent2.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", PhoneVerificationFragment.this.confirmationToken);
                        intent2.putExtra("com.lorvivel.android.EXTRA_REQUEST_CODE", code);
                        PhoneVerificationFragment.this.getActivity().startService(intent2);
                        SharedInstance.getInstance();
                        PhoneVerificationFragment.this.getActivity();
                        SharedInstance.getInstance();
                        PhoneVerificationFragment.this.getActivity();
                    } else {
                        SharedInstance.getInstance();
                        PhoneVerificationFragment.this.getActivity();
                        PhoneVerificationFragment.this.codeLayout.setError(PhoneVerificationFragment.this.getString(R.string.lorvivel_sdk_no_network));
                    }
                }
            }
        }
    };
    private Button submitButton;
    /**
     * Empty input sets the missing-code error and no network sets the no-network error. Otherwise
     * the keyboard is hidden, busy is set and command 5 is sent with the token and the code.
     */
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            PhoneVerificationFragment.this.codeLayout.setError("");
            String code = PhoneVerificationFragment.this.codeInput.getText().toString();
            if (TextUtils.isEmpty(code)) {
                SharedInstance.getInstance();
                PhoneVerificationFragment.this.getActivity();
                PhoneVerificationFragment.this.codeLayout.setError(PhoneVerificationFragment.this.getString(R.string.lorvivel_sdk_phone_code_missing));
            } else if (NetworkUtils.isNetworkAvailable2(PhoneVerificationFragment.this.getActivity())) {
                KeyboardUtils.hideKeyboard(PhoneVerificationFragment.this.codeInput);
                PhoneVerificationFragment.this.codeInput.clearFocus();
                PhoneVerificationFragment.this.setBusy(true);
                Intent intent = new Intent(PhoneVerificationFragment.this.getActivity(), CommandService.class);
                intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 5);
                intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", PhoneVerificationFragment.this.confirmationToken);
                intent.putExtra("com.lorvivel.android.EXTRA_REQUEST_CODE", code);
                PhoneVerificationFragment.this.getActivity().startService(intent);
                SharedInstance.getInstance();
                PhoneVerificationFragment.this.getActivity();
                SharedInstance.getInstance();
                PhoneVerificationFragment.this.getActivity();
            } else {
                SharedInstance.getInstance();
                PhoneVerificationFragment.this.getActivity();
                PhoneVerificationFragment.this.codeLayout.setError(PhoneVerificationFragment.this.getString(R.string.lorvivel_sdk_no_network));
            }
        }
    };

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.cloneInContext(new ContextThemeWrapper((Context) getActivity(), (int) R.style.lorvivel_sdk_custom_light_material_theme)).inflate(R.layout.lorvivel_sdk_phone_verification_fragment, null);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.loadingView = view.findViewById(R.id.phone_verification_fragment_loading_true);
        this.linkSwitcher = (TextSwitcher) view.findViewById(R.id.switcher_link);
        this.linkSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.lorvivel_sdk_fade_in_long));
        this.linkSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.lorvivel_sdk_fade_out_long));
        this.linkSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public final View makeView() {
                RobotoMediumTextView robotoMediumTextView = new RobotoMediumTextView(PhoneVerificationFragment.this.getActivity());
                robotoMediumTextView.setTextColor(PhoneVerificationFragment.this.getActivity().getResources().getColor(R.color.lorvivel_sdk_blue_btn));
                robotoMediumTextView.setGravity(17);
                robotoMediumTextView.setPadding(10, 10, 10, 10);
                robotoMediumTextView.setTextSize(14.0f);
                return robotoMediumTextView;
            }
        });
        // setCurrentText changes the text without the fade, unlike the setText calls used later
        // for the resend states.
        this.linkSwitcher.setCurrentText(getString(R.string.lorvivel_sdk_phone_verification_fragment_why_we_need_your_phone_number));
        this.submitButton = (Button) view.findViewById(R.id.phone_verification_fragment_phone_details_approve_btn);
        this.codeInput = (EditText) view.findViewById(R.id.phone_verification_code);
        // A missing phone number stays null; the masked text below then shows only the asterisks.
        this.phoneNumber = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER", null);
        if (this.session != null) {
            // setup must run after loadingView, linkSwitcher, submitButton and codeInput are
            // found, because setBusy and the listener wiring use them. Without a session no submit
            // or resend listener is attached.
            setup(session.getMode());
        }
        if (getArguments() != null) {
            this.confirmationToken = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
        }
        loadAppIcon();
        this.codeLayout = (TextInputLayout) view.findViewById(R.id.phone_verification_layout);
        // Example: for the phone number 0123456789 the bold part reads *****6789, between the two
        // localized sentences. Html.fromHtml renders the b tags as bold.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.lorvivel_sdk_phone_sent1));
        stringBuilder.append(" <b>*****");
        stringBuilder.append(TextUtils.isEmpty(this.phoneNumber) ? "" : this.phoneNumber.substring(this.phoneNumber.length() - 4, this.phoneNumber.length()));
        stringBuilder.append("</b>. ");
        stringBuilder.append(getString(R.string.lorvivel_sdk_phone_sent2));
        ((TextView) view.findViewById(R.id.verification_text)).setText(Html.fromHtml(stringBuilder.toString()));
        // Changing the number switches the session to change-phone mode, then goes back and leaves
        // this screen.
        getView().findViewById(R.id.change_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SharedInstance.getInstance();
                PhoneVerificationFragment.this.getActivity();
                PhoneVerificationFragment.this.session.switchMode(Mode.SDKChangePhone);
                PhoneVerificationFragment.this.getActivity().onBackPressed();
            }
        });
        // The platform delivers the broadcast only from senders holding BROADCAST_SMS. onDestroy
        // unregisters under the same RECEIVE_SMS check.
        if (Build.VERSION.SDK_INT >= 19 && ActivityCompat.checkSelfPermission(getActivity(), "android.permission.RECEIVE_SMS") == 0) {
            getActivity().registerReceiver(this.smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), "android.permission.BROADCAST_SMS", null);
        }
    }

    /** Slides the form in and wires the submit, resend and keyboard actions. */
    private void setup(Mode mode) {
        setBusy(false);
        // setup is called with the session's own mode, so this switch passes the current mode.
        this.session.switchMode(mode);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        // The container slides in from one screen width to the right, reaching its place after 400
        // ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat((RelativeLayout) getView().findViewById(R.id.authentication_container), "translationX", new float[]{KeyboardUtils.getScreenWidth(getActivity()), 0.0f});
        animator.setDuration(400L);
        animator.setInterpolator(interpolator);
        animator.start();
        this.submitButton.setOnClickListener(this.submitClickListener);
        this.linkSwitcher.setText(getString(R.string.lorvivel_sdk_phone_code_confirmation_resend));
        this.linkSwitcher.setOnClickListener(new ResendClickListener(this));
        // IME option 6 is the action code EditorActionListener handles, so pressing the keyboard
        // action submits the code.
        this.codeInput.setImeOptions(6);
        this.codeInput.setOnEditorActionListener(new EditorActionListener(this));
        this.codeInput.setText("");
    }

    @Override
    public final void onDestroy() {
        // unregisterReceiver throws when the receiver was never registered, for example below API
        // 19 with the permission granted. The catch swallows that.
        if (ActivityCompat.checkSelfPermission(getActivity(), "android.permission.RECEIVE_SMS") == 0) {
            try {
                getActivity().unregisterReceiver(this.smsReceiver);
            } catch (Exception unused) {
            }
        }
        super.onDestroy();
    }

    @Override
    public final void setBusy(boolean busy) {
        // While busy, the loading view shows, the resend link and submit button are disabled and
        // the button text is emptied. Clearing busy restores the button label.
        this.loadingView.setVisibility(busy ? View.VISIBLE : View.GONE);
        this.linkSwitcher.setEnabled(busy ^ true);
        this.submitButton.setEnabled(busy ^ true);
        this.submitButton.setText(busy ? "" : getString(R.string.lorvivel_sdk_create_account));
    }

    @Override
    public final boolean isPhoneFlow() {
        SharedInstance.getInstance();
        getActivity();
        return false;
    }

    @Override
    public final void handleIntent(Intent intent) {
        // getAction must be non-null. Any reply ends the busy state, but only an authentication
        // failure sets the invalid-code error on the field.
        setBusy(false);
        if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
            this.codeLayout.setError(getString(R.string.lorvivel_sdk_error_invalidate_phone_verification_code));
            SharedInstance.getInstance();
            getActivity();
        }
    }
}
