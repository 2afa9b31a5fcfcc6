/*
 * Stand-in for the background-location library (which can't be had): the event that the library posts
 * on EventBus to the app's headless task, with its name and the event it carries.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

public class HeadlessEvent {
    private final Context context;
    private final String name;
    private final Object event;

    public HeadlessEvent(Context context, String name, Object event) {
        this.context = context;
        this.name = name;
        this.event = event;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public Object getEvent() {
        return event;
    }

    public LocationProviderChangeEvent getProviderChangeEvent() {
        return (LocationProviderChangeEvent) event;
    }

    public HeartbeatEvent getHeartbeatEvent() {
        return (HeartbeatEvent) event;
    }
}
