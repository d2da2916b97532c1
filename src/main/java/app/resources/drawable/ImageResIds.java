/*
 * Exposes the generated drawable resource ID for "image" through a static field.
 */
package app.resources.drawable;

public abstract class ImageResIds {

    public static int imageResId = com.pelvaro.mam.wrapper.sample.R.drawable.image;
}
