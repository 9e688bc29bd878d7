package com.lorvivel.command;

import android.content.Context;

/**
 * Aggregates all the parameters needed to perform a valid request. 
 */
public final class RequestParams
{
	public Context context;
	/**
	 * TokenApiRequest uses this as a preferences key that selects a stored token.
	 */
	public String accessToken;
	public String path;
	public int method;
	public RequestCallback listener;
	public Object requestData;
	
	public RequestParams(Context context, String pathUrl, int method, Object requestData, RequestCallback listener)
	{
		this.context = context;
		this.path = pathUrl;
		this.method = method;
		this.listener = listener;
		this.requestData = requestData;
	}
	
	public RequestParams(Context context, String accessToken, String pathUrl, int method, RequestCallback listener)
	{
		this(context, pathUrl, method, null, listener);
		this.accessToken = accessToken;
	}
	
	public RequestParams(Context context, String pathUrl, int method, RequestCallback listener)
	{
		this(context, pathUrl, method, null, listener);
	}
	
	/**
	 * Changes this instance in place and returns it, so each request constructor extends the
	 * caller's params. A null path becomes just the extra.
	 */
	public final RequestParams appendPath(String extra)
	{
		path = path == null ? extra : path + extra;
		return this;
	}
}
