/*
 * Exercises BackgroundGeolocationHeadlessTask under Robolectric. It writes backend URLs, a device
 * id, a user id and a provider message into the NativeStorage preferences, gives the shadow
 * LocationManager a last GPS fix and provider states, registers the task on the default EventBus
 * and posts four headless events. It then waits for up to three requests and prints what the
 * backend received, with each request's X-DeviceID header, followed by every notification that was
 * posted.
 */
package com.dorbefen.cordova.bggeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocationBackend;
import stubs.StubServer;

/**
 * Plays the location library's part: registers the headless task on EventBus and posts events to it.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadlessTaskExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationBackend backend = new LocationBackend();
        // commit writes synchronously, so the values are stored before the first event is posted.
        context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
                .putString("HeartbeatApiURL", backend.url() + "/api/heartbeat")
                .putString("ProviderApiURL", backend.url() + "/api/provider")
                .putString("X-DeviceID", "truck-0042")
                .putString("userId", "driver-17")
                .putString("ProviderMessage", "Location is off: turn on GPS to keep loads tracked")
                .commit();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(41.5868);
        position.setLongitude(-93.625);
        position.setAccuracy(8);
        // Stamped with the current time, so the fix is only moments old when the events arrive.
        position.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        EventBus.getDefault().register(new BackgroundGeolocationHeadlessTask());

        EventBus.getDefault().post(new HeadlessEvent(context, BackgroundGeolocation.EVENT_HEARTBEAT, new HeartbeatEvent()));
        // Provider states change between posts: the first provider-change event follows GPS
        // turning off while network is still on, and the second follows network turning off as
        // well.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EventBus.getDefault().post(new HeadlessEvent(context, BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context)));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EventBus.getDefault().post(new HeadlessEvent(context, BackgroundGeolocation.EVENT_PROVIDERCHANGE, new LocationProviderChangeEvent(context)));
        // An event name other than the two constants, posted with no payload.
        EventBus.getDefault().post(new HeadlessEvent(context, "geofence", null));

        // Waits until three requests have arrived or about ten seconds have passed, then prints
        // whatever came; no count is asserted.
        for (int i = 0; i < 500 && backend.received.size() < 3; i++) {
            Thread.sleep(20);
        }
        System.out.println("== location backend stand-in received ==");
        for (StubServer.Request request : backend.received) {
            // getFirst gives the header's first value, or null when the request carried none.
            System.out.println(request + "  [X-DeviceID: " + request.headers.getFirst("X-DeviceID") + "]");
        }
        System.out.println("== notifications ==");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        backend.stop();
    }
}
