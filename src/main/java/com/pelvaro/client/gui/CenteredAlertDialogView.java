package com.pelvaro.client.gui;

/**
 * Has no members.
 */
public class CenteredAlertDialogView {
}
