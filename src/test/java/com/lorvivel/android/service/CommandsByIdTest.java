package com.lorvivel.android.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The signed-in setup of the command-by-id tests (one test a class: the SDK's singletons keep the first Application). */
public abstract class CommandsByIdTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final LorvivelServer server = new LorvivelServer();
    protected SignedInApp signedIn;
    protected NetworkInfo network;

    @Before
    public void signIn() throws Exception {
        signedIn = SignedInApp.start(app, server, null);
        // A device has an id; the registrations are kept under it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    protected ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected boolean registered(String code) throws Exception {
        return String.valueOf(server.getUser(signedIn.userId).optJSONObject("pushRegistrations")).contains(code);
    }

    protected static Intent command(int id) {
        return new Intent().putExtra("com.lorvivel.android.EXTRA_COMMAND", id);
    }
}
