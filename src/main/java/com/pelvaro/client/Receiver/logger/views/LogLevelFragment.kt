/*
 * Shows the log level choices from a string array resource in a RecyclerView and turns a tapped
 * choice into a navigation action. The adapter reports an int, which mapLogLevel turns into a
 * Logger.LoggerLevel ordinal and puts in the action's bundle under "LogLevel". The view binding
 * lives only between onCreateView and onDestroyView. The nav controller is set in onViewCreated,
 * before the adapter and its click listener exist.
 */
package com.pelvaro.client.Receiver.logger.views

import databinding.RecyclerBinding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.client.Receiver.logger.WorkspaceLogLevels
import com.pelvaro.sdk.logging.api.Logger

import logger.adapters.LevelListAdapter

import res.R

class LogLevelFragment : Fragment() {
    companion object {
        const val ITEM_LIMIT = 8
    }

    private var binding: RecyclerBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when binding is null.
     */
    private val requireBinding get() = binding!!

    private lateinit var logLevel: Array<String>
    private lateinit var recyclerView: RecyclerView
    private lateinit var nabController: NavController

    /**
     * Popping up to logLevelFragment inclusively drops this screen from the back stack, so Back
     * skips it after a choice.
     */
    private val itemClickListener: (Int) -> Unit = { _logLevel ->
        val bundle = Bundle()
        bundle.putInt("LogLevel", mapLogLevel(_logLevel))

        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.logLevelFragment, true)
            .build()
        nabController.navigate(R.id.logLevelSelectedAction, bundle, navOptions)
    }

    /**
     * Only LOW and MEDIUM have their own match; any other value, for example an unknown one, maps
     * to DEBUG10.
     */
    fun mapLogLevel(logLevel: Int): Int {
        return if (logLevel == WorkspaceLogLevels.LOW.level) {
            Logger.LoggerLevel.INFO.ordinal;
        } else if (logLevel == WorkspaceLogLevels.MEDIUM.level) {
            Logger.LoggerLevel.DEBUG6.ordinal;
        } else {
            Logger.LoggerLevel.DEBUG10.ordinal;
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        binding = RecyclerBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment from holding the destroyed view tree.
        binding = null
    }

    override fun onResume() {
        val activity: FragmentActivity = requireActivity()
        // Toolbar title and type are set only when hosted by SupportActivity; other hosts keep
        // their toolbar.
        if (activity is SupportActivity) {
            activity.setToolbarTitle(getString(R.string.logLevelTitle))
            activity.setToolbarType(2)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nabController = Navigation.findNavController(view)

        val layoutManager = LinearLayoutManager(context)
        logLevel = resources.getStringArray(R.array.logLevels)

        recyclerView = view.findViewById<RecyclerView>(R.id.logLevelRecyclerView)!!
        recyclerView.apply {
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
        }

        // The current level comes from the navigation arguments and goes to the adapter along with
        // the labels and the listener.
        val selectedLevel = LogLevelFragmentArgs.fromBundle(requireArguments()).logLevel
        recyclerView.adapter = LevelListAdapter(logLevel, itemClickListener, selectedLevel)
    }
}
