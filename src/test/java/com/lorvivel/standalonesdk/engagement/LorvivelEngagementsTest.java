package com.lorvivel.standalonesdk.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.command.ForegroundDetector;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.SyncManager;
import com.lorvivel.command.UserSession;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.events.LorvivelPushCommandFactory;
import com.lorvivel.testing.SignedInApp;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engagements tagged, recorded, uploaded; user attributes uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelEngagementsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private String userId;

    /** Signed in, with engagements and user attributes switched on in the preferences the server serves. */
    @Before
    public void setUp() throws Exception {
        server.setPreference("engagement_enabled", true);
        server.setPreference("braze_enabled", true);
        // Robolectric keeps static singletons between tests: a sync an earlier test left running (its answer was
        // due on that test's main looper) would keep this test's sync of that type from starting.
        Field instance = SyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SignedInApp.signIn(app, server);
        userId = UserSession.getInstance(app).getLorvivelId();
        SyncManager.getInstance().startSync(app, true, SyncSource.NotDefined, SyncType.GENERAL_COMMANDS);
        assertTrue(SignedInApp.idleUntil(() -> UserSession.getInstance(app).isEngagementEnabled()));
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    /** The stored engagements as "type feature_name action value" (type is the LorvivelEngagementType ordinal). */
    private String stored() {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = DatabaseHelper.getInstance(app).query("lorvivel_engagements", null, null, null, null, "_id", null);
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(cursor.getColumnIndex("type"))).append(' ')
                    .append(cursor.getString(cursor.getColumnIndex("feature_name"))).append(' ')
                    .append(cursor.getString(cursor.getColumnIndex("action"))).append(' ')
                    .append(cursor.getString(cursor.getColumnIndex("value"))).append(';');
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void aFeatureEngagementIsStored() {
        assertEquals(0, LorvivelEngagements.tagEngagementFeature(app, "share_button", "k1", EngagementFeatureAction.OPT_OUT, "3"));
        assertEquals("1 share_button opt_out 3;", stored());
    }

    @Test
    public void anAttemptIsStored() {
        assertEquals(0, LorvivelEngagements.tagEngagementAttempt(app, "upgrade-flow", "k2", null));
        assertEquals("0 upgrade-flow null null;", stored());
    }

    @Test
    public void refusedNamesAndValuesAreNotStored() {
        assertEquals(-3, LorvivelEngagements.tagEngagementAttempt(app, "a.b", null, null));
        assertEquals(-3, LorvivelEngagements.tagEngagementFeature(app, String.join("", Collections.nCopies(33, "a")), null,
                EngagementFeatureAction.SUCCESS, null));
        assertEquals(-4, LorvivelEngagements.tagEngagementFeature(app, "share", null, EngagementFeatureAction.CLOSE,
                String.join("", Collections.nCopies(33, "v"))));
        assertEquals("", stored());
    }

    @Test
    public void userAttributesAreUploadedOnTheSilentPush() throws Exception {
        EngagementPlatformAdapter.setEngagementAttribute(app, new EngagementUserAttribute.Builder()
                .setParam("plan", "gold").inc("visits", 2).build());
        LorvivelPushCommandFactory.getInstance().isLorvivelPush(app,
                Collections.singletonMap("pushType", "lorvivel_data_collection"), null);
        assertTrue(SignedInApp.idleUntil(() -> server.getUser(userId).getJSONObject("attributes").has("plan")));
        assertEquals("gold", server.getUser(userId).getJSONObject("attributes").getString("plan"));
    }

    @Test
    public void sessionsAndHostPushesAreRecordedAndUploaded() throws Exception {
        assertFalse(LorvivelPushCommandFactory.getInstance().isLorvivelPush(app,
                Collections.singletonMap("pushType", "chat"), null));
        // The callback Android makes as the host's first screen comes up (the client registered the detector on
        // the Application of the class's first test: Robolectric keeps the singleton).
        ForegroundDetector.getInstance(app).onActivityResumed(Robolectric.buildActivity(Activity.class).get());
        assertTrue(SignedInApp.idleUntil(() -> server.getUploads(userId, "user_engagements").length() == 2 && stored().isEmpty()));
        JSONArray uploaded = server.getUploads(userId, "user_engagements");
        assertEquals("session push", uploaded.getJSONObject(0).getString("type") + " "
                + uploaded.getJSONObject(1).getString("type"));
    }
}
