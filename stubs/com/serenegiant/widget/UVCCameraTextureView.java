// Stand-in for the UVC camera library's UVCCameraTextureView (UVC camera library com.serenegiant, not on Maven Central):
// a TextureView that keeps the aspect ratio it is given when measured. Used by WebcamPlayer.
package com.serenegiant.widget;

import android.content.Context;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private double aspectRatio = -1;

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    @Override
    public void setAspectRatio(double ratio) {
        if (ratio < 0) {
            throw new IllegalArgumentException("aspect ratio must not be negative");
        }
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > 0 && height > 0) {
                if (width > height * aspectRatio) {
                    width = (int) (height * aspectRatio + 0.5);
                } else {
                    height = (int) (width / aspectRatio + 0.5);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
