/*
 * Defines the SQLite schema of lorvivel.db as one CREATE statement per table and keeps it current
 * through SQLiteOpenHelper. onCreate runs the statements on a new file, while onUpgrade replays
 * numbered steps from the stored version up to 83. Many steps drop a table and rebuild it from the
 * same statement, so those tables come back empty after an upgrade. Static helpers list the tables
 * from sqlite_master and get each one's row count from DatabaseManager. Another static helper
 * clears tables by calling clearAll on every table handler whose priority matches the one given.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorvivel.core.DatabaseManager;

import java.util.HashMap;

/**
 * The schema strings are instance fields, so each instance builds its own copies at construction;
 * onCreate and onUpgrade read them from that instance, and a table's columns are changed by
 * editing its string here.
 */
public class DatabaseHelper2 extends SQLiteOpenHelper {
    /**
     * device_state holds timestamped name and value pairs with a source. The version 66 and 68
     * steps rebuild it empty.
     */
    private final String deviceStateTableSql = "create table device_state(id integer primary key autoincrement,timestamp integer , state_name text , state_value text , source text )";
    private final String miscEventsTableSql = "create table misc_events(id integer primary key autoincrement,timestamp integer , event_collection text , event_type text , event_value text )";
    /**
     * Column names mix snake_case and camelCase (nodeName, subscriberId, ownerId), so queries
     * against this table must use each name exactly as written here.
     */
    private final String subscriptionMetadatasTableSql = "create table subscription_metadatas(id integer primary key autoincrement,event_definition_lorvivel_id text , node_id text , metadata_type text , metadata_name text , nodeName text,subscriberId text,ownerId text,subscription_id text)";
    private final String eventParamsTableSql = "create table event_params(id integer primary key autoincrement,event_definition_lorvivel_id text , event_code text , type text,name text)";
    /**
     * synced_with_server is declared text, not integer, so readers compare it as a string.
     */
    private final String ratatouilleLoggingTableSql = "create table ratatouille_logging(id integer primary key autoincrement,synced_with_server text , column_json_bundle text , timestamp integer)";
    /**
     * lorvivel_id is UNIQUE. A second row with the same lorvivel_id is rejected by a plain insert. Null
     * values are not affected by the constraint.
     */
    private final String notificationsHistoryTableSql = "create table notifications_history_table(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_name text , message text , lorvivel_id text UNIQUE , node_id text , node_image text , nodeName text , owner_image text , onwer_name text , owner_lorvivel_id text , owner_phone text , subscriberId text , subscription_id text , direction text , is_seen integer)";
    /**
     * confidence is declared real, so it keeps fractional values.
     */
    private final String ratatouilleEventsTableSql = "create table ratatouille_events(id integer primary key autoincrement,timestamp  integer , event_definition_lorvivel_id text , event_code text , column_display_name text , confidence real , column_json_bundle text , node_id text)";
    /**
     * The table is spelled lables_definitions. Every drop and query elsewhere has to use that
     * exact spelling, as the version 26, 27 and 32 steps do.
     */
    private final String lablesDefinitionsTableSql = "create table lables_definitions(id integer primary key autoincrement,column_value text,column_display_name text,lorvivel_id text,column_priority integer,column_thoumb_url text,image_ur text,node_type text)";
    private final String tableFeedbacksHistorySql = "create table table_feedbacks_history(id integer primary key autoincrement,timestamp  integer , start_time integer , end_time integer , modified_event text , request_id text , original_event text)";
    private final String tableStepsLoggingSql = "create table table_steps_logging(id integer primary key autoincrement,timestamp  integer , steps_count integer, steps_filtering integer)";
    /**
     * Each pending command is one row with a single JSON text column, plus the autoincrement id
     * that orders the rows.
     */
    private final String tableNetworkPendingCommandsSql = "create table table_network_pending_commands(id integer primary key autoincrement,column_json_bundle text)";
    /**
     * events_definitions is dropped and rebuilt from this string at many upgrade steps (8, 19, 20,
     * 22, 23, 36, 37, 38 and below 45). Each of those steps leaves the table empty, so its rows
     * have to be filled in again after any upgrade that runs one.
     */
    private final String eventsDefinitionsTableSql = "create table events_definitions(id integer primary key autoincrement,column_description text,name text,relevancy_timespan integer,duplication_avoidence_timespan integer,event_id text,column_display_name text,column_third_body_notification_text text,lorvivel_id text,column_push_notification_text text,requires_node_id integer,type text, column_default_notification_text text,predefined_params text, permisisons text, parent_event_lorvivel_id text)";
    /**
     * last_notificaiton_seen is declared long. By SQLite's affinity rules a type name without INT,
     * CHAR, TEXT, BLOB, REAL, FLOA or DOUB gets numeric affinity, so whole-number values are
     * stored as integers.
     */
    private final String subscriptionsTableSql = "create table subscriptions(id integer primary key autoincrement,ownerId text,ownerType text,subscriberType text,subscriberId text,resourceId text,column_json_bundle text,resourceType text,lorvivel_id text,note text,node_id text, nodeName text, mute integer,created_at integer, updated_at integer, state text, column_condition text,source text, adaptive_message text,last_notificaiton_seen long, sum_appearances integer)";
    private final String eventSubsribersTableSql = "create table event_subsribers(id integer primary key autoincrement,app_id text,column_description text,subscription_identifier text,event_id text,lorvivel_id text)";
    private final String authorizedAppsTableSql = "create table authorized_apps(id integer primary key autoincrement,name text,permisisons text,app_id text,image_ur text,package_name text,receiver_name text,hash_keys text)";
    /**
     * rssi is declared int, which SQLite treats as integer affinity, the same as the integer
     * columns.
     */
    private final String bluetoothDevicesTableSql = "create table bluetooth_devices(id integer primary key autoincrement,name text,adress text,type integer,synced_with_server text,rssi int,column_json_bundle text)";
    private final String bluetoothDetectedDevicesTableSql = "create table bluetooth_detected_devices(id integer primary key autoincrement,name text,adress text,type integer,rssi integer,timezone text , timestamp integer,column_json_bundle text,column_bond_state text)";
    /**
     * Each geofence row carries its centre as real lat and lng, an integer radius, a transition
     * type and an expiration duration, and links to up to two nodes and a rule by text ids.
     */
    private final String geofencesTableSql = "create table geofences(id integer primary key autoincrement, lorvivel_id text ,lat real ,lng real ,radius integer ,transition_type integer ,expiration_duration integer ,geofence_type integer ,geofence_node1 text ,geofence_node2 text ,rule_id text)";
    private final String ruleTemplatesTableSql = "create table rule_templates(id integer primary key autoincrement, device_id integer ,rule_id integer ,name text ,recommended integer)";
    /**
     * lorvivel_id is UNIQUE, so each nodes row must carry a distinct non-null lorvivel_id.
     */
    private final String nodesTableSql = "create table nodes(id integer primary key autoincrement, vendor text, node_type text, page_id integer ,type integer ,lorvivel_id text UNIQUE ,node_data text ,pending integer, sent integer, device_id text, image_path text, image_sync_to_serve integer, auth_url text, related_node_id text, server_status integer, server_response_code integer, server_response_timestamp integer, isMe integer, created_at long, server_last_update integer)";
    /**
     * title is declared not null, so an insert or update that leaves it null fails with a
     * constraint error.
     */
    private final String dashboardTableSql = "create table dashboard(id integer primary key autoincrement,position integer , title text not null)";
    /**
     * The labels column is declared with the type name labels. Under SQLite's affinity rules that
     * name gets numeric affinity.
     */
    private final String devicesTableSql = "create table devices(id integer primary key autoincrement,device_id integer , name  text , vendor text , type text , image text ,labels labels , capabilities text)";

    /**
     * arg_owner_id links an argument to the row that owns it by integer id. constraints.arg_id
     * links back to args the same way.
     */
    private final String argsTableSql = "create table args(id integer primary key autoincrement,arg text , type text , arg_owner_id integer)";
    private final String constraintsTableSql = "create table constraints(id integer primary key autoincrement,operator text , first_value text , second_value text , arg_id integer)";

    private final String deviceEventsTableSql = "create table device_events(id integer primary key autoincrement,tech_name text , human_name text , device_id integer)";

    /**
     * The table is named deice_actions, so statements against it must use that name, not the
     * field's name.
     */
    private final String deviceActionsTableSql = "create table deice_actions(id integer primary key autoincrement,action text , human text , device_id integer)";

    private final String deviceTriggersTableSql = "create table device_triggers(id integer primary key autoincrement,tech_name text , operators text , human_name text , device_id integer)";


    /**
     * rule_id here is text, while rule_action_tamplate.rule_id is integer. Joins between the two
     * compare values of different types.
     */
    private final String ruleTriggerTemplatesTableSql = "create table rule_trigger_templates(id integer primary key autoincrement,trigger text , device_id integer , default_operator text , default_first_value integer , default_second_value integer , device_2_id integer , rule_id text)";

    /**
     * The table name is spelled rule_action_tamplate, and statements against it must match that
     * spelling.
     */
    private final String ruleActionTemplateTableSql = "create table rule_action_tamplate(id integer primary key autoincrement,device_id integer , default_command text , default_arguments text , rule_id integer)";

    /**
     * Rules are looked up by their text rule_id. The autoincrement id is what
     * rule_actions.rule_row_id points to.
     */
    private final String rulesTableSql = "create table rules(id integer primary key autoincrement ,rule_id text ,name text)";

    private final String ruleActionsTableSql = "create table rule_actions(id integer primary key autoincrement,node_id text , command text , rule_row_id integer , arguments text , rule_id text)";

    /**
     * percent is declared REAL, so it keeps fractional shares, while total_minutes stays integer.
     */
    private final String lifelineSummaryItemsTableSql = "create table lifeline_summary_items(id integer primary key autoincrement,item_type integer , percent REAL , total_minutes integer)";

    /**
     * SQL statement to create a "lifeline_items" table.
     */
    private final String lifelineItemsTableSql = "create table lifeline_items(id integer primary key autoincrement,item_type integer , node_id text , display_title text , timestamp integer , activity_minutes integer , detected_activity integer , semantic_icon text , displayed_data text , start_time integer , latidude REAL , longditude REAL , item_id text , display_image text , imge_sync_to_server integer , activity_type integer , is_from_activity_recognition integer, display_value text , display_units text)";

    /**
     * For any stored version below 61, the columns added by the version 3, 4 and 16 steps are
     * thrown away when the version 61 step rebuilds recognition from this string. The version 77
     * step rebuilds it once more.
     */
    private final String recognitionTableSql = "create table recognition(id integer primary key autoincrement,activity_type integer , name text , synced_with_server text , subActivityList text , timezone text , confidence integer , source text , probable_activities text , timestamp integer)";

    private final String correlationsTableSql = "create table correlations(id integer primary key autoincrement,correlation_id text , first_node_id text , second_node_id text , first_type text , second_type text)";

    /**
     * synced_with_server defaults to the text 'no', so a row inserted without that column counts
     * as not yet synced.
     */
    private final String locationLogingTableSql = "create table location_loging(id integer primary key autoincrement,orig_timestamp integer, timestamp  integer , synced_with_server TEXT DEFAULT 'no', location_json_data text)";

    private final String visibleAccessPointsTableSql = "create table visible_access_points(id integer primary key autoincrement,timestamp  integer , column_json_bundle text)";

    /**
     * This table uses google_place_id, a text value, as its primary key and has no autoincrement
     * id. A second plain insert with the same place id fails as a conflict.
     */
    private final String googlePlacesTableSql = "create table google_places(google_place_id text primary key,timestamp  integer , image_ur text)";

    private final String visibleDevicesInNetworkTableSql = "create table visible_devices_in_network(id integer primary key autoincrement,timestamp  integer , location_json_data text)";

    /**
     * server_status is an integer per logged event, next to separate detection and received
     * timestamps.
     */
    private final String eventsCollectionLogTableSql = "create table events_collection_log(id integer primary key autoincrement,event_name text , timestamp  integer , detection_timestamp  integer , received_timestamp  integer , server_status integer)";

    /**
     * device_idle is rebuilt empty at the version 65, 81 and 83 steps.
     */
    private final String deviceIdleTableSql = "create table device_idle(id integer primary key autoincrement,timestamp  integer , device_idle_mode  integer)";
    /**
     * lorvivel_id is UNIQUE, so each capability lorvivel_id can appear in only one row.
     */
    private final String capabilitiesTableSql = "create table capabilities(id integer primary key autoincrement,lorvivel_id text UNIQUE , name text, column_display_name text, column_description text, image_ur text)";

    private final String runningModeTableSql = "create table running_mode(id integer primary key autoincrement,mode text , timestamp integer )";

    /**
     * eventSimulation is an integer column that marks whether the row came from a simulated event.
     */
    private final String eventsTableSql = "create table events(id integer primary key autoincrement,event_name text , timestamp integer , detection_timestamp integer , location_json_data text , eventSimulation integer )";


    /**
     * Log rows are free-form text content grouped by category and source, with an integer
     * timestamp.
     */
    private final String logsTableSql = "create table logs(id integer primary key autoincrement,timestamp integer, category text, source text, content text )";

    /**
     * These column names are public and static but not final. geofencingTableSql reads them when
     * an instance is built, so changing one before construction changes the column created, and
     * other code can use them to name geofencing columns.
     */
    public static String isEntranceColumn = "is_entrance";
    public static String userLocationLatColumn = "user_location_lat";
    public static String userLocationLonColumn = "user_location_lon";
    public static String accuracyColumn = "accuracy";
    public static String userDistanceFromCenterColumn = "user_distance_from_center";

    /**
     * This string uses "if not exists", so running it twice does no harm. From stored version 78,
     * the version 79 step creates the table and the version 83 step then does nothing. From stored
     * version 80, only the version 83 step runs and creates it.
     */
    private final String geofencingTableSql = "create table if not exists geofencing"
            + "("
            + "id"
            + " integer primary key autoincrement, "
            + "timestamp " + " integer, "
            + isEntranceColumn + " integer, "
            + userLocationLatColumn + " real, "
            + userLocationLonColumn + " real, "
            + "related_node_id" + " text, "
            + accuracyColumn + " real, "
            + userDistanceFromCenterColumn + " real "
            + ")";

    public DatabaseHelper2(Context context) {
        // The file is lorvivel.db at schema version 83. A schema change needs this number raised and
        // a matching step in onUpgrade. onUpgrade runs only when the stored version is lower than
        // this. A stored version that is higher goes to SQLiteOpenHelper's default onDowngrade,
        // which throws.
        super(context, "lorvivel.db", null, 83);
    }

    /**
     * This runs only when lorvivel.db does not exist yet. It has to create every table that the
     * onUpgrade steps create, so fresh installs and upgraded installs end up with the same set of
     * tables.
     */
    public void onCreate(SQLiteDatabase db) {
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
        // rule_triggers has no field of its own. Its statement lives only here, so it is created
        // on new installs only.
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
        db.execSQL(tableNetworkPendingCommandsSql);
        db.execSQL(tableStepsLoggingSql);
        db.execSQL(tableFeedbacksHistorySql);
        db.execSQL(lablesDefinitionsTableSql);
        db.execSQL(ratatouilleEventsTableSql);
        db.execSQL(notificationsHistoryTableSql);
        db.execSQL(ratatouilleLoggingTableSql);
        db.execSQL(eventParamsTableSql);
        db.execSQL(subscriptionMetadatasTableSql);
        db.execSQL(miscEventsTableSql);
        db.execSQL(eventsCollectionLogTableSql);
        // The primary key here is geofence_daily_tracker_id. The column named id is a plain
        // integer that refers to another row, not the key.
        db.execSQL("create table daily_geofence_tracker(geofence_daily_tracker_id integer primary key autoincrement, id integer ,transition_type integer ,geofence_type integer ,geofence_daily_tracker_time_stamp long )");
        db.execSQL(deviceStateTableSql);
        db.execSQL(deviceIdleTableSql);
        db.execSQL(capabilitiesTableSql);
        db.execSQL(runningModeTableSql);
        db.execSQL(eventsTableSql);
        db.execSQL(logsTableSql);
        db.execSQL(geofencingTableSql);
    }

    /**
     * SQLiteOpenHelper calls this inside a single transaction when the stored version is below 83,
     * with newVersion 83. If any statement throws, every step rolls back and the stored version
     * stays the same, so the next open tries the whole upgrade again.
     */
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion,
                          int newVersion) {
        // Each step runs when the stored version is below that step's number. The steps run top to
        // bottom, so a jump such as from 10 to 83 runs every later step in order. Versions with no
        // step here, such as 9 or 11, change nothing on upgrade.
        if ((oldVersion < 2) && (newVersion >= 2)) {
            db.execSQL(visibleDevicesInNetworkTableSql);
        }
        if ((oldVersion < 3) && (newVersion >= 3)) {
            db.execSQL("ALTER TABLE recognition ADD COLUMN synced_with_server TEXT DEFAULT 'no'");
        }
        if ((oldVersion < 4) && (newVersion >= 4)) {
            db.execSQL("ALTER TABLE recognition ADD COLUMN subActivityList TEXT DEFAULT '[]'");
        }
        if ((oldVersion < 5) && (newVersion >= 5)) {
            db.execSQL(authorizedAppsTableSql);
            db.execSQL(eventSubsribersTableSql);
        }
        if ((oldVersion < 6) && (newVersion >= 6)) {
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 7) && (newVersion >= 7)) {
            db.execSQL(tableNetworkPendingCommandsSql);
        }
        if ((oldVersion < 8) && (newVersion >= 8)) {
            // Dropping and then running the create statement leaves an empty table with the
            // current columns, so any rows that table held before the upgrade are lost.
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 10) && (newVersion >= 10)) {
            db.execSQL(tableStepsLoggingSql);
        }
        if ((oldVersion < 12) && (newVersion >= 12)) {
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN column_bond_state " +
                       "TEXT DEFAULT 'none'");
        }
        if ((oldVersion < 14) && (newVersion >= 14)) {
            db.execSQL("ALTER TABLE bluetooth_devices ADD COLUMN synced_with_server " +
                       "TEXT DEFAULT 'no'");
        }
        if ((oldVersion < 15) && (newVersion >= 15)) {
            db.execSQL(tableFeedbacksHistorySql);
        }
        if ((oldVersion < 16) && (newVersion >= 16)) {
            // The default zone ID comes from the device at the moment of the upgrade and is
            // written into the column DEFAULT. With a default zone of Europe/Paris, every existing
            // row reads that value, and so does every later insert that leaves the column out.
            String timezone = java.util.TimeZone.getDefault().getID();
            db.execSQL("ALTER TABLE recognition ADD COLUMN timezone TEXT DEFAULT '" + timezone + "'");
            db.execSQL("ALTER TABLE bluetooth_detected_devices ADD COLUMN timezone " +
                       "TEXT DEFAULT '" + timezone + "'");
        }
        // This runs only for a stored version of 15 or 16. A database below 15 gets
        // table_feedbacks_history at the version 15 step from tableFeedbacksHistorySql, which
        // already has request_id. Adding the column again would fail as a duplicate column.
        if ((oldVersion < 17) && (oldVersion >= 15) && (newVersion >= 17)) {
            db.execSQL("ALTER TABLE table_feedbacks_history ADD COLUMN request_id TEXT DEFAULT 'none'");
        }
        if ((oldVersion < 19) && (newVersion >= 19)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 20) && (newVersion >= 20)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 21) && (newVersion >= 21)) {
            // For stored versions below 25, the nodes table given this column is dropped again at
            // the version 25 step, and again at the version 55 step for stored versions below 55.
            db.execSQL("ALTER TABLE nodes ADD COLUMN related_node_id " +
                       "TEXT DEFAULT 'none'");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 22) && (newVersion >= 22)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 23) && (newVersion >= 23)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 24) && (newVersion >= 24)) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 25) && (newVersion >= 25)) {
            db.execSQL("drop table if exists nodes;");
            db.execSQL(nodesTableSql);
        }
        if ((oldVersion < 26) && (newVersion >= 26)) {
            db.execSQL(lablesDefinitionsTableSql);
        }
        // This runs only for a stored version of exactly 26, because a database below 26 has just
        // created lables_definitions at the previous step. The version 32 step then rebuilds it
        // once more for every stored version below 32.
        if ((oldVersion == 26) && (newVersion >= 27)) {
            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL(lablesDefinitionsTableSql);
        }
        // From stored version 27, this step creates both tables, the version 29 step adds
        // ratatouille_logging, and the version 30 step is skipped because it needs a stored
        // version of at least 28. That keeps notifications_history_table from being created twice.
        if ((oldVersion < 28) && (newVersion >= 28)) {
            db.execSQL(ratatouilleEventsTableSql);
            db.execSQL(notificationsHistoryTableSql);
        }
        if ((oldVersion < 29) && (newVersion >= 29)) {
            db.execSQL(ratatouilleLoggingTableSql);
        }
        // Only an upgrade from version 28 or 29 drops and empties notifications_history_table.
        // Databases below 28 get the table from the version 28 step instead.
        if ((oldVersion >= 28) && (oldVersion < 30) && (newVersion >= 30)) {
            db.execSQL("drop table if exists notifications_history_table;");
            db.execSQL(notificationsHistoryTableSql);
        }
        // Only an upgrade from version 30 empties subscriptions here.
        if ((oldVersion >= 30) && (oldVersion < 31) && (newVersion >= 31)) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 32) && (newVersion >= 32)) {
            db.execSQL("drop table if exists lables_definitions;");
            db.execSQL(lablesDefinitionsTableSql);
        }
        if ((oldVersion < 33) && (newVersion >= 33)) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 34) && (newVersion >= 34)) {
            db.execSQL(eventParamsTableSql);
        }
        if ((oldVersion < 35) && (newVersion >= 35)) {
            db.execSQL(subscriptionMetadatasTableSql);
        }
        if ((oldVersion < 36) && (newVersion >= 36)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 37) && (newVersion >= 37)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 38) && (newVersion >= 38)) {
            db.execSQL("drop table if exists events_definitions;");
            db.execSQL(eventsDefinitionsTableSql);
        }
        if ((oldVersion < 39) && (newVersion >= 39)) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
        }
        if ((oldVersion < 40) && (newVersion >= 40)) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);

            db.execSQL("drop table if exists authorized_apps;");
            db.execSQL(authorizedAppsTableSql);
        }
        // From here on, many steps test only oldVersion. The constructor fixes newVersion at 83,
        // so this gives the same result as the paired checks above.
        if (oldVersion < 42) {
            db.execSQL("drop table if exists event_subsribers;");
            db.execSQL(eventSubsribersTableSql);
        }
        if (oldVersion < 43) {
            db.execSQL("drop table if exists table_steps_logging;");
            db.execSQL(tableStepsLoggingSql);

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
        // events_collection_log is created with a plain create, so this step relies on the table
        // not already existing for stored versions below 50.
        if ((oldVersion < 50) && (newVersion >= 50)) {
            db.execSQL(eventsCollectionLogTableSql);
        }
        if (oldVersion < 51) {
            db.execSQL("drop table if exists location_loging;");
            db.execSQL(locationLogingTableSql);
        }
        // Every stored version below 55 gets an empty nodes table from nodesTableSql here,
        // whatever the earlier steps did to it.
        if (oldVersion < 55) {
            db.execSQL("drop table if exists nodes;");
            db.execSQL(nodesTableSql);
        }
        if (oldVersion < 57) {
            db.execSQL("drop table if exists misc_events;");
            db.execSQL(miscEventsTableSql);
        }
        if (oldVersion < 59) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if (oldVersion < 60) {
            db.execSQL("drop table if exists subscriptions;");
            db.execSQL(subscriptionsTableSql);
        }
        if ((oldVersion < 61)) {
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
        // capabilities is created with a plain create here. For stored versions below 70, the
        // version 73 step then drops it and builds it again.
        if (oldVersion < 70) {
            db.execSQL(capabilitiesTableSql);
        }
        if (oldVersion < 71) {
            db.execSQL(runningModeTableSql);
        }
        if (oldVersion < 73) {
            db.execSQL("drop table if exists capabilities;");
            db.execSQL(capabilitiesTableSql);
        }
        // This step runs only for stored versions from 40 through 73, and it renames an existing
        // autorized_apps table to authorized_apps.
        if (oldVersion >= 40 && oldVersion < 74) {
            db.execSQL("ALTER TABLE autorized_apps RENAME TO authorized_apps");
        }
        if (oldVersion < 75) {
            db.execSQL("drop table if exists bluetooth_devices;");
            db.execSQL(bluetoothDevicesTableSql);
        }
        // events and logs, in the steps below, use plain creates, so each relies on its table not
        // being there yet for stored versions below 76 and 78.
        if (oldVersion < 76) {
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
            db.execSQL(geofencingTableSql);
        }
        if (oldVersion < 81) {
            db.execSQL("drop table if exists device_idle;");
            db.execSQL(deviceIdleTableSql);
        }
        // This is the last step and matches the version passed in the constructor. The debug log
        // under tag DB marks that it ran. A future version needs its own new step after this one.
        if (oldVersion < 83) {
            db.execSQL(geofencingTableSql);
            db.execSQL("drop table if exists device_idle;");
            db.execSQL(deviceIdleTableSql);
            Log.d("DB", "database updated");
        }
    }

    /**
     * Builds a map from each table name that sqlite_master reports to its row count from
     * DatabaseManager.getRowCount. The list also holds SQLite's own tables, such as
     * sqlite_sequence, which SQLite keeps whenever an AUTOINCREMENT table exists, so those appear
     * in the map as well.
     */
    public static HashMap<String, Long> getTableRowCounts(Context c) {
        HashMap<String, Long> tableRowCounts = new HashMap<String, Long>();
        Cursor tables = DatabaseManager.getInstance(c).rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // moveToFirst returns false on an empty result, and then an empty map is returned.
        if (tables.moveToFirst()) {
            while (!tables.isAfterLast()) {
                // The column index is looked up by name on each pass. A table that appears twice
                // would overwrite its earlier entry in the map.
                String tableName = tables.getString((tables.getColumnIndex("name")));
                tableRowCounts.put(tableName, DatabaseManager.getInstance(c).getRowCount(tableName));
                tables.moveToNext();
            }
        }
        // The cursor is closed only after the loop finishes reading every row.
        tables.close();
        return tableRowCounts;
    }

    /**
     * Goes through the same table list as getTableRowCounts but adds each count into a long
     * running total instead of keeping it per table. With three tables of 10, 0 and 5 rows the
     * result is 15, and with no tables it is 0.
     */
    public static long getTotalRowCount(Context c) {
        HashMap<String, Long> tableRowCounts = new HashMap<String, Long>();
        Cursor tables = DatabaseManager.getInstance(c).rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        long total = 0;
        if (tables.moveToFirst()) {
            while (!tables.isAfterLast()) {
                String tableName = tables.getString((tables.getColumnIndex("name")));
                total += DatabaseManager.getInstance(c).getRowCount(tableName);
                tables.moveToNext();
            }
        }
        // A failure while closing the cursor is logged under the getTotalRows() tag, and the total
        // that was already summed is still returned.
        try {
            tables.close();
        } catch (Exception e) {
            android.util.Log.e("getTotalRows()", e.toString());
        }
        return total;
    }

    /**
     * Asks each listed handler, in this fixed order, to clear its data if its priority equals the
     * one given. A table whose handler is not listed here is never cleared by this method.
     */
    public static void runHandlersWithPriority(Context c, BaseTableHandler.Priority priority) {
        runHandlerIfPriority(c, priority, RecognitionTableHandler.getInstance());
        runHandlerIfPriority(c, priority, EventSubscribersTableHandler.getInstance());
        runHandlerIfPriority(c, priority, AuthorizedAppsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, BluetoothDetectedTableHandler.getInstance());
        runHandlerIfPriority(c, priority, BluetoothDevicesTableHandler.getInstance());
        runHandlerIfPriority(c, priority, CapabilitiesTableHandler.getInstance());
        runHandlerIfPriority(c, priority, DeviceStateTableHandler.getInstance());
        runHandlerIfPriority(c, priority, EventDefinitionsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, EventsCollectionLogTableHandler.getInstance());
        runHandlerIfPriority(c, priority, EventsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, FeedbacksHistoryTableHandler.getInstance());
        runHandlerIfPriority(c, priority, GeofencesTableHandler.getInstance());
        runHandlerIfPriority(c, priority, LabelsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, LocationsLoggingTableHandler.getInstance());
        runHandlerIfPriority(c, priority, LogsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, MiscEventsTableHandler.getInstance());
        // This handler's getInstance takes the Context, unlike the other handlers listed.
        runHandlerIfPriority(c, priority, NotificationsHistoryTableHandler.getInstance(c));
        runHandlerIfPriority(c, priority, PendingCommandsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, RatatouilleEventsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, RatatouilleLoggingTableHandler.getInstance());
        runHandlerIfPriority(c, priority, RunningModeTableHandler.getInstance());
        runHandlerIfPriority(c, priority, StepsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, SubscriptionsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, VisibleAccessPointsTableHandler.getInstance());
        runHandlerIfPriority(c, priority, GeofencingTableHandler.getInstance());
    }

    private static void runHandlerIfPriority(Context c,
                                            BaseTableHandler.Priority priority,
                                            BaseTableHandler tableHandler) {
        // The priorities are compared with ==, so a handler is cleared only when getPriority
        // returns the very same value that was passed in.
        if (tableHandler.getPriority() == priority) {
            tableHandler.clearAll(c);
        }
    }
}
