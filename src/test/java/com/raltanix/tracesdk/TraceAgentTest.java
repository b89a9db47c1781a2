/*
 * Tests TraceAgent and EventDBUtil under Robolectric against an in-process HttpServer. Each
 * request the server receives goes into a queue, and next() takes from that queue with a 10 s
 * limit. The status field sets the reply code for every request. setUp resets static fields by
 * reflection and points Conf.Env.API_SERVER at the server. The tests then check the method, the
 * path, the decoded query keys in their order, the JSON bodies, the stored rows and the log lines
 * read through ShadowLog.
 */
package com.raltanix.tracesdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltanix.tracesdk.event.Event;
import com.raltanix.tracesdk.event.EventDBUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TraceAgentTest {

    /** One request as the test server received it. */
    private record Request(String method, String path, Map<String, String> query, String body) {}

    /**
     * The server's handler thread fills this queue and the test thread drains it, so a blocking
     * queue lets next() wait for a request.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile because a test writes it, for example 500 in the failed-upload test, while the
     * handler thread reads it.
     */
    private volatile int status = 200;
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Static state lasts across tests in one sandbox: a new database for this test's
        // application, no earlier pause and no offer id yet.
        setStatic(EventDBUtil.class, "instance", null);
        setStatic(TraceAgent.class, "sessionPauseTime", 0L);
        setStatic(TraceAgent.class, "ofId", null);
        TraceAgent.setLogEnable(true);
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back when the base URL is built
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            // getRawQuery gives null when there is no query string, as with POST, so an empty
            // array is used instead.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                // kv[1] is read without a check because DefaultRESTClient always writes key=value,
                // encoding a null value as an empty string.
                query.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query, new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // DefaultRESTClient appends the path to this string directly, so the trailing slash is
        // needed to make paths such as /conversion/.
        Conf.Env.API_SERVER = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void setLogEnableSwitchesEventLog() {
        TraceAgent.onEvent(context, "open");
        // Only log lines under the TraceAgent tag are counted here.
        assertEquals("record event success", ShadowLog.getLogsForTag("TraceAgent").get(0).msg);
        TraceAgent.setLogEnable(false);
        TraceAgent.onEvent(context, "open");
        assertEquals(1, ShadowLog.getLogsForTag("TraceAgent").size());
    }

    @Test
    public void activeSendsConversionEvenWithoutPhonePermission() throws Exception {
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setImei("490154203237518");
        TraceAgent.active(context, "offer-1");
        Request r = next();
        assertEquals("GET /conversion/", r.method + " " + r.path);
        // The keys must appear in the order of the query() calls: DefaultRESTClient keeps them in
        // a LinkedHashMap, and the handler parses them into another one.
        assertEquals(List.of("os", "version", "manufacturer", "model", "build", "imei", "device_id",
                "mac_addr", "sdk_version", "offer_id", "uniq_id"), List.copyOf(r.query.keySet()));
        assertEquals("android", r.query.get("os"));
        assertEquals("490154203237518", r.query.get("imei"));
        assertEquals("1", r.query.get("sdk_version"));
        assertEquals("offer-1", r.query.get("offer_id"));

        // With the permission gone, Util.getIMEI catches the SecurityException and returns an
        // empty string.
        phone.setReadPhoneStatePermission(false);
        TraceAgent.active(context, "offer-1");
        Request denied = next();
        assertEquals("", denied.query.get("imei"));
        // uniq_id stays the same because Util keeps it in shared preferences after the first call.
        assertEquals(r.query.get("uniq_id"), denied.query.get("uniq_id"));
    }

    @Test
    public void onEventStoresARowPerCall() {
        TraceAgent.onEvent(context, "open");
        TraceAgent.onEvent(context, "share", "mail");
        TraceAgent.onEvent(context, "buy", Map.of("item", "sword"));
        TraceAgent.onEvent(context, "none", (Map<String, String>) null);
        // Events without a label are stored with an empty label, and events without params with
        // "{}". The call with a null map leaves no row.
        assertEquals(List.of("open||{}", "share|mail|{}", "buy||{\"item\":\"sword\"}"),
                EventDBUtil.getInstance(context).getEvents(10).stream()
                        .map(e -> e.getEventId() + "|" + e.getLabel() + "|" + e.getParams())
                        .collect(Collectors.toList()));
    }

    @Test
    public void onResumeUploadsAllQueuedEventsInBatchesOf300() throws Exception {
        // active() stores the offer id. next() then takes its conversion GET off the queue, so the
        // first request after onResume is the event POST.
        TraceAgent.active(context, "offer-2");
        next();
        TraceAgent.onEvent(context, "share", "mail");
        TraceAgent.onEvent(context, "buy", Map.of("item", "sword"));
        // 2 + 299 gives 301 queued events, which must arrive as a batch of 300 followed by a batch
        // of 1.
        for (int i = 0; i < 299; i++) {
            TraceAgent.onEvent(context, "tick");
        }
        TraceAgent.onResume(context);
        Request first = next();
        assertEquals("POST /event/index.php", first.method + " " + first.path);
        JSONObject body = new JSONObject(first.body);
        assertEquals("android", body.getString("os"));
        assertEquals("offer-2", body.getString("offer_id"));
        // sdk_version is a JSON number here, while in the conversion query it is the string "1".
        assertEquals(1, body.getInt("sdk_version"));
        JSONArray batch = body.getJSONArray("event");
        assertEquals(300, batch.length());
        JSONObject share = batch.getJSONObject(0);
        assertEquals("share", share.getString("type"));
        assertEquals(TimeZone.getDefault().getID(), share.getString("timezone"));
        assertTrue(share.getLong("time") > 0);
        // The event's label is sent as data.def.
        assertEquals("mail", share.getJSONObject("data").getString("def"));
        assertEquals("{\"item\":\"sword\"}", batch.getJSONObject(1).getJSONObject("data").toString());
        assertEquals(1, new JSONObject(next().body).getJSONArray("event").length());
        // Rows may be removed after the second POST arrives, so the test polls for up to 100 × 100
        // ms, which is 10 s.
        for (int i = 0; i < 100 && !EventDBUtil.getInstance(context).getEvents(1).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(EventDBUtil.getInstance(context).getEvents(1).isEmpty());
    }

    @Test
    public void failedUploadIsTriedThreeTimesAndKeepsTheRows() throws Exception {
        TraceAgent.onEvent(context, "open");
        status = 500;
        TraceAgent.onResume(context);
        for (int i = 0; i < 3; i++) {
            JSONObject body = new JSONObject(next().body);
            // No active() call was made and setUp cleared ofId, so offer_id is present as JSON
            // null, which RequestEntityImplJSON writes for null values.
            assertTrue(body.has("offer_id") && body.isNull("offer_id"));
        }
        // After three 500 replies, no fourth attempt may arrive within 1 s.
        assertNull(requests.poll(1, TimeUnit.SECONDS));

        // With the server stopped, each attempt fails inside DefaultRESTClient, which returns
        // status -1. TraceAgent logs that as "resp code:-1".
        server.stop(0);
        TraceAgent.onResume(context);
        for (int i = 0; i < 100 && failures() < 3; i++) {
            Thread.sleep(100);
        }
        // The extra wait gives a fourth attempt, if one happened, time to be logged before the
        // count is checked.
        Thread.sleep(500);
        assertEquals(3, failures());
        // After all three attempts fail, the row is still in the database.
        assertEquals(1, EventDBUtil.getInstance(context).getEvents(10).size());
    }

    @Test
    public void resumeWithin10sOfPauseUploadsNothing() throws Exception {
        TraceAgent.onEvent(context, "open");
        TraceAgent.onPause(context);
        TraceAgent.onResume(context);
        // The resume comes at once after the pause, well under 10 s, so no upload may happen.
        assertNull(requests.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void eventDbUtilSavesListsAndClears() {
        EventDBUtil db = EventDBUtil.getInstance(context);
        for (String id : new String[] {"a", "b", "c", "d"}) {
            assertTrue(db.saveEvent(new Event(id, "")));
        }
        Event dropped = new Event("dropped", "");
        dropped.setStatus(-1);
        // A row with status -1 is stored but left out of getEvents, so only four rows are listed.
        db.saveEvent(dropped);
        List<Event> events = db.getEvents(10);
        assertEquals(4, events.size());
        assertEquals(2, db.getEvents(2).size());
        assertTrue(db.clearEvent(events.get(0)));
        // The row is already gone, so a second delete of it returns false.
        assertFalse(db.clearEvent(events.get(0)));
        db.clearEvent(events.subList(1, 3));
        assertEquals("d", db.getEvents(10).get(0).getEventId());
        assertEquals(1, db.getEvents(10).size());
        assertTrue(db.clearEventAll());
        // Clearing an empty table returns false.
        assertFalse(db.clearEventAll());
    }

    private Request next() throws InterruptedException {
        // Waits up to 10 s because the agent may send from another thread.
        Request r = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", r);
        return r;
    }

    private static long failures() {
        // Each failed attempt logs exactly this message, so the count equals the number of failed
        // attempts.
        return ShadowLog.getLogsForTag("TraceAgent").stream().filter(l -> l.msg.equals("resp code:-1")).count();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Passing a null target works because every field set this way is static.
        field.set(null, value);
    }
}
