/*
 * Start and stop notification pair that PlacesApi keeps for its subclasses.
 */
package com.lorvivel.core;

public interface ResultCallback {
	void onStop();

	void onStart();
}
