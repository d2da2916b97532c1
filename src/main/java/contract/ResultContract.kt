package contract

import android.content.Context
import android.content.Intent

/**
 * Base contract that turns an input into an [Intent] to launch and parses the returned result.
 */
abstract class ResultContract {

  /**
   *  Holds a result that is available without launching an activity.
   */
  class SynchronousResult(val value: Any?)

  /**
   * Build the intent to launch for the given [input].
   */
  abstract fun createIntent(context: Context, input: Any?): Intent

  /**
   * Returns an immediately available result for [input], or null by default.
   */
  open fun getSynchronousResult(context: Context, input: Any?): SynchronousResult? {
    // Null means the intent has to be launched to get a result.
    return null
  }

  /**
   * Parse the result code into a result that's to be dispatched over.
   */
  abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
}
