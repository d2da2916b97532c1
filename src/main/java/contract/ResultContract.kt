package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Base contract that turns an input into an [Intent] to launch and parses the returned result.
 * A result available without launching comes from getSynchronousResult, null by default.
 */
abstract class ResultContract<I, O> : ActivityResultContract<I, O>() {

  /**
   * Build the intent to launch for the given [input].
   */
  abstract override fun createIntent(context: Context, input: I): Intent

  /**
   * Parse the result code into a result that's to be dispatched over.
   */
  abstract override fun parseResult(resultCode: Int, intent: Intent?): O
}
