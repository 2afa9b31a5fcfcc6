/*
 * Stand-in for the background-location library (which can't be had): the answer to a position request.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);

    void onError(Integer error);
}
