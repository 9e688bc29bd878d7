/*
 * Maps a contact between this in-memory form and a JSON object in which phones, emails and names
 * sit under a nested details object, with type beside it. fromJson and toJson use the same keys,
 * so a parsed contact serializes back to the same shape.
 */
package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactDetails {
	public ArrayList<EmailEntry> emailEntries;
	public String firstName;
	public ArrayList<PhoneNumber> phoneEntries;
	public String lastName;
	public String type;

	public ContactDetails() {
		super();
		this.emailEntries = new ArrayList<EmailEntry>();
		this.phoneEntries = new ArrayList<PhoneNumber>();
		// Default type, kept when fromJson cannot read the details object. A successful parse
		// replaces it with the JSON type, or with empty text when that key is absent.
		this.type = "android_contacts";
	}

	public static ContactDetails fromJson(JSONObject json) {
		ContactDetails contact = new ContactDetails();
		try {
			// A missing details object throws here and leaves the contact with its empty lists,
			// null names and default type.
			JSONObject details = json.getJSONObject("details");

			JSONArray phones = details.optJSONArray("phones");
			ArrayList<PhoneNumber> phoneList = new ArrayList<>();

			if (phones != null) {
				int i;
				for (i = 0; i < phones.length(); ++i) {
					// Each item has its own try, so an element that is not an object is skipped
					// and the rest of the array is still read.
					try {
                        JSONObject phoneJson = phones.getJSONObject(i);

						PhoneNumber phone = new PhoneNumber();
						// Missing keys leave phone, type and normalized phone null, and primary
						// false.
						phone.phone = phoneJson.optString("phone", null);
						phone.type = phoneJson.optString("type", null);
						phone.normalizedPhone = phoneJson.optString("normalized_phone", null);
						phone.primary = phoneJson.optBoolean("primary", false);
						phoneList.add(phone);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			contact.phoneEntries = phoneList;

			ArrayList<EmailEntry> emailList = new ArrayList<>();

			JSONArray emails = details.optJSONArray("emails");
			if (emails != null) {
				int i;
				for (i = 0; i < emails.length(); ++i) {
					try {
                        JSONObject emailJson = emails.getJSONObject(i);
						EmailEntry email = new EmailEntry();
						email.address = emailJson.optString("address", null);
						email.type = emailJson.optString("type", null);
						emailList.add(email);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			contact.emailEntries = emailList;
			contact.firstName = details.optString("first_name", null);
			contact.lastName = details.optString("last_name", null);
			contact.type = json.optString("type");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return contact;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONObject details = new JSONObject();
		try {
			JSONArray phones = new JSONArray();
			for (PhoneNumber phone : this.phoneEntries) {
				phones.put(phone.toJson());
			}
			details.put("phones", phones);
			JSONArray emails = new JSONArray();
			for (EmailEntry email : this.emailEntries) {
				emails.put(email.toJson());
			}
			details.put("emails", emails);
			// Android's JSONObject.put drops the key when the value is null, so names that were
			// never set are left out.
			details.put("first_name", this.firstName);
			details.put("last_name", this.lastName);
			json.put("details", details);
			json.put("type", this.type);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
