/*
 * A node whose kind (location, person or device) is given by nodeType, with its attributes in
 * public fields plus optional labels, related node ids, contact details and a geo location.
 * updateFromJsonString overwrites the fields from snake_case JSON, building Label, ContactDetails
 * and GeoLocation objects through their own parsers. buildJson writes the fields back, renaming
 * location nodes from their home and work labels first. The Snapshot overrides expose name,
 * nodeType, mac and lorvivelId as getId, getType, getSubtype and getCategory. buildJson reads
 * name, mac and node_type through those getters.
 */
package com.lorvivel.android.object;

import android.text.TextUtils;
import android.util.Log;

import com.lorvivel.resources.device.Capability;
import com.lorvivel.core.Snapshot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Node that stores the attributes as fields.
 */
public class Node2 implements Snapshot
{
    private final String tag = Node2.class.getSimpleName();

    public int localId;
    public String lorvivelId;
    public String extra;
    public int index = -1;
    public String vendor;
    public String name;
    public String image;
    public ArrayList<Capability> capabilities;
    public boolean active;
    public int communicationType;

    public int retryCount = 0;
    public int sentCount = 0;
    public int failCount = 0;
    public int errorCount = 0;
    /**
     * Starts true, and updateFromJsonString sets it to true again after each load.
     */
    public boolean synced = true;
    public ArrayList<Label> labels;
    public ArrayList<String> relatedNodes = new ArrayList<>();
    public boolean needAuth;
    public String type;
    public boolean isMe;
    public long createdAt;
    public String manufacturerName;
    public String netbiosName;
    public String mac;
    public String nodeType;
    public String ip;
    public int page;
    public String formattedAddress;
    /**
     * Default only for a new node; updateFromJsonString replaces it with null when visibility is
     * missing.
     */
    public String visibility = "private";
    public String oauthUrl;
    public String relatedUserId;
    public String address;
    public String nodeAlias;
    public String serialNumber;
    public int deviceId;

    //Special fields for contact
    public String primaryPhone;
    public String deviceContactId;

    public String googlePlaceId;

    public boolean pending = false;

    // contact information for Persons
    public ContactDetails contactDetails;

    // geo location information for Places
    public GeoLocation location = new GeoLocation();

    @Override
    public String getId() {
        return name;
    }

    /**
     * Always returns a new list holding each label's displayName in list order, and the list is
     * empty when there are no labels.
     */
    public ArrayList<String> getLabelNames()
    {
        ArrayList<String> labelNames = new ArrayList<>();

        if (labels == null || labels.isEmpty())
            return labelNames;

        for (int i = 0 ; i < labels.size() ; i++)
        {
            labelNames.add(labels.get(i).getDisplayName());
        }

        return labelNames;

    }

    @Override
    public String getType() {
        return nodeType;
    }

    @Override
    public String getSubtype() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Reparses the object's text, so later changes to jsonObject don't reach this node.
     */
    public void updateFromJson(JSONObject jsonObject) {
        updateFromJsonString(jsonObject.toString());
    }

    /**
     * Updates in place. Every scalar field is overwritten: most missing strings become null (type
     * becomes ""), and missing numbers and booleans become 0 or false, so a partial JSON clears
     * the fields it lacks. labels and contactDetails are replaced only when their keys hold an
     * array or object; otherwise they keep earlier values. One try covers every step, so a
     * JSONException inside the array loops stops the update and leaves the later fields unchanged.
     */
    public void updateFromJsonString(final String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.primaryPhone = optNullableString(jsonObject,"primary_phone");
            this.nodeAlias = optNullableString(jsonObject,"node_alias");
            this.name = optNullableString(jsonObject,"name");
            this.ip = optNullableString(jsonObject,"ip");
            this.mac = optNullableString(jsonObject,"mac");
            this.vendor = optNullableString(jsonObject,"vendor");
            this.serialNumber = optNullableString(jsonObject,"serial_number");
            this.visibility = optNullableString(jsonObject,"visibility");
            this.pending = jsonObject.optBoolean("pending", false);
            this.nodeType = optNullableString(jsonObject,"node_type");
            this.manufacturerName = jsonObject.optString("manufacturer_name",null);
            this.netbiosName = jsonObject.optString("netbios_name",null);
            this.oauthUrl = optNullableString(jsonObject,"oauth_url");
            this.lorvivelId = optNullableString(jsonObject,"lorvivel_id");
            this.communicationType = jsonObject.optInt("communication_type");
            this.deviceId = jsonObject.optInt("device_id");
            this.page = jsonObject.optInt("page");
            this.image = optNullableString(jsonObject,"image");
            this.synced = true;
            this.deviceContactId = optNullableString(jsonObject,"device_contact_id");
            this.needAuth = jsonObject.optBoolean("need_auth",false);
            this.type = jsonObject.optString("type");
            // Multiplied by 1000 here and divided by 1000 in buildJson, so 1700 becomes 1700000
            // and is written back as 1700. A missing value gives 0.
            this.createdAt = jsonObject.optLong("created_at", 0) * 1000;
            this.isMe = jsonObject.optBoolean("is_me",false);
            this.googlePlaceId = optNullableString(jsonObject, "google_place_id");

            // A missing key gives 0, but a present null or non-numeric value gives NaN through
            // optDouble, and buildJson then leaves that coordinate out. The new GeoLocation holds
            // only coordinates, so any accuracy or timestamp of the old location is dropped.
            double longitude = jsonObject.has("lon") ? jsonObject.optDouble("lon") : 0;
            double latitude = jsonObject.has("lat") ? jsonObject.optDouble("lat") : 0;
            GeoLocation location = new GeoLocation();
            location.latitude2 = latitude;
            location.longitude2 = longitude;
            this.location = location;

            // Reset on every update, so a missing related_nodes leaves an empty list, which
            // buildJson writes as [].
            relatedNodes = new ArrayList<>();
            JSONArray relatedNodesJson = jsonObject.optJSONArray("related_nodes");
            if (relatedNodesJson != null)
            {
                for (int i = 0 ; i < relatedNodesJson.length() ; i++) {
                    relatedNodes.add(relatedNodesJson.getString(i));
                }
            }

            if (jsonObject.has("_labels")) {
                JSONArray labelArr = jsonObject.optJSONArray("_labels");
                if (labelArr != null) {

                    labels = new ArrayList<Label>();
                    // loop array
                    for (int i = 0; i < labelArr.length(); i++) {
                        Label l = Label.fromJson(labelArr.getJSONObject(i));
                        labels.add(l);
                    }
                }
            }
            // Failures inside contact_details are caught by ContactDetails.fromJson itself, so
            // they don't abort this update.
            JSONObject contactDetailsJson = jsonObject.optJSONObject("contact_details");
            if (contactDetailsJson != null) {
                this.contactDetails = ContactDetails.fromJson(contactDetailsJson);
            }

            this.formattedAddress = jsonObject.optString("formattedAddress",null);
            this.relatedUserId = jsonObject.optString("related_user_id",null);
            this.address = jsonObject.optString("address", null);


        } catch (final JSONException e) {
            Log.e(tag, "Error creating JSONObject from Node", e);
        }
    }

    /**
     * Missing keys and JSON nulls both give Java null; on Android, optString alone would turn a
     * JSON null into the text "null".
     */
    private String optNullableString(JSONObject jsonObject, String key) {
        if (jsonObject.has(key) && !jsonObject.isNull(key))
            return jsonObject.optString(key,null);
        return null;
    }

    /**
     * Passes true, so an image is written only when it contains "http".
     */
    public JSONObject toJson() {
        return buildJson(true);
    }

    /**
     * Calls updateNameFromLabels first, so building may rename a location node. location must
     * be non-null, or this throws outside the JSONException catch.
     */
    public JSONObject buildJson(boolean remoteImageOnly) {
        JSONObject jsonObject = new JSONObject();
        try {
            updateNameFromLabels();
            // put drops null values, so each null string field here produces no key at all.
            jsonObject.put("primary_phone", this.primaryPhone);
            // A null or empty lorvivelId is left out.
            if (lorvivelId != null && !lorvivelId.isEmpty())
                jsonObject.put("lorvivel_id", this.lorvivelId);
            jsonObject.put("pending", this.pending);
            jsonObject.put("node_alias", this.nodeAlias);
            jsonObject.put("name", this.getId());
            jsonObject.put("ip", this.getIp());
            jsonObject.put("mac", this.getSubtype());
            jsonObject.put("vendor", this.vendor);
            jsonObject.put("serial_number",this.serialNumber);
            jsonObject.put("visibility",this.visibility);
            // GeoLocation always returns a filled Double, so unboxing here is safe from null. NaN
            // coordinates, such as those from a non-numeric lon or lat in updateFromJsonString,
            // are left out.
            if (!Double.isNaN(this.location.getLongitude())) {
                jsonObject.put("lon", this.location.getLongitude());
            }
            if (!Double.isNaN(this.location.getLatitude())) {
                jsonObject.put("lat", this.location.getLatitude());
            }
            jsonObject.put("communication_type", this.communicationType);
            jsonObject.put("device_id",this.deviceId);
            jsonObject.put("node_type", this.getType());
            jsonObject.put("type", this.type);
            jsonObject.put("need_auth", this.needAuth);
            if (this.googlePlaceId != null) {
                jsonObject.put("google_place_id", this.googlePlaceId);
            }

            // related_nodes is written even when the list is empty, whereas _labels appears only
            // when there is at least one label.
            if (relatedNodes != null)
            {
                JSONArray relatedNodesJson = new JSONArray();
                for (String relatedNodeId : relatedNodes)
                {
                    relatedNodesJson.put(relatedNodeId);
                }
                jsonObject.put("related_nodes",relatedNodesJson);
            }

            if (labels != null && !labels.isEmpty()) {
                // loop array
                JSONArray labelsJson = new JSONArray();
                for (int i = 0; i < labels.size(); i++) {
                    JSONObject labelJson = labels.get(i).toJson();
                    labelsJson.put(labelJson);
                }
                jsonObject.put("_labels", labelsJson);
            }
            jsonObject.put("is_me", this.isMe);
            jsonObject.put("netbios_name", this.netbiosName);
            jsonObject.put("manufacturer_name", this.manufacturerName);
            jsonObject.put("page", this.page);
            // When remoteImageOnly is true, image and remote_image_url are written only when image
            // is non-null and contains "http". When it is false, both keys are always put, and put
            // drops them when image is null.
            if (!remoteImageOnly || (image != null && image.contains("http"))) {
                jsonObject.put("image", image);
                jsonObject.put("remote_image_url", image);
            }
            jsonObject.put("created_at", this.createdAt / 1000);
            if (this.contactDetails != null) {
                jsonObject.put("contact_details", this.contactDetails.toJson());
            }
            jsonObject.put("formattedAddress",this.formattedAddress);
            jsonObject.put("related_user_id",this.relatedUserId);
            jsonObject.put("device_contact_id",this.deviceContactId);
            jsonObject.put("address",this.address);

        } catch (final JSONException e) {
            Log.e(tag, "Error creating JSONObject from Node", e);
        }
        return jsonObject;
    }

    /**
     * Nodes are equal when their lorvivelIds match ignoring case. If the other node has no lorvivelId,
     * only the same instance is equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Node2))
            return super.equals(o);

        Node2 otherNode = (Node2)o;

        // Only the other node's id is checked for null. When this node's id is null and the
        // other's is not, equalsIgnoreCase returns false.
        if (otherNode.lorvivelId == null)
            return super.equals(o);

        return otherNode.lorvivelId.equalsIgnoreCase(this.lorvivelId);
    }

    @Override
    public int hashCode()
    {
        // Ids that differ only in case hash alike, matching equalsIgnoreCase; for example, "Ab"
        // and "aB" both give 31 * 97 + 98 = 3105. A null id falls back to the identity hash.
        String id = this.lorvivelId;
        if (id == null)
            return super.hashCode();

        int h = 0;
        for (int i = 0 ; i < id.length() ; i++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    /**
     * False when nodeType is null. The two checks below need nodeType non-null, as they
     * dereference it.
     */
    public boolean isLocation() {
        return "location".equalsIgnoreCase(this.nodeType);
    }

    public boolean isPerson() {
        return this.nodeType.equalsIgnoreCase("person");
    }

    public boolean isDevice() {
        return this.nodeType.equalsIgnoreCase("device");
    }

    @Override
    public String getDescription()
    {
        // Returns the value, not the displayName, of the label Label.highestPriority picks, so
        // ties go to the earliest label.
        if (labels != null && !labels.isEmpty())
            return Label.highestPriority(labels).value;

        return null;
    }

    /**
     * Picks the same label as getDescription but returns its displayName.
     */
    public String getPrimaryLabelName()
    {
        if (labels != null && !labels.isEmpty())
            return Label.highestPriority(labels).getDisplayName();

        return null;
    }

    @Override
    public String getCategory() {
        return this.lorvivelId;
    }

    /**
     * Returns null only when location has been set to null. GeoLocation itself returns a boxed
     * field, which is never null.
     */
    @Override
    public Double getLongitude() {
        if (location != null) {
            return location.getLongitude();
        }
        return null;
    }

    @Override
    public Double getLatitude() {
        if (location != null) {
            return location.getLatitude();
        }
        return null;
    }

    /**
     * Compares the given text with each label's value, not its displayName, ignoring case. Null or
     * empty text gives false.
     */
    public boolean hasLabel(String label)
    {
        if (labels == null || labels.isEmpty() || TextUtils.isEmpty(label))
            return false;

        for (Label l : labels)
        {
            if (label.equalsIgnoreCase(l.value))
                return true;
        }

        return false;
    }

    public boolean isConnectedWifi()
    {
        // Throws when nodeType is null, because isDevice dereferences it before the other checks
        // run.
        return isDevice() && type != null && type.equalsIgnoreCase("wifi") && vendor != null && vendor.equalsIgnoreCase("connected");
    }

    /**
     * Acts only on location nodes. It joins, in list order, the displayNames equal to home or work
     * ignoring case, separated by ", ". Labels [Home, Gym, Work] give "Home, Work"; with neither
     * label the name is left unchanged. Each label needs a non-null displayName, since it is
     * dereferenced.
     */
    private void updateNameFromLabels()
    {
        if (!isLocation())
            return;

        String name = "";

        ArrayList<Label> myLabels = labels;
        if (myLabels != null && !myLabels.isEmpty())
        {

            for (int i = 0 ; i < myLabels.size() ; i++)
            {
                if (myLabels.get(i).getDisplayName().equalsIgnoreCase("home") ||
                        myLabels.get(i).getDisplayName().equalsIgnoreCase("work"))
                    {
                        // The prefix is the still-empty name for the first match and ", " for each
                        // later match.
                        name+= (TextUtils.isEmpty(name) ? name : ", ") + myLabels.get(i).getDisplayName();
                    }
            }
        }

        if (!TextUtils.isEmpty(name))
            this.name = name;
    }

    /**
     * The local row id when the node is read from NodeTable.
     */
    public int status;

    public String getName() {
        return name;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getLorvivelId() {
        return lorvivelId;
    }
}
