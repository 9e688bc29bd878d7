package com.lorvivel.command;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * A core implementation of a network request. Fully defines a valid request. Responsible for performing the network operation and returning the request result.
 */
public abstract class ApiRequest<T extends JsonPayload>
{
	public RequestParams config;

	/**
	 * Both enqueue and execute call this with a null tag.
	 */
	protected abstract VolleyRequestBuilder buildRequest(Object tag);
	
	public ApiRequest(RequestParams config)
	{
		this.config = config;
	}

	public final void enqueue()
	{
		VolleyRequestBuilder requestBuilder = buildRequest(null);
		NetworkRequestWrapper.enqueue(config.context.getApplicationContext(), requestBuilder);
	}
	
	public final JSONObject execute()
	{
		VolleyRequestBuilder requestBuilder = buildRequest(null);
		return NetworkRequestWrapper.executeBlocking(config.context.getApplicationContext(), requestBuilder);
	}

	/**
	 * Subclasses that send no body override this to return null.
	 */
	protected JSONObject getBody(T data)
	{
		return data.toJson();
	}

	/**
	 * Form-encodes as UTF-8, so "a b/c" becomes "a+b%2Fc". If UTF-8 were unsupported, the raw
	 * string is returned.
	 */
	public static String urlEncode(String data)
	{
		try
		{
			return URLEncoder.encode(data, "utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * As enqueue, with a tag, so that the queue's cancelAll(tag) reaches the request.
	 */
	public final void enqueue(Object tag)
	{
		NetworkRequestWrapper.enqueue(config.context.getApplicationContext(), buildRequest(tag));
	}
}
