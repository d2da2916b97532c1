/*
 * Shows a bottom sheet with two collapsible help sections, a gesture guide layout and a toolbar
 * guide list, plus a switch for whether the gesture guide launches, kept as a boolean in private
 * shared preferences. newInstance stores the session id in the arguments, onCreate reads it back,
 * and onCreateView binds the views, restores the switch icon and wires the clicks. A section click
 * flips that section's visibility and sets its expanded or collapsed icon. The collapse-all label
 * is shown only while both sections are open and hides both when tapped. The toolbar list adapter
 * is rebuilt from SessionToolbar's visible items for the session on each toggle and on
 * collapse-all.
 */
package com.pelvaro.hdx.client.gui.toolbar.help

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.gui.toolbar.SessionToolbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import guide.GuideAdapter
import app.resources.DrawableIds2
import app.resources.LayoutIds
import app.resources.ViewIds

open class HelpToolBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * These views are bound in onCreateView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toolbarGuideRecyclerView: RecyclerView
    lateinit var gestureGuideLaunchStateButton: AppCompatImageButton
    lateinit var gestureGuideButton: AppCompatImageButton
    lateinit var toolbarGuideButton: AppCompatImageButton
    lateinit var helpGestureGuide: RelativeLayout
    lateinit var collapseAll: TextView
    /**
     * Stays 0 when the fragment is created without arguments, i.e. not through newInstance.
     */
    private var sessionId: Int = 0
    lateinit var titleText: TextView

    /**
     * Assigned in initGestureGuideState, so the switch handler works only after onCreateView has
     * run.
     */
    private lateinit var preferencesHelper: PreferencesHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = arguments?.getInt(ITEM_SESSION_ID) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.helpToolBottomSheet, container, false)
        // This local shadows the titleText property: it hides helpTitleLabel, while the property
        // is bound to titleText below.
        val titleText = view.findViewById<TextView>(ViewIds.helpTitleLabel)!!
        titleText.visibility = View.GONE
        // The !! makes an id missing from the inflated layout fail here with a
        // NullPointerException.
        gestureGuideButton = view.findViewById<AppCompatImageButton>(ViewIds.gestureGuideButton)!!
        toolbarGuideButton = view.findViewById<AppCompatImageButton>(ViewIds.toolbarGuideButton)!!
        gestureGuideLaunchStateButton = view.findViewById<AppCompatImageButton>(ViewIds.gestureGuideLaunchStateButton)!!
        helpGestureGuide = view.findViewById<RelativeLayout>(ViewIds.helpGestureGuide)!!
        toolbarGuideRecyclerView = view.findViewById<RecyclerView>(ViewIds.toolbarGuideRecyclerView)!!
        collapseAll = view.findViewById<TextView>(ViewIds.collapseAll)!!
        this.titleText = view.findViewById<TextView>(ViewIds.titleText)!!

        // Must follow the bindings above, because it sets the icon and listener on
        // gestureGuideLaunchStateButton.
        initGestureGuideState()
        toolbarGuideButton.setOnClickListener { onToolbarGuideClick(it) }
        gestureGuideButton.setOnClickListener { onGestureGuideClick(it) }
        collapseAll.setOnClickListener { onCollapseAllClick(it) }

        return view
    }

    fun initGestureGuideState() {
        preferencesHelper = PreferencesHelper(requireContext())

        val isEnabled = preferencesHelper.isGestureGuideEnabled()
        gestureGuideLaunchStateButton.setImageResource(
            if (isEnabled) DrawableIds2.gestureGuideOn else DrawableIds2.gestureGuideOff,
        )
        gestureGuideLaunchStateButton.setOnClickListener { toggleGestureGuideLaunchState(it) }
    }

    private fun toggleGestureGuideLaunchState(view: View) {
        // The new state negates the saved value, not the icon. Since the default is true, the
        // first tap on a fresh install turns the guide off.
        val isEnabled = !preferencesHelper.isGestureGuideEnabled()
        gestureGuideLaunchStateButton.setImageResource(
            if (isEnabled) DrawableIds2.gestureGuideOn else DrawableIds2.gestureGuideOff,
        )
        preferencesHelper.setGestureGuideEnabled(isEnabled)
    }

    private fun onToolbarGuideClick(view: View) {
        // The adapter is rebuilt before the toggle, whether the list is opening or closing.
        setupRecyclerView()
        toggleViewVisibility(toolbarGuideRecyclerView)
        updateGuideIcon(toolbarGuideRecyclerView, toolbarGuideButton)
        updateCollapseAllVisibility()
    }

    private fun onGestureGuideClick(view: View) {
        toggleViewVisibility(helpGestureGuide)
        updateGuideIcon(helpGestureGuide, gestureGuideButton)
        updateCollapseAllVisibility()
    }

    private fun onCollapseAllClick(view: View) {
        helpGestureGuide.visibility = View.GONE
        toolbarGuideRecyclerView.visibility = View.GONE
        collapseAll.visibility = View.GONE
        toolbarGuideButton.setImageResource(DrawableIds2.guideCollapsed)
        gestureGuideButton.setImageResource(DrawableIds2.guideCollapsed)
        // The list is hidden but still given a new adapter, so it holds current items when
        // reopened.
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        toolbarGuideRecyclerView.apply {
            adapter = GuideAdapter(
                SessionToolbar(sessionId, SessionManager.getInstance().getContext()).getVisibleItems(
                    true,
                ),
            )
            layoutManager = LinearLayoutManager(requireContext())
        }
    }

    fun updateCollapseAllVisibility() {
        // Shown only when both sections are VISIBLE; INVISIBLE counts as closed here.
        collapseAll.visibility =
            if (helpGestureGuide.visibility == View.VISIBLE && toolbarGuideRecyclerView.visibility == View.VISIBLE) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    fun updateGuideIcon(guideView: View, guideStateButton: AppCompatImageButton) {
        guideStateButton.setImageResource(
            if (guideView.visibility == View.GONE) DrawableIds2.guideCollapsed else DrawableIds2.guideExpanded,
        )
    }

    fun toggleViewVisibility(view: View) {
        // isVisible is true only for VISIBLE, so an INVISIBLE view becomes VISIBLE.
        view.visibility = if (view.isVisible) View.GONE else View.VISIBLE
    }

    companion object {
        private const val ITEM_SESSION_ID = "session_id"
        private const val GESTURE_PREFS_FILENAME = "GesturePrefsFile"
        private const val GESTURE_PREFS_KEY = "GesturePrefsKey"

        @JvmStatic
        fun newInstance(sessionId: Int): HelpToolBottomSheetFragment {
            return HelpToolBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putInt(ITEM_SESSION_ID, sessionId)
                }
            }
        }
    }

    /**
     * Every instance opens the same preferences file and key from the companion constants.
     */
    class PreferencesHelper(context: Context) {
        private val prefs: SharedPreferences =
            context.getSharedPreferences(GESTURE_PREFS_FILENAME, Context.MODE_PRIVATE)

        /**
         * Returns true when nothing has been saved yet.
         */
        fun isGestureGuideEnabled(): Boolean = prefs.getBoolean(GESTURE_PREFS_KEY, true)

        fun setGestureGuideEnabled(enabled: Boolean) {
            // apply() writes to disk asynchronously, but the in-memory value changes at once, so
            // the next isGestureGuideEnabled call already sees it.
            prefs.edit().putBoolean(GESTURE_PREFS_KEY, enabled).apply()
        }
    }
}
