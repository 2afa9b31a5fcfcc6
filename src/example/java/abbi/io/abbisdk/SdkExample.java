/*
 * Drives the SDK end to end under Robolectric, starting an SdkContext on a plain activity. It then
 * switches the SDK into CaptureSaveController states for a new element, a recapture, a cancelled
 * screen capture and walk-thru edits, adds a LoaderFragment, and lists what SdkBackend received.
 * After each step, print() shows the bubble's state and the class of the SDK's current state. The
 * test idles the main looper itself so that posted main-thread work runs, and await() alternates
 * sleeping with idling while other threads finish requests.
 */
package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SdkBackend;
import stubs.StubServer;

/**
 * Plays the app's part: starts the SDK on an activity with its API key and server URL, then saves
 * captures and walk-thru edits against the SDK backend stand-in, where element 13 is used in an
 * active segment.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private Activity activity;
    private SdkContext sdk;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its android.R.id.content
        // view exists before SdkContext.start adds the bubble to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkBackend backend = new SdkBackend(13);
        // This must run before any CaptureSaveController, because CaptureDialog builds on the
        // activity that start stores in SdkRuntime, and the bubble that bubble() reads is added
        // here.
        sdk = SdkContext.start(activity, "example-api-key", backend.url());

        System.out.println("== save a new element ==");
        sdk.switchState(new CaptureSaveController(sdk, new JSONObject().put("text", "Book load"), "Book load", 0,
                new CaptureTarget(null, new Button(activity))));
        // The name field is found by android.R.id.edit, the id that DialogFactory.createNameInput
        // gives its field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Book load button");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("after Add");
        // await gives up without error after about ten seconds, so the next print shows whatever
        // state was reached by then.
        await(() -> bubble().getState() == ProgressStates.saved());
        print("when stored");
        System.out.println("stored: " + backend.segmentations.get(1L));
        // Moves the main looper's clock one second ahead, which runs work that was posted with a
        // delay inside that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("one second later");

        System.out.println("== recapture element 13 ==");
        sdk.switchState(new CaptureSaveController(sdk, "button", "Book load", 3, new CaptureTarget("13", new Button(activity))));
        AlertDialog recapture = ShadowAlertDialog.getLatestAlertDialog();
        recapture.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != recapture);
        System.out.println("alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        print("after the alert");

        System.out.println("== cancel a screen capture ==");
        sdk.switchState(new CaptureSaveController(sdk, null, null, 2, null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("after Cancel");

        System.out.println("== save walk-thru edits ==");
        String steps = new JSONObject().put("steps", new JSONArray().put("Find loads").put("Book").put("Pay"))
                .put("current_step", 1).toString();
        // Shaped the way parsePromotion and WalkThrough read it: category walkthrough selects
        // WalkThrough, and content is Base64 with NO_WRAP (so no line breaks) of the steps JSON's
        // UTF-8 bytes.
        JSONObject promotion = new JSONObject().put("_id", 50).put("category", "walkthrough").put("context", "Load board")
                .put("content", Base64.encodeToString(steps.getBytes("UTF-8"), Base64.NO_WRAP));
        backend.segmentations.put(50L, promotion);
        sdk.switchState(new CaptureSaveController(sdk, "Booking tour", 50, (WalkThrough) ApiClient.parsePromotion(promotion)));
        print("while saving");
        await(() -> bubble().getState() == ProgressStates.savedEdits());
        print("when stored");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WalkThruNavigation navigation = (WalkThruNavigation) sdk.getState();
        // cached compares by identity, so it is true only when PromotionCache holds this very
        // object; get(50) widens the int to the cache's long key.
        System.out.println("navigating walk-thru " + navigation.getWalkThrough().getId() + " at step " + navigation.getStep()
                + ", cached: " + (PromotionCache.getInstance().get(50) == navigation.getWalkThrough()));

        System.out.println("== loader overlay ==");
        LoaderFragment loader = new LoaderFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, loader).commitNow();
        View overlay = loader.getView();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("overlay " + overlay.getWidth() + "x" + overlay.getHeight() + " on content "
                + ((View) overlay.getParent()).getWidth() + "x" + ((View) overlay.getParent()).getHeight()
                + ", background #" + Integer.toHexString(AppStyles.LOADER_BACKGROUND) + ", takes touches: " + overlay.isClickable());

        System.out.println("== backend stand-in received ==");
        for (StubServer.Request request : backend.received) {
            System.out.println(request);
        }
        backend.stop();
    }

    /**
     * Relies on SdkContext.start having added the bubble as the first child of content; the loader
     * added later sits after it, so index 0 still holds the bubble.
     */
    private BubbleLayout bubble() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (BubbleLayout) content.getChildAt(0);
    }

    private void print(String when) {
        BaseOverlayController state = sdk.getState();
        System.out.println(when + ": bubble state " + bubble().getState() + ", SDK state " + state.getClass().getSimpleName()
                + (state instanceof ElementRecaptureEvent ? " " + ((ElementRecaptureEvent) state).getElementId() : ""));
    }

    /**
     * Tries the condition up to 500 times, 20 ms apart, which is about ten seconds at most, and
     * returns silently when time runs out.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
