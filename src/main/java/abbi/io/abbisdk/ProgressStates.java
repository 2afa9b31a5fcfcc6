/*
 * Gives the bubble's progress states as int values for SdkContext.setProgressState, which
 * SdkExample compares with BubbleLayout.getState() using ==.
 */
package abbi.io.abbisdk;

/**
 * The SDK's progress as its bubble shows it (BubbleLayout states): hidden is the main bubble,
 * loading the loader, the saved states icons.
 */
public class ProgressStates {
    public static int hidden() {
        return 0;
    }

    public static int loading() {
        return 1;
    }

    public static int saved() {
        return 2;
    }

    public static int savedEdits() {
        return 4;
    }
}
