/*
 * Records app events in a local SQLite store and uploads them in batches to a REST server,
 * together with device details, on background threads. active stores the offer id in static state
 * and sends a one-off conversion request. onResume later reads that same offer id, so an upload
 * before active runs sends whatever the field holds, which is null at start. onPause stamps a time
 * that onResume compares against, so a resume within ten seconds of the last pause skips the
 * upload. The onEvent overloads only write rows to the database.
 */
package com.raltanix.tracesdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.raltanix.tracesdk.event.Event;
import com.raltanix.tracesdk.event.EventDBUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.raltanix.tracesdk.rest.client.DefaultRESTClient;
import com.raltanix.tracesdk.rest.client.RequestEntityImplJSON;
import com.raltanix.tracesdk.rest.client.Response;
import com.raltanix.tracesdk.utils.LogUtil;
import com.raltanix.tracesdk.utils.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TraceAgent {

    private static final String TAG = "TraceAgent";
	
	/**
	 * Time of the last onPause in milliseconds; it stays zero until the first pause, so the first
	 * onResume always passes the ten-second check.
	 */
	private static long sessionPauseTime = 0l;

    /**
     * Offer id set by active and read by every later upload in onResume.
     */
    private static String ofId;
    
    /**
	 * 设置是否开启log输出
	 * 注意，发布之前设置为false
	 * @param flag
	 */
	public static void setLogEnable(boolean flag) {
		// Writes the shared Env flag, so the change applies to every reader of Conf.Env.LOG_ON in
		// the process.
		Conf.Env.LOG_ON = flag;
	}

    public static void active(Context context, String offerId) {
        // Stored before the thread starts, so an onResume after this call already sees the id.
        ofId = offerId;
        // The request runs on a new thread so the caller is not held up by the network; the
        // response is ignored and never retried.
        new Thread() {
            public void run() {
                DefaultRESTClient client = DefaultRESTClient.create();
                client.path("conversion/")
                        .query("os", "android")
                        .query("version", android.os.Build.VERSION.RELEASE)
                        .query("manufacturer", android.os.Build.MANUFACTURER)
                        .query("model", android.os.Build.MODEL)
                        .query("build", android.os.Build.VERSION.INCREMENTAL)
                        .query("imei", Util.getIMEI(context))
                        .query("device_id", Util.getAndroidId(context))
                        .query("mac_addr", Util.getMacAddr(context))
                        .query("sdk_version", Conf.App.VERSION)
                        .query("offer_id", offerId)
                        .query("uniq_id", Util.getUniqueId(context))
                        .get();
            }
        }.start();
    }

	public static void onResume(final Context context) {
		long current_time = System.currentTimeMillis();
		// Example: paused at 1000 ms and resumed at 9000 ms gives 8000, which is not over 10000,
		// so there is no upload; a resume at 12000 gives 11000 and starts one.
		if(current_time - sessionPauseTime > 10*1000) {
			new Thread() {
				public void run() {
					// Counts failed posts in a row; a success resets it, so three consecutive
					// failures end the loop.
					int try_times = 0;
					List<Event> events = null;
					do {
						// Reads up to 300 rows whose status is above -1.
						events = EventDBUtil.getInstance(context.getApplicationContext()).getEvents(300);
						// An empty store ends the loop without any network call.
						if (events == null || events.isEmpty()) {
							break ;
						}
						DefaultRESTClient client = DefaultRESTClient.create();
						client.setRequestEntity(new RequestEntityImplJSON());
						Response r = client.path("event/index.php")
                                .query("os", "android")
                                .query("version", android.os.Build.VERSION.RELEASE)
                                .query("manufacturer", android.os.Build.MANUFACTURER)
                                .query("model", android.os.Build.MODEL)
                                .query("build", android.os.Build.VERSION.INCREMENTAL)
                                .query("imei", Util.getIMEI(context))
								.query("device_id", Util.getAndroidId(context))
                                .query("mac_addr", Util.getMacAddr(context))
								.query("sdk_version", Conf.App.VERSION)
								.query("offer_id", ofId)
                                .query("uniq_id", Util.getUniqueId(context))
								.query("event", formatJson(events))
								.post();
						Log.d(TAG, "resp code:" + (r != null ? r.getHttpStatus() : null));
						// Only a 200 status removes the batch; any other status or a null response
						// leaves the rows for the next try or the next resume.
						if (r != null && r.getHttpStatus() == 200) {
							// Deletes the sent rows by rid, then the loop fetches the next batch;
							// rows whose delete throws are marked -1 and so drop out of later
							// reads.
							EventDBUtil.getInstance(context).clearEvent(events);
							try_times = 0;
						} else {
							try_times ++;
						}
					} while (events != null && !events.isEmpty() && try_times < 3);
				}
			}.start();
		}
	}
	
	public static void onPause(Context act) {
		// Only records the time; the decision to upload is made in onResume.
		sessionPauseTime = System.currentTimeMillis();
	}
	
	public static void onEvent(Context context, String event_id) {
		// The empty label is left out of the uploaded data object by formatJson.
		onEvent(context, event_id, "");
	}
	
	public static void onEvent(Context context, String event_id, String label) {
		Event obj = new Event(event_id, label);
		 // The insert runs on the caller's thread; false means the insert returned -1.
		 boolean f = EventDBUtil.getInstance(context.getApplicationContext()).saveEvent(obj);
		 LogUtil.i(TAG, "record event " + (f ? "success" : "error"));
	}
	
	public static void onEvent(Context context, String event_id, Map<String, String> params) {
		// A null map saves nothing and logs nothing.
		if (params != null) {
			Event obj = new Event(event_id, "");
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				obj.addParam(entry.getKey(), entry.getValue());
			}
			boolean f = EventDBUtil.getInstance(context.getApplicationContext()).saveEvent(
					obj);
			LogUtil.i(TAG, "record event " + (f ? "success" : "error"));
		}
	}
	
	/**
	 * Builds one JSON object per event; for example, event "click" with label "home" and no params
	 * becomes {"type":"click","time":...,"timezone":...,"data":{"def":"home"}}.
	 */
	private static JSONArray formatJson(List<Event> events) {
		JSONArray json = new JSONArray();
		if (events != null && !events.isEmpty()) {
			for (Event e : events) {
				JSONObject obj =  new JSONObject();
				try {
					obj.put("type", e.getEventId());
					obj.put("time", e.getOccurtime());
					obj.put("timezone", e.getTimeZone());
					// This is the event's own params object, so adding "def" below also changes
					// the event.
					JSONObject data = e.getParams();
					// The label is added only when it is non-empty, and it replaces any param
					// already named "def".
					if (!TextUtils.isEmpty(e.getLabel())) {
						data.put("def", e.getLabel());
					}
					obj.put("data", data);
					json.put(obj);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		return json;
	}
	
}
