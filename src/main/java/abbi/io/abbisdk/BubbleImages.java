/*
 * Maps the bubble's main image and seven icons to drawable resource ids, which can be passed as
 * the image argument of DialogFactory.createIcon.
 */
package abbi.io.abbisdk;

/**
 * The bubble's images: placeholder drawables, one solid colour each.
 */
public class BubbleImages {
    public static final int MAIN_BUBBLE = R.drawable.abbi_bubble_main;
    public static final int ICON_TWO = R.drawable.abbi_bubble_icon_two;
    public static final int ICON_THREE = R.drawable.abbi_bubble_icon_three;
    public static final int ICON_FOUR = R.drawable.abbi_bubble_icon_four;
    public static final int ICON_FIVE = R.drawable.abbi_bubble_icon_five;
    public static final int ICON_SIX = R.drawable.abbi_bubble_icon_six;
    public static final int ICON_SEVEN = R.drawable.abbi_bubble_icon_seven;
    public static final int ICON_EIGHT = R.drawable.abbi_bubble_icon_eight;
}
