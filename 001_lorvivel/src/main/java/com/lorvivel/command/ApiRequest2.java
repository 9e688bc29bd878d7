package com.lorvivel.command;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley JSON request that adds client, device and session headers and can gzip its body.
 */
public class ApiRequest2 extends JsonObjectRequest {

    private int retryCount = 0;
    protected UserSession session;
    private String requestId;
    public boolean gzipEnabled = false;
    private String authToken;
    private Map<String, String> headers = new HashMap<String, String>(30);
    public String syncSource;
    public int chunkNumber = 1;

    public ApiRequest2(final UserSession session, final int method, final String url, final JSONObject jsonRequest, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) throws OutOfMemoryError {
        super(method, url, jsonRequest, listener, errorListener);
        this.session = session;
        // 32 hex characters, created once per request object, so Volley's own retries send the
        // same id.
        requestId = UUID.randomUUID().toString().replace("-", "");
        applyRetryPolicy();
    }

    /**
     * retryCount is a caller-side attempt count sent as X-Retry. It is separate from Volley's own
     * count, which goes in X-Volley-Retry.
     */
    public ApiRequest2(final UserSession session, final int method, final String url, final JSONObject jsonRequest, final int retryCount, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) throws OutOfMemoryError {
        super(method, url, jsonRequest, listener, errorListener);
        this.session = session;
        this.retryCount = retryCount;
        requestId = UUID.randomUUID().toString().replace("-", "");
        applyRetryPolicy();
    }

    /**
     * A non-null authToken is used in place of the session's access token.
     */
    public ApiRequest2(final UserSession session, final int method, final String url, final JSONObject jsonRequest, final String authToken, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.session = session;
        this.authToken = authToken;
        requestId = UUID.randomUUID().toString().replace("-", "");
        applyRetryPolicy();
    }

    public ApiRequest2(final RequestParams requestParams, final String authToken, final JSONObject jsonRequest, final Response.Listener listener, final Response.ErrorListener errorListener) {
        this(UserSession.getInstance(requestParams.context), requestParams.method, requestParams.path, jsonRequest, authToken, listener, errorListener);
    }

    /**
     * Uses a 60000 ms first timeout, one retry and backoff multiplier 1. Volley adds timeout times
     * multiplier on a retry, so the retry waits 120000 ms, giving about 180 s in the worst case.
     */
    private void applyRetryPolicy() {
        final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, 1, 1);
        setRetryPolicy(retryPolicy);
    }

    /**
     * The charset comes from the Content-Type header. An empty body also fails to parse and yields
     * the headers. status_code is added in both branches and overwrites any key of that name in
     * the body.
     */
    @Override
    protected final Response<JSONObject> parseNetworkResponse(final NetworkResponse response) {
        try {
            final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (final JSONException e) {
                // Body is not JSON: return the response headers instead.
                jsonObject = new JSONObject();
                final Set<Map.Entry<String, String>> headerEntries = response.headers.entrySet();
                for (final Map.Entry<String, String> headerEntry : headerEntries) {
                    jsonObject.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }

            jsonObject.put("status_code", response.statusCode);

            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * The map is a field that is only ever added to, so entries from setDataFormatVersion and from
     * earlier calls persist. Volley calls this on each attempt, which refreshes values such as the
     * timestamp and the retry count.
     */
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {

        headers.put("Connection", "close");

        final String appVersionName = NetworkUtils.getAppVersionName(session.getContext());

        headers.put("X-App-Version", appVersionName);

        headers.put("X-Lorvivel-Sdk-Version", "5.3.1.4(MDX)");

        headers.put("X-Lorvivel-Ratatouille-Version", RatatouilleTracker.getInstance(session.getContext()).getVersion());

        headers.put("X-Lorvivel-Google-Play-Installed", LorvivelController.getInstance().isPlayServicesAvailable(session.getContext()) ? "1" : "0");

        final String timezone = TimeZone.getDefault().getID();

        headers.put("Timezone", timezone);

        headers.put("X-Lorvivel-Timestamp", String.valueOf(System.currentTimeMillis()));

        final String androidId = Settings.Secure.getString(session.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The device id header is sent only when ANDROID_ID is non-empty.
        if (!TextUtils.isEmpty(androidId)) {

            final String prefixedAndroidId = "Android_" + androidId;

            headers.put("X-Lorvivel-Device-Id", prefixedAndroidId);
        }

        // With no token from either source, no Authorization header is sent.
        final String accessToken = this.authToken != null ? this.authToken : session.getAccessToken();

        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        }

        if (requestId != null) {
            headers.put("X-Lorvivel-Request-Id", requestId);
        }

        if (gzipEnabled) {
            headers.put("Content-Encoding", "gzip");
        }

        headers.put("X-Android-Api-Level", String.valueOf(android.os.Build.VERSION.SDK_INT));

        if (!TextUtils.isEmpty(Build.MANUFACTURER)) {
            headers.put("X-Device-Manufacturer", Build.MANUFACTURER);
        }

        if (!TextUtils.isEmpty(Build.MODEL)) {
            headers.put("X-Device-Model", Build.MODEL);
        }

        if (!TextUtils.isEmpty(Build.BRAND)) {
            headers.put("X-Device-Brand", Build.BRAND);
        }

        final boolean isConnectedToWifi = NetworkUtils.isConnectedToRouter2(session.getContext());

        headers.put("X-Wifi-Connected", String.valueOf(NetworkUtils.isConnectedToRouter2(session.getContext())));

        final Context context = session.getContext();

        // -127 is kept when Wi-Fi info is unavailable. The strength header is sent only while on
        // Wi-Fi.
        int wifiRssi = -127;

        // True only when a network is available and mobile data is enabled.
        final boolean isMobileDataConnected = NetworkUtils.isNetworkAvailable2(context) && NetworkUtils.isMobileDataEnabled(context);

        if (isConnectedToWifi) {
            final WifiManager wifiManager = (WifiManager) session.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                wifiRssi = wifiManager.getConnectionInfo().getRssi();
            }

            headers.put("X-Wifi-Signal-Strength", String.valueOf(wifiRssi));
        }

        headers.put("X-Mobile-Data-Connected", String.valueOf(isMobileDataConnected));

        headers.put("X-Retry", String.valueOf(retryCount));

        headers.put("X-Lorvivel-Operating-System", "android");

        final RetryPolicy retryPolicy = getRetryPolicy();
        if (retryPolicy != null) {
            final String volleyRetriesString = String.valueOf(retryPolicy.getCurrentRetryCount());
            if (!TextUtils.isEmpty(volleyRetriesString)) {
                headers.put("X-Volley-Retry", volleyRetriesString);
            }
        }

        if (!TextUtils.isEmpty(syncSource)) {
            headers.put("X-Lorvivel-SyncSource", syncSource);
        }

        headers.put("X-Lorvivel-Chunk-Number", String.valueOf(chunkNumber));

        // Only fine location counts, so coarse permission alone reports "disabled".
        final int fineLocPermissionCheck = ActivityCompat.checkSelfPermission(session.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        final boolean isLocationPermissionEnabled = fineLocPermissionCheck == PackageManager.PERMISSION_GRANTED;

        headers.put("X-Lorvivel-Location-Permission", isLocationPermissionEnabled ? "enabled" : "disabled");

        return headers;
    }

    /**
     * Stored in the shared header map, so it must be set before the request is sent.
     */
    public final void setDataFormatVersion(final String dataFormatVersion) {

        headers.put("x-lorvivel-data-format-version", dataFormatVersion);
    }

    /**
     * Compresses the JSON body when gzipEnabled is set. getHeaders reads the same flag for
     * Content-Encoding, so the flag must not change once the request is queued. A null body stays
     * null, and a compression failure returns null.
     */
    @Override
    public final byte[] getBody() {

        if (gzipEnabled) {
            final byte[] body = super.getBody();

            if (body == null) {
                return null;
            }

            try {
                if (gzipEnabled) {
                    // Sized to the uncompressed length as a starting capacity.
                    final ByteArrayOutputStream outstr = new ByteArrayOutputStream(body.length);
                    final GZIPOutputStream gzip = new GZIPOutputStream(outstr);
                    gzip.write(body);
                    gzip.close();
                    final byte[] compressedBody = outstr.toByteArray();
                    outstr.close();
                    return compressedBody;
                }
            } catch (final Exception uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                return null;
            }

            return body;
        }

        return super.getBody();
    }

    public ApiRequest2(final SettingsStore settings, final int method, final String url, final JSONObject jsonRequest, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        this(UserSession.getInstance(settings.getContext()), method, url, jsonRequest, listener, errorListener);
    }

    public ApiRequest2(final SettingsStore settings, final int method, final String url, final JSONObject jsonRequest, final int retryCount, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        this(UserSession.getInstance(settings.getContext()), method, url, jsonRequest, retryCount, listener, errorListener);
    }

    public ApiRequest2(final SettingsStore settings, final int method, final String url, final JSONObject jsonRequest, final String authToken, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        this(UserSession.getInstance(settings.getContext()), method, url, jsonRequest, authToken, listener, errorListener);
    }

    public final void setSyncSource(final String syncSource) {
        this.syncSource = syncSource;
    }

    public final void setChunkNumber(final int chunkNumber) {
        this.chunkNumber = chunkNumber;
    }

    // Sync uploads are sent gzipped, as NetworkRequestWrapper.sendSyncRequest sends them.
    public final void setSyncRequest(final boolean syncRequest) {
        this.gzipEnabled = syncRequest;
    }
}
