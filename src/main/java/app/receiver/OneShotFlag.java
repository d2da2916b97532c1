/*
 * A boolean source where each read returns the stored flag and then resets it to false.
 */
package app.receiver;

import com.pelvaro.hdx.client.util.BooleanSource;

public class OneShotFlag implements BooleanSource {
    private boolean triggered = false;

    @Override
    public boolean getAsBoolean() {
        boolean isTriggered = triggered;
        triggered = false;
        return isTriggered;
    }
}
