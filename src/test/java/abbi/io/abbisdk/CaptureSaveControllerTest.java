/*
 * Exercises CaptureSaveController end to end. Each test hands a controller to
 * SdkContext.switchState and works the AlertDialog it raises through Robolectric's shadows. It
 * then checks three things: the BubbleLayout's progress state, the records and requests kept by
 * the SdkBackend stub server, and the SDK state that follows. Backend replies come back
 * asynchronously and land through the main looper, so await polls a condition while idling that
 * looper, and click idles it after each button press. Delayed steps, such as the move to the next
 * SDK state after the bubble shows saved, only run once a test advances the main looper by a
 * second.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SdkBackend;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptureSaveControllerTest {
    private Activity activity;
    private SdkBackend backend;
    private SdkContext sdk;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh backend per test keeps segmentations, received requests and tracked actions from
        // leaking between tests; 13 is also the element id that the conflict case below
        // recaptures.
        backend = new SdkBackend(13);
        // The SDK is pointed at the stub server, so every request the controller makes lands in
        // backend.received.
        sdk = SdkContext.start(activity, "test-key", backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void saveElementCreatesReportShowsSavedThenEndsCapture() throws Exception {
        // A new capture: the target has no element id, so saving creates a record, which the
        // backend keeps under id 1 as its first one; the JSON passed here becomes the record's
        // client_ctx.
        sdk.switchState(new CaptureSaveController(sdk, new JSONObject().put("text", "Buy"), "Buy", 0, new CaptureTarget(null, new Button(activity))));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Buy button");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Saving completes asynchronously, so the saved bubble state must be polled for rather
        // than read at once.
        await(() -> bubble().getState() == ProgressStates.saved());
        JSONObject record = backend.segmentations.get(1L);
        assertEquals("Buy button", record.getString("name"));
        assertEquals("element", record.getString("category"));
        assertEquals("Buy", record.getJSONObject("client_ctx").getString("text"));
        assertFalse(record.getBoolean("is_hybrid"));

        // Advancing the main looper by one second runs the delayed step that ends capture: the
        // state becomes a CancelEvent and the bubble hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sdk.getState() instanceof CancelEvent);
        assertEquals(ProgressStates.hidden(), bubble().getState());
        // The save_element action is reported on its own and may arrive after the state change, so
        // it is awaited too.
        await(() -> trackedActions().contains("save_element"));
    }

    @Test
    public void recaptureReplacesByIdOrShowsConflictFor101() throws Exception {
        // A target with element id 42 makes this a recapture: saving replaces that record with a
        // forced PUT to its own path instead of creating a new one.
        sdk.switchState(new CaptureSaveController(sdk, "button", "Pay", 3, new CaptureTarget("42", new Button(activity))));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> bubble().getState() == ProgressStates.saved());
        StubServer.Request replace = firstRequest("PUT");
        assertEquals("PUT /segmentations/42?platform=android", replace.method + " " + replace.uri);
        assertTrue(new JSONObject(replace.body).getJSONObject("data").getBoolean("force"));
        assertEquals("Pay", backend.segmentations.get(42L).getString("name"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a recapture the SDK returns to recapture mode for the same element rather than
        // ending capture.
        assertEquals("42", ((ElementRecaptureEvent) sdk.getState()).getElementId());

        // Recapturing element 13 is answered as a conflict, which the controller turns into a
        // second dialog about an active Segment, with the bubble hidden and nothing stored.
        sdk.switchState(new CaptureSaveController(sdk, "button", "Pay", 3, new CaptureTarget("13", new Button(activity))));
        AlertDialog recapture = ShadowAlertDialog.getLatestAlertDialog();
        click(recapture, DialogInterface.BUTTON_POSITIVE);
        // The conflict dialog replaces the one just clicked, so a different latest dialog is how
        // its arrival is detected.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != recapture);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("active Segment"));
        assertEquals(ProgressStates.hidden(), bubble().getState());
        assertFalse(backend.segmentations.containsKey(13L));
    }

    @Test
    public void cancelTracksAndEndsCaptureOrReturnsToRecapture() throws Exception {
        sdk.switchState(new CaptureSaveController(sdk, "button", "Buy", 0, new CaptureTarget(null, new Button(activity))));
        // Cancelling a new capture ends it at once, without advancing time, and reports two
        // actions, cancel_pm_menu and cancel_capture_element.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sdk.getState() instanceof CancelEvent);
        await(() -> trackedActions().contains("cancel_pm_menu") && trackedActions().contains("cancel_capture_element"));

        sdk.switchState(new CaptureSaveController(sdk, "button", "Pay", 3, new CaptureTarget("42", new Button(activity))));
        // Cancelling a recapture returns to recapture mode for element 42 and sends no record at
        // all.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("42", ((ElementRecaptureEvent) sdk.getState()).getElementId());
        assertTrue(backend.segmentations.isEmpty());
    }

    @Test
    public void walkThruEditsAreUpdatedParsedCachedAndNavigated() throws Exception {
        backend.segmentations.put(7L, walkThruPromotion(7));
        WalkThrough edited = (WalkThrough) ApiClient.parsePromotion(walkThruPromotion(7));

        // Given a walk-thru instead of a capture target, the controller shows no dialog: the
        // bubble goes straight to loading and the edit is sent as a PUT to the collection path,
        // without an id.
        sdk.switchState(new CaptureSaveController(sdk, "Tour", 7, edited));
        assertEquals(ProgressStates.loading(), bubble().getState());
        await(() -> bubble().getState() == ProgressStates.savedEdits());
        StubServer.Request update = firstRequest("PUT");
        assertEquals("PUT /segmentations?platform=android", update.method + " " + update.uri);
        assertEquals(3, backend.segmentations.get(7L).getInt("type"));

        // After a second the SDK navigates into the saved walk-thru at step 2, the current_step in
        // its content, and that walk-thru is the same object cached under id 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WalkThruNavigation navigation = (WalkThruNavigation) sdk.getState();
        assertEquals(2, navigation.getStep());
        assertEquals("Checkout", navigation.getWalkThrough().getClientContext());
        assertSame(navigation.getWalkThrough(), PromotionCache.getInstance().get(7));
    }

    @Test
    public void walkThruEditsWithNoResponseMarkLocalWalkThruSaved() throws Exception {
        // CannedServer is used here so that the update gets an empty 204 reply instead of a parsed
        // record.
        CannedServer server = new CannedServer();
        try {
            // the edit is sent to /empty?..., which answers 204
            sdk = SdkContext.start(activity, "test-key", server.url() + "/empty");
            WalkThrough edited = (WalkThrough) ApiClient.parsePromotion(walkThruPromotion(8));
            sdk.switchState(new CaptureSaveController(sdk, "Tour", 8, edited));
            await(() -> bubble().getState() == ProgressStates.savedEdits());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // With no body to parse, the controller marks its own local walk-thru saved and
            // navigates into that same object.
            assertTrue(edited.isSaved());
            assertSame(edited, ((WalkThruNavigation) sdk.getState()).getWalkThrough());
        } finally {
            server.stop();
        }
    }

    @Test
    public void addIsEnabledOnlyWhileNameIsNotEmpty() {
        // With neither context nor target only the naming dialog is exercised; idling the main
        // looper first lets anything the controller posted run before the dialog is looked up.
        sdk.switchState(new CaptureSaveController(sdk, null, null, 2, null));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button add = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Add starts disabled because the name field is empty, and then follows every text change.
        assertFalse(add.isEnabled());
        EditText name = dialog.findViewById(android.R.id.edit);
        name.setText("Home");
        assertTrue(add.isEnabled());
        name.setText("");
        assertFalse(add.isEnabled());
    }

    @Test
    public void otherFailureOffersRetryThatSendsSameReportAgain() throws Exception {
        // the backend holds no walk-thru 99, so the update fails with 404
        sdk.switchState(new CaptureSaveController(sdk, "Tour", 99, (WalkThrough) ApiClient.parsePromotion(walkThruPromotion(99))));
        // The failed update raises a retry dialog asynchronously, so the test waits for any dialog
        // to appear.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check your internet connection and try again", shadowOf(retry).getMessage().toString());
        click(retry, DialogInterface.BUTTON_POSITIVE);

        // Retry sends the request again, and the two received entries must match in full, so the
        // retry reuses the same report.
        await(() -> backend.received.size() == 2);
        assertEquals(backend.received.get(0).toString(), backend.received.get(1).toString());
    }

    private static JSONObject walkThruPromotion(long id) throws Exception {
        // The content is JSON with three steps and current_step 2, base64-encoded without line
        // breaks; the walkthrough category is what makes ApiClient.parsePromotion return a
        // WalkThrough for the casts above.
        String content = new JSONObject().put("steps", new org.json.JSONArray().put("intro").put("cart").put("pay"))
                .put("current_step", 2).toString();
        return new JSONObject().put("_id", id).put("category", "walkthrough").put("context", "Checkout")
                .put("content", Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
    }

    /**
     * The bubble is taken as the last child of the activity's content view, so this relies on the
     * SDK adding it after the activity's own views.
     */
    private BubbleLayout bubble() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (BubbleLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Returns the earliest received request with the given method, or null when none arrived.
     */
    private StubServer.Request firstRequest(String method) {
        for (StubServer.Request request : backend.received) {
            if (request.method.equals(method)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Collects properties.action from every tracked action the backend received, in arrival order.
     */
    private List<String> trackedActions() {
        List<String> names = new ArrayList<>();
        for (JSONObject action : backend.actions) {
            names.add(action.optJSONObject("properties").optString("action"));
        }
        return names;
    }

    /**
     * Idling after the click runs whatever the button's listener posted to the main looper before
     * the test reads the result.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper on each pass so
     * results posted there are delivered; the final assertion fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
