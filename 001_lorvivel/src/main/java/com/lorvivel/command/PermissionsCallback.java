/*
 * Receives the result of the app metadata request that PermissionsFragment enqueues when its view
 * is created. On success it clears the busy state and stores the app's name, id, image, package,
 * component and permissions in the fragment's session. It shows the permissions only when the host
 * package equals the package the server returned, or equals one fixed package name. Otherwise it
 * logs how to correct the registered package name and sets session status 6. A failed request sets
 * status 2.
 */
package com.lorvivel.command;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.BaseResponseData;

final class PermissionsCallback implements RequestCallback {
    final PermissionsFragment fragment;

    PermissionsCallback(PermissionsFragment permissionsFragment) {
        this.fragment = permissionsFragment;
    }

    @Override
    public final void onResultSuccess(BaseResponseData baseResponseData, Object obj) {
        Logger.log(this.fragment.getContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "PermissionsFragment", "getApplicationMetadata()", "SUCCESS");
        this.fragment.setBusy(false);
        AppInfoResponse appInfoResponse = (AppInfoResponse) baseResponseData;
        // The busy indicator is cleared before this check, so a fragment whose session or activity
        // is gone is left idle and the session is not touched.
        if (this.fragment.session == null || this.fragment.getActivity() == null) {
            return;
        }
        this.fragment.session.setAuthorizedApp(new AuthorizedAppData(appInfoResponse.name, this.fragment.appId, appInfoResponse.imageUrl, appInfoResponse.getAndroidPackageName(), appInfoResponse.getAndroidComponentName(), appInfoResponse.permissions));
        // The authorized app is already stored in the session even when this check fails and
        // status 6 is set.
        if (this.fragment.getActivity().getPackageName().equals(appInfoResponse.getAndroidPackageName()) || "com.lorvivel.weave".equals(this.fragment.getActivity().getPackageName())) {
            this.fragment.showPermissions(this.fragment.session.getAuthorizedApp().mPermissions);
            return;
        }
        StringBuilder stringBuilder = new StringBuilder("Can't authenticate with ExampleCo since the current package name : '");
        stringBuilder.append(this.fragment.getActivity().getPackageName());
        stringBuilder.append("' does NOT match the package you've specified on the exampleco dev site : '");
        stringBuilder.append(appInfoResponse.getAndroidPackageName());
        stringBuilder.append("'.    Go to https://dev.exampleco.example/console/apps, to your application, and change 'Application Package Name' under 'TECH INFO' to : '");
        stringBuilder.append(this.fragment.getActivity().getPackageName());
        stringBuilder.append("'");
        Logger.log(this.fragment.getContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "PermissionsFragment", "getApplicationMetadata()", stringBuilder.toString());
        this.fragment.session.setStatus(6);
    }

    @Override
    public final void onResultError(String str, Object obj) {
        StringBuilder stringBuilder = new StringBuilder("FAILED: ");
        stringBuilder.append(str);
        Logger.log(this.fragment.getContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "PermissionsFragment", "getApplicationMetadata()", stringBuilder.toString());
        this.fragment.setBusy(false);
        // The busy indicator is cleared either way, but status 2 is set only when a session
        // exists.
        if (this.fragment.session != null) {
            this.fragment.session.setStatus(2);
        }
    }
}
