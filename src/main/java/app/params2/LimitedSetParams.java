/*
 * Prompt request carrying a numeric limit and an optional set of names. The one-argument
 * constructor leaves names null, and getNames returns the stored set whatever Context is passed.
 */
package app.params2;

import android.content.Context;

import com.pelvaro.client.Receiver.contracts.PromptRequest;

import java.util.Set;

public class LimitedSetParams extends PromptRequest {

    private Set names;
    private final int limit;

    public LimitedSetParams(int limit) {
        this.limit = limit;
    }

    public LimitedSetParams(Set<String> names, int limit) {
        this(limit);
        this.names = names;
    }

    public Set getNames(Context context) {
        return names;
    }

    public int getLimit() {
        return limit;
    }
}
