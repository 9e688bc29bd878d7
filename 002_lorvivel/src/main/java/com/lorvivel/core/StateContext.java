package com.lorvivel.core;

/**
 * What the state-machine nodes report to while they run.
 */
public interface StateContext {
    /**
     * A node has found the place (snapshot) it is attached to.
     */
    void onAttached(AbstractNode node);
}
