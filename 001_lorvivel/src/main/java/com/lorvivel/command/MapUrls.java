package com.lorvivel.command;

/**
 * Uppercase words such as LATITUDE, WIDTH and START_LAT are literal tokens that callers must
 * replace before use.
 */
public final class MapUrls {

    public static final String apiKey = LorvivelEndpoints.mapsApiKey;
    private static final String mapsBaseUrl = "https://maps.googleapis.com/maps/api/staticmap?center=LATITUDE,LONGITUDE&size=WIDTHxHEIGHT&zoom=17&key=" + apiKey;

    /**
     * %7C is the encoded "|" that separates marker options. The trailing "&" lets callers append
     * more parameters.
     */
    public static final String staticMapMarkersUrl = mapsBaseUrl + "&markers=color:red%7Ccolor:red%7Clabel:%7CLATITUDE,LONGITUDE&";

    public static final String routeUrlTemplate = mapsBaseUrl + "&maptype=roadmap&markers=color:blue%7Clabel:A%7CSTART_LAT,START_LON&markers=color:green%7Clabel:B%7CEND_LAT,END_LON";

    public static final String placePhotoUrlTemplate = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=REQUEST_WIDTH&photoreference=PHOTO_REFERENCE&sensor=true&key=" + apiKey;
}
