/*
 * Holds one device's name, type, vendor, image, id, capabilities and labels, and converts it three
 * ways: fromJson builds it from JSON text, toJson writes it back, and toNode copies it into a
 * Node2. toJson writes no id and none of the actions, triggers or events lists, so those fields do
 * not survive a toJson then fromJson round trip. toNode hands over the same capability and label
 * list objects rather than copies, so a change made through the node shows on the device.
 */
package com.lorvivel.resources.device;

import com.lorvivel.android.object.EntityGroup;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.LabelGroup;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device
{
	protected String name;
	protected String type;
	protected String vendor;
	protected String image;
	protected ArrayList<Capability> capabilities;
	protected ArrayList<Label> labels;
	protected int id;

	public ArrayList<PlaceGroup> actions;
	public ArrayList<LabelGroup> triggers;
	public ArrayList<EntityGroup> events;
	/**
	 * Starts every list empty so fromJson can append through getCapabilities and getLabels without
	 * null checks.
	 */
	public Device()
	{
		actions = new ArrayList<PlaceGroup>();
		triggers = new ArrayList<LabelGroup>();
		events = new ArrayList<EntityGroup>();
		this.labels = new ArrayList<Label>();

		capabilities = new ArrayList<Capability>();
	}

	public Device(int id, String name, String type, String vendor, String image,
			ArrayList<Capability> capabilities, ArrayList<Label> labels)
	{
		// Runs the no-arg constructor first so actions, triggers and events are non-null; the two
		// lists passed in then replace the empty ones, and either may be null, which is why toJson
		// checks them for null.
		this();

		this.name = name;
		this.type = type;
		this.vendor = vendor;
		this.image = image;
		this.capabilities = capabilities;
		this.labels = labels;
		this.id = id;
	}

	/**
	 * Reparses json.toString(), so a JSONObject or a JSON string both work; json must be non-null,
	 * and text that is not a JSON object throws JSONException.
	 */
	public static Device fromJson(Object json) throws JSONException
	{
		Device d = new Device();
		JSONObject jo = new JSONObject(json.toString());
		// The device may be wrapped in a "device" object
		if (jo.has("device"))
		{
			jo = jo.getJSONObject("device");
		}

		// name and image are required, because getString throws when the key is missing; type and
		// vendor fall back to an empty string through optString.
		d.name = jo.getString("name");
		d.type = jo.optString("type");
		d.vendor = jo.optString("vendor");
		d.image = jo.getString("image");

		if (jo.has("capabilities"))
		{
			JSONArray jSonCaps = jo.getJSONArray("capabilities");
			for (int i = 0; i < jSonCaps.length(); i++)
			{
				Capability c = Capability.fromJson(jSonCaps.getJSONObject(i));
				// A capability that Capability.fromJson returns as null is skipped, so the list
				// holds only non-null entries from this path.
				if (c != null)
					d.getCapabilities().add(c);
			}
		}

		if (jo.has("labels"))
		{
			JSONArray jSonlabels = jo.getJSONArray("labels");
			for (int i = 0; i < jSonlabels.length(); i++)
			{
				Label label = Label.fromJson(jSonlabels.getJSONObject(i));
				// Labels are added exactly as Label.fromJson returns them, with no null filter as
				// capabilities have.
				d.getLabels().add(label);
			}
		}

		// A missing id becomes 0.
		d.id = jo.optInt("id");

		return d;
	}

	/**
	 * Leaves out null or empty capability and label lists; if a put throws, the error is printed
	 * and the object built up to that point is returned.
	 */
	public JSONObject toJson()
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("name", this.getName());
			jo.put("type", this.getType());
			jo.put("vendor", this.getVendor());
			jo.put("image", this.getImage());
			if (capabilities != null && !capabilities.isEmpty())
			{
				JSONArray jas = new JSONArray();
				for (int i = 0; i < capabilities.size(); i++)
				{
					Capability cap = capabilities.get(i);
					jas.put(cap.toJson());
				}
				jo.put("capabilities", jas);
			}

			if (labels != null && !labels.isEmpty())
			{
				JSONArray jas = new JSONArray();
				for (int i = 0; i < labels.size(); i++)
				{
					Label cap = labels.get(i);
					jas.put(cap.toJson());
				}
				jo.put("labels", jas);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jo;

	}

	/**
	 * nodeType is fixed to "device" so the node records where it came from.
	 */
	public Node2 toNode()
	{
		Node2 node = new Node2();
		node.name = getName();
		node.vendor = getVendor();
		node.image = getImage();
		node.type = getType();
		node.nodeType = "device";
		node.deviceId = getId();
		node.capabilities = getCapabilities();
		node.labels = getLabels();
		return node;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getVendor()
	{
		return vendor;
	}

	public String getImage()
	{
		return image;
	}

	public ArrayList<Capability> getCapabilities()
	{
		return capabilities;
	}

	public ArrayList<Label> getLabels()
	{
		return labels;
	}

	public int getId()
	{
		return id;
	}

}
