package com.pelvaro.hdx.client.gui;

/**
 * The session activity started for a launch that is not a DeX multi-window one; a component of its
 * own so that the manifest can run it in the session process. Has no members of its own.
 */
public class ReceiverViewActivityMultiprocess extends ReceiverViewActivity {
}
