package receiver;

/**
 * The dialog that asks the user for client drive access.
 */
public interface PermissionDialog {
}
