/*
 * Holds the id of the element being recaptured and adds no enter or exit behaviour of its own.
 */
package abbi.io.abbisdk;

/**
 * The element recapture state, for the element with this id.
 */
public class ElementRecaptureEvent extends BaseOverlayController {
    private final String elementId;

    public ElementRecaptureEvent(SdkContext ctx, String elementId) {
        super(ctx);
        this.elementId = elementId;
    }

    public ElementRecaptureEvent(SdkContext ctx, CaptureTarget target) {
        // target must not be null; a target with no server id gives a null element id.
        this(ctx, target.getId());
    }

    public String getElementId() {
        return elementId;
    }
}
