package res;

/**
 * Images of the session screen's pointer button (on as the toolbar's active icon), bound to the values that aapt
 * generates from src/main/res.
 */
public final class Drawables {
    private Drawables() {
    }

    public static final int pointer_off = R.drawable.ic_toolbar_pointer;
    public static final int pointer_on = R.drawable.ic_toolbar_pointer_inverse;
}
