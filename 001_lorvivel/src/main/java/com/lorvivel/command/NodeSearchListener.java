package com.lorvivel.command;

/**
 * Declares no methods of its own beyond ListCallback.
 */
public interface NodeSearchListener extends ListCallback {
}
