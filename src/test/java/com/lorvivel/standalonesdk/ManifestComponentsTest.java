package com.lorvivel.standalonesdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.server.AndroidKeyStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every component the manifest declares is a built class of its kind and is created as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestComponentsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredComponentStarts() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                | PackageManager.MATCH_DISABLED_COMPONENTS);
        List<String> failed = new ArrayList<>();
        List<ComponentInfo> all = new ArrayList<>();
        for (ComponentInfo[] kind : new ComponentInfo[][] {info.activities, info.services, info.receivers, info.providers}) {
            for (ComponentInfo component : kind) {
                all.add(component);
            }
        }
        for (ComponentInfo component : all) {
            try {
                Class<?> type = Class.forName(component.name);
                if (Activity.class.isAssignableFrom(type)) {
                    // The program starts each screen with its extras; the pickers with a selection.
                    Intent intent = new Intent(app, type).putExtra("com.lorvivel.android.PICKERS_SELECTION",
                            Consts.PickersSelection.Places.ordinal());
                    Robolectric.buildActivity((Class<? extends Activity>) type, intent).create();
                } else if (Service.class.isAssignableFrom(type)) {
                    Robolectric.buildService((Class<? extends Service>) type).create();
                } else if (ContentProvider.class.isAssignableFrom(type)) {
                    Robolectric.buildContentProvider((Class<? extends ContentProvider>) type)
                            .create(((ProviderInfo) component).authority);
                } else {
                    type.getConstructor().newInstance();
                }
            } catch (Throwable e) {
                failed.add(component.name + ": " + e);
            }
        }
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
