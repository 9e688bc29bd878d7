/*
 * A place with a googleId, names, address, photo reference and coordinates, written to camelCase
 * JSON. Two places are equal when both have a non-empty googleId and the ids match ignoring case,
 * otherwise only when they are the same object; hashCode folds case the same way.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONObject;

public final class Place
{

    public String googleId, name, formattedAddress, customName, photoReference;
    public double lat, lon;

    @Override
    public final boolean equals(Object object)
    {

        if (object == null || object instanceof Place == false)
        {
            return super.equals(object);
        }

        final Place anotherPlace = (Place) object;

        if (!TextUtils.isEmpty(anotherPlace.googleId) && !TextUtils.isEmpty(googleId))
        {
            return googleId.equalsIgnoreCase(anotherPlace.googleId);
        }

        return super.equals(object);
    }

    @Override
    public final int hashCode()
    {
        // An empty googleId falls back to identity hashing, consistent with equals, which also
        // needs non-empty ids.
        if (TextUtils.isEmpty(googleId))
        {
            return super.hashCode();
        }
        int hash = 0;
        for (int i = 0; i < googleId.length(); i++)
        {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(googleId.charAt(i)));
        }
        return hash;
    }

    public final JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("name", name);
            json.put("photoReference", photoReference);
            json.put("googleId", googleId);
            json.put("formattedAddress", formattedAddress);
            json.put("customName", customName);
            // lat and lon are primitives defaulting to 0, so they are written unless a NaN makes
            // put throw; a NaN lon also skips lat, which comes after it.
            json.put("lon", lon);
            json.put("lat", lat);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }


}
