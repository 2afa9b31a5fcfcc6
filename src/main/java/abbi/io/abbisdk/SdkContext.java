/*
 * Ties the SDK together. start records the API key and the current activity in their static
 * holders, adds a BubbleLayout to the activity's content view and returns a context built from the
 * server URL. States change only through switchState, and controllers change the bubble through
 * setProgressState. Config builds each endpoint by appending a fixed path to the server URL.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The running SDK: its config, its bubble on the app's activity, and its current state. A state
 * switch exits the old state and enters the new one.
 */
public class SdkContext {
    private final Config config;
    private final BubbleLayout bubble;
    private BaseOverlayController state;

    private SdkContext(Config config, BubbleLayout bubble) {
        this.config = config;
        this.bubble = bubble;
    }

    /**
     * The SDK's start: the app hands its activity, its API key and the SDK's server URL.
     */
    public static SdkContext start(Activity activity, String apiKey, String serverUrl) {
        DialogFactory.apiKey = apiKey;
        SdkRuntime.getInstance().setCurrentActivity(activity);
        BubbleLayout bubble = new BubbleLayout(activity, 60, 40, 8);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bubble);
        return new SdkContext(new Config(serverUrl), bubble);
    }

    public Config getConfig() {
        return config;
    }

    public BaseOverlayController getState() {
        return state;
    }

    public void switchState(BaseOverlayController next) {
        if (state != null) {
            state.onExit();
        }
        // state is set before onEnter runs, so during onEnter getState() returns next and
        // next.isActive() is true; next must not be null.
        state = next;
        next.onEnter();
    }

    /**
     * Shows a ProgressStates value on the bubble.
     */
    public void setProgressState(int progressState) {
        bubble.setMainBubbleState(progressState);
    }

    public static class Config {
        private final String serverUrl;

        Config(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public String getSegmentationsUrl() {
            // Plain concatenation, so serverUrl must not end with "/" or the path gets a double
            // slash.
            return serverUrl + "/segmentations?platform=android";
        }

        public String getActionsUrl() {
            return serverUrl + "/actions";
        }
    }
}
