/*
 * Turns a numeric command type into a ServiceCommand instance, built either from an Intent sent to
 * the service or from a JSONObject holding a command's saved fields. Both methods read the type,
 * switch on it and pass the same source object to the chosen class's matching constructor. Each
 * class listed must therefore offer both an Intent and a JSONObject constructor for the numbers it
 * appears under. A null source, an absent type or a number without a case yields null, and callers
 * must handle that. The two tables differ: types 5, 28 and 39 appear only in the Intent table.
 */
package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class CommandFactory {

	/**
	 * Builds the command named by the Intent's command extra. For example, startSubscription puts
	 * 50 there, which lands on SubscribeApplicationToEventCommand.
	 */
	public static ServiceCommand fromIntent(Context context, Intent intent) {
		if (intent == null)
			return null;

		ServiceCommand command = null;
		// -1 is the fallback when the extra is missing, and since no case matches -1 the method
		// then returns null.
		int commandType = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
		switch (commandType) {
		case 1:
			command = new LoginCommand(context, intent);
			break;
		case 2:
			command = new SignUpCommand(context, intent);
			break;
		case 3:
			command = new Command3(context, intent);
			break;
		case 4:
			command = new GetLocationSuggestionsCommand(context, intent);
			break;
		case 5:
			command = new Command5(context, intent);
			break;
		case 7:
			command = new SyncBleVisibleDevicesCommand(context, intent);
			break;
		case 8:
			command = new Command8(context, intent);
			break;
		case 12:
			command = new Command12(context, intent);
			break;
		case 13:
			command = new Command13(context, intent);
			break;
		case 18:
			command = new Command18(context, intent);
			break;
		case 20:
			command = new Command20(context, intent);
			break;
		case 21:
			command = new Command21(context, intent);
			break;
		case 22:
			command = new Command22(context, intent);
			break;
		case 24:
			command = new Command24(context, intent);
			break;
		case 25:
			command = new Command25(context, intent);
			break;
		case 26:
			command = new Command26(context, intent);
			break;
		case 27:
			command = new Command27(context, intent);
			break;
		case 28:
			command = new Command28(context, intent);
			break;
		case 38:
			command = new SyncBluetoothGATTCommand(context, intent);
			break;
		case 39:
			command = new Command39(context, intent);
			break;
		case 40:
			command = new Command40(context, intent);
			break;
		case 43:
			command = new Command43(context, intent);
			break;
		case 44:
			command = new Command44(context, intent);
			break;
		case 45:
			command = new Command45(context, intent);
			break;
		case 47:
			command = new Command47(context, intent);
			break;
		case 50:
			command = new SubscribeApplicationToEventCommand(context, intent);
			break;
		case 51:
			command = new SyncAuthorizedAppsCommand(context, intent);
			break;
		case 55:
			command = new Command55(context, intent);
			break;
		case 56:
			command = new Command56(context, intent);
			break;
		case 57:
			command = new Command57(context, intent);
			break;
		case 60:
			command = new Command60(context, intent);
			break;
		case 62:
			command = new Command62(context, intent);
			break;
		}
		return command;
	}

	/**
	 * Rebuilds a command from JSON, with the "command" key playing the role of the Intent extra.
	 * Types 5, 28 and 39 have no case here, so JSON carrying those numbers returns null even
	 * though fromIntent accepts them.
	 */
	public static ServiceCommand fromJson(Context context, JSONObject jsonObject) {
		if (jsonObject == null)
			return null;

		ServiceCommand command = null;
		// optInt gives -1 when the key is absent and also when the value can't be coerced to a
		// number, so such objects fall through to null.
		int commandType = jsonObject.optInt("command", -1);
		switch (commandType) {
		case 1:
			command = new LoginCommand(context, jsonObject);
			break;
		case 2:
			command = new SignUpCommand(context, jsonObject);
			break;
		case 3:
			command = new Command3(context, jsonObject);
			break;
		case 4:
			command = new GetLocationSuggestionsCommand(context, jsonObject);
			break;
		case 7:
			command = new SyncBleVisibleDevicesCommand(context, jsonObject);
			break;
		case 8:
			command = new Command8(context, jsonObject);
			break;
		case 12:
			command = new Command12(context, jsonObject);
			break;
		case 13:
			command = new Command13(context, jsonObject);
			break;
		case 18:
			command = new Command18(context, jsonObject);
			break;
		case 20:
			command = new Command20(context, jsonObject);
			break;
		case 21:
			command = new Command21(context, jsonObject);
			break;
		case 22:
			command = new Command22(context, jsonObject);
			break;
		case 24:
			command = new Command24(context, jsonObject);
			break;
		case 25:
			command = new Command25(context, jsonObject);
			break;
		case 26:
			command = new Command26(context, jsonObject);
			break;
		case 27:
			command = new Command27(context, jsonObject);
			break;
		case 38:
			command = new SyncBluetoothGATTCommand(context, jsonObject);
			break;
		case 40:
			command = new Command40(context, jsonObject);
			break;
		case 43:
			command = new Command43(context, jsonObject);
			break;
		case 44:
			command = new Command44(context, jsonObject);
			break;
		case 45:
			command = new Command45(context, jsonObject);
			break;
		case 47:
			command = new Command47(context, jsonObject);
			break;
		case 50:
			// Type 50 reaches the JSON constructor of SubscribeApplicationToEventCommand, which
			// throws IllegalStateException instead of returning a command.
			command = new SubscribeApplicationToEventCommand(context, jsonObject);
			break;
		case 51:
			command = new SyncAuthorizedAppsCommand(context, jsonObject);
			break;
		case 55:
			command = new Command55(context, jsonObject);
			break;
		case 56:
			command = new Command56(context, jsonObject);
			break;
		case 57:
			command = new Command57(context, jsonObject);
			break;
		case 60:
			command = new Command60(context, jsonObject);
			break;
		case 62:
			command = new Command62(context, jsonObject);
			break;
		}
		return command;
	}
}
