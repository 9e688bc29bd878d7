package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

/**
 * Maps the integer in the "com.lorvivel.android.EXTRA_COMMAND" extra to the ServiceCommand subclass
 * that handles it. Each command is built from the same context and intent.
 */
public final class CommandFactory {
    /**
     * Returns null for a null intent, a missing extra, or any id without a case. The ids are not
     * contiguous, so callers must handle null.
     */
    public static ServiceCommand createCommand(final Context context, final Intent intent) {
        if (intent == null) {
            return null;
        }

        // The default of -1 matches no case, so an intent without a command id falls through to
        // default and yields null.
        final int commandId = intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
        ServiceCommand command = null;
        switch (commandId) {
            case 1: {
                command = new LoginCommand(context, intent);
                break;
            }
            case 2: {
                command = new SignUpCommand(context, intent);
                break;
            }
            case 3: {
                command = new SyncUserNodesCommand(context, intent);
                break;
            }
            case 4: {
                command = new DeleteNodeCommand(context, intent);
                break;
            }
            case 5: {
                command = new PhoneConfirmationCommand(context, intent);
                break;
            }
            case 7: {
                command = new SyncSourceCommand(context, intent);
                break;
            }
            case 8: {
                command = new SyncChannelsCommand(context, intent);
                break;
            }
            case 12: {
                command = new SyncKnownDevicesCommand(context, intent);
                break;
            }
            case 13: {
                command = new SyncCapabilitiesCommand(context, intent);
                break;
            }
            // Ids 18 and 47 both build NoOpCommand.
            case 18: {
                command = new NoOpCommand(context, intent);
                break;
            }
            case 20: {
                command = new SyncVisibleDevicesCommand(context, intent);
                break;
            }
            // The 003 location watchdogs' restart (LocationRegistrationCommand.restartLocationIfNecessary2).
            case 21: {
                command = new LocationRegistrationCommand(context, intent);
                break;
            }
            case 24: {
                command = new SyncEventDefinitionsCommand(context, intent);
                break;
            }
            case 25: {
                command = new PostEventCommand(context, intent);
                break;
            }
            case 26: {
                command = new SendPushRegistrationIdCommand(context, intent);
                break;
            }
            case 27: {
                command = new PerformPendingCommands(context, intent);
                break;
            }
            case 28: {
                command = new GetLabelsCommand(context, intent);
                break;
            }
            case 38: {
                command = new SyncBluetoothGattCommand(context, intent);
                break;
            }
            case 43: {
                command = new UpdateLabelsCommand(context, intent);
                break;
            }
            case 44: {
                command = new GetVersionStatusCommand(context, intent);
                break;
            }
            case 45: {
                command = new SyncRatLogsCommand(context, intent);
                break;
            }
            case 47: {
                command = new NoOpCommand(context, intent);
                break;
            }
            // SubscribeApplicationToEvent.sendSubscriptionCommand writes 50 into the intent.
            // Changing either value breaks that routing.
            case 50: {
                command = new SubscribeApplicationToEvent(context, intent);
                break;
            }
            case 51: {
                command = new SyncAuthorizedAppsCommand(context, intent);
                break;
            }
            case 55: {
                command = new CancelScheduledSyncCommand(context, intent);
                break;
            }
            case 56: {
                command = new SendDebugLogsCommand(context, intent);
                break;
            }
            case 57: {
                command = new SyncDeviceStateCommand(context, intent);
                break;
            }
            case 60: {
                command = new SyncSensorsCommand(context, intent);
                break;
            }
            case 62: {
                command = new GeneralCommands(context, intent);
                break;
            }

            case 63: {
                command = new SetExternalIdCommand(context, intent);
                break;
            }

            default: {
                break;
            }
        }
        return command;
    }
}
