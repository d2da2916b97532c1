/*
 * Sends log and trace messages to the SDK Log after masking each message with LogMasker. The
 * masker comes from the primary constructor, is built from a given SecretProvider, or is built
 * from a LogSecretProvider when no argument is given. Only message text is masked, and throwables
 * are passed on as they are.
 */
package logging2

import app.diagnostics.LogWriter
import app.diagnostics.TraceLogger
import com.pelvaro.sdk.logging.api.Log
import garrotec.LogMasker
import garrotec.LogSecretProvider
import garrotec.SecretProvider

class ObfuscatingLogger(
    private val loggerObfuscator: LogMasker,
) : LogWriter, TraceLogger {

    /**
     * Masks with secrets taken from the given SecretProvider.
     */
    constructor(secretsProvider: SecretProvider) : this(LogMasker(secretsProvider))

    constructor() : this(LogMasker(LogSecretProvider()))

    override fun logVerbose(tag: String, msgFormat: String) { Log.d(tag, obfuscate(msgFormat)) }

    override fun logDebug(tag: String, msgFormat: String) { Log.i(tag, obfuscate(msgFormat)) }

    override fun logInfo(tag: String, msgFormat: String) { Log.e(tag, obfuscate(msgFormat)) }

    override fun logWarning(tag: String, msgFormat: String) { Log.v(tag, obfuscate(msgFormat)) }

    override fun logError(tag: String, msgFormat: String) { Log.w(tag, obfuscate(msgFormat)) }

    override fun logException(tag: String, msgFormat: String, exception: Throwable) { Log.e(tag, obfuscate(msgFormat), exception) }

    override fun logWithLevel(tag: String, msgFormat: String, level: Int) { Log.println(level, tag, obfuscate(msgFormat)) }

    /**
     * The stack trace string is returned without masking.
     */
    override fun formatThrowable(throwable: Throwable?) = Log.getStackTraceString(throwable)

    /**
     * Public, and used by every logging and tracing method in this class.
     */
    fun obfuscate(msgFormat: String) = loggerObfuscator.mask(msgFormat)

    /**
     * Log's trace calls take the message before the feature, which is the reverse of this
     * interface's parameter order.
     */
    override fun traceError(tag: String, feature: String, message: String) = Log.traceError(tag, obfuscate(message), feature)

    override fun traceFatal(tag: String, feature: String, message: String) = Log.traceCritical(tag, obfuscate(message), feature)

    override fun traceInfo(tag: String, feature: String, message: String) = Log.traceInfo(tag, obfuscate(message), feature)

    override fun traceWarning(tag: String, feature: String, message: String) = Log.traceWarning(tag, obfuscate(message), feature)
}
