/*
 * A subclass that adds nothing to ReceiverViewActivity.
 */
package com.pelvaro.client.gui;

public class ReceiverViewActivityMultiprocess extends ReceiverViewActivity{
}
