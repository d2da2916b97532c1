package resources;

/**
 * Animations that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class AnimationIds {
    private AnimationIds() {
    }

    public static final int slideInPhone = R.anim.slide_in_phone;
    public static final int slideInTablet = R.anim.slide_in_tablet;
    public static final int slideOutPhone = R.anim.slide_out_phone;
    public static final int slideOutTablet = R.anim.slide_out_tablet;
}
