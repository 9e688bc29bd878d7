/*
 * Holds service base URLs taken from ApiConfig and Google Maps request templates with the API key
 * appended. Upper-case tokens such as LATITUDE, WIDTHxHEIGHT or PHOTO_REFERENCE stay in the text
 * for callers to replace. %7C is the URL-encoded '|' between marker options.
 */
package com.lorvivel.core;

public class MapUrls {

	public static String BASE_URL = ApiConfig.apiBaseUrl;
	public static String BASE_PATH = ApiConfig.inputApiUrl;
	public static final String API_KEY = ApiConfig.googleApiKey;

	private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?center=LATITUDE,LONGITUDE&size=WIDTHxHEIGHT&zoom=17&key="
			+ API_KEY;
	public static final String STATIC_MAP_MARKERS_URL = STATIC_MAP_URL
			+ "&markers=color:red%7Ccolor:red%7Clabel:%7CLATITUDE,LONGITUDE&";
	public static final String STATIC_MAP_ROUTE_URL = STATIC_MAP_URL
			+ "&maptype=roadmap&markers=color:blue%7Clabel:A%7CSTART_LAT,START_LON&"
			+ "markers=color:green%7Clabel:B%7CEND_LAT,END_LON";
	public static final String PLACE_PHOTO_URL = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=REQUEST_WIDTH&photoreference=PHOTO_REFERENCE&sensor=true&key="
			+ API_KEY;

}
