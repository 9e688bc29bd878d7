/*
 * Holds one insight's text and message id, defaulting to an empty string and zero.
 */
package com.lorvivel.command;

import org.json.JSONObject;

public final class Insight{
	public String text;
	public int messageId;

	public Insight (JSONObject insightObject) {
		text = insightObject.optString("text");
		messageId = insightObject.optInt("messageId");
	}
}
