package com.lorvivel.testing;

import android.app.Application;

import com.lorvivel.command.LorvivelController;
import com.lorvivel.server.LorvivelServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test of the sync and upload jobs: the host app signed in (its receiver com.host.EventReceiver), logged out after. */
public abstract class SignedInTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LorvivelServer server = new LorvivelServer();
    protected SignedInApp user;

    @Before
    public void signIn() throws Exception {
        user = SignedInApp.start(app, server, "com.host.EventReceiver");
    }

    @After
    public void signOut() {
        LorvivelController.logout2(app);
        server.stop();
    }
}
