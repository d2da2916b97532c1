/*
 * Instance wrapper over two ReceiverViewUtils static calls, so OrientationListener can take a
 * substitute through its three-argument constructor.
 */
package app.input;

import app.receiver.ReceiverViewUtils;

import android.content.Context;

public class OrientationHelper {

    public int quantizeAngle(int angle, int bound) {
        return ReceiverViewUtils.getScreenOrientationForAngle(angle, bound);
    }

    public int getRotation(Context context) {
        return ReceiverViewUtils.getCurrentOrientation(context);
    }
}
