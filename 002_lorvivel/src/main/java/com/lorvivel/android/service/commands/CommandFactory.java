/*
 * Turns a numeric command id into the matching Command subclass. One switch handles ids carried by
 * an Intent and another handles ids read back from saved JSON. Each branch passes the service and
 * the source object to that class's matching constructor, and an id with no branch yields null.
 * The two switches differ: ids 5, 28 and 39 appear only in the Intent switch, so those commands
 * cannot be rebuilt from JSON. A new command needs an entry in each switch it should be reached
 * from, under the same id its sender puts in the Intent.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;

public class CommandFactory {

	/**
	 * A null intent returns null. An intent without com.lorvivel.android.EXTRA_COMMAND reads as
	 * -1, which no case matches, so it also returns null.
	 */
	public static Command create(Service service, Intent intent) {
		if(intent == null)
			return null;
		int command = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND",-1);
		// The case ids are not in numeric order, so search the whole switch before adding one; a
		// repeated case label would not compile.
		switch (command) {
		case 1:
			return new AuthenticationCommand(service, intent);
		case 2:
			return new UpdateUserProfileCommand(service, intent);
		case 3:
			return new NodesCommand(service, intent);
		case 4:
			return new RemoveNodeCommand(service,intent);
		case 5: 
			return new PhoneConfirmationCommand(service, intent);
		case 7:
			return new SyncChannelsCommand(service, intent);
		case 8:
			return new SyncBluetoothDevicesCommand(service, intent);
		case 17:
			return new LocationAndActivityUpdatesRegistrationCommand(service, intent);
		case 12:
			return new SignificantPlacesCommand(service, intent);
		case 13:
			return new GetCapabilitiesCommand(service, intent);
		case 26:
			return new PostEventCommand(service,intent);
		case 27:
			return new PushRegistrationCommand(service, intent);
		case 18:
			return new WifiScanCommand(service,intent);
		case 22:
			return new VisibleDevicesSyncCommand(service,intent);
		case 24:
			return new DevicesSyncCommand(service,intent);
		case 25:
			return new LoadEventDefinitionsCommand(service,intent);
		case 38:
			return new SyncBluetoothGATTCommand(service,intent);
		case 28:
			return new ExactLocationCommand(service,intent);
		case 40:
			return new SubscriptionsCommand(service,intent);
		case 43:
			return new LabelsCommand(service,intent);
		case 39:
			return new ExecuteCommandsCommand(service,intent);
		case 44: 
			return new VersionCheckCommand(service,intent);
		case 45:
			return new NodeLabelsSyncCommand(service,intent);
		case 47:
			return new SensorsLoggingSyncCommand(service, intent);
		case 55:
			return new RatatouilleLoggingSyncCommand(service, intent);
		case 56:
			return new SyncDeviceStatesCommand(service, intent);
		case 57:
			return new FileCleanupCommand(service, intent);
		case 60:
			return new CancelPendingIntentCommand(service,intent);
		case 50:
			return new SubscribeApplicationToEventCommand(service,intent);
		case 51:
			return new GetAuthorizedApplicationsCommand(service,intent);
		default:
			return null;
		}
	}

	/**
	 * Reads the id stored by Command.toJson. optInt gives -1 for a missing or non-numeric value,
	 * which falls to the null default. Id 50 does not return null:
	 * SubscribeApplicationToEventCommand's JSON constructor throws IllegalStateException, which
	 * reaches the caller.
	 */
	public static Command create(Service service, JSONObject jsonCommand) {
		if(jsonCommand == null)
			return null;
		int command = jsonCommand.optInt("command",-1);
		switch (command) {
			case 1:
				return new AuthenticationCommand(service, jsonCommand);
			case 2:
				return new UpdateUserProfileCommand(service, jsonCommand);
			case 3:
				return new NodesCommand(service, jsonCommand);
			case 4:
				return new RemoveNodeCommand(service,jsonCommand);
			case 7:
				return new SyncChannelsCommand(service, jsonCommand);
			case 8:
				return new SyncBluetoothDevicesCommand(service, jsonCommand);
			case 17:
				return new LocationAndActivityUpdatesRegistrationCommand(service, jsonCommand);
			case 12:
				return new SignificantPlacesCommand(service, jsonCommand);
			case 13:
				return new GetCapabilitiesCommand(service, jsonCommand);
			case 26:
				return new PostEventCommand(service,jsonCommand);
			case 27:
				return new PushRegistrationCommand(service, jsonCommand);
			case 18:
				return new WifiScanCommand(service,jsonCommand);
			case 22:
				return new VisibleDevicesSyncCommand(service,jsonCommand);
			case 24:
				return new DevicesSyncCommand(service,jsonCommand);
			case 25:
				return new LoadEventDefinitionsCommand(service,jsonCommand);
			case 38:
				return new SyncBluetoothGATTCommand(service,jsonCommand);
			case 40:
				return new SubscriptionsCommand(service,jsonCommand);
			case 43:
				return new LabelsCommand(service,jsonCommand);
			case 44: 
				return new VersionCheckCommand(service,jsonCommand);
			case 45:
				return new NodeLabelsSyncCommand(service,jsonCommand);
			case 47:
				return new SensorsLoggingSyncCommand(service, jsonCommand);
			case 55:
				return new RatatouilleLoggingSyncCommand(service, jsonCommand);
			case 56:
				return new SyncDeviceStatesCommand(service, jsonCommand);
			case 57:
				return new FileCleanupCommand(service, jsonCommand);
			case 60:
				return new CancelPendingIntentCommand(service,jsonCommand);
			case 50:
				return new SubscribeApplicationToEventCommand(service,jsonCommand);
			case 51:
				return new GetAuthorizedApplicationsCommand(service,jsonCommand);
			default:
			return null;
		}
	}

}
