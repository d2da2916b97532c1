package resources;

/**
 * The raw H.264 test streams that MediaCodecBehaviorProbe decodes, bound to the values that aapt
 * generates from src/main/res (build/make_test_videos.py writes them).
 */
public final class BitmapSlice {
    private BitmapSlice() {
    }

    public static final int testVideoOneFrame = R.raw.test_video_one_frame;
    public static final int testVideoTwoFrames = R.raw.test_video_two_frames;
}
