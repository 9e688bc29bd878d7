package com.lorvivel.resources.place;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place model given to an SDK developer partner.
 * @see {@link com.lorvivel.resources.place.AddPlaceCallback}
 */
public class PlaceNode {

    private String mAddress;
    private long mCreatedAt;
    private String mLorvivelId;

    /**
     * Argument order is address, lorvivelId, createdAt. Both strings share one type, so the compiler
     * will not catch a swap between them.
     */
    public PlaceNode(String address, String lorvivelId , long createdAt){
        mAddress = address;
        mCreatedAt = createdAt;
        mLorvivelId = lorvivelId;
    }

    /**
     * @return the address of the place.
     */
    public String getAddress(){
        return mAddress;
    }

    /**
     * @return the date when the place was created.
     */
    public long getCreatedAt(){
        return mCreatedAt;
    }

    /**
     * @return the ID of the place model.
     */
    public String getLorvivelId(){
        return mLorvivelId;
    }

    /**
     * A null address or lorvivelId leaves that key out, because org.json drops any key put with a
     * null value.
     */
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        try {
            result.put("address", mAddress);
            result.put("createdAt", mCreatedAt);
            result.put("lorvivelId", mLorvivelId);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }
}
