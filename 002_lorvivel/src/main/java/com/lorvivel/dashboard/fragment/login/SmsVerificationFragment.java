/*
 * Drives the SMS code step of the login flow. onViewCreated binds the views, reads the phone
 * number and confirmation token from the arguments, and calls switchMode, which wires the approve
 * button, the Done key and the resend link; it also registers smsReceiver when permitted, and
 * onDestroy unregisters it. Typed, tapped or auto-read codes all go through submitCode, which
 * starts LorvivelService with command 5, and the reply comes back through handleIntent. The resend
 * link starts command 1 and leaves its later text changes to ResendTask through the
 * package-visible linkSwitcher field.
 */
package com.lorvivel.dashboard.fragment.login;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.dashboard.view.widget.RobotoMediumTextView;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.ScreenUtils;

/**
 * Screen where the user enters the code sent by SMS. The code goes to LorvivelService together with
 * the confirmation token. On API 19+ with RECEIVE_SMS granted, an incoming SMS fills in the code
 * and submits it.
 */
public class SmsVerificationFragment extends BaseLoginFragment {
    private Button approveButton;
    private EditText codeInput;
    private String phoneNumber;
    /**
     * Passed with command 5; read from the arguments in onViewCreated or set through
     * setConfirmationToken, and null until then.
     */
    private String confirmationToken;
    private TextInputLayout inputLayout;
    private View loadingView;

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate with the light material theme
        LayoutInflater themeInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),R.style.lorvivel_sdk_custom_light_material_theme));
        // With a null parent the root element's layout attributes are not resolved against a
        // container; the fragment manager adds the returned view to its container itself.
        return themeInflater.inflate(R.layout.lorvivel_sdk_phone_verification_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.phone_verification_fragment_loading_true);
        linkSwitcher = (TextSwitcher) view.findViewById(R.id.switcher_link);
        // Each later setText fades the old text out and the new text in with these animations.
        linkSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.lorvivel_sdk_fade_in_long));
        linkSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.lorvivel_sdk_fade_out_long));

        // The factory must be set before setCurrentText, since TextSwitcher creates its two
        // TextViews through it.
        linkSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView view = new RobotoMediumTextView(getActivity());
                view.setTextColor(getActivity().getResources().getColor(R.color.lorvivel_sdk_blue_btn));
                view.setGravity(Gravity.CENTER);
                view.setPadding(10, 10, 10, 10);
                view.setTextSize(14);
                return view;
            }
        });

        // setCurrentText shows this text at once, without the fade animations.
        linkSwitcher.setCurrentText(getString(R.string.lorvivel_sdk_phone_verification_fragment_why_we_need_your_phone_number));

        approveButton = (Button) view.findViewById(R.id.phone_verification_fragment_phone_details_approve_btn);
        codeInput = (EditText) view.findViewById(R.id.phone_verification_code);

        // Null when the extra is missing; the masked number below then shows only the asterisks.
        phoneNumber = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER", null);
        // If host is null, switchMode is skipped, so the approve button, the Done key and the
        // resend link get no listeners.
        if(host != null){
            switchMode(host.getMode());
        }

        if(getArguments() != null) {
            setConfirmationToken(getArguments().getString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"));
        }

        loadAppIcon();

        inputLayout = (TextInputLayout)view.findViewById(R.id.phone_verification_layout);

        // Only the last four digits of the phone number are shown
        String text = getString(R.string.lorvivel_sdk_phone_sent1)+" <b>*****"+(TextUtils.isEmpty(phoneNumber)?"":phoneNumber.substring(phoneNumber.length()-4,phoneNumber.length()))+"</b>. "
                + getString(R.string.lorvivel_sdk_phone_sent2);


        ((TextView)view.findViewById(R.id.verification_text)).setText(Html.fromHtml(text));
        // getView() already returns the view created by onCreateView here. The click marks the
        // host for the change-phone mode and then leaves this screen through the activity's back
        // handling.
        getView().findViewById(R.id.change_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"Change phone number from sms screen click",host.getPhoneNumber());
                host.switchMode(Mode.SDKChangePhone);
                getActivity().onBackPressed();
            }
        });
        // For SDKs with version higher or equal to 19, we will automatically receive the code and submit
        if(Build.VERSION.SDK_INT >= 19) {
            // Without the permission no receiver is registered and the code has to be typed.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED){
                getActivity().registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            }
        }
    }

    @Override
    public void onDestroy(){
        // The catch absorbs the exception unregisterReceiver throws for a receiver that was never
        // registered, such as below API 19, where the permission check can still pass.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            try {
                getActivity().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Disables the button and the resend link while loading and empties the button label,
     * restoring the create-account text afterwards.
     */
    @Override
    public void setBusy(boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        linkSwitcher.setEnabled(!isLoading);
        approveButton.setEnabled(!isLoading);

        approveButton.setText(isLoading?"":getString(R.string.lorvivel_sdk_create_account));

    }

    /**
     * Resets the screen for newMode: ends loading, tells host, slides the form in, attaches the
     * listeners and clears the input. It uses getView() and the bound views, so it must run after
     * they are set in onViewCreated.
     */
    private void switchMode(Mode newMode){
        setLoading(false);
        host.switchMode(newMode);

        slideInAuthentication();
        approveButton.setOnClickListener(approveClickListener);
        linkSwitcher.setText(getString(R.string.lorvivel_sdk_phone_code_confirmation_resend));
        // Command 1 asks LorvivelService to send a new code to phoneNumber. The link shows a sending
        // message until ResendTask replaces it 2 s later.
        linkSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().sendEvent(getActivity(),"Welcome Flow","Phone Verification","Nope. No code. Can you resend?");
                Intent intent = new Intent(getActivity(),LorvivelService.class);
                intent.putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER",phoneNumber);
                intent.putExtra("com.lorvivel.android.EXTRA_COMMAND",1);
                getActivity().startService(intent);
                // The old code is cleared before a new SMS can arrive.
                codeInput.setText("");
                linkSwitcher.setText(getString(R.string.lorvivel_sdk_phone_code_sending));
                // The link then reads sending, changes to code-sent after 2 s through ResendTask,
                // and back to resend after 4 s, when loading is also turned off.
                scheduleResend();
            }
        });
        setupEditorAction();
        codeInput.setText("");
    }




    /**
     * Moves the authentication container from one screen width to the right back to its place over
     * 400 ms.
     */
    private void slideInAuthentication() {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        ObjectAnimator translationInX = ObjectAnimator.ofFloat((RelativeLayout) getView().findViewById(R.id.authentication_container), "translationX",ScreenUtils.getScreenWidth(getActivity()),0);
        translationInX.setDuration(400);
        translationInX.setInterpolator(interpolator);
        translationInX.start();
    }

    View.OnClickListener approveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitCode();
        }
    };

    /**
     * Sends command 5 with the confirmation token and the typed code to LorvivelService. Empty input
     * or no network only shows an error on the input layout and sends nothing.
     */
    private void submitCode() {
        // Any earlier error is cleared first, so it does not stay visible once a new attempt
        // passes the checks.
        inputLayout.setError("");
        String code = codeInput.getText().toString();
        if(TextUtils.isEmpty(code)){
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"User enter invalid sms",host.getPhoneNumber());
            inputLayout.setError(getString(R.string.lorvivel_sdk_phone_code_missing));
            return;
        }
        if(!NetworkUtils.isNetworkConnected(getActivity())){
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"User enter invalid sms",host.getPhoneNumber());
            inputLayout.setError(getString(R.string.lorvivel_sdk_no_network));
            return;
        }
        ScreenUtils.hideKeyboard(codeInput);
        codeInput.clearFocus();
        // Loading stays on until a reply reaches handleIntent, or until a resend's ResendTask
        // turns it off.
        setLoading(true);
        final Intent intent = new Intent(getActivity(),LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND",5);
        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN",confirmationToken);
        intent.putExtra("com.lorvivel.android.EXTRA_REQUEST_CODE",code);
        getActivity().startService(intent);
        AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"Phone confirmation","Authentication Version1");
        AnalyticsTracker.getInstance().sendEvent(getActivity(),"Welcome Flow","Phone Verification","Verify Phone Number");
    }




    /**
     * The keyboard's action key becomes Done and submits the code; other actions return false and
     * are left to the default handling.
     */
    private void setupEditorAction() {
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_DONE:{
                        submitCode();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Only records the back press; it always returns false.
     */
    public boolean onBackPressed2(){
        AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"Back pressed from sms screen",host.getPhoneNumber());
        return false;
    }

    /**
     * Each call ends loading; only the authentication-failed action, compared case-insensitively,
     * also shows the invalid-code error. The intent must carry an action, since getAction() is
     * dereferenced.
     */
    @Override
    public void handleIntent(Intent intent) {
        setLoading(false);
        if(intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")) {
            inputLayout.setError(getString(R.string.lorvivel_sdk_error_invalidate_phone_verification_code));
            AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(), "User enter invalid sms", host.getPhoneNumber());
        }
    }

    public void setConfirmationToken(String confirmationToken) {
        this.confirmationToken = confirmationToken;
    }

    /**
     * new Handler() binds to the calling thread's looper, here the UI thread of the click handler,
     * so ResendTask runs there after 2000 ms.
     */
    private void scheduleResend(){
        new Handler().postDelayed(new ResendTask(this),2000);
    }

    /**
     * Package-visible so ResendTask can change the link text.
     */
    TextSwitcher linkSwitcher;



    /**
     * Registered on the activity in onViewCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each message in the broadcast that yields digits overwrites the code field with them
            // and starts a submit.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {

                // Telephony.Sms.Intents.getMessagesFromIntent exists only from API 19, so the call
                // is guarded again here.
                if(Build.VERSION.SDK_INT >= 19) {
                    SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    for (SmsMessage message : messages) {
                        final String messageBody = message.getMessageBody();
                        final String digits = extractDigits(messageBody);
                        if (TextUtils.isEmpty(digits)) {
                            continue;
                        }
                        codeInput.setText(digits);
                        AnalyticsTracker.getInstance().sendAbTestEvent(getActivity(),"Receive sms automatically",host.getPhoneNumber());
                        submitCode();
                    }
                }
            }
        }

        // Returns the digits of a message mentioning "lorvivel", otherwise an empty string
        private String extractDigits(String messageBody) {
            // The check ignores case, so a body with "LORVIVEL" passes too; a null or empty body
            // gives an empty string, which onReceive skips.
            if(messageBody==null || messageBody.length()==0 || !messageBody.toLowerCase().contains("lorvivel"))
                return "";
            // For example, "Your Lorvivel code: 12-34" gives "1234". Every digit in the text is kept,
            // not only the code.
            return messageBody.replaceAll("[^0-9]+","");
        }
    };
}
