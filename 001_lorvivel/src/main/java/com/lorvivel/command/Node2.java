/*
 * Models one node, a device, a location or another kind told apart by nodeType, that parseJson
 * fills from a snake_case JSON object and toJson writes back to one. The two are not exact
 * inverses: created_at is scaled between seconds and milliseconds, some keys are written only
 * under conditions, and toJson first renames location nodes from their home and work labels.
 * Equality and hashing go by lorvivelId ignoring case, falling back to identity, so nodes from
 * separate parses can match in collections.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import com.lorvivel.resources.device.Capability;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Node2 {

    private final String TAG = Node2.class.getSimpleName();
    public String name;
    public String address;
    public String formattedAddress;
    public boolean pending = false;
    public GeoLocation location = new GeoLocation();
    public int version = -1;
    public long createdAt;
    public int communicationType;
    public String vendor;
    public String type;
    public String lorvivelId;
    public String relatedUserId;
    public String nodeType;
    public String manufacturerName;
    public String primaryPhone;
    public int deviceId;
    public String serialNumber;
    public int page;
    public boolean selected;
    public String imageUrl;
    public int retryCount = 0;
    public int syncCount = 0;
    public int errorCount = 0;
    public int attemptCount = 0;
    public boolean isMe;
    public ContactDetails contactDetails;
    public String googlePlaceId;
    public String deviceContactId;
    public String oauthUrl;
    public String netbiosName;
    public String visibility;
    public boolean needAuth;
    public String nodeAlias;
    public ArrayList<String> relatedNodes;
    public ArrayList<NamedLocation> labels;
    public String ip;
    public String mac;
    public String nodeGroup;
    public int status;
    public ArrayList<Capability> capabilities;
    public boolean active = true;

    /**
     * A new node starts private with an empty related list; parseJson replaces both, leaving
     * visibility null when the key is absent.
     */
    public Node2() {
        visibility = "private";
        relatedNodes = new ArrayList<String>();
    }

    /**
     * Serializes and re-parses the object, so parseJson works on its own copy and the same failure
     * handling applies.
     */
    public final void setFromJson(JSONObject jsonObj) {
        parseJson(jsonObj.toString());
    }

    public final void parseJson(String jsonString) {
        // Fields are assigned one by one and a JSONException is swallowed, so malformed text
        // changes nothing, while a failure part way, such as a _labels entry that is not an
        // object, leaves earlier fields updated and later ones unchanged.
        try {
            JSONObject json = new JSONObject(jsonString);
            primaryPhone = optStringOrNull(json, "primary_phone");
            nodeAlias = optStringOrNull(json, "node_alias");
            name = optStringOrNull(json, "name");
            ip =  optStringOrNull(json, "ip");
            mac = optStringOrNull(json, "mac");
            vendor =  optStringOrNull(json, "vendor");
            serialNumber =  optStringOrNull(json, "serial_number");
            visibility = optStringOrNull(json, "visibility");
            pending = json.optBoolean("pending", false);
            nodeType = optStringOrNull(json, "node_type");
            manufacturerName = json.optString("manufacturer_name", null);
            netbiosName = json.optString("netbios_name", null);
            oauthUrl = optStringOrNull(json, "oauth_url");
            lorvivelId =  optStringOrNull(json, "lorvivel_id");
            communicationType = json.optInt("communication_type");
            deviceId = json.optInt("device_id");
            page = json.optInt("page");
            imageUrl = optStringOrNull(json, "image");
            // active is reset to true on every parse, whatever its earlier value.
            active = true;

            deviceContactId = optStringOrNull(json, "device_contact_id");
            needAuth = json.optBoolean("need_auth", false);
            // Unlike the helper, optString here gives an empty string, not null, when type is
            // missing.
            type = json.optString("type");
            // created_at arrives in seconds and is stored in milliseconds: 1500 becomes 1500000;
            // toJson divides by 1000, so 1500999 ms goes back out as 1500.
            createdAt = json.optLong("created_at", 0) * 1000;
            isMe = json.optBoolean("is_me", false);
            googlePlaceId = optStringOrNull(json, "google_place_id");
            // An absent coordinate becomes 0, while a present non-numeric one becomes NaN from
            // optDouble, which toJson then leaves out.
            double lon = json.has("lon") ? json.optDouble("lon") : 0;
            double lat = json.has("lat") ? json.optDouble("lat") : 0;
            GeoLocation g = new GeoLocation();
            g.latitude = lat;
            g.longitude = lon;
            location = g;

            // The related list is rebuilt on each parse, so old entries are dropped even when
            // related_nodes is absent.
            relatedNodes = new ArrayList<String>();

            JSONArray relatedJarray = json.optJSONArray("related_nodes");
            if (relatedJarray != null) {
                for (int i = 0; i < relatedJarray.length(); i++) {
                    relatedNodes.add(relatedJarray.getString(i));
                }
            }

            JSONArray jArray;

            // labels are replaced only when _labels holds an array; otherwise the previous list,
            // possibly null, stays.
            if (json.has("_labels")) {
                jArray = json.optJSONArray("_labels");
                if (jArray != null) {
                    labels = new ArrayList<NamedLocation>();
                    for (int i = 0; i < jArray.length(); i++) {
                        NamedLocation l = NamedLocation.fromJson(jArray.getJSONObject(i).toString());
                        labels.add(l);
                    }
                }
            }

            JSONObject jsonContactDetails = json.optJSONObject("contact_details");
            // contactDetails keeps its earlier value when the key is missing or not an object.
            if (jsonContactDetails != null) {
                this.contactDetails = ContactDetails.fromJson(jsonContactDetails);
            }

            formattedAddress = json.optString("formattedAddress", null);

            relatedUserId = json.optString("related_user_id", null);
            address = json.optString("address", null);
        } catch (JSONException e) {

        }
    }

    /**
     * Returns null both for a missing key and for a JSON null value, rather than a string form of
     * that null.
     */
    private static String optStringOrNull(JSONObject json, String tag) {
        if (json.has(tag) && json.isNull(tag) == false) {
            return json.optString(tag, null);
        }
        return null;
    }

    /**
     * Null fields passed to put are dropped, so their keys are omitted.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Runs before any put, so serializing a location node can rewrite its name field as a
            // side effect.
            updateNameFromLabels();

            json.put("primary_phone", primaryPhone);

            // An empty lorvivelId is left out rather than written as an empty string.
            if (lorvivelId != null && lorvivelId.isEmpty() == false)
                json.put("lorvivel_id", lorvivelId);

            json.put("pending", pending);
            json.put("node_alias", nodeAlias);
            json.put("name", name);
            json.put("ip", ip);

            if (!TextUtils.isEmpty(mac))
                json.put("mac", mac);
            json.put("vendor", vendor);
            json.put("serial_number", serialNumber);
            json.put("visibility", visibility);

            // A NaN coordinate is skipped because put rejects NaN; a missing coordinate parsed as
            // 0 is still written.
            if (Double.isNaN(location.longitude) == false) {
                json.put("lon", location.longitude);
            }

            if (Double.isNaN(location.latitude) == false) {
                json.put("lat", location.latitude);
            }

            json.put("communication_type", communicationType);
            json.put("device_id", deviceId);
            json.put("node_type", nodeType);
            json.put("type", type);
            json.put("need_auth", needAuth);

            if (googlePlaceId != null) {
                json.put("google_place_id", googlePlaceId);
            }

            if (relatedNodes != null) {
                JSONArray relatedJsonArray = new JSONArray();
                for (String node : relatedNodes) {
                    relatedJsonArray.put(node);
                }
                // related_nodes is written as an array even when the list is empty.
                json.put("related_nodes", relatedJsonArray);
            }

            if (labels != null) {
                // An empty labels list writes no _labels key.
                if (labels.isEmpty() == false) {
                    JSONArray labelsJsonArray = new JSONArray();
                    for (int i = 0; i < labels.size(); i++) {
                        labelsJsonArray.put(labels.get(i).toJson());
                    }
                    json.put("_labels", labelsJsonArray);
                }
            }
            json.put("is_me", isMe);
            json.put("netbios_name", netbiosName);
            json.put("manufacturer_name", manufacturerName);
            json.put("page", page);

            // Only values containing "http" are written, under both image and remote_image_url;
            // any other value is dropped.
            if (imageUrl != null && imageUrl.contains("http")) {
                json.put("image", imageUrl);
                json.put("remote_image_url", imageUrl);
            }

            json.put("created_at", createdAt / 1000);

            if (contactDetails != null) {
                json.put("contact_details", contactDetails.toJson());
            }
            json.put("formattedAddress", formattedAddress);
            json.put("related_user_id", relatedUserId);
            json.put("device_contact_id", deviceContactId);
            json.put("address", address);

        } catch (JSONException jsonException) {

        }
        // After a failed put the object holds only the keys written before it, and that partly
        // filled object is still returned.
        return json;
    }

    /**
     * Nodes match by lorvivelId, ignoring case. When the other node has no lorvivelId, only identity
     * counts.
     */
    @Override
    public boolean equals(Object object) {
        boolean equals = true;

        if (!(object instanceof Node2)) {
            equals = super.equals(object);
        } else {
            Node2 n = (Node2) object;
            if (n.lorvivelId == null ) {
                equals = super.equals(object);
            } else {
                equals = n.lorvivelId.equalsIgnoreCase(lorvivelId);
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Folds each character through upper then lower case, matching equalsIgnoreCase in equals
        // so ids differing only in case hash alike; for example "Ab" and "aB" both give 31*97+98 =
        // 3105.
        if (lorvivelId == null) {
            return super.hashCode();
        }
        int hash = 0;
        for (int i = 0; i < lorvivelId.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(lorvivelId.charAt(i)));
        }
        return hash;
    }

    /**
     * False when nodeType is null, which parseJson produces for a missing node_type.
     */
    public final boolean isLocation() {
        return "location".equalsIgnoreCase(nodeType);
    }

    public final boolean isDevice() {
        // Requires nodeType to be non-null: the call is made on nodeType itself, so a node parsed
        // without node_type throws NullPointerException here.
        return nodeType.equalsIgnoreCase("device");
    }

    public final String getLabelName() {
        // Both label getters return null when labels is null or empty; otherwise the entry chosen
        // by NamedLocation.highestPriority supplies value here and displayName in getLabelType.
        if (labels != null && labels.isEmpty() == false) {
            return NamedLocation.highestPriority(labels).value;
        }
        return null;
    }

    public final String getLabelType() {
        if (labels != null && labels.isEmpty() == false) {
            return NamedLocation.highestPriority(labels).displayName;
        }
        return null;
    }

    public final Double getLatitude() {
        if (location != null) {
            return location.latitude;
        }
        return null;
    }

    public final Double getLongitude() {
        if (location != null) {
            return location.longitude;
        }
        return null;
    }

    public final boolean hasLabel(String label) {
        boolean result = false;
        // Matching is against each label's value, ignoring case; an empty or null argument gives
        // false.
        if (labels != null && labels.isEmpty() == false && TextUtils.isEmpty(label) == false) {
            for (NamedLocation namedLocation : labels) {
                if (label.equalsIgnoreCase(namedLocation.value)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public final boolean isWifiConnected() {
        // Calls isDevice first, so it shares that method's non-null nodeType requirement; type and
        // vendor are null-checked before comparing.
        if (isDevice() && type != null && type.equalsIgnoreCase("wifi") && vendor != null && vendor.equalsIgnoreCase("connected")) {
            return true;
        }
        return false;
    }

    private void updateNameFromLabels() {
        if (!isLocation()) {
            return;
        }
        String newName = "";
        if (labels != null && labels.isEmpty() == false) {
            for (int i = 0; i < labels.size(); i++) {
                // Collects home and work display names in list order joined by ", ": labels Home,
                // Gym, Work give "Home, Work"; each displayName must be non-null.
                if (labels.get(i).displayName.equalsIgnoreCase("home") ||
                        labels.get(i).displayName.equalsIgnoreCase("work")) {
                    // On the first match newName is empty, so this appends nothing; later matches
                    // get the separator.
                    newName += TextUtils.isEmpty(newName) ? newName : ", ";
                    newName += labels.get(i).displayName;
                }
            }
        }

        // With no home or work label the existing name is kept.
        if (newName != null && !newName.isEmpty()) {
            name = newName;
        }
    }
}
