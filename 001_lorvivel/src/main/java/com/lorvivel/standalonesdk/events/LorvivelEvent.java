package com.lorvivel.standalonesdk.events;

import android.text.TextUtils;

import com.lorvivel.command.DateUtils;

import org.json.JSONObject;

/**
 * This class represents a Lorvivel event.
 *
 */
public class LorvivelEvent {
    /**
     * The scenario identifier.
     */
    private String mIdentifier;
    /**
     * The user id.
     */
    private String mUserId;
    /**
     * The scenario state.
     */
    private String mState;
    /**
     * The event name.
     */
    private String mEventName;
    /**
     * The timestamp in seconds since 1970.
     */
    private long mEventTimestamp;
    /**
     * The Lorvivel identifier of the event.
     */
    private String mLorvivelId;
    /**
     * This metadata might hold {@link Metadata.PlaceMetadata} information.
     */
    private Metadata mMetadata;

    /**
     * Expects a non-null object. Missing string fields become "" through optString, and a missing
     * timestamp becomes 0. Without an "event" object, the name, Lorvivel id and metadata stay null.
     */
    public LorvivelEvent(JSONObject jsonObject) {
        mIdentifier = jsonObject.optString("identifier");
        mUserId = jsonObject.optString("userId");
        mState = jsonObject.optString("state");
        JSONObject event = jsonObject.optJSONObject("event");
        if (event != null) {
            mEventName = event.optString("name");
            mEventTimestamp = event.optLong("timestamp", 0);
            mLorvivelId = event.optString("lorvivelId");
            JSONObject meta = event.optJSONObject("metadata");
            // Metadata is created even when "metadata" is absent; its fields then stay null.
            mMetadata = new Metadata(meta);
        }
    }

    /**
     * Get the scenario identifier.
     *
     * @return The scenario identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Get the user id.
     *
     * @return The user id.
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Get the scenario state.
     *
     * @return The scenario state.
     */
    public String getState() {
        return mState;
    }

    /**
     * Get the event name.
     *
     * @return The event name.
     */
    public String getEventName() {
        return mEventName;
    }

    /**
     * Get the timestamp in seconds since 1970.
     *
     * @return The timestamp in seconds since 1970.
     */
    public long getEventTimestamp() {
        return mEventTimestamp;
    }

    /**
     * Get the Lorvivel identifier of the event.
     *
     * @return The identifier sent by Lorvivel.
     */
    public String getLorvivelId() {
        return mLorvivelId;
    }

    /**
     * Get the event metadata.
     *
     * @return The result metadata, or null if the event object was missing.
     */
    public Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * Gets the Lorvivel Event as a string with the following format:
     * Event : %s, Identifier : %s, State : %s, UserId : %s, Timestamp : %d(Date : %s) Metadata : ...
     *
     * @return The Lorvivel Event as a string.
     */
    @Override
    public String toString() {
        // The timestamp is in seconds and is multiplied by 1000 for the formatter. For example,
        // 1500000000 becomes 1500000000000 ms. State is left out when empty, and metadata when
        // null.
        return new StringBuilder().append("Event : ").append(mEventName).append(", Identifier : ").append(mIdentifier).append(TextUtils.isEmpty(mState) ? "" : new StringBuilder(", State : ").append(mState).toString()).append(", UserId : ").append(mUserId).append(", Timestamp : ").append(mEventTimestamp).append(("(Date : " + DateUtils.formatDateTime(mEventTimestamp * 1000) + ")")).append(mMetadata == null ? "" : mMetadata.toString()).toString();
    }

    /**
     * Class which holds more detailed data of the event.
     */
    public class Metadata {
        /**
         * Place metadata which holds details of the place the user left.
         */
        private PlaceMetadata from;
        /**
         * Place metadata which holds details of the place the user reached.
         */
        private PlaceMetadata to;
        /**
         * The activity type used for this period.
         */
        private String by;

        /**
         * A null object leaves from, to and by as null. Otherwise both places are always created,
         * possibly empty, and a missing "by" becomes "".
         */
        public Metadata(JSONObject meta) {
            if (meta == null) {
                return;
            }
            this.from = new PlaceMetadata(meta.optJSONObject("from"));
            this.to = new PlaceMetadata(meta.optJSONObject("to"));
            this.by = meta.optString("by");
        }

        /**
         * Get the metadata of the place the user left.
         *
         * @return The metadata of the place the user left.
         */
        public PlaceMetadata getFrom() {
            return this.from;
        }

        /**
         * Get the metadata of the place the user reached.
         *
         * @return The metadata of the place the user reached.
         */
        public PlaceMetadata getTo() {
            return this.to;
        }

        /**
         * Get the activity type used for this period.
         *
         * @return The transportation type.
         */
        public String getBy() {
            return this.by;
        }

        /**
         * Gets the metadata as a string with the following format:
         * Metadata :  From : &lt;place&gt; To : &lt;place&gt; By : &lt;by&gt;
         *
         * @return The metadata as a string.
         */
        @Override
        public String toString() {
            String metadata = "";
            // A place is included only when its toString is non-null and non-empty; "by" only when
            // non-empty.
            metadata += mMetadata.getFrom() == null || TextUtils.isEmpty(mMetadata.getFrom().toString()) ? "" : new StringBuilder(" From : ").append(mMetadata.getFrom().toString()).toString();
            metadata += mMetadata.getTo() == null || TextUtils.isEmpty(mMetadata.getTo().toString()) ? "" : new StringBuilder(" To : ").append(mMetadata.getTo().toString()).toString();
            metadata += TextUtils.isEmpty(mMetadata.getBy()) ? "" : new StringBuilder(" By : ").append(mMetadata.getBy()).toString();

            // Returns "" rather than a bare label when nothing is present, so the event string
            // gains nothing.
            if (TextUtils.isEmpty(metadata)) {
                return "";
            } else {
                return new StringBuilder(" Metadata : ").append(metadata).toString();
            }
        }

        /**
         * Class which holds place metadata.
         *
         */
        public class PlaceMetadata {
            /**
             * The latitude of the place.
             */
            private double latitude;
            /**
             * The longitude of the place.
             */
            private double longitude;
            /**
             * The Lorvivel place node id.
             */
            private String nodeId;
            /**
             * The place name.
             */
            private String name;

            /**
             * The JSON key "nodeName" fills name. Coordinates stay 0 without "location"; if
             * "location" lacks lat or lon, optDouble yields NaN.
             */
            public PlaceMetadata(JSONObject place) {
                if (place == null) {
                    return;
                }
                this.nodeId = place.optString("nodeId");
                this.name = place.optString("nodeName");
                JSONObject loc = place.optJSONObject("location");
                if (loc != null) {
                    this.latitude = loc.optDouble("lat");
                    this.longitude = loc.optDouble("lon");
                }
            }

            /**
             * Get the latitude of the place.
             *
             * @return The latitude of the place.
             */
            public double getLatitude() {
                return this.latitude;
            }

            /**
             * Get the longitude of the place.
             *
             * @return The longitude of the place.
             */
            public double getLongitude() {
                return this.longitude;
            }

            /**
             * Get the Lorvivel place node id.
             *
             * @return The Lorvivel place node id.
             */
            public String getNodeId() {
                return this.nodeId;
            }

            /**
             * Get the place name.
             *
             * @return The place name.
             */
            public String getName() {
                return this.name;
            }

            /**
             * Get the place metadata as a string, or null if it holds no data.
             * The place metadata will be returned in the following format:
             * name :&lt;name&gt; nodeId:&lt;node id&gt; latitude :%f longitude :%f
             *
             * @return The place metadata as a string.
             */
            @Override
            public String toString() {
                // A place is empty only with no name, no node id and both coordinates exactly 0.
                // NaN coordinates count as non-empty.
                boolean isEmpty = TextUtils.isEmpty(name) && TextUtils.isEmpty(nodeId) && latitude == 0 && longitude == 0;
                if (isEmpty) {
                    // Returns null, not "", so callers must null-check before using the text.
                    return null;
                } else {
                    String place = "";
                    place += TextUtils.isEmpty(name) ? "" : new StringBuilder("name :").append(name).toString();
                    // The node id is always printed, even when empty. For example, a place with
                    // only latitude 1.5 gives " nodeId: latitude :1.5 longitude :0.0".
                    place += " nodeId:" + nodeId;
                    place += " latitude :" + latitude;
                    place += " longitude :" + longitude;
                    return place;
                }
            }
        }
    }
}
