/*
 * Upload request that reuses the parent's file body and headers but declares the content type
 * application/zip and judges the reply by status code only.
 */
package com.lorvivel.core;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipUploadRequest extends MultipartUploadRequest {

	public ZipUploadRequest(PreferencesManager authSession, String url,
			String path, Response.ErrorListener errorListener,
			Response.Listener<JSONObject> listener) {
		super(authSession, url, path, errorListener, listener);

	}

	@Override
	public String getBodyContentType() {
		return "application/zip";
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		// A 200 reply becomes a fixed success object whatever its body. Any other status becomes a
		// VolleyError naming the code.
		if (response.statusCode == 200) {
			try {
				return Response.success(new JSONObject(
						"{\"returnVal\" : \"success\"}"),
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return Response.error(new VolleyError(
				"Log file upload returned statusCode = "
						+ response.statusCode));
	}

}
