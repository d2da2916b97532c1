/*
 * Pairs a cropped Bitmap with an integer id; both fields stay mutable.
 */
package app.nordevia

import android.graphics.Bitmap

data class BriroTiaItem(
    var croppedBitmap: Bitmap,
    var itemId: Int
)
