/*
 * Builds a fixed-size bubble that stacks a main icon, seven more icons and a white indeterminate
 * spinner in the same centred spot. The constructor sizes the bubble from dp values, creates each
 * icon through DialogFactory.createIcon and adds every child. It then hides all children except
 * the main bubble. setMainBubbleState hides all children and reveals the one that matches the
 * requested state, so at most one is visible after each change. It also records the number that
 * getState returns.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Bubble view that shows either one of several icons or a loader,
 * depending on its state
 */
public class BubbleLayout extends RelativeLayout{
    /**
     * Each of these is replaced in its init method by the view that DialogFactory.createIcon
     * returns, and only those replacements are passed to addView.
     */
    private ImageView mainBubble;
    private ImageView bubbleIconTwo;
    private ImageView bubbleIconThree;
    private ImageView bubbleIconFive;
    private ImageView bubbleIconFour;
    private ProgressBar loader;
    private ImageView bubbleIconSix;
    private ImageView bubbleIconSeven;

    private ImageView bubbleIconEight;
    private Context context;

    /**
     * One centred square LayoutParams, iconSize dp on each side. The same instance is passed to
     * the createIcon calls for the main bubble and for icons two, four, five, six, seven and
     * eight.
     */
    private final RelativeLayout.LayoutParams iconParams;

    /**
     * Last value given to setMainBubbleState: 0 is the main bubble, 1 is the loader, 2 to 8 is an
     * icon, and any other value shows nothing.
     */
    private int state;

    /**
     * Constructor for BubbleLayout Class
     */
    public BubbleLayout(Context context, int actualSize, int iconSize, int bubbleSpacing) {
        super(context);
        this.context = context;
        final int iconActualSize = ScreenUtils.dpToPx(iconSize);
        int bubbleActualSize = ScreenUtils.dpToPx(actualSize);
        // These are LinearLayout params, so the square size and side margins take effect when the
        // bubble sits in a LinearLayout. For example, bubbleSpacing 4 gives 4 dp on each side, or
        // 8 dp between two neighbouring bubbles.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bubbleActualSize, bubbleActualSize);
        params.leftMargin = ScreenUtils.dpToPx(bubbleSpacing);
        params.rightMargin = ScreenUtils.dpToPx(bubbleSpacing);
        setLayoutParams(params);

        // This runs before any child exists. mainBubble is still null, so the hide block and the
        // case 0 fade are skipped, and only state becomes 0.
        setMainBubbleState(0);

        mainBubble = new ImageView(context);
        bubbleIconTwo = new ImageView(context);
        bubbleIconThree = new ImageView(context);
        bubbleIconFive = new ImageView(context);
        bubbleIconFour = new ImageView(context);
        bubbleIconSix = new ImageView(context);
        bubbleIconSeven = new ImageView(context);
        bubbleIconEight = new ImageView(context);
        loader = new ProgressBar(this.context,null,android.R.attr.progressBarStyleLargeInverse);
        // This must be built before the init calls below, because they hand it to
        // DialogFactory.createIcon.
        iconParams = new RelativeLayout.LayoutParams(iconActualSize, iconActualSize);
        iconParams.addRule(CENTER_IN_PARENT);

        // The elevation is in pixels, and ViewCompat ignores it before Lollipop.
        ViewCompat.setElevation(this,15.0f);

        initMainBubble();
        initIconTwo();
        initIconThree();
        initIconFour();
        initIconFive();
        initLoader();
        initIconSix();
        initIconSeven();
        initIconEight();

        // Children draw in the order they are added, so later ones lie on top where they overlap.
        // For example, the loader sits above the main bubble and icons two to five.
        addView(bubbleIconTwo);
        addView(bubbleIconThree);
        addView(mainBubble);
        addView(bubbleIconFive);
        addView(bubbleIconFour);
        addView(loader);
        addView(bubbleIconSix);
        addView(bubbleIconSeven);
        addView(bubbleIconEight);

        // The icons and the loader start hidden until setMainBubbleState selects one.
        bubbleIconTwo.setVisibility(GONE);
        bubbleIconThree.setVisibility(GONE);
        bubbleIconFive.setVisibility(GONE);
        bubbleIconFour.setVisibility(GONE);
        bubbleIconSix.setVisibility(GONE);
        bubbleIconSeven.setVisibility(GONE);
        bubbleIconEight.setVisibility(GONE);
        // initLoader set the loader VISIBLE, and this hides it again until state 1 asks for it.
        loader.setVisibility(GONE);

    }

    private void initMainBubble() {
        mainBubble = DialogFactory.createIcon(3, BubbleImages.MAIN_BUBBLE,iconParams,context);
    }

    private void initLoader() {
        try {
            int padding = ScreenUtils.dpToPx(10);

            // The loader is indeterminate, with WRAP_CONTENT size, centred and padded by 10 dp on
            // every side.
            loader.setIndeterminate(true);
            loader.setVisibility(VISIBLE);
            final RelativeLayout.LayoutParams loaderLp = new RelativeLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
            loaderLp.addRule(CENTER_IN_PARENT);
            loader.setLayoutParams(loaderLp);

            loader.setPadding(padding,padding,padding,padding);

            // Before Lollipop, the indeterminate drawable is tinted through a DrawableCompat
            // wrapper and the unwrapped drawable is set back. From Lollipop on, a SRC_IN colour
            // filter paints it white.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                Drawable wrapDrawable = DrawableCompat.wrap(loader.getIndeterminateDrawable());
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), android.R.color.white));

                loader.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
            } else {
                loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {
            // A styling failure is only logged, and the loader keeps whatever settings were
            // applied before the error.
            Logger.log("setLoaderView error: " + e.getMessage());
        }
    }

    private void initIconTwo() {
        bubbleIconTwo = DialogFactory.createIcon(ScreenUtils.dpToPx(5),BubbleImages.ICON_TWO, this.iconParams,context);
    }

    private void initIconThree(){
        // Icon three alone fills the whole bubble instead of using the shared centred icon params.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        bubbleIconThree = DialogFactory.createIcon(0,BubbleImages.ICON_THREE,lp,context);
    }

    private void initIconFour(){
        bubbleIconFour = DialogFactory.createIcon(ScreenUtils.dpToPx(1),BubbleImages.ICON_FOUR,this.iconParams, context);
    }

    private void initIconSix(){
        bubbleIconSix = DialogFactory.createIcon(ScreenUtils.dpToPx(1), BubbleImages.ICON_SIX, this.iconParams,context);
    }

    private void initIconFive(){
        bubbleIconFive = DialogFactory.createIcon(ScreenUtils.dpToPx(1), BubbleImages.ICON_FIVE, this.iconParams,context);
    }

    private void initIconSeven(){
        bubbleIconSeven = DialogFactory.createIcon(ScreenUtils.dpToPx(1), BubbleImages.ICON_SEVEN, this.iconParams,context);
    }

    private void initIconEight(){
        bubbleIconEight = DialogFactory.createIcon(ScreenUtils.dpToPx(1), BubbleImages.ICON_EIGHT, this.iconParams,context);
    }

    /**
     * get state of the bubble
     */
    public int getState() {
        return state;
    }

    /**
     * Set the state of Bubble
     * 0 - Main Bubble
     * 1 - Loader
     * 2 to 8 - one of the other icons
     */
    public void setMainBubbleState(int state) {

        // The state is stored before any view work, so getState reports the requested value even
        // when no child changes, as happens during construction.
        this.state = state;
        // The hide block runs only once the children exist. The main bubble and icons six and
        // seven also start a fade to alpha 0, which the matching case below reverses. The other
        // icons and the loader just go GONE.
        if(this.mainBubble != null){
            bubbleIconTwo.setVisibility(GONE);
            bubbleIconThree.setVisibility(GONE);
            bubbleIconFive.setVisibility(GONE);
            bubbleIconFour.setVisibility(GONE);
            loader.setVisibility(GONE);
            mainBubble.animate().alpha(0.0f);
            mainBubble.setVisibility(GONE);
            bubbleIconSix.animate().alpha(0.0f);
            bubbleIconSix.setVisibility(GONE);
            bubbleIconSeven.animate().alpha(0.0f);
            bubbleIconSeven.setVisibility(GONE);
            bubbleIconEight.setVisibility(GONE);
        }

        ImageView viewToFade = null;

        // Example: state 6 hides everything, fades icon six back to alpha 1 and makes it VISIBLE.
        // A value outside 0 to 8 matches no case and leaves every child hidden.
        switch (state){
            case 2:
                viewToFade = bubbleIconTwo;
                break;
            case 3:
                viewToFade = bubbleIconThree;
                break;
            case 4:
                viewToFade = bubbleIconFour;
                break;
            case 5:
                viewToFade = bubbleIconFive;
                break;
            case 6:
                viewToFade = bubbleIconSix;
                bubbleIconSix.animate().alpha(1.0f);
                break;
            case 7:
                viewToFade = bubbleIconSeven;
                bubbleIconSeven.animate().alpha(1.0f);
                break;
            case 8:
                viewToFade = bubbleIconEight;
                break;
            case 0:
                viewToFade = mainBubble;
                if(mainBubble != null)
                    mainBubble.animate().alpha(1.0f);
                break;
            case 1:
                // The loader is shown directly and the method returns, so the shared visibility
                // step below is skipped.
                loader.setVisibility(VISIBLE);
                return;
        }

        if(viewToFade != null){
            viewToFade.setVisibility(VISIBLE);
        }

    }
}
