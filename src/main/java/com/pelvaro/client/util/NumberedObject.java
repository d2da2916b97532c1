package com.pelvaro.client.util;

/**
 * This class is used to remember which fields must be
 * updated with a pointer to an attached object with an associated number.
 */
public final class NumberedObject
{
    /**
     * Create a NumberedObject
     *
     * @param newNumber The new number to assign the given object.
     * @param newObject The object.
     */
    public NumberedObject(int newNumber, Object newObject)
    {
        // Fields are public and have no checks, so null objects and any number are accepted.
        this.object = newObject;
        this.number = newNumber;
    }
    /**
     * The object that we are keeping track of.
     */
    public Object object;

    /**
     * The number we assin to the new object.
     */
    public int number;
}
