/*
 * Mutable holder for one String, null until setValue is called.
 */
package app.cache;

public class ValueHolder
{
    private String value;

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
