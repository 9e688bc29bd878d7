/*
 * Builds a device from JSON whose fields sit either at the top level or under a device key, and
 * writes those fields back out. Capabilities that fail to parse are skipped. Two converters
 * produce node objects from two different packages: both share the capability list, one shares the
 * labels and the other copies them.
 */
package com.lorvivel.resources.device;

import com.lorvivel.android.object.DeviceAction;
import com.lorvivel.android.object.DeviceEvent;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.DeviceTrigger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device description parsed from and written to JSON. It can also be turned into a Node2.
 */
public class Device {
	protected String name;
	protected String type;
	protected String vendor;
	protected String image;
	protected int id;
    /**
     * Filled by fromJson; the full constructor replaces it with the caller's list.
     */
    protected ArrayList<Capability> capabilities;
    protected ArrayList<Label> labels = new ArrayList<Label>();
    public ArrayList<DeviceAction> actions = new ArrayList<DeviceAction>();
    public ArrayList<DeviceTrigger> triggers = new ArrayList<DeviceTrigger>();
    public ArrayList<DeviceEvent> events = new ArrayList<DeviceEvent>();
    
	public Device() {
		capabilities = new ArrayList<Capability>();
	}
	
    public Device(int id, String name, String type, String vendor, String image,
            ArrayList<Capability> capabilities, ArrayList<Label> labels) {
        // Chained so that capabilities starts as a list, but the arguments then replace both
        // lists, and either may be null.
        this();
        this.name = name;
        this.type = type;
        this.vendor = vendor;
        this.image = image;
        this.capabilities = capabilities;
        this.labels = labels;
        this.id = id;
    }
	
	public static Device fromJson(Object jsonObj) throws JSONException {
		Device device = new Device();
		// The argument is turned into text and parsed again, so both a JSONObject and a JSON
		// string work, and later edits to the input do not reach this device.
		JSONObject object = new JSONObject(jsonObj.toString());
		JSONObject deviceObject = object;
		// A wrapping device object is unwrapped; otherwise the top level is read directly.
		if (object.has("device")) {
			deviceObject = object.getJSONObject("device");
		}
		// name and image are required and throw when missing, while type and vendor default to
		// empty strings.
		device.name = deviceObject.getString("name");
		device.type = deviceObject.optString("type");
		device.vendor = deviceObject.optString("vendor");
		device.image = deviceObject.getString("image");
		if (deviceObject.has("capabilities")) {
			JSONArray capabilitiesArray = deviceObject
					.getJSONArray("capabilities");
			for (int i = 0; i < capabilitiesArray.length(); ++i) {
				Capability capability = Capability
						.fromJson(capabilitiesArray.getJSONObject(i));
				// Capabilities missing a required field come back null and are dropped, while the
				// device still parses.
				if (capability != null) {
					device.capabilities.add(capability);
				}
			}
		}
        if (deviceObject.has("labels")) {
            JSONArray labelArray = deviceObject.getJSONArray("labels");
            for (int i = 0; i < labelArray.length(); i++) {
                // Unlike capabilities, labels are added without a null check.
                Label label = Label.fromJson(labelArray.getJSONObject(i));
                device.labels.add(label);
            }
        }
		// A missing or non-numeric id becomes 0.
		device.id = deviceObject.optInt("id");
		return device;
	}

	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			object.put("name", this.name);
			object.put("type", this.type);
			object.put("vendor", this.vendor);
			object.put("image", this.image);
			// Null or empty lists are left out instead of written as empty arrays; id is never
			// written, so a round trip through fromJson resets it to 0.
			if (this.capabilities != null && !this.capabilities.isEmpty()) {
				JSONArray capabilitiesArray = new JSONArray();
				for (int i = 0; i < this.capabilities.size(); ++i) {
					capabilitiesArray.put(this.capabilities.get(i).toJson());
				}
				object.put("capabilities", capabilitiesArray);
			}
            if (this.labels != null && !this.labels.isEmpty()) {
                JSONArray labelsArray = new JSONArray();
                for (int i = 0; i < this.labels.size(); ++i) {
                    labelsArray.put(this.labels.get(i).toJson());
                }
                object.put("labels", labelsArray);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * The node shares the capability and label lists with this device, so a change made through
	 * either one shows in both.
	 */
	public Node2 toNode() {
		Node2 node = new Node2();
		node.name=name;
		node.vendor=vendor;
		node.image=image;
		node.type=type;
        node.nodeType="device";
        node.deviceId=id;
		node.capabilities=capabilities;
        node.labels=labels;
		return node;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getVendor() {
		return vendor;
	}

	public String getImage() {
		return image;
	}

	public ArrayList<Capability> getCapabilities() {
		return capabilities;
	}
    
    public ArrayList<Label> getLabels() {
        return labels;
    }
	
    public int getId() {
        return id;
    }

    /**
     * toNode for the 001 pickers, whose Node2 keeps its image in imageUrl and its labels as
     * NamedLocation; the labels are copied field for field, the capability list is shared.
     */
    public com.lorvivel.command.Node2 toCommandNode() {
        com.lorvivel.command.Node2 node = new com.lorvivel.command.Node2();
        node.name = name;
        node.vendor = vendor;
        node.imageUrl = image;
        node.type = type;
        node.nodeType = "device";
        node.deviceId = id;
        node.capabilities = capabilities;
        // With null labels the copy is skipped and node.labels keeps whatever value it started
        // with.
        if (labels != null) {
            node.labels = new ArrayList<com.lorvivel.command.NamedLocation>();
            for (Label label : labels) {
                com.lorvivel.command.NamedLocation location = new com.lorvivel.command.NamedLocation();
                location.value = label.value;
                location.displayName = label.displayName;
                location.priority = label.priority;
                location.lorvivelId = label.lorvivelId;
                location.type = label.type;
                location.imageUrl = label.imageUrl;
                location.imageThumbUrl = label.imageThumbUrl;
                node.labels.add(location);
            }
        }
        return node;
    }
}
