/*
 * Lists the installed apps. When one is tapped, it stores that app's package in the
 * ComposeIssueViewModel scoped to the support navigation graph and navigates to the compose-issue
 * screen. onCreateView inflates the binding and prepares the RecyclerView. onViewCreated then
 * obtains the NavController, observes the view model's app list and asks it to load. Every emitted
 * list replaces the adapter with a new AppListAdapter. onResume sets the host's toolbar title and
 * toolbar type 1 only when the host is a SupportActivity.
 */
package com.pelvaro.client.Receiver.logger.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.client.Receiver.logger.data.InstalledApp
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import databinding.RecyclerListBinding
import resources.StringIds
import app.resources2.ViewIds
import logger.adapters.AppListAdapter

class SelectAppFragment : Fragment() {

    companion object

    private var binding: RecyclerListBinding? = null

    /**
     * The getter is public and the setter private. navGraphViewModels calls the factory lambda
     * only when the view model is first created, so whichever factory this field holds at that
     * moment is the one used.
     */
    var viewModelFactory: ViewModelProvider.Factory =
        ComposeIssueViewModelFactory(LoggerDataSource())
        private set

    // Shared with the other screens of the support navigation graph
    private val viewModel: ComposeIssueViewModel by navGraphViewModels(ViewIds.support_nav_graph) {
        viewModelFactory
    }

    private lateinit var navController: NavController
    private lateinit var recyclerView: RecyclerView

    /**
     * navController is lateinit and is assigned in onViewCreated, so a click that arrives before
     * then would throw. The package is stored before navigating, so it is already in the shared
     * view model when the next destination opens.
     */
    private val itemClickListener: (selectedItem: String) -> Unit = { item ->
        viewModel.selectAppPackage(item)
        val directions = SelectAppFragmentDirections.actionSelectAppFragmentToComposeIssueFragment()
        navController.navigate(directions)
    }

    private fun populateAppList(list: List<InstalledApp>) {
        recyclerView.adapter = AppListAdapter(list, itemClickListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutManager = LinearLayoutManager(context)
        binding = RecyclerListBinding.inflate(inflater, container, false)
        // The !! throws if the inflated layout has no view with the id app_list.
        recyclerView = binding!!.root.findViewById<RecyclerView>(ViewIds.app_list)!!
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from holding the destroyed view hierarchy
        // between onDestroyView and the next onCreateView.
        binding = null
    }

    override fun onResume() {
        (requireActivity() as? SupportActivity)?.let {
            it.setToolbarTitle(getString(StringIds.select_app_title))
            it.setToolbarType(1)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // recreating the view does not stack duplicate observers.
        viewModel.appList.observe(viewLifecycleOwner) { list ->
            populateAppList(list)
        }
        // This runs on every view creation, including when the fragment returns from the back
        // stack, so the list is requested again each time.
        viewModel.loadAppList()
    }
}
