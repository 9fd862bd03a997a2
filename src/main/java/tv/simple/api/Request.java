/*
 * Turns a Methods value into the matching BaseApi subclass, starts its request and returns a
 * promise tied to that request. make logs the call, picks the class in a switch, then calls
 * makeRequest with the instance's deferred, passing the timeout handler when one was given. The
 * deferred and the last chosen API object are kept per instance, so cancel acts on the latest call
 * and every promise from one Request shares one outcome.
 */
package tv.simple.api;

import android.os.Handler;
import android.util.Pair;

import com.caldavex.helpers.utility.Log;

import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

import tv.simple.api.common.BaseApi;
import tv.simple.api.content.Category;
import tv.simple.api.content.DeleteGroup;
import tv.simple.api.content.DeleteInstance;
import tv.simple.api.content.Group;
import tv.simple.api.content.GroupDetail;
import tv.simple.api.content.Item;
import tv.simple.api.content.MediaServer;
import tv.simple.api.content.RecordGroup;
import tv.simple.api.content.RecordInstance;
import tv.simple.api.content.SavePlaybackPosition;
import tv.simple.api.content.SaveRecordGuardValue;
import tv.simple.api.content.Segment;
import tv.simple.api.content.Source;
import tv.simple.api.content.Sources;
import tv.simple.api.content.StreamServer;
import tv.simple.api.event.Channels;
import tv.simple.api.tune.Tune;

public class Request {

	private BaseApi mApi;

	/**
	 * One deferred per Request, made at construction; every make call on this instance returns its
	 * promise.
	 */
	private final DeferredObject<JSONObject, JSONObject, Void> mListener = new DeferredObject<JSONObject, JSONObject, Void>();

	/**
	 * Optional; when set it is passed to makeRequest and emptied of pending callbacks by cancel.
	 */
	private Handler mTimeoutHandler;

	public enum VERB {DELETE, POST}

	public enum Methods {  GET_CATEGORIES,
		GET_GROUP_DETAIL,
		GET_GROUPS,
		GET_ITEMS,
		GET_MEDIA_SERVER,
		GET_SEGMENTS,
		GET_STREAM_URL,
		GET_SYSTEM_DATA,
		GET_SOURCE,
		INIT,
		SCHEDULE_RECORD_INSTANCE,
		SCHEDULE_RECORD_GROUP,
		TUNE,
		DELETE_GROUP,
		SAVE_PLAYBACK_POSITION,
		DELETE_INSTANCE,
		EVENT_CHANNELS,
		GET_SOURCES,
		SAVE_RECORD_GUARD_VALUE
	};

	private static final String TAG = "REQUEST";

	public Request() {


	}

	public Request(Handler timeoutHandler) {

		mTimeoutHandler = timeoutHandler;
	}

	public Promise<JSONObject, JSONObject, Void> make(Methods method, List<Pair<String, String>> params, String body, VERB verb, String selectedServerId) {
		Boolean isAsync = true;

		// A null verb stays null and is logged as such.
		String verbString = verb == null ? null : verb.toString();

		Log.d(TAG, "Making request with method: " + method);
		Log.d(TAG, "Making request with params:");

		if (params != null) {
			for (Pair<String, String> oneParam : params) {
				Log.d(TAG, oneParam.first + ":" + oneParam.second);
			}
		} else {
			Log.d(TAG, "NULL");
		}

		Log.d(TAG, "Making request with body: " + body);
		Log.d(TAG, "Making request with verb: " + verbString);

		switch (method) {
			case GET_GROUPS:
				mApi = new Group(params, selectedServerId);
				break;
			case GET_SEGMENTS:
				mApi = new Segment(params, selectedServerId);
				break;
			case GET_GROUP_DETAIL:
				mApi = new GroupDetail(params, selectedServerId);
				break;
			case GET_ITEMS:
				mApi = new Item(params, selectedServerId);
				break;
			case GET_CATEGORIES:
				mApi = new Category(params, selectedServerId);
				break;
			case GET_SYSTEM_DATA:
				// Resolves to the same-package class tv.simple.api.System, which shadows
				// java.lang.System here.
				mApi = new System(params, selectedServerId);
				break;
			case SCHEDULE_RECORD_INSTANCE:
				// Only the two record calls receive the body and verb; the other APIs are built
				// from params and server id alone.
				mApi = new RecordInstance(params, body, verb, selectedServerId);
				break;
			case SCHEDULE_RECORD_GROUP:
				mApi = new RecordGroup(params, body, verb, selectedServerId);
				break;
			case TUNE:
				mApi = new Tune(params, selectedServerId);
				break;
			case GET_STREAM_URL:
				mApi = new StreamServer(params, selectedServerId);
				break;
			case INIT:
				mApi = new Initialize(params, selectedServerId);
				break;
			case EVENT_CHANNELS:
				mApi = new Channels(params, selectedServerId);
				break;
			case DELETE_GROUP:
				mApi = new DeleteGroup(params, selectedServerId);
				break;
			case DELETE_INSTANCE:
				mApi = new DeleteInstance(params, selectedServerId);
				break;
			case SAVE_PLAYBACK_POSITION:
				mApi = new SavePlaybackPosition(params, selectedServerId);
				break;
			case GET_SOURCE:
				mApi = new Source(params, selectedServerId);
				break;

            case GET_SOURCES:
                mApi = new Sources(params, selectedServerId);
                break;
			case GET_MEDIA_SERVER:
				mApi = new MediaServer(params, selectedServerId);
				break;

			case SAVE_RECORD_GUARD_VALUE:
				mApi = new SaveRecordGuardValue(params, selectedServerId);
				break;
		}

		if (mApi != null) {
			if (isAsync) {
				// The handler variant is used only when the constructor was given one.
				if (mTimeoutHandler == null) {
					mApi.makeRequest(mListener);
				} else {
					mApi.makeRequest(mListener, mTimeoutHandler);
				}
			} else {
				mApi.makeSyncRequest(mListener);
			}
		}

		// Callers attach their callbacks to this promise; its deferred is the one handed to the
		// API object above.
		return mListener.promise();
	}

	/**
	 * Shorthand for calls with no body or verb.
	 */
	public Promise<JSONObject, JSONObject, Void> make(Methods method, List<Pair<String, String>> params, String selectedServerId) {
		return make(method, params, null, null, selectedServerId);
	}

	/**
	 * Cancels only the most recent API object, then drops every pending callback and message on
	 * the timeout handler, not just ones posted for this request.
	 */
	public void cancel() {
		if (mApi != null) {
			mApi.cancelRequest();
		}
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacksAndMessages(null);
		}
	}

}
