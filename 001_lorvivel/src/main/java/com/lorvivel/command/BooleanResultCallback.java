package com.lorvivel.command;

/**
 * Reports only whether an operation succeeded.
 */
public interface BooleanResultCallback
{
	void onResult(boolean success);
}
