package callbacks;

/**
 * What a store screen hands to MainScreenView.showDialog with a dialog tag, to hear back from that
 * dialog.
 */
public interface DialogCallback {
}
