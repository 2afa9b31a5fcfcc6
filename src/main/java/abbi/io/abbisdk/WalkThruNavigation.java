/*
 * Holds the walk-thru being navigated and the step to show; the step is passed separately and need
 * not equal the walk-thru's current_step.
 */
package abbi.io.abbisdk;

/**
 * The state that navigates a walk-thru, at one of its steps.
 */
public class WalkThruNavigation extends BaseOverlayController {
    private final WalkThrough walkThrough;
    private final int step;

    public WalkThruNavigation(SdkContext ctx, WalkThrough walkThrough, int step) {
        super(ctx);
        this.walkThrough = walkThrough;
        this.step = step;
    }

    public WalkThrough getWalkThrough() {
        return walkThrough;
    }

    public int getStep() {
        return step;
    }
}
