package io.mutable;

/**
 * Interface for objects that have labels.
 */
public interface Labeled {

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel();
}
