/*
 * Builds and migrates the app's local SQLite database, lorvivel.db. Each table's CREATE statement
 * is kept in a field that both onCreate and onUpgrade use. onCreate runs all of them on a fresh
 * install, and onUpgrade replays version-guarded steps in ascending order to bring an older file
 * up to version 76. Within one onUpgrade call the steps run top to bottom, so a table created by
 * an early step can be dropped and rebuilt by later ones. Rebuild steps recreate the table from
 * the current field and discard its rows, so editing a field changes fresh installs and every
 * upgrade that crosses a rebuild of that table.
 */
package com.lorvivel.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.TimeZone;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade the first time a readable or writable database is
 * requested and wraps each in a transaction. An exception from any execSQL therefore rolls that
 * pass back and leaves the stored version unchanged.
 */
public class LocalDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * No upgrade step creates, alters or drops geofences, so a change to this statement reaches
	 * only databases created fresh by onCreate.
	 */
	private final String geofencesSql = "create table geofences(id integer primary key autoincrement, lorvivel_id text ,lat real ,lng real ,radius integer ,transition_type integer ,expiration_duration integer ,geofence_type integer ,geofence_node1 text ,geofence_node2 text ,rule_id text)";

	/**
	 * lorvivel_id is UNIQUE, so a plain insert of a second row with the same lorvivel_id fails.
	 */
	private final String nodesSql = "create table nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)";

	/**
	 * Like geofences, dashboard exists only through onCreate.
	 */
	private final String dashboardSql = "create table dashboard(id integer primary key autoincrement,position integer , title text not null)";

	/**
	 * devices is dropped and rebuilt for every database below 69, so upgrading from there empties
	 * it.
	 */
	private final String devicesSql = "create table devices(id integer primary key autoincrement,device_id integer , name  text , vendor text , type text , image text ,labels labels , capabilities text)";

	/**
	 * args and the tables after it down to correlations, apart from recognition, are created only
	 * in onCreate. onUpgrade never creates, alters or drops them, so upgraded databases keep
	 * whatever shape they already had.
	 */
	private final String argsSql = "create table args(id integer primary key autoincrement,arg text , type text , arg_owner_id integer)";

	private final String constraintsSql = "create table constraints(id integer primary key autoincrement,operator text , first_value text , second_value text , arg_id integer)";

	private final String deviceEventsSql = "create table device_events(id integer primary key autoincrement,tech_name text , human_name text , device_id integer)";

	private final String deiceActionsSql = "create table deice_actions(id integer primary key autoincrement,action text , human text , device_id integer)";

	private final String deviceTriggersSql = "create table device_triggers(id integer primary key autoincrement,tech_name text , operators text , human_name text , device_id integer)";

	private final String ruleTemplatesSql = "create table rule_templates(id integer primary key autoincrement, device_id integer ,rule_id integer ,name text ,recommended integer)";

	private final String ruleTriggerTemplatesSql = "create table rule_trigger_templates(id integer primary key autoincrement,trigger text , device_id integer , default_operator text , default_first_value integer , default_second_value integer , device_2_id integer , rule_id text)";

	private final String ruleActionTamplateSql = "create table rule_action_tamplate(id integer primary key autoincrement,device_id integer , default_command text , default_arguments text , rule_id integer)";

	private final String rulesSql = "create table rules(id integer primary key autoincrement ,rule_id text ,name text)";

	private final String ruleActionsSql = "create table rule_actions(id integer primary key autoincrement,node_id text , command text , rule_row_id integer , arguments text , rule_id text)";

	private final String lifelineSummaryItemsSql = "create table lifeline_summary_items(id integer primary key autoincrement,item_type integer , percent REAL , total_minutes integer)";

	private final String lifelineItemsSql = "create table lifeline_items(id integer primary key autoincrement,item_type integer , node_id text , display_title text , timestamp integer , activity_minutes integer , detected_activity integer , semantic_icon text , displayed_data text , start_time integer , latidude REAL , longditude REAL , item_id text , display_image text , imge_sync_to_server integer , activity_type integer , is_from_activity_recognition integer, display_value text , display_units text)";

	/**
	 * Steps 3, 4 and 16 add columns to recognition. Every database that runs those steps is also
	 * below 61, so step 61 drops the table and rebuilds it from this statement. After any upgrade
	 * from below 61 the table is therefore empty, and synced_with_server, subActivityList and
	 * timezone carry no defaults.
	 */
	private final String recognitionSql = "create table recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , timestamp integer)";

	private final String correlationsSql = "create table correlations(id integer primary key autoincrement,correlation_id text , first_node_id text , second_node_id text , first_type text , second_type text)";

	/**
	 * Rebuilt for any database below 51, which discards logged locations. Rows inserted without
	 * synced_with_server get 'no'.
	 */
	private final String locationLogingSql = "create table location_loging(id integer primary key autoincrement,timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)";

	private final String visibleAccessPointsSql = "create table visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)";

	/**
	 * Keyed by google_place_id text rather than an autoincrement id, so a plain insert of an
	 * existing place id fails. Like geofences, it exists only through onCreate.
	 */
	private final String googlePlacesSql = "create table google_places(google_place_id text primary key,timestamp  integer , image_ur text)";

	private final String visibleDevicesInNetworkSql = "create table visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)";

	/**
	 * Step 14 adds synced_with_server to bluetooth_devices, but step 75 drops and rebuilds the
	 * table for every database below 75. Upgraded installs therefore end with exactly this shape
	 * and no rows.
	 */
	private final String bluetoothDevicesSql = "create table bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)";

	/**
	 * bluetooth_detected_devices is never rebuilt. Older installs reach this shape only through
	 * the ALTER steps at 12 and 16, so a new column here also needs its own ALTER step.
	 */
	private final String bluetoothDetectedDevicesSql = "create table bluetooth_detected_devices(id integer primary key autoincrement,name text,adress text,type integer,rssi integer,timezone text , timestamp integer,column_json_bundle text,column_bond_state text)";

    private final String authorizedAppsSql = "create table authorized_apps(id integer primary key autoincrement,name text,permisisons text,app_id text,image_ur text,package_name text,receiver_name text,hash_keys text)";

    /**
     * event_subsribers is created at step 5 and rebuilt at steps 39, 40, 42 and 43. An upgrade
     * from 38 drops it four times in one call, losing its rows each time.
     */
    private final String eventSubsribersSql = "create table event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)";

    /**
     * events_definitions is rebuilt from this statement at steps 8, 19, 20, 22, 23, 36, 37, 38 and
     * 45. Example: from version 5, step 6 creates it and those nine rebuilds follow in the same
     * call, so it ends empty with the current columns.
     */
    private final String eventsDefinitionsSql = "create table events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)";

    /**
     * subscriptions is first made by the plain create at step 21, which would throw if the table
     * already existed. It is then rebuilt at 23, 24, 31 (only from exactly 30), 33, 59 and 60.
     * From 20 that is one create and five rebuilds, and from any version below 60 its rows are
     * lost.
     */
    private final String subscriptionsSql = "create table subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)";

	private final String tableNetworkPendingCommandsSql = "create table table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)";

	private final String tableStepsLoggingSql = "create table table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_count integer, steps_filtering integer)";

    /**
     * Never rebuilt by onUpgrade. Databases at 15 or 16 receive request_id through an ALTER with
     * default 'none', while fresh installs and tables made at step 15 have no default on that
     * column.
     */
    private final String tableFeedbacksHistorySql = "create table table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)";

	/**
	 * lables_definitions is created at step 26, rebuilt at 27 only for databases exactly at 26,
	 * and rebuilt again for any database below 32. From 25 the table is therefore created and then
	 * dropped and recreated in the same call.
	 */
	private final String lablesDefinitionsSql = "create table lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)";

	private final String ratatouilleEventsSql = "create table ratatouille_events(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_code text , column_display_name text , confidence real , column_json_bundle text , node_id text)";

	/**
	 * lorvivel_id is UNIQUE here as well, so the same notification cannot be stored twice by a plain
	 * insert.
	 */
	private final String notificationsHistorySql = "create table notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)";

	private final String ratatouilleLoggingSql = "create table ratatouille_logging(id integer primary key autoincrement,synced_with_server text , column_json_bundle text , timestamp integer)";

	private final String eventParamsSql = "create table event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)";

	private final String subscriptionMetadatasSql = "create table subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)";

	private final String miscEventsSql = "create table misc_events(id integer primary key autoincrement,timestamp integer , event_collection text , event_type text , event_value text )";

	/**
	 * Created at step 50, whose guard also checks newVersion. A database already at 50 or later
	 * keeps its existing table untouched.
	 */
	private final String eventsCollectionLogSql = "create table events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)";

	private final String deviceStateSql = "create table device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )";

	private final String deviceIdleSql = "create table device_idle(id integer primary key autoincrement,column_json_bundle text)";

	/**
	 * lorvivel_id is UNIQUE, so each capability can be stored only once by a plain insert.
	 */
	private final String capabilitiesSql = "create table capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)";

	private final String runningModeSql = "create table running_mode(id integer primary key autoincrement,mode text , timestamp integer )";

	private final String eventsSql = "create table events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )";

	public LocalDatabaseHelper(Context context) {
		// Database file "lorvivel.db" at schema version 76. Raising this number makes
		// SQLiteOpenHelper call onUpgrade on existing installs, and every table change here needs
		// such a raise. Lowering it makes the default onDowngrade throw.
		super(context, "lorvivel.db", null, 76);
	}

	/**
	 * Runs only when lorvivel.db does not exist yet and creates every table in one pass. onUpgrade
	 * is not called afterwards, so this list alone must match the schema at the constructor's
	 * version.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(geofencesSql);
		sqLiteDatabase.execSQL(nodesSql);
		sqLiteDatabase.execSQL(dashboardSql);
		sqLiteDatabase.execSQL(devicesSql);
		sqLiteDatabase.execSQL(argsSql);
		sqLiteDatabase.execSQL(constraintsSql);
		sqLiteDatabase.execSQL(deviceEventsSql);
		sqLiteDatabase.execSQL(deiceActionsSql);
		sqLiteDatabase.execSQL(deviceTriggersSql);
		sqLiteDatabase.execSQL(ruleTemplatesSql);
		sqLiteDatabase.execSQL(ruleTriggerTemplatesSql);
		sqLiteDatabase.execSQL(ruleActionTamplateSql);
		sqLiteDatabase.execSQL(rulesSql);
		// rule_triggers is declared inline rather than in a field, so no upgrade step reuses it.
		// Like rules, it exists only through onCreate.
		sqLiteDatabase.execSQL("create table rule_triggers(id integer primary key autoincrement,action text , node_id text , operator text , first_value text , second_value text , node_2_id text , rule_row_id integer , rule_id integer)");
		sqLiteDatabase.execSQL(ruleActionsSql);
		sqLiteDatabase.execSQL(lifelineSummaryItemsSql);
		sqLiteDatabase.execSQL(lifelineItemsSql);
		sqLiteDatabase.execSQL(recognitionSql);
		sqLiteDatabase.execSQL(correlationsSql);
		sqLiteDatabase.execSQL(locationLogingSql);
		sqLiteDatabase.execSQL(googlePlacesSql);
        sqLiteDatabase.execSQL(bluetoothDevicesSql);
        sqLiteDatabase.execSQL(bluetoothDetectedDevicesSql);
        sqLiteDatabase.execSQL(visibleAccessPointsSql);
		sqLiteDatabase.execSQL(visibleDevicesInNetworkSql);
        sqLiteDatabase.execSQL(authorizedAppsSql);
        sqLiteDatabase.execSQL(eventSubsribersSql);
        sqLiteDatabase.execSQL(eventsDefinitionsSql);
        sqLiteDatabase.execSQL(subscriptionsSql);
		sqLiteDatabase.execSQL(tableNetworkPendingCommandsSql);
		sqLiteDatabase.execSQL(tableStepsLoggingSql);
        sqLiteDatabase.execSQL(tableFeedbacksHistorySql);
        sqLiteDatabase.execSQL(lablesDefinitionsSql);
        sqLiteDatabase.execSQL(ratatouilleEventsSql);
        sqLiteDatabase.execSQL(notificationsHistorySql);
        sqLiteDatabase.execSQL(ratatouilleLoggingSql);
		sqLiteDatabase.execSQL(eventParamsSql);
		sqLiteDatabase.execSQL(subscriptionMetadatasSql);
		sqLiteDatabase.execSQL(miscEventsSql);
		sqLiteDatabase.execSQL(eventsCollectionLogSql);
		// daily_geofence_tracker uses geofence_daily_tracker_id as its autoincrement key, and its
		// id column is a plain integer with no uniqueness. No upgrade step creates this table.
		sqLiteDatabase.execSQL("create table daily_geofence_tracker(geofence_daily_tracker_id integer primary key autoincrement, id integer ,transition_type integer ,geofence_type integer ,geofence_daily_tracker_time_stamp long )");
		sqLiteDatabase.execSQL(deviceStateSql);
		sqLiteDatabase.execSQL(deviceIdleSql);
		sqLiteDatabase.execSQL(capabilitiesSql);
		sqLiteDatabase.execSQL(runningModeSql);
		sqLiteDatabase.execSQL(eventsSql);
	}

	/**
	 * Receives the stored version and 76. All steps run top to bottom in one transaction, so a
	 * later step always sees the tables created or rebuilt by earlier ones, and one failing
	 * statement cancels every step of the call. An ALTER must come after the step that creates its
	 * table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Steps with a plain create, like this one, rely on the table not existing yet at that
		// version. If it did, execSQL would throw and roll back the whole upgrade.
		if (oldVersion<2&&newVersion>=2){
			sqLiteDatabase.execSQL(visibleDevicesInNetworkSql);
		}
		if (oldVersion<3&&newVersion>=3){
			// A column added with a DEFAULT fills every existing row with that value, here 'no'.
			sqLiteDatabase.execSQL("ALTER TABLE recognition ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
		}
		if (oldVersion<4&&newVersion>=4){
			sqLiteDatabase.execSQL("ALTER TABLE recognition ADD COLUMN subActivityList TEXT DEFAULT '[]'");
		}
        if (oldVersion<5&&newVersion>=5){
            sqLiteDatabase.execSQL(authorizedAppsSql);
            sqLiteDatabase.execSQL(eventSubsribersSql);
		}
        if (oldVersion<6&&newVersion>=6){
            sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
        if (oldVersion<7&&newVersion>=7){
            sqLiteDatabase.execSQL(tableNetworkPendingCommandsSql);
        }
        if (oldVersion<8&&newVersion>=8){
            // drop table if exists does not fail when the table is missing, so each
            // drop-and-create pair also acts as a plain create for databases that never had the
            // table.
            sqLiteDatabase.execSQL("drop table if exists events_definitions;");
            sqLiteDatabase.execSQL(eventsDefinitionsSql);
        }
        if (oldVersion<10&&newVersion>=10){
            sqLiteDatabase.execSQL(tableStepsLoggingSql);
		}
        if (oldVersion<12&&newVersion>=12){
            sqLiteDatabase.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN column_bond_state TEXT DEFAULT 'none'");
		}
        if (oldVersion<14&&newVersion>=14){
            sqLiteDatabase.execSQL("ALTER TABLE bluetooth_devices ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
		}
        if (oldVersion<15&&newVersion>=15){
            sqLiteDatabase.execSQL(tableFeedbacksHistorySql);
        }
        if (oldVersion<16&&newVersion>=16){
            // The default zone ID is read once, at upgrade time, and written into the column
            // DEFAULT. Every existing row gets the device's zone during the upgrade, whatever zone
            // it was recorded in, and later inserts that omit timezone get that same fixed value.
            String timeZoneName = TimeZone.getDefault().getID();
            sqLiteDatabase.execSQL("ALTER TABLE recognition ADD COLUMN timezone TEXT DEFAULT '"+timeZoneName+"'");
            sqLiteDatabase.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN timezone TEXT DEFAULT '"+timeZoneName+"'");
        }
        // The oldVersion>=15 bound skips databases that just got table_feedbacks_history from the
        // step for 15. That table is built from the current SQL, which already has request_id, and
        // adding the column again would fail.
        if (oldVersion<17&&oldVersion>=15&&newVersion>=17){
            sqLiteDatabase.execSQL("ALTER TABLE table_feedbacks_history ADD COLUMN request_id TEXT DEFAULT 'none'");
        }
        if (oldVersion<19&&newVersion>=19){
            sqLiteDatabase.execSQL("drop table if exists events_definitions;");
            sqLiteDatabase.execSQL(eventsDefinitionsSql);
        }
		if (oldVersion<20&&newVersion>=20){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion<21&&newVersion>=21){
			// nodes gains related_node_id here, but any database below 21 is also below 25 and 55.
			// nodes is dropped and rebuilt at both of those steps, so this column default does not
			// survive the call.
			sqLiteDatabase.execSQL("ALTER TABLE nodes ADD COLUMN related_node_id TEXT DEFAULT 'none'");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<22&&newVersion>=22){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion<23&&newVersion>=23){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<24&&newVersion>=24){
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<25&&newVersion>=25){
			sqLiteDatabase.execSQL("drop table if exists nodes;");
			sqLiteDatabase.execSQL(nodesSql);
		}
		if (oldVersion<26&&newVersion>=26){
			sqLiteDatabase.execSQL(lablesDefinitionsSql);
		}
        if (oldVersion==26&&newVersion>=27){
            sqLiteDatabase.execSQL("drop table if exists lables_definitions;");
            sqLiteDatabase.execSQL(lablesDefinitionsSql);
        }
		// ratatouille_events is created here and never rebuilt, so a column added to its statement
		// needs an ALTER step for databases at 28 or above.
		if (oldVersion<28&&newVersion>=28){
			sqLiteDatabase.execSQL(ratatouilleEventsSql);
			sqLiteDatabase.execSQL(notificationsHistorySql);
		}
		if (oldVersion<29&&newVersion>=29){
			sqLiteDatabase.execSQL(ratatouilleLoggingSql);
		}
		// Databases below 28 skip this because the step for 28 has just created
		// notifications_history_table from the current SQL. Databases at 28 or 29 lose their
		// notification rows here.
		if (oldVersion>=28&&oldVersion<30&&newVersion>=30){
			sqLiteDatabase.execSQL("drop table if exists notifications_history_table;");
			sqLiteDatabase.execSQL(notificationsHistorySql);
		}
		// Applies only to databases at 30. Older ones rebuild subscriptions in other
		// steps.
		if (oldVersion==30&&newVersion>=31){
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<32&&newVersion>=32){
			sqLiteDatabase.execSQL("drop table if exists lables_definitions;");
			sqLiteDatabase.execSQL(lablesDefinitionsSql);
		}
		if (oldVersion<33&&newVersion>=33){
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<34&&newVersion>=34){
			sqLiteDatabase.execSQL(eventParamsSql);
		}
		if (oldVersion<35&&newVersion>=35){
			sqLiteDatabase.execSQL(subscriptionMetadatasSql);
		}
		if (oldVersion<36&&newVersion>=36){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion<37&&newVersion>=37){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion<38&&newVersion>=38){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		if (oldVersion<39&&newVersion>=39){
			sqLiteDatabase.execSQL("drop table if exists event_subsribers;");
			sqLiteDatabase.execSQL(eventSubsribersSql);
		}
        if (oldVersion<40&&newVersion>=40){
            sqLiteDatabase.execSQL("drop table if exists event_subsribers;");
            sqLiteDatabase.execSQL(eventSubsribersSql);

            sqLiteDatabase.execSQL("drop table if exists authorized_apps;");
            sqLiteDatabase.execSQL(authorizedAppsSql);
        }
		// From here most guards omit newVersion. newVersion is always 76, so each such step runs
		// exactly when oldVersion is below its number. Example: from 44 the steps for 45, 46 and
		// every later one run, while 42 and 43 are skipped.
		if (oldVersion<42){
			sqLiteDatabase.execSQL("drop table if exists event_subsribers;");
			sqLiteDatabase.execSQL(eventSubsribersSql);
		}
		if (oldVersion<43){
			sqLiteDatabase.execSQL("drop table if exists table_steps_logging;");
			sqLiteDatabase.execSQL(tableStepsLoggingSql);

			sqLiteDatabase.execSQL("drop table if exists event_subsribers;");
			sqLiteDatabase.execSQL(eventSubsribersSql);
		}
		if (oldVersion<45){
			sqLiteDatabase.execSQL("drop table if exists events_definitions;");
			sqLiteDatabase.execSQL(eventsDefinitionsSql);
		}
		// visible_access_points is in onCreate, but no earlier step creates it, so this
		// drop-and-create is where it first reaches older databases. It is rebuilt again at 48.
		if (oldVersion<46){
			sqLiteDatabase.execSQL("drop table if exists visible_access_points;");
			sqLiteDatabase.execSQL(visibleAccessPointsSql);
		}
		// misc_events likewise first reaches older databases through this drop-and-create. It is
		// rebuilt again at 57 and 62, so an upgrade from below 47 recreates it three times.
		if (oldVersion<47){
			sqLiteDatabase.execSQL("drop table if exists misc_events;");
			sqLiteDatabase.execSQL(miscEventsSql);
		}
		if (oldVersion<48){
			sqLiteDatabase.execSQL("drop table if exists visible_access_points;");
			sqLiteDatabase.execSQL(visibleAccessPointsSql);
		}
		if (oldVersion<50&&newVersion>=50){
			sqLiteDatabase.execSQL(eventsCollectionLogSql);
		}
		if (oldVersion<51){
			sqLiteDatabase.execSQL("drop table if exists location_loging;");
			sqLiteDatabase.execSQL(locationLogingSql);
		}
		// nodes is rebuilt for every database below 55, so an upgrade from there empties it. From
		// below 25 it is rebuilt twice in one call, at 25 and here.
		if (oldVersion<55){
			sqLiteDatabase.execSQL("drop table if exists nodes;");
			sqLiteDatabase.execSQL(nodesSql);
		}
		if (oldVersion<57){
			sqLiteDatabase.execSQL("drop table if exists misc_events;");
			sqLiteDatabase.execSQL(miscEventsSql);
		}
		if (oldVersion<59){
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<60){
			sqLiteDatabase.execSQL("drop table if exists subscriptions;");
			sqLiteDatabase.execSQL(subscriptionsSql);
		}
		if (oldVersion<61){
			sqLiteDatabase.execSQL("drop table if exists recognition;");
			sqLiteDatabase.execSQL(recognitionSql);
		}
		if (oldVersion<62){
			sqLiteDatabase.execSQL("drop table if exists misc_events;");
			sqLiteDatabase.execSQL(miscEventsSql);
		}
		// No earlier step creates device_idle, so this drop-and-create is what adds it to
		// databases below 65. device_state follows the same pattern at 66 and is rebuilt again at
		// 68.
		if (oldVersion<65){
			sqLiteDatabase.execSQL("drop table if exists device_idle;");
			sqLiteDatabase.execSQL(deviceIdleSql);
		}
		if (oldVersion<66){
			sqLiteDatabase.execSQL("drop table if exists device_state;");
			sqLiteDatabase.execSQL(deviceStateSql);
		}
		if (oldVersion<68){
			sqLiteDatabase.execSQL("drop table if exists device_state;");
			sqLiteDatabase.execSQL(deviceStateSql);
		}
		if (oldVersion<69){
			sqLiteDatabase.execSQL("drop table if exists devices;");
			sqLiteDatabase.execSQL(devicesSql);
		}
		if (oldVersion<70){
			// This is a plain create, so it relies on capabilities being absent below 70. Step 73
			// then drops and rebuilds it for every database below 73.
			sqLiteDatabase.execSQL(capabilitiesSql);
		}
		// running_mode is created only here and never rebuilt, so a change to its statement needs
		// an ALTER step.
		if (oldVersion<71){
			sqLiteDatabase.execSQL(runningModeSql);
		}
		if (oldVersion<73){
			sqLiteDatabase.execSQL("drop table if exists capabilities;");
			sqLiteDatabase.execSQL(capabilitiesSql);
		}
		if (oldVersion>=40&&oldVersion<74){
			sqLiteDatabase.execSQL("ALTER TABLE autorized_apps RENAME TO authorized_apps");
		}
		if (oldVersion<75){
			sqLiteDatabase.execSQL("drop table if exists bluetooth_devices;");
			sqLiteDatabase.execSQL(bluetoothDevicesSql);
		}
		// events is added by this last step. Another schema change needs a new step numbered 77
		// and the constructor's version raised to 77, so that SQLiteOpenHelper calls onUpgrade.
		if (oldVersion<76){
			sqLiteDatabase.execSQL(eventsSql);
		}

	}

}
