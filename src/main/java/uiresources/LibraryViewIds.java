package uiresources;

import com.pelvaro.Receiver.R;

/**
 * View and item ids that the code reads through this holder, bound to the values that aapt generates from src/main/res.
 */
public final class LibraryViewIds {
    private LibraryViewIds() {
    }

    public static final int snackbarText = R.id.snackbarText;
}
