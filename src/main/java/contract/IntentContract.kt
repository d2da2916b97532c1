package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Allow sending over an [Intent] in order to resolve it.
 */
class IntentContract : ResultContract<Intent, ActivityResult>() {

  override fun createIntent(context: Context, input: Intent): Intent {
    // The input is launched unchanged.
    return passThrough(context, input)
  }

  /**
   * Get the intent, to allow result to be sent to the result callbacks.
   *
   * @param input   Any intent that would be sent over.
   * @return Intent [Intent] a return back the same input.
   */
  fun passThrough(context: Context, input: Intent): Intent {
    return input
  }

  // Inherits Javadoc
  override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
    // The raw code and intent are handed back as they are, with no parsing.
    return ActivityResult(resultCode, intent)
  }

  companion object {
  }
}
