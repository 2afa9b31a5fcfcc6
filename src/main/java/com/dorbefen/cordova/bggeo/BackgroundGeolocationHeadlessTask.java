/*
 * Reacts to headless background-geolocation events delivered through EventBus. Provider changes
 * and heartbeats become JSON payloads that a background AsyncTask POSTs to URLs read from the
 * NativeStorage shared preferences. onHeadlessTask must run first for each event, because it
 * stores the context, device id and user id in instance fields. onProviderChange, the HTTP task's
 * X-DeviceID header and the notification path all read those fields. A heartbeat first requests
 * one fresh position and posts only from that request's success callback. A provider change posts
 * the event with added account, device and timestamp fields, and shows a notification when both
 * network and GPS are off.
 */
package com.dorbefen.cordova.bggeo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocationHeadlessTask {
    /**
     * Log tag for the android.util.Log calls in the heartbeat path.
     */
    public static String TAG = "TSEventReceiver";

    /**
     * Set from each incoming event and read later by the asynchronous heartbeat callback.
     */
    private Context context;
    /**
     * Both ids default to empty and are reloaded from preferences on every event; a missing key
     * also yields empty.
     */
    private String deviceId = "";
    private String userId = "";
    /**
     * Preferences file holding the device id, user id, both API URLs and the notification text.
     */
    private static final String PREFS_NAME = "NativeStorage";

    /**
     * Runs on the main thread, so the position request and task launch start there; only the HTTP
     * work moves to the AsyncTask's background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadlessTask(HeadlessEvent headlessEvent) {
        String eventName = headlessEvent.getName();
        final BackgroundGeolocation backgroundGeolocation = BackgroundGeolocation.getInstance(headlessEvent.getContext());

        this.context = headlessEvent.getContext();

        TSLog.logger.debug("\ud83d\udc80  event: " + headlessEvent.getName());
        TSLog.logger.debug("- event: " + headlessEvent.getEvent());

        // Ids are read before dispatch so onProviderChange and the request header see the current
        // stored values.
        this.deviceId = getSharedPreferenceValue(this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),"X-DeviceID");
        this.userId = getSharedPreferenceValue(this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),"userId");

        // Names are matched case-insensitively; any name other than these two only logs a warning.
        if (BackgroundGeolocation.EVENT_PROVIDERCHANGE.equalsIgnoreCase(eventName)) {
            JSONObject params = headlessEvent.getProviderChangeEvent().toJson();
            this.onProviderChange(this.context, params);
        }
        else if (BackgroundGeolocation.EVENT_HEARTBEAT.equalsIgnoreCase(eventName)) {
            headlessEvent.getHeartbeatEvent();
            // Asks for a single sample with persistence enabled; the result arrives
            // asynchronously, after this method has returned.
            backgroundGeolocation.getCurrentPosition(new TSCurrentPositionRequest.Builder(headlessEvent.getContext())
                .setPersist(true)
                .setSamples(1)
                .setCallback(new TSLocationCallback() {
                    @Override
                    public void onLocation(TSLocation location) {
                        JSONObject params = location.toJson();
                        android.util.Log.i(TAG, "[current position] success: " + params);

                        onHeartbeat(BackgroundGeolocationHeadlessTask.this.context, params);
                    }

                    @Override
                    public void onError(Integer error) {
                        // On failure only the error code is logged and no heartbeat is posted.
                        android.util.Log.i(TAG, "[current position] failure: " + error);
                    }
                })
                .build());

        }
        else {
            TSLog.logger.warn(TSLog.warn("Unknown Headless Event: " + eventName));
        }
    }

    private void onHeartbeat(Context context, JSONObject params) {
        // Wraps the single location in a locations array, e.g. {"a":1} becomes {"locations":
        // [{"a":1}]}.
        String data = "{\"locations\": [";
        data = data.concat(params.toString()).concat("]}");

        android.util.Log.i(TAG, "[current position] data: " + data);

        String apiUrl = getSharedPreferenceValue(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),"HeartbeatApiURL");

        // Posting is skipped when no HeartbeatApiURL is stored, since the lookup then returns an
        // empty string.
        if (!apiUrl.equals(null) && !apiUrl.equals("")) {
            TruckstopHttpApi api = new TruckstopHttpApi();
            api.execute( apiUrl, data );
        }
    }

    private void onProviderChange(Context context, JSONObject params) {
        try {
            String data = params.toString();
            // The appended fields replace the object's final brace, e.g. {"gps":true} with user u,
            // device d and time 1000 becomes
            // {"gps":true,"userAccount":"u","deviceId":"d","deviceTimestamp":"\/Date(1000)\/"};
            // quote() escapes both ids.
            Calendar now = Calendar.getInstance();

            // Append account, device and timestamp fields before the closing brace
            data = data.substring(0, (data.length() - 1)).concat(",\"userAccount\":" + JSONObject.quote(this.userId)).concat(",\"deviceId\":" + JSONObject.quote(this.deviceId)).concat(",\"deviceTimestamp\":\"\\/Date(" + now.getTimeInMillis() + ")\\/\"").concat("}");

            String apiUrl = getSharedPreferenceValue(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),"ProviderApiURL");

            // Provider changes are posted only when both a ProviderApiURL and a user id are
            // stored.
            if (!apiUrl.equals(null) && !apiUrl.equals("")) {
                if (!this.userId.equals(null) && !this.userId.equals("")) {
                    TruckstopHttpApi api = new TruckstopHttpApi();
                    api.execute( apiUrl, data );
                }
            }

            // notify when both network and GPS providers are disabled
            if (!this.userId.equals("") && !params.getBoolean("network") && !params.getBoolean("gps")) {
                // An unset ProviderMessage key gives an empty notification text.
                String title = getSharedPreferenceValue(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),"ProviderMessage");

                this.sendNotification(context, title);
            }
        }
        catch(JSONException e) {
            // getBoolean throws when network or gps is absent; the error is logged, no
            // notification is shown, and the POST may already have started.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * Takes two arguments, URL then JSON body; an AsyncTask runs only once, so callers create a
     * new instance per post.
     */
    public class TruckstopHttpApi extends AsyncTask<String, Void, Integer> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doInBackground(String ... args) {
            // Stays 0 when the request fails before a status is read, so 0 means no response.
            int responseCode = 0;
            String apiUrl = args[0];
            String data = args[1];

            // Removes any double quotes, such as those around a value stored as a JSON string.
            apiUrl = apiUrl.replaceAll("\"", "");

            TSLog.logger.debug("Truckstop Http Request: " + apiUrl + " | " + data );

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(apiUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Reads the outer instance's deviceId at request time, on the background thread.
                urlConnection.setRequestProperty("X-DeviceID", BackgroundGeolocationHeadlessTask.this.deviceId);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Converting the JSON data into bytes and writing that to output via stream
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                // Closing the writer finishes the request body before the response is read.
                writer.close();
                os.close();

                urlConnection.connect();

                // Blocks until the server's status line arrives.
                responseCode = urlConnection.getResponseCode();

                TSLog.logger.debug("Truckstop Http Response: " + responseCode);
            }
            catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, is logged and swallowed,
                // and the task returns 0.
                System.out.println(e.getMessage());
                TSLog.logger.debug("Truckstop HTTP error:" + e.getMessage());
            }
            finally {
                if (urlConnection != null) {
                    // Releases the connection on both success and failure.
                    urlConnection.disconnect();
                }
            }

            return responseCode;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    private void sendNotification(Context context, String message) {
        // Resolves the drawable by name at runtime; getIdentifier returns 0 when no such resource
        // exists.
        int icon = context.getResources().getIdentifier("common_full_open_on_phone", "drawable", context.getPackageName());

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle("Truckstop Mobile")
                .setContentText(message);

        // A fixed id makes each new notification replace the previous one instead of stacking.
        int notificationId = 1;

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    private String getSharedPreferenceValue(SharedPreferences prefs, String key) {
        // Missing keys give an empty string rather than null, which the emptiness checks above
        // rely on.
        return prefs.getString(key, "");
    }
}
