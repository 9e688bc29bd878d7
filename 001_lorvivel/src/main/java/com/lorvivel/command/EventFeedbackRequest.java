package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feedback on a detected event: {"timestamp": seconds, "feedback": "approved"|"rejected"}. The
 * form without a decision sends the timestamp alone.
 */
public final class EventFeedbackRequest extends ApiRequest<JsonPayload>
{
	private JSONObject payload = new JSONObject();

	public EventFeedbackRequest(RequestParams params, String lorvivelEventId, boolean isFeedbackPositive)
	{
		this(params, lorvivelEventId);
		try
		{
			payload.put("feedback", isFeedbackPositive ? "approved" : "rejected");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public EventFeedbackRequest(RequestParams params, String lorvivelEventId)
	{
		super(params.appendPath("api/events/" + lorvivelEventId + "/feedbacks"));
		try
		{
			payload.put("timestamp", System.currentTimeMillis() / 1000);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected final VolleyRequestBuilder buildRequest(Object tag)
	{
		VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(config.path, config.method);
		return builder.
				withTag(tag).
				withUserData(config.requestData).
				withBody(payload).
				withSuccessListener(new BaseResponseHandler(config.listener, config.requestData)).
				withErrorListener(new BaseErrorListener(config.listener, config.requestData)).
				build();
	}
}
