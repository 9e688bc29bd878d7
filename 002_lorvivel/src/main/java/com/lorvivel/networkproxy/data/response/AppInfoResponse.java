/*
 * Parses app description JSON text into public fields, its permission list and its per-platform
 * entries, and looks up the entry named "android". String fields use optString, so missing keys
 * give "" rather than null. The permissions and platforms lists stay null when their arrays are
 * absent. A JSONException is printed and leaves the remaining fields at their defaults.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.core.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoResponse extends BaseResponseData {

	public String lorvivelId;
	public String name;
	public String imageUrl;
	public String description;
	public String organization;
	public String uid;
	public String href;
	public ArrayList<AppInfo> platforms;
	public ArrayList<Permission> permissions;
	
	/**
	 * resp must be JSON object text; the same string is also handed to the base class.
	 */
	public AppInfoResponse(String resp) {
		super(resp);

		try {
			JSONObject json = new JSONObject(resp);

			this.href = json.optString("href");
			this.lorvivelId = json.optString("lorvivelId");
			this.imageUrl = json.optString("imageUrl");
			this.uid = json.optString("uid");
			this.name = json.optString("name");
			this.description = json.optString("description");
			this.organization = json.optString("organization");
			
			JSONArray permissionsJa = json.optJSONArray("permissions");

			if (permissionsJa != null) {
				permissions = new ArrayList<Permission>();
				for (int i=0; i<permissionsJa.length(); i++)
					permissions.add(Permission.fromJson(permissionsJa.getJSONObject(i)));
			}

			JSONArray platformsJa = json.optJSONArray("platforms");
			if (platformsJa != null) {
				platforms = new ArrayList<AppInfo>();
				for (int i=0; i<platformsJa.length(); i++)
					platforms.add(new AppInfo(platformsJa.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the packageName of the first platform whose name equals "android" ignoring case;
	 * e.g. with [{name:"iOS"}, {name:"Android"}] the second entry is used. Returns null when
	 * platforms is null, empty or has no match.
	 */
	public String getAndroidUrl() {
		AppInfo info;
		
		if (platforms != null && !platforms.isEmpty()) {
			for (int i = 0; i < platforms.size(); i++) {
				info = platforms.get(i);
	
				if ("android".equalsIgnoreCase(info.name))
					return info.packageName;
			}
		}
		
		return null;
	}
	
	/**
	 * Same lookup as getAndroidUrl, but returns the matching entry's componentName.
	 */
	public String getAndroidPackage() {
		AppInfo info;
		
		if (platforms != null && !platforms.isEmpty()) {
			for (int i = 0; i < platforms.size(); i++) {
				info = platforms.get(i);
	
				if ("android".equalsIgnoreCase(info.name))
					return info.componentName;
			}
		}
		
		return null;
	}
}
