package com.pelvaro.client.io.net.ip;

/**
 * Implementation of the {@link IFallbackCounter} interface. This allows attempting
 * a connection fallback once a predefined amount has been counted down.
 */
public class FallbackCounter implements IFallbackCounter
{
    /**
     * Indicates if the connection should attempt
     * the preferred (specified) network interface rather
     * than the default network interface.
     */
    private final boolean m_attemptPreferred;

    /**
     * Indicates if the connector is trying to use
     * the preferred network interface.
     */
    private boolean m_tryingPreferred;

    /**
     * The amount over which the connector shall be trying
     * the preferred network interface before attempting
     * fallback to the default network interface.
     */
    private final long m_preferredRetries;

    /**
     * The amount remaining over which the connector shall
     * be trying with the preferred network interface before
     * attempting fallback to the default network interface.
     */
    private long m_remainingRetries;

   /**
    * Constructs a new {@link FallbackCounter} to force either
    * the preferred or the default (fallback) network interface.
    * @param forcePreferredOrFallback if true, forces the use of
    *        the preferred network interface; otherwise, forces
    *        the use of the default network interface only.
    */
    public FallbackCounter(boolean forcePreferredOrFallback)
    {
        m_attemptPreferred = forcePreferredOrFallback;
        m_tryingPreferred = forcePreferredOrFallback;
        // A zero retry amount makes countdown a no-op, so the chosen interface never changes.
        m_preferredRetries = 0L;
        m_remainingRetries = 0L;
    }

    /**
     * Constructs a new {@link FallbackCounter} that will first
     * select the preferred network interface and, once the given
     * amount has been counted down, will fallback to the default
     * (i.e. unspecified) network interface.
     * @param preferredRetries the amount to count down before falling back.
     */
    public FallbackCounter(long preferredRetries)
    {
        m_attemptPreferred = true;
        m_tryingPreferred = true;
        m_preferredRetries = preferredRetries;
        m_remainingRetries = preferredRetries;
    }

    @Override
    public boolean getAsBoolean()
    {
        return m_tryingPreferred;
    }

    @Override
    public boolean countdown(long elapsed)
    {
        boolean switched = false;
        // Zero means fixed mode from the boolean constructor; no switching or reset happens.
        if (m_preferredRetries != 0)
        {
            // A negative elapsed value, or a call after fallback has already happened, resets the
            // counter to the preferred interface and the full amount.
            if (m_tryingPreferred && elapsed >= 0)
            {
                m_remainingRetries -= elapsed;
                // Clamped to zero. For example, with an amount of 5 and elapsed values of 3 and
                // then 4, the second call switches to the default interface and returns true once.
                if (m_remainingRetries <= 0)
                {
                    m_remainingRetries = 0L;
                    m_tryingPreferred = false;
                    switched = true;
                }
            }
            else
            {
                m_tryingPreferred = m_attemptPreferred;
                m_remainingRetries = m_preferredRetries;
            }
        }
        return switched;
    }

    @Override
    public String toString()
    {
        return "[FallbackCounter:"+m_tryingPreferred+":"+m_remainingRetries+"]";
    }
}
