/*
 * Shows a card asking the user to migrate their account, with a footer that acts as a skip control
 * and shows how many prompts remain. onCreateView reads the stored prompt count from the helper
 * and either formats it into the footer or hides the footer, and onViewCreated wires the two
 * clicks. A skip lowers the stored count by one and removes the fragment. Accepting fetches a
 * migration URL off the main thread, then opens the add-store activity in migration mode and
 * finishes the host activity.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.factory.ComponentFactory
import E1.ResourceIds
import com.pelvaro.client.Receiver.contracts.StorePolicy
import com.pelvaro.client.Receiver.presenters.PresenterModules
import com.pelvaro.client.Receiver.ui.cloudmigration.CloudMigrationConstants
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.pelvaro.client.Receiver.util.AppLogger
import databinding.ItemCardBinding
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.parceler.Parcels

/** MigrationFragment handles the account migration UI with a migrate button and a skip button. */
class MigrationFragment : Fragment(), KoinComponent {
    /**
     * Created in onCreateView and disposed in onDestroy, so a URL request still running when the
     * fragment is destroyed is cancelled.
     */
    private var disposables: CompositeDisposable? = null
    private var _binding: ItemCardBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val cloudMigrationHelperLazy = inject<CloudMigrationHelper>(qualifier = named("cloudMigrationHelper"))
    /**
     * The initial value is replaced in onCreateView by the helper's stored count, which the skip
     * click later decrements.
     */
    private var migrationCount: Int = CloudMigrationConstants.getRetryLimit()

    private val logTag: String = "MigrationFragment"

    private val analyticsLazy = inject<AnalyticsTracker>(qualifier = named(PresenterModules.defaultAnalyticsHelperKey))
    private val ioSchedulerLazy = inject<Scheduler>(qualifier = named("defaultIOScheduler"))
    private val mainThreadSchedulerLazy = inject<Scheduler>(qualifier = named("defaultAndroidMainThread"))

    /**
     * This and the getters below resolve their Koin injections on first access, not at
     * construction.
     */
    private val helper: CloudMigrationHelper
        get() = cloudMigrationHelperLazy.value

    private val analytics: AnalyticsTracker
        get() = analyticsLazy.value

    private val ioScheduler: Scheduler
        get() = ioSchedulerLazy.value

    private val mainThreadScheduler: Scheduler
        get() = mainThreadSchedulerLazy.value

    private fun subscribeMigrationUrl() {
        // The URL is built on the IO scheduler and delivered on the main thread, because onSuccess
        // starts an activity.
        val migrationUrlObserver = helper.createMigrationUrlSingle(requireContext())
            .subscribeOn(ioScheduler)
            .observeOn(mainThreadScheduler)
            .subscribeWith(object : DisposableSingleObserver<CharSequence>() {
                override fun onSuccess(migrationUrl: CharSequence) {
                    startMigrationActivity(migrationUrl.toString())
                }

                override fun onError(e: Throwable) {
                    // On failure the error is only logged, so the card stays on screen and the
                    // user can tap again.
                    AppLogger.e(logTag, "Migration Url not found" + e)
                }
            })

        // Each tap on the action button adds another subscription, and all of them are cancelled
        // together in onDestroy.
        disposables?.add(migrationUrlObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        disposables = CompositeDisposable()
        _binding = ItemCardBinding.inflate(inflater, container, false)
        val layout: View = binding.root
        migrationCount = helper.storeCount
        // For example, a count of 3 puts 3 into the footer's format string, while 0 or less hides
        // the footer, so skipping is no longer offered.
        if (migrationCount >= 1) {
            binding.footerText.text = requireActivity().getString(ResourceIds.remainingPromptsFormat).format(migrationCount)
        }
        if (migrationCount <= 0) {
            binding.footerText.visibility = View.GONE
        }
        return layout
    }

    override fun onDestroy() {
        disposables?.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the binding is dropped here; the disposables live on until onDestroy.
        _binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        adjustLayoutHeight()

        // Setup skip button to record the skip and remove this fragment
        binding.footerText.setOnClickListener {
            val skipEvent =
                hashMapOf(
                    CloudMigrationConstants.getAccountMigrationPageAction() to CloudMigrationConstants.getAccountMigrationSkippedLabel(),
                    CloudMigrationConstants.getCustomDimensionConfigUrlKey() to helper.configStoreUrl,
                )
            analytics.trackEvent(CloudMigrationConstants.getAccountMigrationCategory(), skipEvent)
            // This uses the count read in onCreateView, so a stored count of 2 becomes 1 and the
            // footer shows 1 the next time the card appears.
            helper.setStoreCount(migrationCount - 1)
            // If the fragment is no longer attached, the null-safe chain skips the removal.
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(this@MigrationFragment)
                ?.commit()
        }

        // Setup migrate button to fetch the migration URL and start the migration
        binding.actionButton.setOnClickListener {
            val remindAcceptEvent =
                hashMapOf(
                    CloudMigrationConstants.getAccountMigrationPageAction() to CloudMigrationConstants.getAccountMigrationAcceptedLabel(),
                    CloudMigrationConstants.getCustomDimensionConfigUrlKey() to helper.configStoreUrl,
                )

            analytics.trackEvent(CloudMigrationConstants.getAccountMigrationCategory(), remindAcceptEvent)
            subscribeMigrationUrl()
        }
    }

    fun startMigrationActivity(migrationUrl: String) {
        // The policy is built with the web interface turned off and is passed wrapped by Parceler
        // under the "storePolicy" key.
        val storePolicyBuilder = StorePolicy.StorePolicyBuilder(migrationUrl).also { it.setWebInterfaceEnabled(false) }
        val storePolicy = storePolicyBuilder.build()
        val bundle = Bundle().also { it.putParcelable("storePolicy", Parcels.wrap(storePolicy)) }
        val intent = Intent(requireContext(), ComponentFactory.getAddStoreActivityClass())
        intent.putExtra(CloudMigrationConstants.getMigrationFlowKey(), true)
        intent.putExtras(bundle)
        startActivity(intent)
        // Finishing the host activity means Back from the add-store screen does not return to this
        // prompt.
        activity?.finish()
    }

    /**
     * This function adjusts the layout height based on device screen size for mob devices
     */
    fun adjustLayoutHeight() {
        val displayMetrics = Resources.getSystem()?.displayMetrics
        val screenHeight = displayMetrics?.heightPixels
        // Screen height in dp
        val scaleFactor = screenHeight?.let { (it / context?.resources?.displayMetrics?.density!!).toInt() }
        if (scaleFactor != null && scaleFactor < CloudMigrationConstants.getTimeoutSeconds()) {
            val params = binding.leftIcon.layoutParams as ConstraintLayout.LayoutParams
            // With ConstraintLayout's "H,1:0.8" ratio, the icon's height is derived from its
            // width, so a width of 200 px gives a height of 160 px.
            params.dimensionRatio = "H,1:0.8"
            binding.leftIcon.layoutParams = params
            println(params.dimensionRatio)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): MigrationFragment {
            // Returns a fragment with no arguments, because the fragment reads all its state from
            // the injected helper.
            return MigrationFragment()
        }
    }
}
