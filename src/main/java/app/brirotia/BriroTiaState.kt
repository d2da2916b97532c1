/*
 * Holds process-wide state for an optional toolbar feature that is gated by a feature flag, and
 * wires up its menu button. A single PublishSubject works as a one-shot signal. subscribeEnabled
 * attaches observers, and completeIfEnabled initializes BriroTia and completes the subject when
 * the flag is on. Each observer then forwards onComplete to its BriroTiaEnabledEvent. resetSubject
 * swaps in a fresh subject, so observers attached earlier stay on the old one and miss any later
 * completion. The static wrappers in the object all delegate to the shared helper.
 */
package app.brirotia

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.events.BriroTiaEnabledEvent
import app.nordevia.BriroTia
import app.resources.ResourceIds
import app.resources.ViewIds
import com.pelvaro.hdx.client.util.ActivityHost
import com.pelvaro.hdx.client.util.IntValue
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.Transformer2
import audio.FeatureFlags
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

// Rapid Scan - Global state
object BriroTiaState {

    val helper = BriroTiaHelper()

    /**
     * Shared by the object and its nested helper. A completed PublishSubject still hands
     * onComplete to observers that subscribe afterwards, until resetSubject replaces it.
     */
    private var subject: PublishSubject<Any> = PublishSubject.create()

    @JvmStatic
    fun resetSubject() {
        helper.resetSubject()
    }

    @JvmStatic
    fun completeIfEnabled(ctx: Context) {
        helper.completeIfEnabled(ctx)
    }

    @JvmStatic
    fun isSupported(ctx: Context) = helper.isFeatureEnabled(ctx)

    class BriroTiaHelper internal constructor() {



        fun isFeatureEnabled(ctx: Context) =
            FeatureFlags.getInstance().IsFeatureEnabled(ctx.getString(ResourceIds.briroTiaFeatureKey), false)

        fun resetSubject() {
            subject = PublishSubject.create()
        }

        // Returns the flag value. When the flag is false, nothing is initialized and the subject
        // stays open, so observers keep waiting.
        fun completeIfEnabled(ctx: Context): Boolean {
            val enabled = isFeatureEnabled(ctx)
            if (enabled) {
                BriroTia.initialize(ctx)
                subject.onComplete()
            }
            return enabled
        }

        fun subscribeEnabled(enabledEvent: BriroTiaEnabledEvent) {
            subject.subscribe(BriroTiaEnabledObserver(enabledEvent))
        }


        fun setupMenuButton(
            menuLayout: View,
            toolTipListenerFactory: Transformer2,
            m_inSessionLayout: RelativeLayout,
            buttonClickInterface: ActivityHost,
            ctx: AppCompatActivity) {

            // Each listener is cleared before it is set, so repeated setup leaves a single
            // handler. The long-click cast throws if the factory returns anything that is not an
            // OnLongClickListener.
            val menuButton = (menuLayout.findViewById<View>(ViewIds.briroTiaButton) as ImageButton).apply {
                visibility = View.VISIBLE
                setOnClickListener(null)
                setOnClickListener { onBriroTiaClicked(ctx, it) }
                setOnLongClickListener(null)
                setOnLongClickListener(toolTipListenerFactory.apply(IntValue.ConstantIntValue(ResourceIds.briroTiaTooltip)) as View.OnLongClickListener)
            }

            m_inSessionLayout.invalidate()
            menuLayout.invalidate()
        }

        private fun onBriroTiaClicked(ctx: AppCompatActivity, it: View?) {
            BriroTia.getBriroTiaInstance().onToolbarClick(ctx)
            TapAnalytics.sendToolbarButtonClick("HDX_Session_BriroTia")
        }

        private class BriroTiaEnabledObserver(val onComplete: BriroTiaEnabledEvent): Observer<Any> {


            override fun onComplete() {
                onComplete.onEnabled()
            }

            fun onEnabledChanged(enabled: Boolean) {

            }

            override fun onNext(c: Any)  {
                onEnabledChanged(c as Boolean)
            }
    override fun onSubscribe(d: Disposable) {}

            override fun onError(e: Throwable) {}


        }
    }
}
