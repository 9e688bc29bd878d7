package com.lorvivel.core;

/**
 * Visitor of the state-machine nodes: each AbstractNode reports itself through one of these in
 * accept.
 */
public interface NodeEventHandler {
    void onNoLocation(AbstractNode node);

    void onArrival(AbstractNode node);

    void onDeparture(AbstractNode node);

    void onActive(AbstractNode node);

    void onPresence(AbstractNode node);

    void onTransit(AbstractNode node);

    void onTransitArrival(AbstractNode node);

    void onTransitDeparture(AbstractNode node);

    void onExit(AbstractNode node);

    void onLost(AbstractNode node);
}
