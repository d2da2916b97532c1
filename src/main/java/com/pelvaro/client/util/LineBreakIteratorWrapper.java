/*
 * Line-break iterator that delegates to a wrapped BreakIterator and adjusts each boundary it
 * returns. Values outside the text are clamped, and a boundary at either of two CJK punctuation
 * marks moves one past it. A boundary right before a backslash is skipped in the direction of
 * travel. Every adjustment reads chars, which setText sets, so setText must be called before
 * first, next or any other move.
 */
package com.pelvaro.client.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;

public class LineBreakIteratorWrapper extends BreakIterator {
    private final BreakIterator iterator;
    private java.text.CharacterIterator chars;

    private int checkForward(int i) {
        // DONE is tested first because, being -1, it would otherwise be clamped to the start.
        if (i == DONE) {
            // No breaks.
        } else if (i < chars.getBeginIndex()) {
            // Clamp to the beginning of the text.
            i = chars.getBeginIndex();
        } else if (i >= chars.getEndIndex()) {
            // Getting directly to the end is always allowed.
            i = chars.getEndIndex();
        } else {
            switch (chars.setIndex(i)) {
            case 0x3002:
            case 0xff61:
                // Handle CJK punctation by breaking after it.
                i += 1;
                break;

            case '\\':
                // Never break right before a backslash.
                i = next();
                break;
            }
        }

        return i;

    }

    private int checkBackward(int i) {
        if (i == DONE) {
            // No breaks.
        } else if (i < chars.getBeginIndex()) {
            // Clamp to the beginning of the text.
            i = chars.getBeginIndex();
        } else if (i >= chars.getEndIndex()) {
            // Getting directly to the end is always allowed.
            i = chars.getEndIndex();
        } else {
            switch (chars.setIndex(i)) {
            case 0x3002:
            case 0xff61:
                i += 1;
                break;

            case '\\':
                // Backward travel moves to the previous boundary instead, while the punctuation
                // case still steps forward by one.
                i = previous();
                break;
            }
        }

        return i;

    }

    public LineBreakIteratorWrapper(final BreakIterator bi) {
        iterator = bi;
    }

    public int current() {
        return iterator.current();
    }

    public int first() {
        return checkForward(iterator.first());
    }

    public int last() {
        return checkBackward(iterator.last());
    }

    public int next() {
        return checkForward(iterator.next());
    }

    public int next(final int n) {
        return checkForward(iterator.next(n));
    }

    public int previous() {
        return checkBackward(iterator.previous());
    }

    public int following(final int offset) {
        return checkForward(iterator.following(offset));
    }

    public CharacterIterator getText() {
        return iterator.getText();
    }

    public void setText(final CharacterIterator newText) {
        iterator.setText(newText);
        chars = newText;
    }

    public void setText(final String newText) {
        iterator.setText(newText);
        // Reading chars back from the wrapped iterator gives the CharacterIterator it built from
        // the string.
        chars = getText();
    }
}
