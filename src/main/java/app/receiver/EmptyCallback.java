package app.receiver;

import receiver.PermissionDialog;

/**
 * Empty implementation of PermissionDialog.
 */
public class EmptyCallback implements PermissionDialog {}
