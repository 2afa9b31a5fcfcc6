/*
 * Handles the save step after an element or screen capture, a walk-thru recording or a walk-thru
 * edit, chosen by one of six numeric modes fixed at construction. The capture constructor opens a
 * naming dialog. Its Add button builds a report JSON and submits it, and its Cancel button tracks
 * the cancel and switches state. The edit constructor skips the dialog and submits the encoded
 * walk-thru at once. submitChanges picks create, replace or update on the segmentations endpoint
 * by mode and keeps the request so the retry alert can resend it. Results arrive in onSuccess or
 * onError, which post to the main looper to show progress, a saved state or an alert, and then
 * switch state.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class Creates the input dialog box shown to users during element/screen capture
 * and saves the result
 */
public class CaptureSaveController extends BaseOverlayController implements ApiClient.ApiCallback{

    // 0 save element, 1 save walk-thru, 2 save screen, 3 recapture element, 4 recapture screen, 5 edit walk-thru
    private int mode;
    /**
     * This holds the walk-thru being edited, and a successful edit save replaces it with the copy
     * parsed from the response.
     */
    private WalkThrough walkThrough;
    /**
     * This is the last submitted report, kept together with isEditing so the retry alert can
     * resend exactly the same request.
     */
    private JSONObject pendingJson;
    private boolean isEditing;
    private CaptureTarget captureElement;

    /**
     * Constructor for creating ELEMENT and SCREEN capture popups
     */
    public CaptureSaveController(SdkContext ctx, Object content,String clientCtx, int mode,CaptureTarget captureElement) {
        super(ctx);
        this.mode = mode;
        this.captureElement = captureElement;
        showNameDialog(content,clientCtx,mode,captureElement);
    }

    /**
     * Constructor for saving WALKTHRU edits
     */
    public CaptureSaveController(SdkContext ctx, String clientCtx,long id, WalkThrough wt) {
        super(ctx);
        this.walkThrough = wt;
        this.mode = 5;
        saveWalkThru(wt, clientCtx,id);
    }

    /**
     * helper method creates the name input for the given mode
     */
    private DialogFactory.NameInputDialog createInputDialog(int mode,String clientCtx){
        // Only element modes 0 and 3 prefill the name with clientCtx. Modes outside 0 to 5 get
        // null.
        Activity activity = SdkRuntime.getInstance().getCurrentActivity();
        switch (mode){
            case 0:
            case 3:
                return DialogFactory.createNameInput(activity, "Element name",clientCtx);
            case 1:
            case 5:
                return DialogFactory.createNameInput(activity, "Walk-Thru name", null);
            case 2:
            case 4:
                return DialogFactory.createNameInput(activity,"Screen Name",null);
        }

        return null;
    }

    /**
     * helper method creates the json for element/screen/walkthru save
     */
    private JSONObject buildReportJson(boolean forEdit,String name, String value, int mode, Object content, CaptureTarget element) {
        // Fields are added in order. An exception while filling leaves the report with only the
        // fields put before it, and that partial report is still returned.
        JSONObject report = JsonPool.getInstance().createBaseJson();
        String category = "";
        try{
            switch (mode){
                // Element modes send is_hybrid, and also the target's id as a long when it has
                // one.
                case 3:
                case 0: {

                    if(element != null){
                        report.put("is_hybrid", element.getViewInfo().isHybrid());
                        if(element.getId() != null){
                            report.put("_id",Long.valueOf(element.getId()));
                        }
                    }

                    category = "element";
                    break;
                }
                // Example: mode 2 with content "42" gives _id 42, category view, the current
                // screen name as value, type 1 and client_ctx "42".
                case 4:
                case 2:{
                    if(content != null) {
                        // The content's text must parse as a long. Non-numeric content aborts the
                        // rest of the report through the catch below.
                        report.put("_id",Long.valueOf(String.valueOf(content)));
                    }

                    category = "view";
                    // For screens, the value argument is discarded and the current screen name is
                    // sent instead.
                    value = ScreenRegistry.getInstance().getCurrentScreenName();
                    break;
                }
                case 5:
                case 1:
                    category = "walkthrough";
                    break;

            }

            report.put("name",name);
            report.put("value", value);
            report.put("category", category);

            // Only mode 1 is marked type 3 and carries the convertToSWT setting. saveWalkThru
            // passes mode 1 as well, so walk-thru edits are type 3 too.
            if(mode == 1){
                report.put("type", 3);
                report.put("convertToSWT", SdkRuntime.getInstance().getSettings().isConvertToSwt());
            }else{
                report.put("type", 1);
            }

            // client_ctx is sent only for new captures. Edits never carry it, and their content is
            // null anyway.
            if(content != null && !forEdit) {
                report.put("client_ctx",content);
            }

        }catch (Exception ex){
            Logger.log("ReportCaptureResults() json exception. message: %s",ex.getMessage());
        }

        return report;
    }

    /**
     * helper method builds the walkthru report and submits it
     */
    private void saveWalkThru(WalkThrough walkThrough, String clientCtx,long id){
        // The same walk-thru JSON is sent twice: text-encoded as value, and as UTF-8 Base64 as
        // content.
        JSONObject jsonData = walkThrough.toJson();
        String strSteps = jsonData.toString();
        strSteps = TextEncoder.encode(strSteps);

        // This is built as mode 1 with the edit flag set, so the category is walkthrough,
        // clientCtx becomes the name and no client_ctx is added. submitChanges still uses
        // this.mode 5 and sends an update.
        JSONObject report = buildReportJson(true,clientCtx, strSteps, 1, null, null);
        try {
            // The id is added here because buildReportJson gets null content and so sets no _id
            // for walk-thrus.
            report.put("_id",id);
            report.put("context",walkThrough.getClientContext());
            report.put("content", Base64.encodeToString(jsonData.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            submitChanges(report,true);
        } catch (Exception e) {
            Logger.log("Save WT edits exception. message: %s",e.getMessage());
        }

    }

    /**
     * Main Method used to display the dialog box
     */
    private void showNameDialog(final Object content,String clientCtx,final int mode,final CaptureTarget captureElem){

        final CaptureDialog dialog = createStatusDialog(mode);

        // clientCtx is cut to its first 50 characters, so a 70-character context keeps characters
        // 0 to 49. Null becomes empty.
        if(clientCtx == null){
            clientCtx = "";
        }else if(clientCtx.length() > 50){
            clientCtx = clientCtx.substring(0, 50);
        }

        // Input dialog for naming element
        final DialogFactory.NameInputDialog input = createInputDialog(mode,clientCtx);

        // In recapture mode 3 the input field is not placed in the dialog, so the user only
        // confirms. Add still reads the name from that field.
        if(dialog != null && input != null && this.mode != 3){
            dialog.setContentView(input.getView());
        }

        if(dialog != null){
            dialog.addButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    // User confirmed, build the report and submit it
                    JSONObject report = null;

                    if(input != null){
                        // The name comes from the field. The value is the encoded text of the
                        // content, or null when there is none.
                        report = buildReportJson(false,input.getEditText().getText().toString(),content != null ? TextEncoder.encode(content.toString()) : null,mode,content,captureElem);
                    }
                    // The dialog closes and the save action is tracked before the request starts.
                    // The false flag makes a successful save cancel out rather than return to a
                    // walk-thru.
                    dialog.dismiss();
                    sendPmAction(content,true);

                    submitChanges(report,false);
                }
            });

            dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User wants to cancel the capture
                    try {
                        JSONObject actionObject = new JSONObject();
                        actionObject.put("action","cancel_pm_menu");
                        actionObject.put("origin","save");
                        ActionTracker.getInstance().trackAction("pm_action",sdkContext,actionObject);
                    } catch (Exception e) {
                        Logger.log(e.getMessage());
                    }

                    // Without a context, the cancel is tracked but no save-or-cancel action is
                    // sent and the state does not change.
                    if(sdkContext != null){
                        sendPmAction(content,false);

                        // Cancelling a recapture returns to recapture for the same element id.
                        // Every other mode cancels.
                        if(CaptureSaveController.this.mode == 3){
                            switchState(new ElementRecaptureEvent(sdkContext,captureElem.getId()));
                        }else{
                            switchState(new CancelEvent(sdkContext));
                        }
                    }
                }
            });
        }

        if(input != null){
            input.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(dialog != null){
                        // Add stays enabled only while the name field holds text.
                        if(TextUtils.isEmpty(s)){

                            dialog.disableAdd();
                        }else{

                            dialog.enableAdd();
                        }
                    }

                }
            });

        }
        // Add starts disabled if the field starts empty, until the watcher above sees text.
        dialog.setAddDisabled(input.getEditText().getText().toString().isEmpty());
        showDialog(dialog.build());
    }

    /**
     * helper method to record actions for the PM
     */
    private void sendPmAction(Object content, boolean saved){
        try {
            JSONObject actionObject = new JSONObject();
            // Recapture modes track the same action whether saved or cancelled. Mode 5 and unknown
            // modes return without tracking anything.
            switch (this.mode) {
                case 0:
                    actionObject.put("action", saved ? "save_element" : "cancel_capture_element");
                    break;
                case 2:
                    actionObject.put("action", saved ? "save_screen" : "cancel_capture_screen");
                    break;
                case 1:
                    actionObject.put("action", saved ? "save_wt" : "cancel_capture_wt");
                    if(content instanceof JSONArray){
                        // For a walk-thru given as a JSONArray, the step count is the array's
                        // length.
                        actionObject.put("num_of_steps", ((JSONArray)content).length());
                    }
                    break;
                case 3:
                    actionObject.put("action", "recapture_element");
                    break;
                case 4:
                    actionObject.put("action", "recapture_screen");
                    break;

                default:
                    return;
            }
            ActionTracker.getInstance().trackAction("pm_action", sdkContext, actionObject);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }

    }

    /**
     * helper method uploads the changes made by the pm
     */
    private void submitChanges(JSONObject json,boolean isEditing){
        // Without a context, nothing is sent and the progress state is left as it is.
        if(sdkContext == null){
            return;
        }

        setProgressState(ProgressStates.loading());
        // These are stored before the request so showRetryDialog can resend the same JSON with the
        // same flag.
        this.pendingJson = json;
        this.isEditing = isEditing;
        ApiClient currentClient = new ApiClient();
        String endPoint = sdkContext.getConfig().getSegmentationsUrl();
        switch (mode){
            case 0:
                currentClient.create(endPoint,json,this);
                break;
            case 2:
                currentClient.create(endPoint,json, this);
                break;
            case 1:
                currentClient.create(endPoint,json,this);
                break;
            case 3:
            case 4:
                try{
                    // Recapture puts the id into the path. With _id 42, ".../segmentations?k=v"
                    // becomes ".../segmentations/42?k=v". A missing _id gives an empty segment,
                    // and a URL without "segmentations?" is left unchanged. The force flag is set
                    // on the body either way.
                    endPoint = endPoint.replace("segmentations?","segmentations/"+json.optString("_id") + "?");
                    json.put("force",true);
                }catch (Exception ex){

                }
               // Replace uses its own callback. Message "101" shows the conflict alert and any
               // other error shows the retry alert, each posted to the main looper.
               currentClient.replace(endPoint, json, new ApiClient.ApiCallback() {
                   @Override
                   public void onError(Error error) {
                       // Show conflict or retry alert
                       if(error != null && error.getMessage().equals("101")){

                           new Handler(Looper.getMainLooper()).post(new Runnable() {
                               @Override
                               public void run() {
                                   showSegmentConflictDialog();
                               }
                           });
                       }
                        else {

                           new Handler(Looper.getMainLooper()).post(new Runnable() {
                               @Override
                               public void run() {
                                   showRetryDialog();
                               }
                           });
                       }
                   }

                   @Override
                   public void onSuccess(JSONObject response) {

                       // Mode 3 shows the saved state, then one second later returns to
                       // recapturing the same target. Mode 4 goes through the shared onSuccess.
                       if(CaptureSaveController.this.mode == 3){
                           new Handler(Looper.getMainLooper()).post(new Runnable() {
                               @Override
                               public void run() {

                                   setProgressState(ProgressStates.saved());
                               }
                           });
                           new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   switchState(new ElementRecaptureEvent(sdkContext,captureElement));
                               }
                           },1000);
                       }else{
                           CaptureSaveController.this.onSuccess(response);
                       }
                   }
               });
                break;
            case 5:
                // Walk-thru edits are sent to the base endpoint, and the id travels in the body as
                // _id.
                currentClient.update(endPoint,json, this);
                break;
        }
    }

    /**
     * helper method creates the different dialog boxes depending on mode
     */
    private CaptureDialog createStatusDialog(int dialogMode){
        // Mode 5 shares the walk-thru dialog, and unknown modes get null.
        switch (dialogMode){
            case 0:
                return new CaptureDialog("Element Captured","Edit the element name");
            case 1:
            case 5:
                return new CaptureDialog("Walk-Thru Recorded");
            case 2:
                return new CaptureDialog("Enter your screen name");
            case 3:
                return new CaptureDialog("Element Recaptured","Are you sure you want to save the changes to element?");
            case 4:
                return new CaptureDialog("Screen ReCaptured","Enter your screen name");

        }

        return null;
    }

    /**
     * Dialog appears when saving fails
     */
    private void showRetryDialog(){
        setProgressState(ProgressStates.hidden());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SdkRuntime.getInstance().getCurrentActivity(),AppStyles.DIALOG_THEME);
        dialogBuilder.setTitle("Failed to save changes");
        dialogBuilder.setMessage("Check your internet connection and try again");
        dialogBuilder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Try again
                dialog.dismiss();
                // This resends pendingJson with its stored flag through submitChanges, so the mode
                // again selects create, replace or update.
                submitChanges(pendingJson,isEditing);
            }
        });
        dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
                try {
                    JSONObject actionObject = new JSONObject();
                    actionObject.put("action", "cancel_pm_menu");
                    actionObject.put("origin", "save_failed");
                    ActionTracker.getInstance().trackAction("pm_action", sdkContext, actionObject);
                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
                try {
                    // The cancel is tracked first. If switching state throws, the error is logged
                    // and dismiss is not reached.
                    switchState(new CancelEvent(sdkContext));
                    dialog.dismiss();

                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
            }
        });

        showAlert(dialogBuilder);
    }

    /**
     * Dialog appears when the element is used in an active segment (error 101)
     */
    private void showSegmentConflictDialog(){
        setProgressState(ProgressStates.hidden());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SdkRuntime.getInstance().getCurrentActivity(), AppStyles.DIALOG_THEME);
        dialogBuilder.setTitle("Failed to save changes");
        dialogBuilder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        dialogBuilder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel
                try {
                    switchState(new CancelEvent(sdkContext));
                    dialog.dismiss();

                } catch (Exception e) {
                    Logger.log(e.getMessage());
                }
            }
        });

        showAlert(dialogBuilder);
    }

    /**
     * hides the progress unless walkthru edits are being saved
     */
    @Override
    public void onEnter() {
        super.onEnter();
        // isEditing becomes true only when submitChanges is called with true, which happens only
        // on the walk-thru edit path and its retries.
        if(!isEditing)
            setProgressState(ProgressStates.hidden());
    }

    /**
     * The save request failed: error 101 shows the segment conflict alert,
     * anything else the retry alert.
     */
    @Override
    public void onError(Error e) {
        // Message "101" selects the segment conflict alert. Any other error, or a null one,
        // selects the retry alert.
        if(e != null && e.getMessage().equals("101")){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showSegmentConflictDialog();
                }
            });
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showRetryDialog();
                }
            });
        }
    }

    /**
     * The save request succeeded: shows the saved state and moves on
     */
    @Override
    public void onSuccess(final JSONObject response) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The saved state appears only if the controller is still active, and edits get
                // their own saved-edits state.
                if(CaptureSaveController.this.isActive()) {
                    if (!isEditing)
                        setProgressState(ProgressStates.saved());
                    else
                        setProgressState(ProgressStates.savedEdits());
                }
            }
        });

        // isEditing is read when this runs, one second later. New captures cancel out, and edits
        // return to walk-thru navigation at the current step.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if(!isEditing)
                        switchState(new CancelEvent(sdkContext));
                    else{
                        if(response != null){
                            // The first object in the response's data array is parsed. A
                            // WalkThrough result is cached and becomes the walk-thru to navigate.
                            // A missing or empty array throws and is only logged. Any other parsed
                            // type leaves the state unchanged.
                            Object result = ApiClient.parsePromotion((JSONObject)response.optJSONArray("data").get(0));
                            if(result instanceof WalkThrough){
                                PromotionCache.getInstance().put((WMPromotionObject)result);
                                walkThrough = (WalkThrough) result;
                                switchState(new WalkThruNavigation(sdkContext,walkThrough,walkThrough.getCurrentStep()));
                            }
                        } else {
                            // With no response, the local walk-thru is marked saved and navigation
                            // uses it as it is.
                            walkThrough.markSaved();
                            switchState(new WalkThruNavigation(sdkContext, walkThrough, walkThrough.getCurrentStep()));
                        }
                    }

                }catch (Exception ex){
                    Logger.log(ex.getMessage());

                }

            }
        }, 1000);
    }

    @Override
    public void onExit() {
        super.onExit();
    }
}
