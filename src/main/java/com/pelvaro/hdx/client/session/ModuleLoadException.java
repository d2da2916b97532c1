/*
 * Wraps an arbitrary object as a checked exception so it can be thrown through the module loading
 * path. The message is taken from the wrapped value, and stack trace printing shows the wrapped
 * throwable's own trace under this class's name, rather than this exception's trace.
 */
package com.pelvaro.hdx.client.session;

import java.io.PrintStream;
import java.io.PrintWriter;

final class ModuleLoadException extends Exception {
    private final Object obj;

    @Override
    public void printStackTrace(PrintStream stream) {
        // Locking the stream keeps the class name and the nested trace together when several
        // threads print to the same stream.
        synchronized (stream) {
            if (this.obj instanceof Throwable) {
                stream.println(ModuleLoadException.class.getName());
                ((Throwable) this.obj).printStackTrace(stream);
            } else {
                super.printStackTrace(stream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        synchronized (writer) {
            if (this.obj instanceof Throwable) {
                writer.println(ModuleLoadException.class.getName());
                ((Throwable) this.obj).printStackTrace(writer);
            } else {
                super.printStackTrace(writer);
            }
        }
    }

    /**
     * Any object is accepted, including null, which gives a null message.
     */
    ModuleLoadException(Object obj) {
        super(messageOf(obj));
        this.obj = obj;
    }

    /**
     * A Throwable contributes its own message, and any other object contributes its toString text.
     */
    private static String messageOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Throwable) {
            return ((Throwable) value).getMessage();
        }
        return value.toString();
    }
}
