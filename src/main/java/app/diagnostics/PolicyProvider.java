/*
 * Reports whether a policy is on and hands back its entries as a raw Set.
 */
package app.diagnostics;

import java.util.Set;

public abstract interface PolicyProvider
{
    public abstract boolean isEnabled();

    public abstract Set getEntries();
}
