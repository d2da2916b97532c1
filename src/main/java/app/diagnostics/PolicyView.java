/*
 * Exposes an allowed verdict and raw Sets of blocked and allowed entries.
 */
package app.diagnostics;

import java.util.Set;

public abstract interface PolicyView
{
    public abstract boolean isAllowed();

    public abstract Set getBlockedList();

    public abstract Set getAllowedList();
}
