/*
 * Runs a phone-number sign-in dialog for the calling app. It loads app metadata and permissions,
 * registers the phone number with the server, takes a 4-digit code that is either typed or read
 * from an incoming SMS, and confirms that code. Each step starts the next from a request callback:
 * the metadata request in onCreate leads to loadAppPermissions, which may call
 * authenticatePhoneNumber, whose reply goes either to showCodeEntry and submitCode or straight to
 * finishLogin. Fields carry state between these callbacks, and success is reported only when
 * authCompleteReceiver sees the event-definition broadcast for the same package after finishLogin.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.dashboard.view.widget.RobotoLightTextView;
import com.lorvivel.gms.BasePriority;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.callbacks.GetPermissionsRequestCallbacks;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.command.AppInfoResponse;
import com.lorvivel.command.AuthorizedAppsTableHandler;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.CreateUserRequest;
import com.lorvivel.command.GetPermissionsRequestExecutor;
import com.lorvivel.command.LocationHelper;
import com.lorvivel.command.LoginResponse;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.LorvivelEndpoints;
import com.lorvivel.command.OptionalCodeBody;
import com.lorvivel.command.PhoneConfirmationRequest;
import com.lorvivel.command.PublicApplicationRequest;
import com.lorvivel.command.RequestCallback;
import com.lorvivel.command.RequestParams;
import com.lorvivel.command.SharedInstance;
import com.lorvivel.command.UserRegistrationBody;
import com.lorvivel.command.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AppAuthenticationLightActivity extends Activity {

	/**
	 * Shown while a request is running; setLoading is the only method that toggles it.
	 */
	private ProgressBar progressBar;

	/**
	 * Phone confirmation token from the registration reply. It stays null until that reply
	 * arrives, and smsReceiver uses null to decide whether to submit a code at once or hold it.
	 */
	String sessionId = null;

	/**
	 * A single input serves both steps: it holds the phone number, then after showCodeEntry the
	 * 4-digit code, and later steps read whichever it holds at the time.
	 */
	EditText phoneNumberInput;

	/**
	 * Set only by loadAppPermissions; authenticatePhoneNumber and the success broadcast read it,
	 * so both depend on the permission request having succeeded first.
	 */
	ArrayList<Permission> permissions;

	/**
	 * Created in onCreate, reused for the code step, and dismissed in onDestroy.
	 */
	AlertDialog dialog;

	/**
	 * Set when an SMS code arrives before sessionId exists; the registration callback submits
	 * smsCode and then clears this flag.
	 */
	boolean autoSubmitCode;

	String smsCode;

	/**
	 * Set by finishLogin; until then authCompleteReceiver ignores event-definition broadcasts.
	 */
	boolean loginFinished;

	String appId;

	/**
	 * Built from the metadata and permission replies in loadAppPermissions; finishLogin,
	 * onRequestPermissionsResult and authCompleteReceiver read its app id and package name.
	 */
	AuthorizedAppData appData;

	TextSwitcher linkSwitcher;
	TextInputLayout phoneNumberLayout;

	/**
	 * Needs both the app id and the phone number extras, otherwise it logs and finishes. It builds
	 * the dialog, prefills the number, registers receivers and starts the metadata request whose
	 * callback drives the rest of the flow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;

		try {
			if ((intent = getIntent()) != null
					&& intent.hasExtra("com.lorvivel.android.EXTRA_APP_ID")
					&& intent.hasExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER")) {
				appId = intent.getExtras().getString("com.lorvivel.android.EXTRA_APP_ID");
				AlertDialog.Builder builder = new AlertDialog.Builder(this,
						R.style.LorvivelAlertDialogCustom);
				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog
				// layout
				View view = LayoutInflater.from(this).inflate(
						R.layout.lorvivel_sdk_custom_dialog, null);
				builder.setView(view);
				progressBar = (ProgressBar) view.findViewById(R.id.progress);
				phoneNumberInput = (EditText) view
						.findViewById(R.id.phone_number);
				phoneNumberLayout = (TextInputLayout) view
						.findViewById(R.id.text_input_layout_phone_number);
				linkSwitcher = (TextSwitcher) view
						.findViewById(R.id.switcher_link);
				linkSwitcher.setInAnimation(this,
						R.anim.lorvivel_sdk_fade_in_long);
				linkSwitcher.setOutAnimation(this,
						R.anim.lorvivel_sdk_fade_out_long);
				// The factory must be set before setText, because the switcher creates its two
				// child text views through it.
				linkSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

					@Override
					public View makeView() {
						return new RobotoLightTextView(AppAuthenticationLightActivity.this);
					}
				});
				linkSwitcher.setText(getString(
						R.string.lorvivel_sdk_phone_message, getApplicationInfo()
								.loadLabel(getPackageManager()).toString()));

				// Buttons given through the builder dismiss the dialog on every click, so this
				// listener does nothing; after show, the real listeners are put on the Button
				// views so that a validation error can leave the dialog open.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the buttons get their own click listeners once the dialog is shown
					}
				};
				// Not cancelable, so back or an outside touch cannot close it; only the negative
				// button ends the flow, with failure code 5.
				builder.setCancelable(false)
						.setPositiveButton(
								getString(R.string.lorvivel_sdk_link_my_phone),
								onClickListener)
						.setNegativeButton(
								getString(R.string.lorvivel_sdk_dialog_cancel),
								onClickListener);
				dialog = builder.create();

				// prefill the phone number passed in the intent
				String cancelButtonRightExtra = null;
				Bundle bundle = getIntent().getExtras();

				// Prefills only a non-empty value that isGlobalPhoneNumber accepts: "+123456789"
				// is filled in, "abc" leaves the field empty and the user must type a number.
				if (!TextUtils
						.isEmpty(cancelButtonRightExtra = bundle
								.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"))
						&& PhoneNumberUtils
								.isGlobalPhoneNumber(cancelButtonRightExtra)) {
					phoneNumberInput.setText(cancelButtonRightExtra);
				}

				// Register for the authentication and event definition broadcasts
				IntentFilter intentFilter = new IntentFilter(
						new IntentFilter(
								"com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
				// Both actions reach the same receiver, but it acts only on the event-definition
				// action.
				intentFilter
						.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
				// From API 33 the receiver is registered as not exported, so broadcasts from other
				// apps do not reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(authCompleteReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(authCompleteReceiver, intentFilter);
				}

				final AppAuthenticationLightActivity activity = this;
				// Success passes the metadata to loadAppPermissions; an error ends the flow with
				// failure code 2.
				new PublicApplicationRequest(new RequestParams(activity,
						LorvivelEndpoints
								.getAuthUrl(getApplicationContext()),
						0,
						new RequestCallback() {

							@Override
							public void onResultSuccess(
									BaseResponseData baseResponse,
									Object responseExtras) {
								Logger.log(
										getApplicationContext(),
										Logger.Level.INFO,
										Logger.Category.AUTHENTICATION,
										Logger.Type.CALLBACK,
										"AppAuthenticationLightActivity",
										"getAppMetadata()", "SUCCESS");
								loadAppPermissions(activity,
										(AppInfoResponse) baseResponse);
							}

							@Override
							public void onResultError(String error,
									Object responseExtras) {
								Logger.log(
										getApplicationContext(),
										Logger.Level.ERROR,
										Logger.Category.AUTHENTICATION,
										Logger.Type.CALLBACK,
										"AppAuthenticationLightActivity",
										"getAppMetadata()", "FAILED: " + error);
								finishWithFailure(2);
							}
						}) , appId)
						.enqueue();

				// Registered only when RECEIVE_SMS is already granted; nothing here asks for it,
				// and onDestroy checks the same permission before unregistering.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
						ActivityCompat.checkSelfPermission(this,
								Manifest.permission.RECEIVE_SMS) ==
								PackageManager.PERMISSION_GRANTED) {
					registerReceiver(smsReceiver, new IntentFilter(
							Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
				}

				// With a prefilled number the dialog is not shown yet: loadAppPermissions starts
				// authentication by itself, and showCodeEntry shows the dialog later.
				if (!TextUtils.isEmpty(phoneNumberInput.getText())) {
					SharedInstance.getInstance();
				} else {
					SharedInstance.getInstance();
					final AppAuthenticationLightActivity finalActivity = this;
					final String message = getString(
							R.string.lorvivel_sdk_link_phone, getApplicationInfo()
									.loadLabel(getPackageManager()).toString());
					// The title view is looked up before the dialog is shown and may be null,
					// hence the check.
					TextView msgTxt = (TextView) dialog
							.findViewById(android.R.id.title);
					if (msgTxt != null) {
						msgTxt.setSingleLine(false);
					}
					// show must come before getButton, which returns null until the dialog has
					// been created.
					finalActivity.dialog.show();
					finalActivity.dialog.setTitle(message);
					finalActivity.phoneNumberLayout
							.setHint(getString(R.string.lorvivel_sdk_phone));

					Button button = finalActivity.dialog
							.getButton(DialogInterface.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							authenticatePhoneNumber(finalActivity);
						}
					});
					// Input and buttons stay disabled until loadAppPermissions calls
					// setLoading(false), so no registration can start before permissions exist.
					setLoading(true);
					Button btnNegative = finalActivity.dialog
							.getButton(DialogInterface.BUTTON_NEGATIVE);
					btnNegative.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SharedInstance.getInstance();
							finishWithFailure(5);
						}
					});

					// The keyboard action key does the same as the positive button.
					finalActivity.phoneNumberInput
							.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v,
														  int actionId,
														  KeyEvent event) {
									authenticatePhoneNumber(finalActivity);
									return true;
								}
							});
				}
			}
			else {
				// Malformed intent
				Logger.log(getApplicationContext(), Logger.Level.ERROR,
						Logger.Category.AUTHENTICATION, Logger.Type.EXCEPTION,
						"AppAuthenticationLightActivity", "onCreate()",
						"Malformed Intent");
				finish();
			}
		} catch (Exception e) {
			// Any setup exception only finishes; unlike finishWithFailure, this path sends no
			// failure broadcast and sets no result code.
			Class SRC_CLASS_NAME = AppAuthenticationLightActivity.class;
			SRC_CLASS_NAME.getSimpleName();
			e.toString();
			finish();
		}
	}

	/**
	 * Completes sign-in only after finishLogin, once appData exists, and only for a broadcast
	 * whose package extra equals appData's package; any earlier or non-matching broadcast is
	 * ignored.
	 */
	private BroadcastReceiver authCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent
					.getAction()
					.equalsIgnoreCase(
							"com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")) {
				// make sure it's the same app as the one we were asked to activate for
				if (loginFinished && appData != null && appData.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE"))) {

					// Each permission is sent as its JSON text, in the same order as the
					// permissions list.
					ArrayList<String> permissionsJson = new ArrayList<>();
					for (int i = 0; i < permissions.size(); i++) {
						permissionsJson.add(permissions.get(i).toJson()
								.toString());
					}
					// The access token is the session value stored under appData's app id, paired
					// with the session's user id.
					AuthenticateData authenticateData = new AuthenticateData(UserSession.getInstance(AppAuthenticationLightActivity.this).getStoredValue(appData.mAppId), UserSession.getInstance(AppAuthenticationLightActivity.this).getLorvivelId(), permissionsJson);

					// setPackage limits this broadcast to components in this app's own package.
					Intent sdkIntent = new Intent("com.lorvivel.android.SDK_PHONE_BASED_AUTHENTICATE_SUCCESSFUL");
					sdkIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", authenticateData);
					sdkIntent.setPackage(getPackageName());
					sendBroadcast(sdkIntent);

					// This intent is not broadcast; it is returned to the caller as the RESULT_OK
					// activity result, naming LorvivelReceiver as its component.
					Intent loginIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
					loginIntent
							.putExtra("com.lorvivel.android.EXTRA_TOKEN", authenticateData.getAccessToken());

					// the user was defined, so adding it to the intent
					loginIntent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID",
							authenticateData.getLorvivelUserId());
					loginIntent.setComponent(new ComponentName(
							AppAuthenticationLightActivity.this, LorvivelReceiver.class));
					UserSession
							.getInstance(AppAuthenticationLightActivity.this)
							.setLoginTime(System.currentTimeMillis());
					AppAuthenticationLightActivity.this.setResult(RESULT_OK, loginIntent);
					finish();
				}
			}
		}
	};


	/**
	 * Intent broadcast receiver which handles incoming SMS messages
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

		// For each message part whose body contains the marker word in any case, every non-digit
		// is stripped and only exactly four digits count. "Code 1234" gives "1234" and is used;
		// "code 1234, valid 10 min" gives "123410" and is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					String messageBody;
					String code = "";
					if (null != (messageBody = smsMessage.getMessageBody()) && messageBody.length() != 0 && messageBody.toLowerCase().contains("lorvivel")) {
						code = messageBody.replaceAll("[^0-9]+", "");
					}
					if (!TextUtils.isEmpty(code) && code.length() == 4) {
						SharedInstance.getInstance();
						// A non-null sessionId means code entry is already showing, so the code is
						// written and submitted at once; otherwise it is held for the registration
						// callback.
						if (sessionId != null) {
							phoneNumberInput.setText(code);
							submitCode(AppAuthenticationLightActivity.this);
						}
						else {
							smsCode = code;
							autoSubmitCode = true;
						}
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing avoids leaking the dialog window; unregisterReceiver throws if the receiver
		// was never registered, for example after a malformed intent, hence the empty catch.
		try {
			dialog.dismiss();
			unregisterReceiver(authCompleteReceiver);
		} catch (Exception ignored) {
		}
		// Mirrors the registration condition in onCreate, so the SMS receiver is unregistered only
		// when it could have been registered.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.RECEIVE_SMS) ==
				PackageManager.PERMISSION_GRANTED) {
			try {
				unregisterReceiver(smsReceiver);
			} catch (Exception ignored) {
			}

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantedResults) {
		// Only request code 1789 is inspected: a granted fine-location permission starts a
		// location request and clears the matching state-alert notification.
		if (requestCode == 1789) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantedResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
					LocationHelper.getInstance();
					BasePriority.PriorityLevel priorityLevel = BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY;
					LocationHelper.requestLocation(this);
					StateAlertManager.getInstance().removeNotification(this, Manifest.permission.ACCESS_FINE_LOCATION);
				}
			}
		}
		// Runs for every request code and every outcome, and reads appData, so it depends on
		// loadAppPermissions having run.
		LorvivelController.getInstance();
		LorvivelController.sendCommands(getApplicationContext(), appData.mAppId);
		super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
	}

	/**
	 * While loading, the input and both buttons are disabled; getButton can return null before the
	 * dialog is shown, hence the checks.
	 */
	private void setLoading(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		phoneNumberInput.setEnabled(!loading);

		if (dialog != null) {
			Button button;
			if ((button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)) != null) {
				button.setEnabled(!loading);
			}
			if ((button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)) != null) {
				button.setEnabled(!loading);
			}
		}
	}

	/**
	 * Broadcasts the failed action with the numeric code under the authenticate-data key, uses the
	 * same number as the activity result code, then finishes. Codes used here are 2, 5, 6, 14, 17
	 * and 28.
	 */
	public final void finishWithFailure(int errorCode) {
		Intent failureIntent = new Intent(
				"com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
		failureIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", errorCode);
		sendBroadcast(failureIntent);
		setResult(errorCode);
		finish();
	}

	/**
	 * Static and given the activity explicitly, as every later step is. It reads the app id from
	 * the intent again and, on success, builds and saves appData before the package check.
	 */
	static void loadAppPermissions(
			final AppAuthenticationLightActivity activity, final AppInfoResponse appInfo) {
		new GetPermissionsRequestExecutor(activity).getPermissions(activity
				.getIntent().getExtras()
				.getString("com.lorvivel.android.EXTRA_APP_ID"),
				new GetPermissionsRequestCallbacks() {

					@Override
					public void onSuccess(List<Permission> permissionList)
							throws RemoteException {
						activity.permissions = new ArrayList<Permission>(
								permissionList);
						activity.appData = new AuthorizedAppData(
								appInfo.name, activity.appId,
								appInfo.imageUrl,
								appInfo.getAndroidPackageName(),
								appInfo.getAndroidComponentName(),
								appInfo.permissions);
						AuthorizedAppsTableHandler.getInstance();
						AuthorizedAppsTableHandler.save(activity, activity.appData);
						//checking if package names matches
						if (!activity.getPackageName().equals(appInfo.getAndroidPackageName())
								&& !"com.lorvivel.weave".equals(activity.getPackageName())) {
							StringBuilder sb = new StringBuilder();
							sb.append("Can't authenticate with Vendor since the current package name : '");
							sb.append(activity.getPackageName());
							sb.append("' does NOT match the package you've specified on the vendor dev site : '");
							sb.append(appInfo.getAndroidPackageName());
							sb.append("'.    Go to https://dev.vendor.example/console/apps, to your application, and change 'Application Package Name' under 'TECH INFO' to : '");
							sb.append(activity.getPackageName());
							sb.append("'");
							activity.finishWithFailure(6);
							return;
						}
						// Re-enables the UI after the loading state set in onCreate; a prefilled
						// number is then sent without a tap.
						activity.setLoading(false);
						if (!TextUtils.isEmpty(activity.phoneNumberInput.getText())) {
							authenticatePhoneNumber(activity);
						}
					}

					@Override
					public void onFailure(Bundle arg0, int errorCode)
							throws RemoteException {
						SharedInstance.getInstance();
						activity.finishWithFailure(2);
					}

					@Override
					public IBinder asBinder() {
						return null;
					}
				});
	}

	/**
	 * An empty input shows an error and returns. Otherwise it registers the number with the device
	 * id, default time zone id, app id and secret extras, the permission array, device info and an
	 * optional external id that defaults to null.
	 */
	private static void authenticatePhoneNumber(
			final AppAuthenticationLightActivity activity) {
		if (TextUtils.isEmpty(activity.phoneNumberInput.getText())) {
			activity.phoneNumberLayout
					.setError(activity.getString(R.string.lorvivel_sdk_error_msg_invalidate_phone_number));
			return;
		}
		SharedInstance.getInstance();
		activity.phoneNumberLayout.setError(null);
		activity.setLoading(true);
		String androidId = Settings.Secure.getString(activity
				.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Bundle bundle = activity.getIntent().getExtras();
		if (bundle != null) {
			UserRegistrationBody registrationBody = new UserRegistrationBody(
					androidId, activity.phoneNumberInput.getText().toString(),
					TimeZone.getDefault().getID(), bundle
							.getString("com.lorvivel.android.EXTRA_APP_ID"),
					bundle.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
					Permission
							.getPermissionArrayForAuthentication((activity.permissions)),
					NetworkUtils.buildDeviceInfo(activity),
					bundle.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null));
			new CreateUserRequest(new RequestParams(activity,
					LorvivelEndpoints.getAuthUrl(activity.getApplicationContext()),
					1, new RequestCallback() {

				@Override
				public void onResultSuccess(BaseResponseData baseResponse,
											Object responseExtras) {
					Logger.log(
							activity.getApplicationContext(),
							Logger.Level.INFO,
							Logger.Category.AUTHENTICATION,
							Logger.Type.CALLBACK,
							"AppAuthenticationLightActivity",
							"authenticate()", "SUCCESS");

					// compares the error code the api
					// returned
					LoginResponse response = (LoginResponse) baseResponse;
					// A confirmation token means the server wants an SMS code; the token becomes
					// sessionId, which submitCode sends with the code.
					if (!TextUtils.isEmpty(response.phoneConfirmationToken)) {

						activity.sessionId = response.phoneConfirmationToken;
						showCodeEntry(activity);
						// A code that arrived by SMS before this reply is written only after
						// showCodeEntry has cleared the field and set the 4-character filter, then
						// it is submitted.
						if (activity.autoSubmitCode) {
							activity.phoneNumberInput.setText(activity.smsCode);
							submitCode(activity);
							activity.autoSubmitCode = false;
						}
					}
					else if (!TextUtils.isEmpty(response.token) &&
							!TextUtils.isEmpty(response.sdkToken)){

						SharedInstance.getInstance();
						finishLogin(activity, response.token,response.sdkToken);
						if (!TextUtils.isEmpty(response.userLorvivelId)) {
							UserSession.getInstance(activity).setLorvivelId(response.userLorvivelId);
						}

					} else {
						Class SRC_CLASS_NAME = getClass();
						SRC_CLASS_NAME.getSimpleName();
						activity.finishWithFailure(2);
					}
				}

				@Override
				public void onResultError(final String error,
										  Object responseExtras) {
					Logger.log(
							activity.getApplicationContext(),
							Logger.Level.ERROR,
							Logger.Category.AUTHENTICATION,
							Logger.Type.CALLBACK,
							"AppAuthenticationLightActivity",
							"authenticate()", "FAILED: " + error);
					SharedInstance.getInstance();
					// The error is shown and input is re-enabled. When the number came from a
					// valid intent extra the flow instead ends with code 14, so only a typed
					// number can be retried.
					activity.phoneNumberLayout.setError(error);
					activity.setLoading(false);
					String cancelButtonRightExtra = null;
					Bundle bundle = activity.getIntent().getExtras();
					if (!TextUtils
							.isEmpty(cancelButtonRightExtra = bundle
									.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"))
							&& PhoneNumberUtils
									.isGlobalPhoneNumber(cancelButtonRightExtra)) {
						activity.finishWithFailure(14);
					}
				}
			}), registrationBody).enqueue();
		}
		else {
			Logger.getInstance(activity).log(Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT,
					"AppAuthenticationLightActivity", "authenticate()", "Intent.getExtras return null - no Bundle is associated with this Activity - cannot complete login process.");
			SDKUtils.errorCodeToString(28);
			// Reached when the intent has no extras bundle; ends with code 28.
			activity.finishWithFailure(28);
		}

	}

	private static void showCodeEntry(final AppAuthenticationLightActivity activity) {
		SharedInstance.getInstance();
		// A finishing or destroyed activity cannot show the dialog, so the flow ends with code 17.
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.dialog.show();
			activity.setLoading(false);
			// Needs at least four characters in the phone text: it keeps the last four, so
			// "+123456789" shows as "*****6789" in bold through Html.fromHtml.
			String message1 = activity.getString(R.string.lorvivel_sdk_phone_sent1) +
					" <b>*****" + activity.phoneNumberInput.getText().toString().substring(
					activity.phoneNumberInput.getText().toString().length()
							- 4, activity.phoneNumberInput.getText().toString().length()) + "</b>. " +
					activity.getString(R.string.lorvivel_sdk_phone_sent3);
			activity.linkSwitcher.setText(Html.fromHtml(message1));

			// The field is cleared and reused for the code: at most four characters, numeric
			// keyboard, new hint and title.
			activity.phoneNumberInput.setText(null);
			activity.phoneNumberInput
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							4) });
			activity.phoneNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			activity.phoneNumberLayout.clearFocus();
			activity.phoneNumberLayout.setHint(activity
					.getString(R.string.lorvivel_sdk_code_from_sms_hint));
			activity.dialog.setTitle(activity
					.getString(R.string.lorvivel_sdk_verify_title));
			Button button = activity.dialog
					.getButton(DialogInterface.BUTTON_POSITIVE);
			// The button is relabelled and its listener replaced, so the positive button now
			// submits the code instead of registering again.
			button.setText(activity.getString(R.string.lorvivel_sdk_verify));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitCode(activity);
				}
			});
			Button btnNegative = activity.dialog
					.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnNegative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedInstance.getInstance();
					activity.finishWithFailure(5);
				}
			});
			activity.phoneNumberInput
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
												  int actionId,
												  KeyEvent event) {
							submitCode(activity);
							return true;
						}
					});
		} else {
			activity.finishWithFailure(17);
		}
	}

	/**
	 * An empty field shows an error and returns. Otherwise the code and sessionId go to the phone
	 * confirmation request.
	 */
	private static void submitCode(
			final AppAuthenticationLightActivity activity) {
		String code;
		SharedInstance.getInstance();
		if (TextUtils.isEmpty(code = activity.phoneNumberInput.getText()
				.toString())) {
			activity.phoneNumberLayout.setError(activity
					.getString(R.string.lorvivel_sdk_phone_code_missing));
			return;
		}
		activity.setLoading(true);
		activity.phoneNumberLayout.setError(null);

		new PhoneConfirmationRequest(new RequestParams(activity,
				LorvivelEndpoints
						.getAuthUrl(activity.getApplicationContext()),
				1, new RequestCallback() {

			@Override
			public void onResultSuccess(BaseResponseData baseResponse,
										Object responseExtras) {
				Logger.log(
						activity.getApplicationContext(),
						Logger.Level.INFO,
						Logger.Category.AUTHENTICATION,
						Logger.Type.CALLBACK,
						"AppAuthenticationLightActivity", "sendCodeConfirmation()",
						"SUCCESS");

				SharedInstance.getInstance();
				activity.setLoading(false);
				LoginResponse response = (LoginResponse) baseResponse;
				if (!TextUtils.isEmpty(response.userLorvivelId)) {
					UserSession.getInstance(activity).setLorvivelId(response.userLorvivelId);
				}
				// The reply's token and sdkToken are passed on as reported; the user id is stored
				// first only when present.
				finishLogin(activity, response.token, response.sdkToken);
			}

			@Override
			public void onResultError(final String error,
									  Object responseExtras) {
				Logger.log(
						activity.getApplicationContext(),
						Logger.Level.ERROR,
						Logger.Category.AUTHENTICATION,
						Logger.Type.CALLBACK,
						"AppAuthenticationLightActivity", "sendCodeConfirmation()",
						"FAILED: " + error);
				SharedInstance.getInstance();
				activity.setLoading(false);
				// The code-entry dialog stays open so the user can correct the code and submit
				// again.
				activity.phoneNumberLayout.setError(error);
			}
		}), new OptionalCodeBody(code),
				activity.sessionId).enqueue();
	}

	/**
	 * Callers pass the reply's token as accessToken and its sdkToken as authToken. authToken is
	 * stored as the session access token and accessToken as the user access token.
	 */
	private static void finishLogin(final AppAuthenticationLightActivity activity,
									final String accessToken, String authToken) {
		// Setting loginFinished lets authCompleteReceiver act, and that receiver finishes the
		// activity; the UI stays in the loading state until then.
		activity.loginFinished = true;
		UserSession.getInstance(activity.getApplicationContext()).setAccessToken(authToken);
		UserSession.getInstance(activity.getApplicationContext()).setUserAccessToken(accessToken);
		activity.setLoading(true);

		Intent commandIntent = new Intent(activity,
                CommandService.class);
		// Starts CommandService with command extra 51.
		commandIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
		activity.startService(commandIntent);

		// Commands are sent here only when openPermissionDialog returns false; otherwise the other
		// sendCommands call, in onRequestPermissionsResult, sends them.
		boolean isPermissionNeeded = StateAlertManager.getInstance().openPermissionDialog(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		if (!isPermissionNeeded) {
			LorvivelController.getInstance();
			LorvivelController.sendCommands(activity.getApplicationContext(), activity.appData.mAppId);
		}
	}
}
