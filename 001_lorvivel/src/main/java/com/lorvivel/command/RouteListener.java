/*
 * Receives the outcome of a route request: the route on success, or an error code and message.
 */
package com.lorvivel.command;

public interface RouteListener {
    void onRouteReceived(EnvironmentRoute route);

    void onRouteFailed(int errorCode, String message);
}
