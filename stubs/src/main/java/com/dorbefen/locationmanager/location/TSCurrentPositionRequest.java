/*
 * Stand-in for the background-location library (which can't be had): a request for the current
 * position and the callback that gets the answer. The stand-in keeps no store of positions and
 * answers with one sample, so persist and samples are taken and not used.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

public class TSCurrentPositionRequest {
    private final TSLocationCallback callback;

    private TSCurrentPositionRequest(TSLocationCallback callback) {
        this.callback = callback;
    }

    public TSLocationCallback getCallback() {
        return callback;
    }

    public static class Builder {
        private TSLocationCallback callback;

        public Builder(Context context) {
        }

        public Builder setPersist(boolean persist) {
            return this;
        }

        public Builder setSamples(int samples) {
            return this;
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }

        public TSCurrentPositionRequest build() {
            return new TSCurrentPositionRequest(callback);
        }
    }
}
