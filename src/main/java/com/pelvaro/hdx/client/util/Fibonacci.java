/*
 * Yields successive Fibonacci numbers; call reset first, since fresh zeroed fields keep advance at
 * 0, after which advance gives 1, 2, 3, 5.
 */
package com.pelvaro.hdx.client.util;

public final class Fibonacci
{
    private int current;
    private int previous;

    public final int getCurrent()
    {
        return this.current;
    }

    public final void reset()
    {
        this.current = 1;
        this.previous = 0;
    }

    public final void advance()
    {
        int n = this.current;
        int p = this.previous;
        this.previous = n;
        this.current = n + p;
    }
}
