/*
 * Turns sensor tilt angles into requested screen orientations for a session view. onAngleChanged
 * acts only while the view reports a fixed orientation and not all four orientations are allowed.
 * It keeps only angles near the four main directions, quantizes them through OrientationHelper,
 * and asks the view to switch when the matching supported-orientation bit is set. start and stop
 * toggle the sensor, and updateRotation tracks display rotation in the same lastOrientation field.
 */
package app.input;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.util.LogFacade;

public class OrientationListener {
    private int lastOrientation;
    private CallScope sessionView;
    /**
     * The angle of the last applied change, not of the last reading; a repeat of it is ignored.
     */
    private int lastAngle = 0;
    private OrientationEventListener ael;
    private OrientationHelper oh;

    public OrientationListener(Context context, CallScope sessionView) {
        // The chained constructor runs first and records the current rotation. The sensor listener
        // is created afterwards and stays off until start.
        this(context, sessionView, new OrientationHelper());
        ael = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                OrientationListener.this.onAngleChanged(orientation);
            }
        };
    }

    public OrientationListener(Context context, CallScope sessionView, OrientationHelper oh) {
        this.sessionView = sessionView;
        this.oh = oh;
        this.updateRotation(context);
    }

    /**
     * Only the sensor listener is set here; the session view, helper and last orientation keep
     * their default values.
     */
    public OrientationListener(OrientationEventListener ael) {
        this.ael = ael;
    }

    public void stop() {
        ael.disable();
    }

    public void start() {
        ael.enable();
    }

    public void onAngleChanged(int angle) {
        if (!sessionView.isOrientationFixed())
            return;

        int supportedOrientations = sessionView.getSupportedOrientationsValue();

        if (supportedOrientations == 15) // all four orientations supported: nothing to change
            return;
        // Only react to angles close to one of the four main orientations
        if (!((angle > 340 && angle <= 360) || (angle >= 0 && angle < 20) || (angle > 70 && angle < 110) || (angle > 160 && angle < 200) || (angle > 250 && angle < 290)))
            return;

        // Angles reaching this check lie in one window, for example 95 in (70, 110); 30, or -1
        // when the device lies flat, were dropped above. lastAngle changes only when an update is
        // applied, so a reading rejected below can pass here again.
        if (angle == this.lastAngle)
            return;

        // Bound 20 matches the 20-degree half-width of the windows above; a result other than the
        // four cases below changes nothing.
        int orientation = this.oh.quantizeAngle(angle, 20);

        // Each case applies only if its bit is set in the mask. For example, mask 5 (bits 1 and 4)
        // lets the portrait and landscape-left cases act and ignores the other two.
        switch (orientation) {
            case 1: // portrait
                if ((supportedOrientations & 4) > 0) {
                    LogFacade.logInfo("ReceiverViewOrientationEventListener", "Changing app orientation to SCREEN_ORIENTATION_PORTRAIT to match device orientation: ORIENTATION_PORTRAIT");
                    this.lastAngle = angle;
                    this.lastOrientation = orientation;
                    this.sessionView.runOrientationUpdate(1, 1);
                }
                break;
            case 3: // landscape left
                if ((supportedOrientations & 1) > 0) {
                    LogFacade.logInfo("ReceiverViewOrientationEventListener", "Changing app orientation to SCREEN_ORIENTATION_LANDSCAPE to match device orientation: ORIENTATION_LANDSCAPE_LEFT");
                    this.lastAngle = angle;
                    this.lastOrientation = orientation;
                    this.sessionView.runOrientationUpdate(0, 1);
                }
                break;
            case 2: // portrait upside down
                if ((supportedOrientations & 8) > 0) {
                    LogFacade.logInfo("ReceiverViewOrientationEventListener", "Changing app orientation to SCREEN_ORIENTATION_REVERSE_PORTRAIT"
                            + "to match device orientation: ORIENTATION_PORTRAIT_UPSIDE_DOWN");
                    this.lastAngle = angle;
                    this.lastOrientation = orientation;
                    this.sessionView.runOrientationUpdate(9, 1);
                }
                break;
            case 4: // landscape right
                if ((supportedOrientations & 2) > 0) {
                    LogFacade.logInfo("ReceiverViewOrientationEventListener", "Changing app orientation to SCREEN_ORIENTATION_REVERSE_LANDSCAPE"
                            + " to match device orientation: ORIENTATION_LANDSCAPE_RIGHT");
                    this.lastAngle = angle;
                    this.lastOrientation = orientation;
                    this.sessionView.runOrientationUpdate(8, 1);
                }
                break;
        }
    }

    /**
     * Returns true and stores the rotation only when it differs from lastOrientation, so a second
     * call with no change returns false.
     */
    public boolean updateRotation(Context context) {
        int newOrientation = this.oh.getRotation(context);
        if (newOrientation != this.lastOrientation) {
            this.lastOrientation = newOrientation;
            return true;
        } else
            return false;
    }
}
