/*
 * Pairs a captured view with its server id, which is null for an element not yet stored, and wraps
 * the view in a ViewInfo on demand.
 */
package abbi.io.abbisdk;

import android.view.View;
import android.webkit.WebView;

/**
 * The element that was captured: its id on the server, when it has one, and its view.
 */
public class CaptureTarget {
    private final String id;
    private final View view;

    public CaptureTarget(String id, View view) {
        this.id = id;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public ViewInfo getViewInfo() {
        // Each call makes a new ViewInfo around the same view.
        return new ViewInfo(view);
    }

    public static class ViewInfo {
        private final View view;

        ViewInfo(View view) {
            this.view = view;
        }

        /**
         * A hybrid element lives in web content.
         */
        public boolean isHybrid() {
            // A null view is not a WebView, so it counts as not hybrid.
            return view instanceof WebView;
        }
    }
}
