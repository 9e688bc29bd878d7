/*
 * A single completion hook that carries no result and no error.
 */
package com.lorvivel.command;

public interface SimpleCallback {
  void onComplete();
}
