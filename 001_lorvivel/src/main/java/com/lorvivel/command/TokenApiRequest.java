package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A base implementation of a request that requires an access token. 
 */
public abstract class TokenApiRequest extends ApiRequest<JsonPayload>
{
	public TokenApiRequest(RequestParams config)
	{
		super(config);
	}
	
	/**
	 * Token based requests don't have a body.
	 */
	@Override
	protected final JSONObject getBody(JsonPayload data)
	{
		return null;
	}
	
	/**
	 * config.accessToken is a preferences key, not a token. Its stored value is used when
	 * non-empty; otherwise the default stored access token is returned.
	 */
	public final String getAccessToken()
	{
		String token = null;
		String key;
		if(!TextUtils.isEmpty(key = config.accessToken))
		{
			token = UserSession.getInstance(config.context).getStoredValue(key);
		}

		if(!TextUtils.isEmpty(token))
		{
			return token;
		}

		return UserSession.getInstance(config.context).getAccessToken();
	}
}
