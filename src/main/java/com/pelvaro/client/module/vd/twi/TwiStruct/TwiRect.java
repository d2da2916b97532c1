/*
 * Holds four int coordinates, copies them from another TwiRect or an Android Rect, and writes them
 * in the order left, top, right, bottom through ArrayWriter. TwiWire fills instances through
 * setBounds, and the reply commands read them through the getters.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.ArrayWriter;

/**
 * A host window rectangle of the seamless channel (left, top, right, bottom); on the wire it is
 * four 4-byte little-endian integers.
 */
public class TwiRect {
    /**
     * Four 4-byte fields; size() returns this so a caller can reserve room before calling write.
     */
    private static final int SIZE = 16;

    private int left;
    private int top;
    private int right;
    private int bottom;

    public TwiRect() {
    }

    public TwiRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copies the values, so later changes to either rectangle do not affect the other.
     */
    public TwiRect(TwiRect other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public TwiRect(Rect rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /**
     * Copies all four values in place, so whoever holds this object keeps the same instance while
     * its bounds change.
     */
    public void setBounds(TwiRect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public int size() {
        return SIZE;
    }

    /**
     * Returns the index after the 16th byte written, so a caller can chain the next write from it.
     */
    public int write(byte[] writeBuf, int index) {
        index = ArrayWriter.writeInt4(writeBuf, index, left);
        index = ArrayWriter.writeInt4(writeBuf, index, top);
        index = ArrayWriter.writeInt4(writeBuf, index, right);
        return ArrayWriter.writeInt4(writeBuf, index, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TwiRect)) {
            return false;
        }
        TwiRect r = (TwiRect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31, consistent with equals; (1, 2, 3, 4) gives
        // ((1*31+2)*31+3)*31+4 = 31810.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
