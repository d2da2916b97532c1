/*
 * Defines the control calls of an input chain (start, stop, unlink, install a driver filter), plus
 * a helper that wraps a chain so each call is written to a log sink before being forwarded
 * unchanged.
 */
package app.session.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputChain {
    void start();
    void stop();
    void unlinkChain2();
    void addInputDriverFilter2(InputDriver driver);

    class InputDriverLogger {
        public static InputChain withLogging(InputChain chain, LogHelper.LogSink sink) {
            // A null sink returns the chain itself, so callers can wrap unconditionally. The log
            // text uses the names without the trailing 2.
            return sink != null ? new InputChain() {
                @Override
                public void start() {
                    sink.log("startDispatching()");
                    chain.start();
                }
                @Override
                public void stop() {
                    sink.log("stopDispatching()");
                    chain.stop();
                }
                @Override
                public void unlinkChain2() {
                    sink.log("unlinkChain()");
                    chain.unlinkChain2();
                }
                @Override
                public void addInputDriverFilter2(InputDriver driver) {
                    // The driver is logged through its own toString.
                    sink.log("addInputDriverFilter(" + driver + ")");
                    chain.addInputDriverFilter2(driver);
                }
            } : chain;
        }
    }
}
