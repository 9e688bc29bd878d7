/*
 * Holds a contact's name, phone numbers and email addresses, and converts it to and from JSON
 * shaped as {"details": {...}, "type": ...}. toJson builds the details object from each
 * PhoneNumber and EmailAddress toJson. fromJson unwraps "details" and hands it to parseInto, which
 * rebuilds both lists through their fromJson factories. Node2 keeps one of these in its
 * contactDetails field under the contact_details key.
 */
package com.lorvivel.android.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetails {
    public ArrayList<EmailAddress> emails = new ArrayList<EmailAddress>();
    public ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
    public String firstName;
    public String lastName;
    /**
     * Default type. fromJson overwrites it with the JSON "type", which is "" when that key is
     * missing. It keeps this default when "details" is missing, because the throw skips that
     * assignment.
     */
    public String type = "android_contacts";

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject details = new JSONObject();
        try {
            JSONArray phonesJsonArray = new JSONArray();
            for(PhoneNumber p : phones) {
                phonesJsonArray.put(p.toJson());
            }
            details.put("phones", phonesJsonArray);

            JSONArray emailJsonArray = new JSONArray();
            for(EmailAddress e : emails) {
                emailJsonArray.put(e.toJson());
            }
            details.put("emails", emailJsonArray);
            // A null name removes the key instead of writing null, because JSONObject.put drops a
            // null value. A contact with no first name therefore has no first_name field.
            details.put("first_name", firstName);
            details.put("last_name", lastName);

            jsonObject.put("details", details);
            jsonObject.put("type", type);

        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static ContactDetails fromJson(JSONObject json) {
        ContactDetails contStruct = new ContactDetails();
        try {
            // getJSONObject throws when "details" is missing or is not an object, and the catch
            // then returns a contact with empty lists and null names.
            JSONObject details = json.getJSONObject("details");
            parseInto(details, contStruct);

            contStruct.type = json.optString("type");
        } catch(final JSONException e) {
            e.printStackTrace();
        }
        return contStruct;
    }

    /**
     * Replaces both lists outright, so earlier entries are lost, and details must be non-null.
     * Each array element is parsed in its own try, so a non-object element is skipped while the
     * rest are kept; for example, phones [{...}, 5, {...}] yield two PhoneNumbers.
     */
    public static void parseInto(JSONObject details, ContactDetails contStruct) {

        JSONArray phonesJson = details.optJSONArray("phones");
        // phones
        contStruct.phones = new ArrayList<PhoneNumber>();
        if (phonesJson != null) {
            for (int i = 0; i < phonesJson.length(); i++) {
                try {
                    PhoneNumber m = PhoneNumber.fromJson(phonesJson
                            .getJSONObject(i));
                    contStruct.phones.add(m);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // emails
        contStruct.emails = new ArrayList<EmailAddress>();
        JSONArray emailsJson = details.optJSONArray("emails");
        if (emailsJson != null) {
            for (int i = 0; i < emailsJson.length(); i++) {
                try {
                    EmailAddress m = EmailAddress.fromJson(emailsJson
                            .getJSONObject(i));
                    contStruct.emails.add(m);
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // The null fallback makes a missing name null rather than "".
        contStruct.firstName = details.optString("first_name", null);
        contStruct.lastName = details.optString("last_name", null);
    }

}
