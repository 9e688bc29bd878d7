/*
 * Volley POST request that uploads one file, read from a path, as a single multipart/form-data
 * part and parses the reply as a JSON object. The constructor only records the path; the file is
 * read each time getBody runs. The random boundary chosen per instance ties getBodyContentType to
 * the body's delimiter lines. getHeaders adds an app-name header and, when the session holds an
 * access token, a Bearer Authorization header. A parsed reply reaches the listener through
 * deliverResponse and notifyResponse.
 */
package com.lorvivel.core;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartUploadRequest extends Request<JSONObject> {
	private PreferencesManager mAuthSession;
	private final Response.Listener<JSONObject> mListener;
	private final File mFile;
	private final String boundary = UUID.randomUUID().toString();

	public MultipartUploadRequest(PreferencesManager authSession, String url,
			String path, Response.ErrorListener errorListener,
			Response.Listener<JSONObject> listener) {
		super(Method.POST, url, errorListener);
		// Allows 180000 ms (three minutes) per attempt and one retry, with a backoff multiplier of
		// 1 so the timeout does not grow between attempts.
		setRetryPolicy(new DefaultRetryPolicy(/* timeout = */180000,
				/* retries = */1, /* backoff = */1f));
		mAuthSession = authSession;
		mListener = listener;
		mFile = new File(path);
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] fileBytes = new byte[(int) mFile.length()];
		FileInputStream fis;
		try {
			fis = new FileInputStream(mFile);
			fis.read(fileBytes);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			final String twoHyphens = "--";
			final String lineEnd = "\r\n";
			// Layout: --boundary and CRLF, then the Content-Disposition, Content-Type and
			// Content-Transfer-Encoding lines each ending in CRLF, a blank line, the raw file
			// bytes, CRLF, and finally --boundary-- to close the body.
			os.write((twoHyphens + boundary).getBytes());
			os.write(lineEnd.getBytes());
			os.write(String.format(
					"Content-Disposition: form-data; name=\"file\"; filename=\""
							+ mFile.getName() + "\"").getBytes());
			os.write(lineEnd.getBytes());
			os.write("Content-Type: application/octet-stream".getBytes());
			os.write(lineEnd.getBytes());
			os.write("Content-Transfer-Encoding: binary".getBytes());
			os.write(lineEnd.getBytes());
			os.write(lineEnd.getBytes());
			os.write(fileBytes);
			os.write(lineEnd.getBytes());
			os.write((twoHyphens + boundary + twoHyphens).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Lorvivel-App", NetworkUtils.getAppName(mAuthSession.getContext()));
		String accessToken = mAuthSession.getAccessToken();
		if (accessToken != null) {
			headers.put("Authorization", "Bearer " + accessToken);
		}
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {
		try {
			// Decodes with the charset named in the response headers. An unknown charset, or a
			// body that is not a JSON object, becomes a ParseError.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	protected void notifyResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		notifyResponse(response);
	}

}
