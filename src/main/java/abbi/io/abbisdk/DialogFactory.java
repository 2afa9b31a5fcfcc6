/*
 * Holds the API key that SdkContext.start writes into apiKey, and builds plain views in code:
 * padded icons and a name input. createNameInput wraps an EditText in a FrameLayout with side
 * padding and returns both. The frame serves as a dialog's content view and the field holds the
 * name to read back.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Builds the views of the SDK's dialogs and bubble, and keeps the API key that the app gave the
 * SDK at its start.
 */
public class DialogFactory {
    /**
     * Null until SdkContext.start runs; each start overwrites it, so only the latest key is kept.
     */
    static String apiKey;

    public static String getApiKey() {
        return apiKey;
    }

    public static ImageView createIcon(int padding, int image, ViewGroup.LayoutParams params, Context context) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(image);
        // setPadding takes pixels, so a dp value must be converted first, for instance with
        // ScreenUtils.dpToPx.
        icon.setPadding(padding, padding, padding, padding);
        icon.setLayoutParams(params);
        return icon;
    }

    /**
     * A one-line name field (id android.R.id.edit) with the hint, holding the text when there is one.
     */
    public static NameInputDialog createNameInput(Activity activity, String hint, String text) {
        EditText editText = new EditText(activity);
        // A fixed id lets code that holds only the dialog find the field, as SdkExample does.
        editText.setId(android.R.id.edit);
        editText.setSingleLine(true);
        editText.setHint(hint);
        editText.setText(text);
        FrameLayout view = new FrameLayout(activity);
        // At a density of 2.0 this is 40 px on the left and right, with no top or bottom padding.
        int padding = ScreenUtils.dpToPx(20);
        view.setPadding(padding, 0, padding, 0);
        view.addView(editText);
        return new NameInputDialog(view, editText);
    }

    public static class NameInputDialog {
        private final View view;
        private final EditText editText;

        NameInputDialog(View view, EditText editText) {
            this.view = view;
            this.editText = editText;
        }

        public View getView() {
            return view;
        }

        public EditText getEditText() {
            return editText;
        }
    }
}
