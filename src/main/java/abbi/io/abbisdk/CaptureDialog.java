/*
 * Wraps an AlertDialog.Builder: callers set content and buttons, and build() creates the dialog.
 * The Add flag is kept in addDisabled because the positive button exists only once the dialog is
 * shown, so setAddDisabled applies it right away when it can and the show listener applies it
 * again on show. The constructor reads SdkRuntime's current activity, so SdkContext.start must
 * have run first.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * A capture dialog on the SDK's current activity: a title, a message, a content view, and its
 * buttons, Add first, then Cancel. Add's enabled state may be set before the dialog shows.
 */
public class CaptureDialog {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private boolean addDisabled;
    private int buttons;

    public CaptureDialog(String title) {
        this(title, null);
    }

    public CaptureDialog(String title, String message) {
        builder = new AlertDialog.Builder(SdkRuntime.getInstance().getCurrentActivity(), AppStyles.DIALOG_THEME)
                .setTitle(title)
                .setMessage(message);
    }

    public void setContentView(View view) {
        builder.setView(view);
    }

    public void addButton(String label, DialogInterface.OnClickListener listener) {
        // The first call sets the positive button and every later call sets the negative one, so a
        // third call relabels the negative button instead of adding another.
        if (buttons++ == 0) {
            builder.setPositiveButton(label, listener);
        } else {
            builder.setNegativeButton(label, listener);
        }
    }

    public void setAddDisabled(boolean disabled) {
        addDisabled = disabled;
        // Before build() or before the dialog shows there is no button, and only the flag is
        // recorded.
        Button add = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (add != null) {
            add.setEnabled(!disabled);
        }
    }

    public void enableAdd() {
        setAddDisabled(false);
    }

    public void disableAdd() {
        setAddDisabled(true);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public AlertDialog build() {
        // Each call creates a new dialog and makes it the one that setAddDisabled and dismiss act
        // on.
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                setAddDisabled(addDisabled);
            }
        });
        return dialog;
    }
}
