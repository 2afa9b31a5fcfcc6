/*
 * Constants for the loader's ARGB background colour and the theme of SDK dialogs.
 */
package abbi.io.abbisdk;

/**
 * The SDK's colours and themes.
 */
public class AppStyles {
    /** Translucent black behind the loader. */
    public static final int LOADER_BACKGROUND = 0x99000000;
    public static final int DIALOG_THEME = android.R.style.Theme_Material_Light_Dialog_Alert;
}
