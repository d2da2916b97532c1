/*
 * Measures events per second: each tick stamps a sample, and the rate counts intervals between
 * retained stamps.
 */
package com.pelvaro.hdx.client.util;

public class CountEventRate extends EventRate
{
    @Override
    protected long getValue() {

        return samples.size() - 1;
    }

    public void tick()
    {
        update();
    }

    public CountEventRate(int ms)
    {
        super(ms);
    }
    
}
