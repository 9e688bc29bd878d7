/*
 * Runs a phone-number sign-in for a host app in one reused dialog that first asks for a number and
 * then for a four-digit SMS code. onCreate loads the app's public info, then its permission list,
 * builds and saves an AuthorizedAppData, and only then enables the dialog or, when a number was
 * injected, submits it directly. The users request either returns tokens at once or a confirmation
 * id that switches the dialog to code entry, where a typed or auto-read SMS code is verified.
 * Tokens are then stored and the background service started, and success is reported only when a
 * matching event-definition broadcast arrives later. Failure paths end in sendAuthenticateFailure,
 * which broadcasts the code, sets it as the activity result and finishes.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.dashboard.view.widget.RobotoLightTextView;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.AppInfoResponse;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.networkproxy.data.response.UserAuthResponse;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.AnalyticsTracker;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.AppPublicInfoRequest;
import com.lorvivel.core.AuthorizedAppStore;
import com.lorvivel.core.CodePayload;
import com.lorvivel.core.CurrentPlaceManager;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.PermissionsRequester;
import com.lorvivel.core.PhoneConfirmationV11Request;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RequestParams;
import com.lorvivel.core.ResultCallback2;
import com.lorvivel.core.ServiceScheduler;
import com.lorvivel.core.UserAuthorizationPayload;
import com.lorvivel.core.UsersRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AppAuthenticationLightActivity extends Activity {

    /**
     * Completes the flow: once tokens are stored (authorizationPersisted) and the broadcast names
     * the same package as the authorized app, it reports success. The authentication-complete
     * action the receiver is also registered for is ignored here.
     */
    private BroadcastReceiver eventDefinitionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")) {
                if (authorizationPersisted && authorizedAppData != null) {
                    if (authorizedAppData.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE"))) {
                        sendAuthenticateSuccess();
                    }
                }
            }
        }
    };

    /**
     * One dialog serves both the phone step and the SMS code step; the view fields below belong to
     * it and are filled in createDialog.
     */
    private AlertDialog dialog;
    private ProgressBar progressBar;
    /**
     * Holds the phone number in the first step and the SMS code in the second; verifySmsCode reads
     * the code from here and the SMS receiver writes into it.
     */
    private EditText phoneNumberField;
    private TextInputLayout phoneInputLayout;
    private TextSwitcher linkSwitcher;
    private ArrayList<Permission> permissions;
    /**
     * Set from the users response when the server asks for SMS confirmation; verifySmsCode sends
     * it with the code, so it must be set before the code step.
     */
    private String phoneConfirmationId = null;
    private String appId;
    /**
     * Null until fetchPermissions succeeds; the event-definition receiver checks for that, while
     * completeAuthentication and onRequestPermissionsResult rely on it being set.
     */
    private AuthorizedAppData authorizedAppData;
    /**
     * Set in completeAuthentication right after tokens are stored; the event-definition receiver
     * ignores broadcasts until it is true.
     */
    private boolean authorizationPersisted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This and later steps read the extras bundle directly, so the launching intent must carry
        // extras.
        appId = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID");
        // createDialog must run first because every following step touches phoneNumberField.
        createDialog();
        //check if the 'phoneNumber' was set in the intent
        String phoneNumber = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        // An injected number is used only if it is non-empty and in global format; otherwise the
        // field stays empty and the user is asked below.
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                //Use it only if it is a valid phone number
                phoneNumberField.setText(phoneNumber);
            }
        }
        IntentFilter filter = new IntentFilter(new IntentFilter(
                "com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
        filter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventDefinitionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventDefinitionReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The SIM line number fills the field only while it is still empty, so a valid
            // injected number takes precedence.
            if (ActivityCompat.checkSelfPermission(AppAuthenticationLightActivity.this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                //Get the phone number
                if (TextUtils.isEmpty(phoneNumberField.getText()) && !TextUtils.isEmpty(telephonyManager.getLine1Number())) {
                    phoneNumberField.setText(telephonyManager.getLine1Number());
                }
            }
        }
        // Starts the chain loadApplicationInfo, fetchPermissions, authenticateWithPhone; with an
        // injected number nothing more is needed from the user until a code is asked for.
        loadApplicationInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // SMS auto-reading is set up only when RECEIVE_SMS is already granted; the permission
            // is not requested here.
            if (ActivityCompat.checkSelfPermission(AppAuthenticationLightActivity.this, android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            }
        }
        // Same test as above: with a usable injected number the dialog stays hidden; otherwise the
        // phone dialog opens in its loading state.
        if (!TextUtils.isEmpty(phoneNumber) && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
            logAuthenticationStep("Start authentication process by phone injection");
        } else {
            logAuthenticationStep("Start authentication process with phone by user");
            showPhoneDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from dismissing the dialog or unregistering is ignored so teardown
        // continues.
        try {
            dialog.dismiss();
            unregisterReceiver(eventDefinitionReceiver);
        } catch (Exception e) {
        }
        // Mirrors the registration condition in onCreate, so the SMS receiver is only unregistered
        // when it may have been registered; the catch covers a permission state that changed in
        // between.
        if (ActivityCompat.checkSelfPermission(AppAuthenticationLightActivity.this, android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            try {
                unregisterReceiver(smsReceiver);
            } catch (Exception e) {
            }
        }
    }

    private void loadApplicationInfo() {
        // First network step: on success the response is cast to AppInfoResponse and passed to
        // fetchPermissions; on error the flow ends with failure code 2.
        RequestParams requestParams = new RequestParams(this, MapUrls.BASE_URL,
                0, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData responseData, Object originalRequest) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/applications/", 0, true);
                AppInfoResponse appInfo = (AppInfoResponse) responseData;
                fetchPermissions(appInfo);
            }

            @Override
            public void onResultError(String errorMessage, Object originalRequest) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/applications/", 0, false);
                sendAuthenticateFailure(2);
            }
        });
        new AppPublicInfoRequest(requestParams, appId).enqueue();
    }

    /**
     * Second step: fetches the app's permissions, keeps them for the auth payload and the success
     * result, and saves the app record before the package check.
     */
    private void fetchPermissions(final AppInfoResponse appInfo) {
        PermissionsRequester permissionsRequester = new PermissionsRequester(this);
        permissionsRequester.requestPermissions(getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"), new GetPermissionsRequestCallbacks() {

            @Override
            public void onSuccess(List<Permission> permissionList) throws RemoteException {
                permissions = new ArrayList<>(permissionList);
                authorizedAppData =
                        new AuthorizedAppData(appInfo.name, appId, appInfo.imageUrl, appInfo.getAndroidUrl(), appInfo.getAndroidPackage(), appInfo.permissions);
                AuthorizedAppStore.getInstance().save(AppAuthenticationLightActivity.this, authorizedAppData);
                // Continues only if the host package equals the package reported by the app info,
                // or the host is the one package name hard-coded here; otherwise it logs the
                // mismatch and fails with code 6.
                if (getPackageName().equals(appInfo.getAndroidUrl()) || "com.lorvivel.weave".equals(getPackageName())) {
                    // This is where the phone dialog leaves the loading state set in
                    // showPhoneDialog, so its buttons become usable only after the app data
                    // exists.
                    setLoading(false);
                    if (dialog.isShowing())
                        dialog.setTitle(getString(R.string.lorvivel_sdk_link_phone, authorizedAppData.getAppName()));
                    // A non-empty field at this point holds an injected or SIM number, so it is
                    // submitted without waiting for a tap.
                    if (!TextUtils.isEmpty(phoneNumberField.getText())) {
                        authenticateWithPhone("Authorize from phone injection");
                    }
                } else {
                    Log.e("Lorvivel", "Can't authenticate with Lorvivel since the current package name : '"
                            + getPackageName() + "' does NOT match the package you've specified on the lorvivel dev site : '" + appInfo.getAndroidUrl()
                            + "'.    Go to https://dev.example/console/apps, to your application, and change 'Application Package Name' under 'TECH INFO' to : '" + getPackageName() + "'");
                    sendAuthenticateFailure(6);
                }
            }

            @Override
            public void onFailure(Bundle savedInstanceState, int errorCode) throws RemoteException {
                logAuthenticationStep("Failed to finished authentication for a new user");
                sendAuthenticateFailure(2);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    /**
     * Third step: sends the number, the device time zone id, app id and secret, and the permission
     * array. An empty field only shows an inline error and sends nothing.
     */
    private void authenticateWithPhone(String message) {
        if (TextUtils.isEmpty(phoneNumberField.getText())) {
            phoneInputLayout.setError(getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
            return;
        }
        logAuthenticationStep(message);
        phoneInputLayout.setError(null);
        setLoading(true);

        UserAuthorizationPayload payload = new UserAuthorizationPayload(
                phoneNumberField.getText().toString(), TimeZone.getDefault().getID(),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID"),
                getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                Permission.getPermissionArrayForAuthentication(permissions));
        RequestParams requestParams = new RequestParams(this, MapUrls.BASE_URL,
                1, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData responseData, Object originalRequest) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1.1/users", 1, true);
                UserAuthResponse userAuthResponse = (UserAuthResponse) responseData;
                // The response picks the next step: a confirmation id means the number must be
                // verified by SMS; an sdk token plus token means the user is authenticated
                // directly; anything else fails with code 2.
                if (!TextUtils.isEmpty(userAuthResponse.phoneConfirmationId)) {
                    phoneConfirmationId = userAuthResponse.phoneConfirmationId;
                    showSmsCodeDialog();
                } else if (!TextUtils.isEmpty(userAuthResponse.sdkToken) && !TextUtils.isEmpty(userAuthResponse.token)) {
                    logAuthenticationStep("Successfully finished authentication for a new user");
                    completeAuthentication(userAuthResponse.sdkToken, userAuthResponse.token);
                    // The lorvivel id is stored after completeAuthentication has started, and only
                    // when the response carries one.
                    if (!TextUtils.isEmpty(userAuthResponse.lorvivelId)) {
                        PreferencesManager.getInstance(AppAuthenticationLightActivity.this).setLorvivelId(userAuthResponse.lorvivelId);
                    }
                } else {
                    Log.w(this.getClass().getSimpleName(), "server error - didn't receive token and or sdk token, or didn't receive phone confirmation");
                    sendAuthenticateFailure(2);
                }
            }

            @Override
            public void onResultError(String errorMessage, Object originalRequest) {
                FileLogger.getInstance(getApplicationContext()).logRequest("api/v1.1/users", 1, false);
                logAuthenticationStep("Failed to finished authentication for a new user");
                // Shows the server message on the field and re-enables the dialog so a user who
                // typed the number can retry.
                phoneInputLayout.setError(errorMessage);
                setLoading(false);
                // With a valid injected number the phone dialog was never opened, so instead of
                // waiting for a retry the flow fails with code 14.
                String phoneNumber = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
                        sendAuthenticateFailure(14);
                    }
                }
            }
        });
        new UsersRequest(requestParams, payload).enqueue();
    }

    /**
     * Verifies the code typed or auto-filled into the shared field against phoneConfirmationId; an
     * empty field only shows an error.
     */
    private void verifySmsCode() {
        logAuthenticationStep("User pressed authorize from sms code dialog");
        String code = phoneNumberField.getText().toString();
        if (TextUtils.isEmpty(code)) {
            phoneInputLayout.setError(getString(R.string.lorvivel_sdk_phone_code_missing));
            return;
        }
        setLoading(true);
        phoneInputLayout.setError(null);
        // Unlike the earlier requests this one uses ApiConfig.API_BASE_URL as its base.
        RequestParams requestParams = new RequestParams(this, ApiConfig.API_BASE_URL,
                1, new ResultCallback2() {
            @Override
            public void onResultSuccess(BaseResponseData responseData, Object originalRequest) {
                FileLogger.getInstance(AppAuthenticationLightActivity.this).logRequest("api/v1.1/users/%s/phone_confirmations",
                        1, true);
                logAuthenticationStep("Successfully finished authentication for an existing user");
                setLoading(false);
                UserAuthResponse userAuthResponse = (UserAuthResponse) responseData;
                if (!TextUtils.isEmpty(userAuthResponse.lorvivelId)) {
                    PreferencesManager.getInstance(AppAuthenticationLightActivity.this).setLorvivelId(userAuthResponse.lorvivelId);
                }
                // On success the same completion path as a direct login runs.
                completeAuthentication(userAuthResponse.sdkToken, userAuthResponse.token);
            }

            @Override
            public void onResultError(String errorMessage, Object originalRequest) {
                FileLogger.getInstance(AppAuthenticationLightActivity.this).logRequest("api/v1.1/users/%s/phone_confirmations",
                        1, false);
                logAuthenticationStep("Failed to finished authentication for an existing user");
                setLoading(false);
                // On error the dialog stays in code mode with the message shown, so the user can
                // correct the code and press verify again.
                phoneInputLayout.setError(errorMessage);
            }
        });
        new PhoneConfirmationV11Request(requestParams, new CodePayload(code),
                phoneConfirmationId).enqueue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 1789 is inspected, and only a granted fine-location permission
        // triggers a high-accuracy location request and clears its state alert notification.
        switch (requestCode) {
            case 1789:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                            CurrentPlaceManager.getInstance()
                                    .requestLocation(this, BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
                            StateAlertManager.getInstance().removeNotification(AppAuthenticationLightActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    }
                }
                break;
        }
        // The SDK is restarted for any request code, whether or not location was granted; this
        // stands in for the restart completeAuthentication skips when a permission dialog opens.
        ServiceScheduler.getInstance().restartSdk(getApplicationContext(), authorizedAppData.mAppId);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the spinner and disables the field and both buttons while a request runs. The button
     * null checks matter because an AlertDialog returns no buttons before it has been shown.
     */
    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        phoneNumberField.setEnabled(!isLoading);
        if (dialog != null) {
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (buttonPositive != null)
                buttonPositive.setEnabled(!isLoading);
            Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (buttonNegative != null)
                buttonNegative.setEnabled(!isLoading);
        }
    }

    private void createDialog() {
        // Builds the dialog once without showing it; both steps reuse it, changing only texts,
        // hint, input filters and listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LorvivelAlertDialogCustom);
        View view = LayoutInflater.from(this).inflate(R.layout.lorvivel_sdk_custom_dialog, null);
        builder.setView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        phoneNumberField = (EditText) view.findViewById(R.id.phone_number);
        phoneInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout_phone_number);
        linkSwitcher = (TextSwitcher) view.findViewById(R.id.switcher_link);
        linkSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.lorvivel_sdk_fade_in_long));
        linkSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.lorvivel_sdk_fade_out_long));
        // The switcher creates its two text views with this factory; setText then fades between
        // them using the animations set above.
        linkSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return new RobotoLightTextView(AppAuthenticationLightActivity.this);
            }
        });
        linkSwitcher.setText(getString(R.string.lorvivel_sdk_phone_message));
        // Click handlers are attached after the dialog is shown so it isn't dismissed automatically
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };
        // Not cancelable, so the dialog can only be left through its buttons, each of which
        // reports a result.
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.lorvivel_sdk_link_my_phone), onClickListener)
                .setNegativeButton(getString(R.string.lorvivel_sdk_dialog_cancel), onClickListener);
        dialog = builder.create();
    }

    private void showPhoneDialog() {
        TextView textView;
        // Lets a long title, such as the one set later with the app name, wrap onto several lines.
        if ((textView = (TextView) dialog.findViewById(android.R.id.title)) != null) {
            textView.setSingleLine(false);
        }
        dialog.show();
        phoneInputLayout.setHint(getString(R.string.lorvivel_sdk_phone));
        // getButton only returns the buttons once show() has run, which is why the listeners are
        // attached here.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticateWithPhone("User pressed authorize from phone dialog");
            }
        });
        // Starts disabled; fetchPermissions re-enables it once the app data is saved.
        setLoading(true);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAuthenticationStep("User pressed cancel from phone dialog");
                // Cancel ends the flow with failure code 5; the SMS step's cancel uses the same
                // code.
                sendAuthenticateFailure(5);
            }
        });
        // Any keyboard action submits the number too, regardless of action id.
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                authenticateWithPhone("User pressed authorize from phone dialog");
                return true;
            }
        });
    }

    /**
     * Switches the open dialog to the code step: masks the number in the message, clears and
     * restricts the field, and rebinds the positive button, cancel and keyboard action to
     * verification.
     */
    private void showSmsCodeDialog() {
        logAuthenticationStep("Show sms code dialog for existing user");
        dialog.show();
        setLoading(false);
        String phoneNumber = phoneNumberField.getText().toString();
        // Only the last four digits are shown; for "+15551234567" the message contains "*****4567"
        // in bold, rendered through Html.fromHtml.
        String smsText = getString(R.string.lorvivel_sdk_phone_sent1) + " <b>*****" +
                phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length()) + "</b>. " +
                getString(R.string.lorvivel_sdk_phone_sent3);

        linkSwitcher.setText(Html.fromHtml(smsText));

        // The number must be read before this clear, since the same field now takes the code; the
        // length filter and numeric input type limit it to four digits, matching the SMS
        // receiver's length check.
        phoneNumberField.setText(null);
        phoneNumberField.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });
        phoneNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInputLayout.clearFocus();
        phoneInputLayout.setHint(getString(R.string.lorvivel_sdk_code_from_sms_hint));
        dialog.setTitle(getString(R.string.lorvivel_sdk_verify_title));
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The same positive button gets new text and a listener that replaces the phone submit
        // handler.
        button.setText(getString(R.string.lorvivel_sdk_verify));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifySmsCode();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logAuthenticationStep("User pressed cancel from sms code dialog");
                sendAuthenticateFailure(5);
            }
        });
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                verifySmsCode();
                return true;
            }
        });
    }

    /**
     * Stores the access token and the sdk token keyed by app id, marks the authorization persisted
     * and keeps the dialog disabled. It then starts LorvivelService with command 51 and, if no
     * location permission dialog was opened, restarts the SDK at once; otherwise
     * onRequestPermissionsResult does it.
     */
    private void completeAuthentication(String sdkToken, String token) {
        PreferencesManager.getInstance(getApplicationContext()).setAccessToken(token);
        PreferencesManager.getInstance(getApplicationContext()).putString2(authorizedAppData.mAppId, sdkToken);
        // Must be set before an event-definition broadcast arrives, or the receiver drops it.
        authorizationPersisted = true;

        setLoading(true);
        // Kick it off LorvivelService
        Intent intent = new Intent(this, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        startService(intent);
        if (!StateAlertManager.getInstance().openPermissionDialog(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            ServiceScheduler.getInstance().restartSdk(getApplicationContext(), authorizedAppData.mAppId);
        }
    }

    /**
     * Called from the event-definition receiver. Schedules a node sync, builds AuthenticateData
     * from the value stored under the app id, the stored lorvivel id and each permission as a JSON
     * string, then reports it.
     */
    public void sendAuthenticateSuccess() {

        ServiceScheduler.getInstance().scheduleNodeSync(getApplicationContext());


        ArrayList<String> permissionsData = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            permissionsData.add(permissions.get(i).toJson().toString());
        }
        AuthenticateData authenticateData = new AuthenticateData(
                PreferencesManager.getInstance(this).getString(authorizedAppData.mAppId),
                PreferencesManager.getInstance(this).getLorvivelId(), permissionsData);
        Intent i = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        // The broadcast is limited to this app's package; a second intent with token and user id
        // becomes the activity result before finishing.
        i.setPackage(getPackageName());
        i.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", authenticateData);
        sendBroadcast(i);

        Intent eventsListintent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        eventsListintent.putExtra("com.lorvivel.android.EXTRA_TOKEN", authenticateData.getAccessToken());
        eventsListintent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", authenticateData.getLorvivelUserId());
        setResult(Activity.RESULT_OK, eventsListintent);

        finish();
    }

    /**
     * The failure code travels both as a broadcast extra and as the activity result code.
     */
    public void sendAuthenticateFailure(int failureType) {
        Intent i = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        i.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", failureType);
        sendBroadcast(i);

        setResult(failureType);
        finish();
    }

    /**
     * Every step is logged as an A/B test event under one fixed version label.
     */
    private void logAuthenticationStep(String description) {
        AnalyticsTracker.getInstance().sendAbTestEvent(this,
                description, "Authentication Version5");
    }

    /**
     * Auto-fills and submits the code from incoming SMS; it is only registered when RECEIVE_SMS
     * was granted at creation.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] smsMessage = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    // Each message part is checked on its own; only a four-digit result is used,
                    // and verifySmsCode then runs as if the user had pressed verify.
                    for (SmsMessage sms : smsMessage) {
                        String code = extractCode(sms.getMessageBody());
                        if (!TextUtils.isEmpty(code) && code.length() == 4) {
                            //Set the phone fields with the sms code
                            phoneNumberField.setText(code);
                            logAuthenticationStep("Receive sms automatically");
                            //auto authentication
                            verifySmsCode();
                        }
                    }
                }
            }
        }

        // Returns an empty string unless the text contains "lorvivel" in any letter case;
        // otherwise all digits are joined. "Your Lorvivel code is 4821" gives "4821", while
        // "Lorvivel code 4821, valid 10 min" gives "482110", which the length check rejects.
        private String extractCode(String message) {
            String code = "";
            if (message != null && message.length() != 0 && message.toLowerCase().contains("lorvivel")) {
                code = message.replaceAll("[^0-9]+", "");
            }
            return code;
        }
    };
}
