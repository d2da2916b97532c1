/*
 * Turns a domain, key and arguments into a message, wraps it in an XMLParseException and passes it
 * to an XMLErrorHandler method chosen by severity. reset pulls the continue-after-fatal-error flag
 * and the handler from a component manager, and setFeature and setProperty can change both later.
 * reportError formats the text with a MessageFormatter registered per domain through
 * putMessageFormatter. When no handler is set it uses a lazily created DefaultErrorHandler, and it
 * throws on fatal reports unless the flag is on. getSAXErrorHandler exposes the same handler to
 * SAX code.
 */
package bridevik;

import java.util.Hashtable;
import java.util.Locale;

import org.apache.xerces.util.DefaultErrorHandler;
import org.apache.xerces.util.ErrorHandlerProxy;
import org.apache.xerces.util.MessageFormatter;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLComponent;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.ErrorHandler;

public class XmlErrorReporter implements XMLComponent {
    private static final String FEATURE_CONTINUE_AFTER_FATAL_ERROR = "http://apache.org/xml/features/continue-after-fatal-error";
    private static final String[] RECOGNIZED_FEATURES = new String[]{FEATURE_CONTINUE_AFTER_FATAL_ERROR};
    /**
     * Matched to RECOGNIZED_FEATURES by index; the null entry means no default is offered for
     * continue-after-fatal-error.
     */
    private static final Boolean[] FEATURE_DEFAULTS = new Boolean[]{null};
    private static final String ERROR_HANDLER = "http://apache.org/xml/properties/internal/error-handler";
    private static final String[] RECOGNIZED_PROPERTIES = new String[]{ERROR_HANDLER};
    private static final Object[] PROPERTY_DEFAULTS = new Object[]{null};
    /**
     * Receives every report; when it is null, reportError uses defaultErrorHandler instead.
     */
    protected XMLErrorHandler errorHandler;
    protected XMLLocator locator;
    /**
     * When true, a severity-2 report still reaches fatalError but is not rethrown, and reportError
     * returns the message.
     */
    protected boolean continueAfterFatalError;
    /**
     * Created on the first report made while errorHandler is null, then reused.
     */
    protected XMLErrorHandler defaultErrorHandler;
    /**
     * Maps each domain string to its MessageFormatter. Hashtable rejects null keys and values, so
     * a null domain or formatter throws NullPointerException on put or get.
     */
    protected Hashtable messageFormatters = new Hashtable();
    /**
     * Passed unchanged to formatMessage; it stays null until setLocale is called.
     */
    protected Locale locale;
    /**
     * Built on the first getSAXErrorHandler call and returned by every later call.
     */
    private ErrorHandler saxErrorHandler = null;

    @Override
    public String[] getRecognizedFeatures() {
        // Returns a copy so a caller cannot alter the shared static array.
        return (String[]) RECOGNIZED_FEATURES.clone();
    }

    @Override
    public String[] getRecognizedProperties() {
        return (String[]) RECOGNIZED_PROPERTIES.clone();
    }

    @Override
    public void reset(XMLComponentManager componentManager) {
        try {
            // If the manager throws XNIException for this feature, the flag falls back to false.
            this.continueAfterFatalError = componentManager.getFeature(FEATURE_CONTINUE_AFTER_FATAL_ERROR);
        } catch (XNIException ex) {
            this.continueAfterFatalError = false;
        }

        // This lookup has no guard like the feature's; a null result is kept and makes reportError
        // use the default handler.
        this.errorHandler = (XMLErrorHandler) componentManager.getProperty(ERROR_HANDLER);
    }

    @Override
    public Boolean getFeatureDefault(String featureId) {
        // Linear match on the id, where index i selects the matching default; an unknown id also
        // yields null.
        for (int i = 0; i < RECOGNIZED_FEATURES.length; ++i) {
            if (RECOGNIZED_FEATURES[i].equals(featureId)) {
                return FEATURE_DEFAULTS[i];
            }
        }

        return null;
    }

    @Override
    public Object getPropertyDefault(String propertyId) {
        for (int i = 0; i < RECOGNIZED_PROPERTIES.length; ++i) {
            if (RECOGNIZED_PROPERTIES[i].equals(propertyId)) {
                return PROPERTY_DEFAULTS[i];
            }
        }

        return null;
    }

    @Override
    public void setFeature(String featureId, boolean state) {
        // Since the suffix is 26 characters, the three checks together amount to a full match on
        // FEATURE_CONTINUE_AFTER_FATAL_ERROR; any other id is ignored without error.
        int prefixLength = "http://apache.org/xml/features/".length();
        if (featureId.startsWith("http://apache.org/xml/features/") && featureId.length() - prefixLength == 26 && featureId.endsWith("continue-after-fatal-error")) {
            this.continueAfterFatalError = state;
        }

    }

    @Override
    public void setProperty(String propertyId, Object value) {
        int prefixLength = "http://apache.org/xml/properties/".length();
        // Matches ERROR_HANDLER exactly, since the suffix is 22 characters; other ids are ignored.
        // A value that is not an XMLErrorHandler throws ClassCastException, while null is stored
        // and later makes reportError use the default handler.
        if (propertyId.startsWith("http://apache.org/xml/properties/") && propertyId.length() - prefixLength == 22 && propertyId.endsWith("internal/error-handler")) {
            this.errorHandler = (XMLErrorHandler) value;
        }

    }

    public XMLErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    /**
     * Uses the same exact-match test as setFeature and returns the flag only for that id; every
     * other id yields false.
     */
    public boolean isContinueAfterFatalError(String featureId) {
        int prefixLength = "http://apache.org/xml/features/".length();
        if (featureId.startsWith("http://apache.org/xml/features/") && featureId.length() - prefixLength == 26 && featureId.endsWith("continue-after-fatal-error")) {
            return this.continueAfterFatalError;
        }

        return false;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public MessageFormatter getMessageFormatter(String domain) {
        return (MessageFormatter) this.messageFormatters.get(domain);
    }

    /**
     * The proxy gets its handler through the overridden getErrorHandler, which reads the
     * errorHandler field at call time. A handler set later by reset or setProperty is therefore
     * still reached.
     */
    public ErrorHandler getSAXErrorHandler() {
        if (saxErrorHandler == null) {
            saxErrorHandler = new ErrorHandlerProxy() {
                @Override
                protected XMLErrorHandler getErrorHandler() {
                    return XmlErrorReporter.this.errorHandler;
                }
            };
        }
        return saxErrorHandler;
    }

    public void putMessageFormatter(String domain, MessageFormatter formatter) {
        this.messageFormatters.put(domain, formatter);
    }

    public void setLocator(XMLLocator locator) {
        this.locator = locator;
    }

    /**
     * Uses the locator last passed to setLocator, which may be null.
     */
    public String reportError(String domain, String key, Object[] arguments, short severity) {
        return this.reportError(this.locator, domain, key, arguments, severity);
    }

    public String reportError(String domain, String key, Object[] arguments, short severity, Exception exception) {
        return this.reportError(this.locator, domain, key, arguments, severity, exception);
    }

    public String reportError(XMLLocator locator, String domain, String key, Object[] arguments, short severity) {
        return this.reportError(locator, domain, key, arguments, severity, (Exception) null);
    }

    public String reportError(XMLLocator locator, String domain, String key, Object[] arguments, short severity, Exception exception) {
        // A formatter registered for the domain builds the text from the locale, key and
        // arguments.
        MessageFormatter formatter = this.getMessageFormatter(domain);
        String message;
        if (formatter != null) {
            message = formatter.formatMessage(this.locale, key, arguments);
        } else {
            // no formatter for the domain: build "domain#key?arg1&arg2..."
            StringBuffer buffer = new StringBuffer();
            buffer.append(domain);
            buffer.append('#');
            buffer.append(key);
            int i = 0;
            int count = 0;
            if (arguments != null) {
                count = arguments.length;
            }

            // Example: domain "D", key "K" and arguments {"a", 5} give "D#K?a&5". Null or empty
            // arguments give "D#K" with no '?', and a null element is appended as "null".
            if (count > 0) {
                buffer.append('?');

                for (i = 0; i < count; ++i) {
                    buffer.append(arguments[i]);
                    if (i < count - 1) {
                        buffer.append('&');
                    }
                }
            }

            message = buffer.toString();
        }

        // The locator supplies the position details, and the cause is attached when one is given.
        Object parseException = exception != null ? new XMLParseException(locator, message, exception) : new XMLParseException(locator, message);
        XMLErrorHandler handler = this.errorHandler;
        if (handler == null) {
            if (this.defaultErrorHandler == null) {
                this.defaultErrorHandler = new DefaultErrorHandler();
            }

            handler = this.defaultErrorHandler;
        }

        // 0 warns, 1 reports an error and 2 reports a fatal error; any other value notifies no
        // handler but still returns the message.
        switch (severity) {
            case 0:
                ((XMLErrorHandler) handler).warning(domain, key, (XMLParseException) parseException);
                break;
            case 1:
                ((XMLErrorHandler) handler).error(domain, key, (XMLParseException) parseException);
                break;
            case 2:
                // fatal: rethrown unless continuing after fatal errors
                ((XMLErrorHandler) handler).fatalError(domain, key, (XMLParseException) parseException);
                // With the flag on, control falls through and the caller gets the message, as for
                // the other severities.
                if (!this.continueAfterFatalError) {
                    throw (XMLParseException) parseException;
                }
        }

        return message;
    }
}
