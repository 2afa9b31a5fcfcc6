/*
 * Drives BackgroundGeolocationHeadlessTask the way the location library does. Each test posts a
 * HeadlessEvent on the default EventBus, the task reads its settings from the NativeStorage shared
 * preferences, and its uploads land in the LocationBackend stub server. A heartbeat sends the last
 * known position to HeartbeatApiURL. A provider change sends the provider flags with user and
 * device ids to ProviderApiURL, and posts a notification when both providers are off. Uploads
 * arrive asynchronously, so awaitRequests polls the backend's list.
 */
package com.dorbefen.cordova.bggeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.lorletro.itstrucker.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.LocationBackend;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationHeadlessTaskTest {
    private final BackgroundGeolocationHeadlessTask task = new BackgroundGeolocationHeadlessTask();
    private Context context;
    private LocationManager locationManager;
    private LocationBackend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        backend = new LocationBackend();
        // commit writes synchronously, unlike apply, so the task sees these values on the very
        // first event.
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
                .putString("HeartbeatApiURL", backend.url() + "/heartbeat")
                .putString("ProviderApiURL", backend.url() + "/provider")
                .putString("X-DeviceID", "device-9")
                .putString("userId", "user-7")
                .putString("ProviderMessage", "Turn location on")
                .commit();
        // Registration is what lets post reach the task; the default bus is process-wide, so
        // tearDown must unregister it or later tests would deliver events to this instance too.
        EventBus.getDefault().register(task);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(task);
        backend.stop();
    }

    @Test
    public void heartbeatPostsCurrentPositionWithDeviceId() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.59);
        fix.setLongitude(-93.62);
        // The BackgroundGeolocation stub answers the task's position request with this last known
        // GPS fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        post(BackgroundGeolocation.EVENT_HEARTBEAT, new HeartbeatEvent());

        StubServer.Request request = awaitRequests(1).get(0);
        assertEquals("/heartbeat", request.uri);
        assertEquals("device-9", request.headers.getFirst("X-DeviceID"));
        // The position goes in locations[0].coords, while the device id travels in a header rather
        // than the body.
        JSONObject coords = new JSONObject(request.body).getJSONArray("locations").getJSONObject(0).getJSONObject("coords");
        assertEquals(41.59, coords.getDouble("latitude"), 0);
        assertEquals(-93.62, coords.getDouble("longitude"), 0);
    }

    @Test
    public void providerChangePostsProvidersWithAccountDeviceAndTime() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context));

        StubServer.Request request = awaitRequests(1).get(0);
        assertEquals("/provider", request.uri);
        JSONObject body = new JSONObject(request.body);
        assertFalse(body.getBoolean("gps"));
        assertTrue(body.getBoolean("network"));
        assertEquals("user-7", body.getString("userAccount"));
        assertEquals("device-9", body.getString("deviceId"));
        // deviceTimestamp takes the form /Date(millis)/.
        assertTrue(body.getString("deviceTimestamp").matches("/Date\\(\\d+\\)/"));
        // No notification appears while the network provider is still on.
        assertTrue(notifications().isEmpty());

        // ids holding a quote or a backslash still give valid JSON
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit().putString("userId", "O\"Neil\\7").commit();
        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context));
        // The second received request is the one sent after the id change, and its JSON must parse
        // back to the exact stored id.
        assertEquals("O\"Neil\\7", new JSONObject(awaitRequests(2).get(1).body).getString("userAccount"));
    }

    @Test
    public void providersOffPostsNotificationWithStoredMessage() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context));

        Notification notification = notifications().get(0);
        // The notification text is the stored ProviderMessage.
        assertEquals("Turn location on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.common_full_open_on_phone, notification.getSmallIcon().getResId());
        // With both providers off, the provider change is still uploaded as well as the
        // notification being posted.
        assertEquals(1, awaitRequests(1).size());
    }

    @Test
    public void heartbeatSendsNothingWithoutUrlOrFixAndUnknownEventWarns() throws Exception {
        // no fix: the failure is logged
        post(BackgroundGeolocation.EVENT_HEARTBEAT, new HeartbeatEvent());
        // no URL stored
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit().remove("HeartbeatApiURL").commit();
        post(BackgroundGeolocation.EVENT_HEARTBEAT, new HeartbeatEvent());
        // An event name the task does not handle only logs a warning.
        post("geofence", null);
        // uploads run one after the other, so a later one arriving means none came before it
        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context));

        List<StubServer.Request> received = awaitRequests(1);
        // The extra wait gives any unexpected request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, received.size());
        assertEquals("/provider", received.get(0).uri);
        // The 0 is LOCATION_ERROR_UNKNOWN, which the stub gives when neither provider has a fix.
        assertTrue(logged(Log.INFO, "[current position] failure: 0"));
        assertTrue(logged(Log.WARN, "Unknown Headless Event: geofence"));
    }

    @Test
    public void withoutUserIdNoProviderChangeIsSentAndNoNotification() throws Exception {
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit().remove("userId").commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Without a user id, the provider change sends nothing and posts no notification even with
        // both providers off; the heartbeat that follows still goes out.
        post(BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        post(BackgroundGeolocation.EVENT_HEARTBEAT, new HeartbeatEvent());

        List<StubServer.Request> received = awaitRequests(1);
        Thread.sleep(200);
        assertEquals(1, received.size());
        assertEquals("/heartbeat", received.get(0).uri);
        assertTrue(notifications().isEmpty());
    }

    private void post(String name, Object event) {
        EventBus.getDefault().post(new HeadlessEvent(context, name, event));
    }

    private List<StubServer.Request> awaitRequests(int count) throws InterruptedException {
        // Polls for about ten seconds at most and returns the live list, so callers can check its
        // size again later.
        for (int i = 0; i < 500 && backend.received.size() < count; i++) {
            Thread.sleep(20);
        }
        return backend.received;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Matches on log level and a substring of the message, across everything Robolectric has
     * logged.
     */
    private static boolean logged(int type, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == type && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
