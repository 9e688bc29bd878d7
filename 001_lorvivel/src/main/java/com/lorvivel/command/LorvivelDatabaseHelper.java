package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.LocationsLoggingTableHandler;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * The table SQL strings are read only by onCreate and onUpgrade, so both paths build a table from
 * the same text. Changing a column here needs a matching onUpgrade step that alters or drops and
 * recreates the table; without one, upgraded files keep the old shape while fresh files get the
 * new one.
 */
public final class LorvivelDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column names used to compose geofencingTableSql. They are non-final statics, so the SQL
     * takes whatever values they hold when each helper instance is constructed.
     */
    public static String userLocationLatColumn = "user_location_lat";
    public static String userLocationLonColumn = "user_location_lon";
    public static String isEntranceColumn = "is_entrance";
    public static String accuracyColumn = "accuracy";
    public static String userDistanceFromCenterColumn = "user_distance_from_center";
    /**
     * Encrypts the generated database secret before onConfigure stores it, and decrypts the stored
     * value on every open.
     */
    private StringCipher keyProvider;
    /**
     * Most table SQL here declares an AUTOINCREMENT id. SQLite tracks the highest id per such
     * table in its own sqlite_sequence table, which the row-count helpers below also list as a
     * table.
     */
    private final String deviceStateTableSql = "create table device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )";

    private final String miscEventsTableSql = "create table misc_events(id integer primary key autoincrement,timestamp integer , event_collection text , event_type text , event_value text )";

    private final String subscriptionMetadatasTableSql = "create table subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)";

    private final String eventParamsTableSql = "create table event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)";

    private final String ratatouilleLoggingTableSql = "create table ratatouille_logging(id integer primary key autoincrement,synced_with_server text , column_json_bundle text , timestamp integer)";

    /**
     * lorvivel_id is UNIQUE, so a plain insert of a second notification with the same lorvivel_id
     * fails with a constraint error instead of adding a row.
     */
    private final String notificationsHistoryTableSql = "create table notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)";

    private final String ratatouilleEventsTableSql = "create table ratatouille_events(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_code text , column_display_name text , confidence real , column_json_bundle text , node_id text)";

    private final String labelsDefinitionsTableSql = "create table lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)";

    private final String tableFeedbacksHistoryTableSql = "create table table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)";

    private final String tableStepsLoggingTableSql = "create table table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_count integer, steps_filtering integer)";

    private final String tableNetworkPendingCommandsTableSql = "create table table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)";

    private final String eventsDefinitionsTableSql = "create table events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)";
    private final String subscriptionsTableSql = "create table subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)";
    private final String eventSubsribersTableSql = "create table event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)";
    private final String authorizedAppsTableSql = "create table authorized_apps(id integer primary key autoincrement,name text,permisisons text,app_id text,image_ur text,package_name text,receiver_name text,hash_keys text)";
    private final String bluetoothDevicesTableSql = "create table bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)";
    private final String bluetoothDetectedDevicesTableSql = "create table bluetooth_detected_devices(id integer primary key autoincrement,name text,adress text,type integer,rssi integer,timezone text , timestamp integer,column_json_bundle text,column_bond_state text)";
    private final String geofencesTableSql = "create table geofences(id integer primary key autoincrement, lorvivel_id text ,lat real ,lng real ,radius integer ,transition_type integer ,expiration_duration integer ,geofence_type integer ,geofence_node1 text ,geofence_node2 text ,rule_id text)";
    private final String ruleTemplatesTableSql = "create table rule_templates(id integer primary key autoincrement, device_id integer ,rule_id integer ,name text ,recommended integer)";
    /**
     * lorvivel_id is UNIQUE here as well, so one node row exists per lorvivel_id. SQLite still
     * accepts several rows whose lorvivel_id is NULL.
     */
    private final String nodesTableSql = "create table nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)";
    /**
     * title is declared not null, so inserting a dashboard row without a title fails.
     */
    private final String dashboardTableSql = "create table dashboard(id integer primary key autoincrement,position integer , title text not null)";

    private final String devicesTableSql = "create table devices(id integer primary key autoincrement,device_id integer , name  text , vendor text , type text , image text ,labels labels , capabilities text)";

    private final String argsTableSql = "create table args(id integer primary key autoincrement,arg text , type text , arg_owner_id integer)";

    private final String constraintsTableSql = "create table constraints(id integer primary key autoincrement,operator text , first_value text , second_value text , arg_id integer)";

    private final String deviceEventsTableSql = "create table device_events(id integer primary key autoincrement,tech_name text , human_name text , device_id integer)";

    private final String deviceActionsTableSql = "create table deice_actions(id integer primary key autoincrement,action text , human text , device_id integer)";

    private final String deviceTriggersTableSql = "create table device_triggers(id integer primary key autoincrement,tech_name text , operators text , human_name text , device_id integer)";

    private final String ruleTriggerTemplatesTableSql = "create table rule_trigger_templates(id integer primary key autoincrement,trigger text , device_id integer , default_operator text , default_first_value integer , default_second_value integer , device_2_id integer , rule_id text)";

    private final String ruleActionTemplateTableSql = "create table rule_action_tamplate(id integer primary key autoincrement,device_id integer , default_command text , default_arguments text , rule_id integer)";

    private final String rulesTableSql = "create table rules(id integer primary key autoincrement ,rule_id text ,name text)";

    private final String ruleActionsTableSql = "create table rule_actions(id integer primary key autoincrement,node_id text , command text , rule_row_id integer , arguments text , rule_id text)";
    private final String lifelineSummaryItemsTableSql = "create table lifeline_summary_items(id integer primary key autoincrement,item_type integer , percent REAL , total_minutes integer)";

    private final String lifelineItemsTableSql = "create table lifeline_items(id integer primary key autoincrement,item_type integer , node_id text , display_title text , timestamp integer , activity_minutes integer , detected_activity integer , semantic_icon text , displayed_data text , start_time integer , latidude REAL , longditude REAL , item_id text , display_image text , imge_sync_to_server integer , activity_type integer , is_from_activity_recognition integer, display_value text , display_units text)";

    private final String recognitionTableSql = "create table recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)";

    private final String correlationsTableSql = "create table correlations(id integer primary key autoincrement,correlation_id text , first_node_id text , second_node_id text , first_type text , second_type text)";
    /**
     * Rows inserted without a synced_with_server value get the text 'no' from the column default.
     */
    private final String locationLogingTableSql = "create table location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)";
    private final String visibleAccessPointsTableSql = "create table visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)";
    /**
     * Keyed by the text google_place_id rather than an autoincrement id, so inserting the same
     * place id twice fails with a constraint error instead of creating a duplicate.
     */
    private final String googlePlacesTableSql = "create table google_places(google_place_id text primary key,timestamp  integer , image_ur text)";

    private final String visibleDevicesInNetworkTableSql = "create table visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)";

    private final String eventsCollectionLogTableSql = "create table events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)";

    private final String deviceIdleTableSql = "create table device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)";

    /**
     * Like nodes, capabilities allows one row per non-null lorvivel_id.
     */
    private final String capabilitiesTableSql = "create table capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)";

    private final String runningModeTableSql = "create table running_mode(id integer primary key autoincrement,mode text , timestamp integer )";

    private final String eventsTableSql = "create table events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )";

    private final String logsTableSql = "create table logs(id integer primary key autoincrement,timestamp integer, category text, source text, content text )";

    /**
     * Uses create if not exists, so running it against a file that already has geofencing does
     * nothing instead of failing; onUpgrade relies on this because two of its steps run this same
     * statement.
     */
    private final String geofencingTableSql = "create table if not exists geofencing(id integer primary key autoincrement, " +
            "timestamp  integer, " +
            isEntranceColumn + " integer, " +
            userLocationLatColumn + " real, " +
            userLocationLonColumn + " real, " +
            "related_node_id text, " +
            accuracyColumn + " real, " +
            userDistanceFromCenterColumn + " real )";

    /**
     * Gives onConfigure the shared preferences that hold the encrypted secret under the key
     * INFO_VALUE.
     */
    private UserSession preferences;


    /**
     * Opens the file at the app's database path for the_lorvivel.db, with the default cursor
     * factory and schema version 91. The helper compares 91 with the version stored in the file to
     * choose onCreate, onUpgrade or neither. The file is opened only when a database is first
     * requested, so keyProvider and preferences are already set when onConfigure reads them.
     */
    public LorvivelDatabaseHelper(Context context) {
        super(context, context.getDatabasePath("the_lorvivel.db").getAbsolutePath(), null, 91);
        // onConfigure encrypts a new secret with this provider and decrypts the stored one with it
        // on later opens, so the stored value has to be read back through a provider built the
        // same way.
        this.keyProvider = CipherFactory.create(context, "SomeValue");
        this.preferences = UserSession.getInstance(context);
    }

    /**
     * Runs for a file that has no stored version and builds the whole current schema in one pass.
     * None of the statements declare foreign keys, so their order does not matter. rule_triggers,
     * daily_geofence_tracker, lorvivel_engagements and monitoring are written inline instead of as
     * fields.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(geofencesTableSql);
        db.execSQL(nodesTableSql);
        db.execSQL(dashboardTableSql);
        db.execSQL(devicesTableSql);
        db.execSQL(argsTableSql);
        db.execSQL(constraintsTableSql);
        db.execSQL(deviceEventsTableSql);
        db.execSQL(deviceActionsTableSql);
        db.execSQL(deviceTriggersTableSql);
        db.execSQL(ruleTemplatesTableSql);
        db.execSQL(ruleTriggerTemplatesTableSql);
        db.execSQL(ruleActionTemplateTableSql);
        db.execSQL(rulesTableSql);
        db.execSQL("create table rule_triggers(id integer primary key autoincrement,action text , node_id text , operator text , first_value text , second_value text , node_2_id text , rule_row_id integer , rule_id integer)");
        db.execSQL(ruleActionsTableSql);
        db.execSQL(lifelineSummaryItemsTableSql);
        db.execSQL(lifelineItemsTableSql);
        db.execSQL(recognitionTableSql);
        db.execSQL(correlationsTableSql);
        db.execSQL(locationLogingTableSql);
        db.execSQL(googlePlacesTableSql);
        db.execSQL(bluetoothDevicesTableSql);
        db.execSQL(bluetoothDetectedDevicesTableSql);
        db.execSQL(visibleAccessPointsTableSql);
        db.execSQL(visibleDevicesInNetworkTableSql);
        db.execSQL(authorizedAppsTableSql);
        db.execSQL(eventSubsribersTableSql);
        db.execSQL(eventsDefinitionsTableSql);
        db.execSQL(subscriptionsTableSql);
        db.execSQL(tableNetworkPendingCommandsTableSql);
        db.execSQL(tableStepsLoggingTableSql);
        db.execSQL(tableFeedbacksHistoryTableSql);
        db.execSQL(labelsDefinitionsTableSql);
        db.execSQL(ratatouilleEventsTableSql);
        db.execSQL(notificationsHistoryTableSql);
        db.execSQL(ratatouilleLoggingTableSql);
        db.execSQL(eventParamsTableSql);
        db.execSQL(subscriptionMetadatasTableSql);
        db.execSQL(miscEventsTableSql);
        db.execSQL(eventsCollectionLogTableSql);
        // The primary key is geofence_daily_tracker_id; the column named id is an ordinary integer
        // column here, so several rows may carry the same id value.
        db.execSQL("create table daily_geofence_tracker(geofence_daily_tracker_id integer primary key autoincrement, id integer ,transition_type integer ,geofence_type integer ,geofence_daily_tracker_time_stamp long )");
        db.execSQL(deviceStateTableSql);
        db.execSQL(deviceIdleTableSql);
        db.execSQL(capabilitiesTableSql);
        db.execSQL(runningModeTableSql);
        db.execSQL(eventsTableSql);
        db.execSQL(logsTableSql);
        db.execSQL(geofencingTableSql);
        // The same text appears in the onUpgrade steps for versions below 84 and 89. Keep all
        // copies identical so new and upgraded files end with the same table.
        db.execSQL("CREATE TABLE lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        db.execSQL("CREATE TABLE monitoring (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,triggered_at INTEGER,trigger TEXT,action TEXT,action_id TEXT,type TEXT,result TEXT,ext_info TEXT,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
    }


    /**
     * Each block tests a version threshold, and the blocks run top to bottom in a single call, so
     * a file several versions behind receives every missing step in order. For example, a file at
     * 33 upgrading to 91 skips everything up to the step at 33 and starts with event_params at 34.
     * Early blocks also require newVersion to reach the threshold; most later ones test only
     * oldVersion, and newVersion is the 91 passed to the constructor. Many steps drop a table and
     * recreate it, which discards all of its rows.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL(visibleDevicesInNetworkTableSql);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            // Existing recognition rows get 'no' for synced_with_server through the column
            // default.
            db.execSQL("ALTER TABLE recognition ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
        }
        if (oldVersion < 4 && newVersion >= 4) {
            // Rows that already exist get the text '[]' as their subActivityList.
            db.execSQL("ALTER TABLE recognition ADD COLUMN subActivityList TEXT DEFAULT '[]'");
        }
        if (oldVersion < 5 && newVersion >= 5) {
            // Both tables are created from their current SQL. Later steps at 39, 40, 42 and 43
            // drop and recreate event_subsribers again, and the step at 40 does the same for
            // authorized_apps.
            db.execSQL(authorizedAppsTableSql);
            db.execSQL(eventSubsribersTableSql);
        }
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL(tableNetworkPendingCommandsTableSql);
        }
        if (oldVersion < 8 && newVersion >= 8) {
            // events_definitions is also dropped and rebuilt at 19, 20, 22, 23, 36, 37, 38 and for
            // any file below 45. A file several versions behind runs every rebuild that applies,
            // and each one empties the table.
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 10 && newVersion >= 10) {
            db.execSQL(tableStepsLoggingTableSql);
        }
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN column_bond_state TEXT DEFAULT 'none'");
        }
        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL("ALTER TABLE bluetooth_devices ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
        }
        if (oldVersion < 15 && newVersion >= 15) {
            db.execSQL(tableFeedbacksHistoryTableSql);
        }
        if (oldVersion < 16 && newVersion >= 16) {
            // The zone is read when the upgrade runs and concatenated into the DDL as the column
            // default. Every existing recognition and bluetooth_detected_devices row therefore
            // receives the device's zone at that moment, for example 'UTC' if that is the default
            // zone, whatever zone the row was recorded in.
            String timeZoneStrId = TimeZone.getDefault().getID();
            db.execSQL("ALTER TABLE recognition ADD COLUMN timezone TEXT DEFAULT '" + timeZoneStrId + "'");
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN timezone TEXT DEFAULT '" + timeZoneStrId + "'");
        }
        // Limited to files at 15 or 16. Below 15, the step at 15 has just created
        // table_feedbacks_history from SQL that already contains request_id, and adding the column
        // a second time would fail as a duplicate.
        if (oldVersion < 17 && oldVersion >= 15 && newVersion >= 17) {
            db.execSQL("ALTER TABLE table_feedbacks_history ADD COLUMN request_id TEXT DEFAULT 'none'");
        }
        if (oldVersion < 19 && newVersion >= 19) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 20 && newVersion >= 20) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 21 && newVersion >= 21) {
            // nodes gets related_node_id with default 'none'. The table is rebuilt later, at 25
            // and below 55, so the column change only matters until those steps run.
            db.execSQL("ALTER TABLE nodes ADD COLUMN related_node_id TEXT DEFAULT 'none'");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 22 && newVersion >= 22) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 23 && newVersion >= 23) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 24 && newVersion >= 24) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);

        }
        if (oldVersion < 25 && newVersion >= 25) {
            // Dropping nodes discards every stored node; the recreated table has the current
            // column set, including the UNIQUE lorvivel_id.
            db.execSQL("drop table if exists nodes;");
            db.execSQL(nodesTableSql);

        }
        if (oldVersion < 26 && newVersion >= 26) {
            db.execSQL(labelsDefinitionsTableSql);

        }
        // Only a file at exactly 26 drops and rebuilds lables_definitions here. For an older file,
        // the step at 26 has just created the table from the current SQL in this same call.
        if (oldVersion == 26 && newVersion >= 27) {
            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL(labelsDefinitionsTableSql);

        }
        if (oldVersion < 28 && newVersion >= 28) {
            db.execSQL(ratatouilleEventsTableSql);
            db.execSQL(notificationsHistoryTableSql);

        }
        if (oldVersion < 29 && newVersion >= 29) {
            db.execSQL(ratatouilleLoggingTableSql);

        }
        // Needs a starting version of at least 28, because below that the step at 28 created
        // notifications_history_table in this call from the current SQL. Files at 28 and 29 are
        // the only ones rebuilt here.
        if ((oldVersion >= 28) && (oldVersion < 30) && (newVersion >= 30)) {
            db.execSQL("drop table if exists notifications_history_table;");
            db.execSQL(notificationsHistoryTableSql);

        }
        // Limited to exactly 30, so files below 30 keep the table built by the earlier
        // subscriptions steps in this same run.
        if ((oldVersion >= 30) && (oldVersion < 31) && (newVersion >= 31)) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 32 && newVersion >= 32) {
            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL(labelsDefinitionsTableSql);

        }
        if (oldVersion < 33 && newVersion >= 33) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 34 && newVersion >= 34) {
            // event_params and, at 35, subscription_metadatas are plain creates with no drop
            // before them, because these steps are where the tables first appear.
            db.execSQL(eventParamsTableSql);
        }
        if (oldVersion < 35 && newVersion >= 35) {
            db.execSQL(subscriptionMetadatasTableSql);
        }
        if (oldVersion < 36 && newVersion >= 36) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 37 && newVersion >= 37) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 38 && newVersion >= 38) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 39 && newVersion >= 39) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
        }
        if (oldVersion < 40 && newVersion >= 40) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
            db.execSQL("drop table if exists authorized_apps;");
            db.execSQL(authorizedAppsTableSql);
        }
        // From here most guards test only oldVersion. Every file below 42 rebuilds
        // event_subsribers, including one that the steps at 39 or 40 rebuilt moments earlier, so
        // the table ends empty.
        if (oldVersion < 42) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
        }
        if (oldVersion < 43) {
            // Files below 43 lose all step-logging rows along with the event subscribers.
            db.execSQL("drop table if exists table_steps_logging;");
            db.execSQL(tableStepsLoggingTableSql);

            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
        }
        if (oldVersion < 45) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if (oldVersion < 46) {
            db.execSQL("drop table if exists visible_access_points;");
            db.execSQL(visibleAccessPointsTableSql);
        }
        if (oldVersion < 47) {
            db.execSQL("drop table if exists misc_events;");
            db.execSQL(miscEventsTableSql);
        }
        if (oldVersion < 48) {
            db.execSQL("drop table if exists visible_access_points;");
            db.execSQL(visibleAccessPointsTableSql);
        }
        // This step still checks newVersion, unlike the steps around it. events_collection_log
        // created here is dropped again by the step below 86.
        if (oldVersion < 50 && newVersion >= 50) {
            db.execSQL(eventsCollectionLogTableSql);
        }
        if (oldVersion < 51) {
            // Files below 51 discard every logged location together with its sync flag.
            db.execSQL("drop table if exists location_loging;");
            db.execSQL(locationLogingTableSql);
        }
        if (oldVersion < 55) {
            db.execSQL("drop table if exists nodes;");
            db.execSQL(nodesTableSql);
        }
        if (oldVersion < 57) {
            db.execSQL("drop table if exists misc_events;");
            db.execSQL(miscEventsTableSql);
        }
        if (oldVersion < 59) {
            // A file below 59 runs this rebuild and the next one back to back; a file at exactly
            // 59 runs only the second.
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 60) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 61) {
            db.execSQL("drop table if exists recognition;");
            db.execSQL(recognitionTableSql);
        }
        if (oldVersion < 62) {
            db.execSQL("drop table if exists misc_events;");
            db.execSQL(miscEventsTableSql);
        }
        if (oldVersion < 65) {
            db.execSQL("drop table if exists device_idle;");
            db.execSQL(deviceIdleTableSql);
        }
        if (oldVersion < 66) {
            db.execSQL("drop table if exists device_state;");
            db.execSQL(deviceStateTableSql);
        }
        if (oldVersion < 68) {
            db.execSQL("drop table if exists device_state;");
            db.execSQL(deviceStateTableSql);
        }
        if (oldVersion < 69) {
            db.execSQL("drop table if exists devices;");
            db.execSQL(devicesTableSql);
        }
        if (oldVersion < 70) {
            // A plain create with no drop. Any file below 70 then reaches the step below 73, which
            // drops capabilities and builds it again in the same call.
            db.execSQL(capabilitiesTableSql);
        }
        if (oldVersion < 71) {
            db.execSQL(runningModeTableSql);
        }
        if (oldVersion < 73) {
            db.execSQL("drop table if exists capabilities;");
            db.execSQL(capabilitiesTableSql);
        }
        // Limited to files from 40 to 73. A file below 40 had authorized_apps rebuilt under its
        // current name by the step at 40 in this call, so it does not run the rename.
        if (oldVersion >= 40 && oldVersion < 74) {
            db.execSQL("ALTER TABLE autorized_apps RENAME TO authorized_apps");
        }
        if (oldVersion < 75) {
            db.execSQL("drop table if exists bluetooth_devices;");
            db.execSQL(bluetoothDevicesTableSql);
        }
        if (oldVersion < 76) {
            // events first appears here, so it is a plain create; logs at 78 and geofencing at 79
            // follow the same pattern.
            db.execSQL(eventsTableSql);
        }
        if (oldVersion < 77) {
            db.execSQL("drop table if exists recognition;");
            db.execSQL(recognitionTableSql);
        }
        if (oldVersion < 78) {
            db.execSQL(logsTableSql);
        }
        if (oldVersion < 79) {
            // Because geofencingTableSql uses if not exists, a file below 79 runs it here and
            // again below 83 without error.
            db.execSQL(geofencingTableSql);
        }
        if (oldVersion < 81) {
            db.execSQL("drop table if exists device_idle;");
            db.execSQL(deviceIdleTableSql);
        }
        if (oldVersion < 83) {
            // device_idle is dropped and rebuilt at 65, 81 and 83, so a file below 65 empties it
            // three times in one upgrade.
            db.execSQL(geofencingTableSql);
            db.execSQL("drop table if exists device_idle;");
            db.execSQL(deviceIdleTableSql);
        }
        if (oldVersion < 84) {
            // A file below 84 creates lorvivel_engagements here, then the step below 89 drops it
            // and creates it again.
            db.execSQL("CREATE TABLE lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
        if (oldVersion < 85) {
            db.execSQL("drop table if exists table_network_pending_commands;");
            db.execSQL(tableNetworkPendingCommandsTableSql);
        }
        if (oldVersion < 86) {
            // Unlike most steps, no create follows these three drops in this method.
            db.execSQL("drop table if exists events_collection_log;");
            db.execSQL("drop table if exists bluetooth_devices;");
            db.execSQL("drop table if exists ratatouille_events;");
        }
        if (oldVersion < 87) {
            // Deletes rows but keeps the tables. misc_events was already recreated empty for files
            // below 62, so here the clearing affects its rows for files from 62 to 86, and
            // ratatouille_logging's rows for every file below 87.
            db.execSQL("delete from misc_events");
            db.execSQL("delete from ratatouille_logging");
        }
        if (oldVersion < 88) {
            db.execSQL("CREATE TABLE monitoring (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,triggered_at INTEGER,trigger TEXT,action TEXT,action_id TEXT,type TEXT,result TEXT,ext_info TEXT,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
        if (oldVersion < 89) {
            db.execSQL("DROP TABLE IF EXISTS lorvivel_engagements");
            db.execSQL("CREATE TABLE lorvivel_engagements (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,timestamp INTEGER,feature_name TEXT,instance_id TEXT,action TEXT,value TEXT,trigger TEXT,sdk_version TEXT,app_version TEXT,type INTEGER,data_1 TEXT,data_2 TEXT,data_3 TEXT )");
        }
    }

    /**
     * Lists the tables by querying sqlite_master through the shared DatabaseHelper, not through
     * this helper, then asks DatabaseHelper.countRows for each name and maps name to count. The
     * list includes SQLite's own sqlite_sequence table. A null cursor gives an empty map. An
     * exception inside the loop is printed, and the counts gathered so far are returned. The
     * cursor is closed in every case where it is not null.
     */
    public static HashMap<String, Long> getTableRowCounts(final Context appCtx) {
        final HashMap<String, Long> result = new HashMap<>();

        // Names of all tables in the database
        final String collName = "name";
        final String qName = "sqlite_master";
        // The selection argument "table" keeps only table rows of sqlite_master, leaving out
        // indexes, views and triggers.
        final String selectQuery = "type = ?";
        final Cursor cursor = DatabaseHelper.getInstance(appCtx).query(
                 qName, new String[] {collName}, selectQuery, new String[] {"table"}, null, null, null);

        if (cursor != null) {
            try {
                // looping through all tables and counting their rows
                if (cursor.moveToFirst()) {
                    String cName;
                    // Walks rows until the cursor passes the last one; if the query finds no
                    // tables, moveToFirst is false and the map stays empty.
                    while (!cursor.isAfterLast()) {
                        cName = cursor.getString(cursor.getColumnIndex(collName));
                        result.put(cName, DatabaseHelper.getInstance(appCtx).countRows(cName));
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();

            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Enumerates tables the same way as getTableRowCounts but adds each count into a single long;
     * for example, tables holding 3, 0 and 12 rows give 15. A null cursor returns 0. An exception
     * ends the loop, prints nothing, and the sum reached so far is returned.
     */
    public static long getTotalRowCount(final Context appCtx) {
        long count = 0;

        // Names of all tables in the database
        final String collName = "name";
        final String qName = "sqlite_master";
        final String selectQuery = "type = ?";
        final Cursor cursor = DatabaseHelper.getInstance(appCtx).query(
                qName, new String[] {collName}, selectQuery, new String[] {"table"}, null, null, null);

        if (cursor != null) {
            try {
                // looping through all tables and summing their rows
                if (cursor.moveToFirst()) {
                    String cName;
                    while (!cursor.isAfterLast()) {
                        cName = cursor.getString(cursor.getColumnIndex(collName));
                        count += DatabaseHelper.getInstance(appCtx).countRows(cName);
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                e.toString();

            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Turns a priority into a fixed set of table names and hands that list to
     * DatabaseHelper.deleteTables. Each block calls the matching handler's getInstance before
     * comparing the priority; the returned instances are not kept. HIGH selects 10 tables, MEDIUM
     * 3, LOW 6 and HIGH_NEVER_ERASE 5, 24 in all, which matches the list's initial capacity.
     * Tables such as rules, geofences or dashboard never appear in any list.
     */
    public static void deleteTablesByPriority(final Context appCtx, final BaseTableHandler.Priority priority) {
        final List<String> tableNames = new ArrayList<>(24);

        // Each table has a fixed priority; collect the tables matching the requested one
        RecognitionTableHandler.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            RecognitionTableHandler.getInstance();
            tableNames.add("recognition");
        }
        EventSubscribersTable.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            EventSubscribersTable.getInstance();
            tableNames.add("event_subsribers");
        }
        AuthorizedAppsTableHandler.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            AuthorizedAppsTableHandler.getInstance();
            tableNames.add("authorized_apps");
        }
        BluetoothDetectedDevicesTableHandler.getInstance();
        if (BaseTableHandler.Priority.MEDIUM == priority) {
            BluetoothDetectedDevicesTableHandler.getInstance();
            tableNames.add("bluetooth_detected_devices");
        }
        CapabilitiesTableHandler.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            CapabilitiesTableHandler.getInstance();
            tableNames.add("capabilities");
        }
        DeviceIdleTableHandler.getInstance();
        if (BaseTableHandler.Priority.MEDIUM == priority) {
            DeviceIdleTableHandler.getInstance();
            tableNames.add("device_idle");
        }
        VisibleDevicesTableHandler.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            VisibleDevicesTableHandler.getInstance();
            tableNames.add("visible_devices_in_network");
        }
        DeviceTableHandler.getInstance();
        // For HIGH_NEVER_ERASE, the list holds devices, events_definitions, lables_definitions,
        // nodes and subscriptions, and it goes to deleteTables like any other priority's list.
        if (BaseTableHandler.Priority.HIGH_NEVER_ERASE == priority) {
            DeviceTableHandler.getInstance();
            tableNames.add("devices");
        }
        DeviceStateTableHandler.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            DeviceStateTableHandler.getInstance();
            tableNames.add("device_state");
        }
        EventDefinitionTableHandler.getInstance();
        if (BaseTableHandler.Priority.HIGH_NEVER_ERASE == priority) {
            EventDefinitionTableHandler.getInstance();
            tableNames.add("events_definitions");
        }
        ((LabelTableHandler.Holder) null).getInstance();
        if (BaseTableHandler.Priority.HIGH_NEVER_ERASE == priority) {
            ((LabelTableHandler.Holder) null).getInstance();
            tableNames.add("lables_definitions");
        }
        LocationsLoggingTableHandler.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            LocationsLoggingTableHandler.getInstance();
            tableNames.add("location_loging");
        }
        LogTableHandler.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            LogTableHandler.getInstance();
            tableNames.add("logs");
        }
        MiscEventTable.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            MiscEventTable.getInstance();
            tableNames.add("misc_events");
        }
        NodeTableHandler.getInstance(appCtx);
        if (BaseTableHandler.Priority.HIGH_NEVER_ERASE == priority) {
            NodeTableHandler.getInstance(appCtx);
            tableNames.add("nodes");
        }
        PendingCommandTable.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            PendingCommandTable.getInstance();
            tableNames.add("table_network_pending_commands");
        }
        RatatouilleLogTable.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            RatatouilleLogTable.getInstance();
            tableNames.add("ratatouille_logging");
        }
        RunningModeTableHandler.getInstance();
        if (BaseTableHandler.Priority.LOW == priority) {
            RunningModeTableHandler.getInstance();
            tableNames.add("running_mode");
        }
        StepsLoggingTable.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            StepsLoggingTable.getInstance();
            tableNames.add("table_steps_logging");
        }
        SubscriptionTable.getInstance();
        if (BaseTableHandler.Priority.HIGH_NEVER_ERASE == priority) {
            SubscriptionTable.getInstance();
            tableNames.add("subscriptions");
        }
        VisibleAccessPointsTable.getInstance();
        if (BaseTableHandler.Priority.MEDIUM == priority) {
            VisibleAccessPointsTable.getInstance();
            tableNames.add("visible_access_points");
        }
        GeofenceTableHandler.Holder.getInstance();
        if (BaseTableHandler.Priority.HIGH == priority) {
            GeofenceTableHandler.Holder.getInstance();
            tableNames.add("geofencing");
        }
        // These two names are added on HIGH without any handler call.
        if (BaseTableHandler.Priority.HIGH == priority) {
            tableNames.add("lorvivel_engagements");
        }
        if (BaseTableHandler.Priority.HIGH == priority) {
            tableNames.add("monitoring");
        }
        // A priority that matches nothing leaves the list empty, and it is still passed to
        // deleteTables.
        DatabaseHelper.getInstance(appCtx).deleteTables(tableNames);
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        try {
            final StringBuffer pass = new StringBuffer("PRAGMA");

            final byte[] dataBuffer = new byte[6];
            try (FileInputStream fileInputStream = new FileInputStream(db.getPath())) {
                // A file shorter than 6 bytes leaves the rest of the buffer zero, which fails the
                // header comparison below and selects key.
                fileInputStream.read(dataBuffer, 0, 6);
            }
            // an unencrypted database file starts with the plain SQLite header
            final boolean isEncrypted = !Arrays.equals(dataBuffer, "SQLite".getBytes());

            pass.append(isEncrypted ? " key " : " rekey ").append("= '%s'");
            String encodedPass = preferences.getSharedPreferences().getString("INFO_VALUE", "");
            // An empty or missing INFO_VALUE means no secret has been stored yet, so one is
            // generated now and reused on every later open.
            if (TextUtils.isEmpty(encodedPass)) {
                final SecureRandom random = new SecureRandom();
                final byte[] randomBytes = new byte[256];
                // 256 random bytes encode to 344 Base64 characters (86 groups of four), plus the
                // line breaks that Base64.DEFAULT inserts. That text, not the raw bytes, is the
                // secret, and it is stored only after encryption.
                random.nextBytes(randomBytes);
                encodedPass = keyProvider.encrypt(Base64.encodeToString(randomBytes, Base64.DEFAULT));
                // apply writes the preference asynchronously; this open continues with the value
                // already held in memory.
                preferences.getEditor().putString("INFO_VALUE", encodedPass).apply();
            }
            encodedPass = keyProvider.decrypt(encodedPass);
            db.execSQL(String.format(pass.toString(), encodedPass));
        } catch (Exception e) {
            e.printStackTrace();
            super.onConfigure(db);
        }
    }
}
