/*
 * On entry, sets the progress state to ProgressStates.hidden(), which SdkContext shows on its
 * bubble.
 */
package abbi.io.abbisdk;

/**
 * The state after a capture ends: the bubble is back to its main bubble.
 */
public class CancelEvent extends BaseOverlayController {
    public CancelEvent(SdkContext ctx) {
        super(ctx);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        setProgressState(ProgressStates.hidden());
    }
}
