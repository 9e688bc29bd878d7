/*
 * Describes one device capability that is read from and written to JSON. Equality compares only
 * the name, and it also matches a plain name string.
 */
package com.lorvivel.resources.device;

import org.json.JSONException;
import org.json.JSONObject;

public class Capability {
	public Capability(String lorvivelId, String capabilityName,
			String displayName, String description, String imageUrl) {
		super();
		this.lorvivelId = lorvivelId;
		this.name = capabilityName;
		this.displayName = displayName;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public Capability() {
	}

	public String getLorvivelId() {
		return lorvivelId;
	}

	public String getDisplayName() {
		return displayName;
	}

	private String name;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	private String lorvivelId;
	private String displayName;
	private String description;
	private String imageUrl;

	/**
	 * Returns null if lorvivelId, displayName, name or description is missing or null. The image is
	 * optional and read from the nested image.image.url path, or from a plain url string under image.
	 */
	public static Capability fromJson(JSONObject object) {
		Capability capability = new Capability();
		try {
			capability.lorvivelId = object.getString("lorvivelId");
			capability.displayName = object.getString("displayName");
			capability.name = object.getString("name");
			capability.description = object.getString("description");
			if (object.has("image")) {
				JSONObject image = object.optJSONObject("image");
				if (image != null) {
					// An image object without a nested image object throws here, so the whole
					// capability is rejected; a missing url gives an empty string.
					capability.imageUrl = image.getJSONObject("image").optString("url");
				} else {
					capability.imageUrl = object.getString("image");
				}
			}
			return capability;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("lorvivelId", this.lorvivelId);
			object.put("displayName", this.displayName);
			object.put("name", this.name);
			object.put("description", this.description);
			// The URL is written back as a flat image string, which fromJson reads through its
			// non-object branch, so a round trip keeps it.
			object.put("image", this.imageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null) {
			return false;
		}
		if(obj instanceof Capability) {
			// Only names are compared, so capabilities with different ids but the same name are
			// equal.
			return name.equals(((Capability)obj).name);
		}else if(obj instanceof String) {
			return name.equals(obj);
		}
		return false;
	}
}
