package com.lorvivel.command;

import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the permissions from the public application API request
 */
public final class PermissionsResponseHandler extends BaseResponseHandler
{
	public PermissionsResponseHandler(RequestCallback requestListener, Object requestData)
	{
		super(requestListener, requestData);
	}
	
	/**
	 * Builds the app info from the response text, then attaches the parsed permissions. Any
	 * exception is reported as error code 1.
	 */
	@Override
	public final void onResponse(Object response)
	{
		try
		{
			AppInfoResponse result = new AppInfoResponse(response.toString());
			
			// A missing or empty platform list is reported as error code 10, never as success.
			if(result.platforms == null || result.platforms.isEmpty())
			{
				// We mimic an error if no platform is returned. 
				notifyError(SDKUtils.errorCodeToString(10));
				return;
			}
			
			JSONObject jsonObject = (JSONObject) response;
			JSONArray permissions = jsonObject.optJSONArray("permissions");

			ArrayList<Permission> permissionList = new ArrayList<>();
			for(int i = 0; i < permissions.length(); i++)
			{
				// A malformed entry is skipped, so the remaining permissions are still delivered.
				try
				{
					JSONObject permission = permissions.getJSONObject(i);
					permissionList.add(Permission.fromJson(permission));
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			result.permissions = permissionList;
			notifySuccess(result);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			notifyError(SDKUtils.errorCodeToString(1));
		}
	}
}
