package app.cgp;

import com.pelvaro.sdk.cgp.CGPCapability;

/**
 * Base class for services that open and handle virtual channels
 */
public abstract class ServiceBase {
    /**
     * A service must be both bound (bind) and registered with a factory (register), each exactly
     * once, before openChannel works.
     */
    private final String serviceName;
    private final int serviceVersion;
    private boolean bound = false;
    private int bindFlags;
    private int bindMode;
    private ChannelFactory cf;

    protected ServiceBase(String name, int version) {
        serviceName = name;
        serviceVersion = version;
    }

    /**
     * Returns the service name
     */
    public final String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the service version
     */
    public final int getServiceVersion() {
        return serviceVersion;
    }

    /**
     * called when the client has been bound to the specified service
     */
    final void bind(int mode, int flags) {
        // Binding is one-shot. A second bind throws rather than replacing the mode and flags.
        if (bound) {
            throw new IllegalStateException("Service has already been bound");
        }
        bound = true;
        bindMode = mode;
        bindFlags = flags;
    }

    /**
     * Raise an exception if the service has not been bound
     */
    private void checkBound() {
        if (!bound) {
            throw new IllegalStateException("Service has not been bound");
        }
    }

    /**
     * Returns flags associated with the binding
     */
    final int getBindFlags() {
        checkBound();
        return bindFlags;
    }

    /**
     * Handler to be called when service data has been received
     *
     * @param channel        source CGP service channel
     * @param reader        byte array reader with the received data
     */
    protected abstract void onServiceData(VirtualChannel channel,
                                          ByteReader reader, int messagePtr, int infoPtr);

    /**
     * Opens a new virtual channel
     */
    protected final VirtualChannel openChannel(boolean wait, int type, byte[] data) {
        checkBound();
        // Only priority types 0, 1 and 2 are accepted. Anything else throws before the factory is
        // called.
        if (type != 0 && type != 1 && type != 2) {
            throw new IllegalArgumentException("Unsupported priority");
        }
        // Throws NullPointerException if register() has not been called yet, because only binding
        // is checked above.
        return cf.createChannel(wait, type, data);
    }

    /**
     * Sets the CGP channelfactory to be used by this service channel
     */
    final void register(ChannelFactory factory) {
        if (cf != null) {
            throw new IllegalStateException("Service is already registered");
        }
        cf = factory;
    }

    /**
     * Called to indicate the service has been connected
     */
    protected abstract void onConnected();

    /**
     * Called to indicate subservice has been disconnected
     */
    protected abstract void onDisconnected();

    /**
     * Called to indicate a virtual channel has been closed
     */
    protected abstract void onChannelClosed(VirtualChannel channel);

    /**
     * called when data has arrived over a virtual channel
     */
    protected abstract void onChannelData(VirtualChannel vc, ByteReader reader);

    /**
     * returns the frame headers of this service, none by default
     */
    CGPCapability[] getChannelDescriptors() {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    /**
     * Unknown messages are ignored by default. Subclasses may override this.
     */
    void onUnknownMessage(int msgType, ByteReader payload) {
    }
}
