// Stand-in for the UVC camera library's CameraViewInterface (UVC camera library com.serenegiant, not on Maven Central):
// a view that shows a camera preview at a given aspect ratio. Used by WebcamPlayer.
package com.serenegiant.widget;

public interface CameraViewInterface {
    void setAspectRatio(double aspectRatio);
}
