/*
 * Maps an offset to the start or end of the word or punctuation run around it, using one
 * TextSegmenter built over the whole text. Each lookup finds the nearest boundary, checks for
 * punctuation there to choose the word or punctuation variant, and keeps the input offset when
 * that variant returns -1.
 */
package app.text

import java.util.Locale

class OffsetMapper(locale: Locale, text: CharSequence) {
    private val iterator: TextSegmenter

    init {
        this.iterator = TextSegmenter(text, 0, text.length, locale)
    }

    fun precedingOffset(offset: Int): Int {
        val boundary = this.iterator.precedingBoundary(offset)
        var result = 0
        // Before the offset the test is punctuation on the boundary; after it, the test in
        // followingOffset is punctuation ending at the boundary.
        val candidate = if (!this.iterator.isOnPunctuation(boundary)) this.iterator.wordStart(offset) else this.iterator.punctuationStart(offset)
        // -1 means no boundary was found, so the offset is kept
        if (candidate == -1) {
            result = offset
        } else {
            result = candidate
        }
        return result
    }

    fun followingOffset(offset: Int): Int {
        val boundary = this.iterator.followingBoundary(offset)
        var result = 0
        val candidate = if (!this.iterator.isAfterPunctuation(boundary)) this.iterator.wordEnd(offset) else this.iterator.punctuationEnd(offset)
        // -1 means no boundary was found, so the offset is kept
        if (candidate == -1) {
            result = offset
        } else {
            result = candidate
        }
        return result
    }
}
