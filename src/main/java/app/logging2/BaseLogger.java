/*
 * Gives each Android sink one shared message formatter.
 */
package app.logging2;

abstract class BaseLogger implements LogSink {
    protected String format(String message, Object... args) {
        // With no arguments the message is returned as is, so a literal % in it cannot make
        // String.format throw.
        return (args.length == 0) ? message : String.format(message, args);
    }
}
