/*
 * Base for SDK states. A controller keeps the SdkContext it was made with and forwards state
 * switches and progress changes to it. onEnter and onExit do nothing here, and subclasses that
 * override them call super first, as CancelEvent does.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.app.Dialog;

/**
 * A state of the SDK's overlay. The SDK context enters and exits it; it is active while it is the
 * context's current state.
 */
public class BaseOverlayController {
    protected final SdkContext sdkContext;

    public BaseOverlayController(SdkContext ctx) {
        this.sdkContext = ctx;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public boolean isActive() {
        // Compares by identity, so a separate controller of the same kind is not active; it is
        // false when there is no context.
        return sdkContext != null && sdkContext.getState() == this;
    }

    protected void switchState(BaseOverlayController next) {
        sdkContext.switchState(next);
    }

    protected void setProgressState(int progressState) {
        sdkContext.setProgressState(progressState);
    }

    protected void showDialog(Dialog dialog) {
        dialog.show();
    }

    protected void showAlert(AlertDialog.Builder builder) {
        builder.show();
    }
}
