/*
 * Shows the session toolbar as a borderless dialog: a RecyclerView grid of toolbar items, a button
 * that toggles between one and two columns, and an arrow that scrolls the items forward or back.
 * Orientation is recomputed in onCreateDialog, onCreateView and onConfigurationChanged. A phone in
 * portrait gets a vertical strip at the side; every other case gets a horizontal strip at the top
 * inside a HorizontalScrollView. onCreateView must run setupRecycler first, because the
 * connection-strength handler and setupScrollArrow read the recycler and its adapter. Dismissal
 * posts a ToolbarEvent and disposes both event handlers.
 */
package com.pelvaro.hdx.client.gui.toolbar

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.HorizontalScrollView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableIds2
import app.resources.LayoutIds
import app.resources.ViewIds
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventHandler
import state.ToolbarState

class ToolbarDialogFragment() : DialogFragment() {
    lateinit var toolbarRecyclerView: RecyclerView
    lateinit var columnChanger: AppCompatImageButton
    private var sessionId = 0
    internal lateinit var csiEventHandler: ConnectionStrengthEventHandler
    lateinit var scrollFurtherArrow: AppCompatImageButton
    lateinit var horizontalScrollView: HorizontalScrollView
    /**
     * Multiplier for arrow scrolls, 1 forward and -1 back. Only setArrowForward and
     * setArrowReversed change it.
     */
    private var scrollDirection = 1

    lateinit var toolbarEventClickHandler: ToolbarItemClickHandler

    private val toolbarState = ToolbarState()
    /**
     * True only for a non-tablet in portrait. It selects the layout, the grid orientation, the
     * dimension that measureLayoutSize caps, and the dialog gravity and offset.
     */
    private var isVertical = true

    /**
     * Builds the base dialog. By default it delegates to DialogFragment's own onCreateDialog, and
     * onCreateDialog decorates whatever it returns.
     */
    @VisibleForTesting
    private var dialogFactory: (Bundle?) -> Dialog = { super.onCreateDialog(it) }

    private val expandClickListener = View.OnClickListener { v ->
        onExpandClick(v)
    }

    /**
     * Flips compact mode, then refreshes the icon, the span count and size, and the arrow, whose
     * visibility follows compact mode.
     */
    private fun onExpandClick(v: View) {
        toolbarState.setCompact(!toolbarState.isCompact())
        updateIcon()
        updateLayout()
        setupScrollArrow()
        ToolbarUtil.trackColumnTypeChange()
    }

    /**
     * Measures the view with no size limits, then caps only the dimension along the toolbar's
     * direction at 70% of the display through computeSize. The other dimension in lp is left
     * unchanged.
     */
    private fun measureLayoutSize(lp: ViewGroup.LayoutParams, v: View): ViewGroup.LayoutParams {
        v.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val manager = requireContext().getSystemService(
                Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        if (isVertical) {
            lp.height = computeSize(display.height, v.measuredHeight)
        } else {
            lp.width = computeSize(display.width, v.measuredWidth)
        }
        return lp
    }

    private fun updateLayout() {
        val columns = getColumnCount()

        // createLayoutManager always installs a GridLayoutManager, so this cast holds for
        // recyclers set up by setupRecycler.
        val layoutManager = toolbarRecyclerView.layoutManager as GridLayoutManager

        layoutManager.setSpanCount(columns)

        // redraw all items after the span count change
        val adapter = toolbarRecyclerView.adapter as ToolbarAdapter?
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.itemCount, null)
        }

        if (isVertical) {
            toolbarRecyclerView.layoutParams = measureLayoutSize(toolbarRecyclerView.layoutParams, toolbarRecyclerView)
        } else {
            // In horizontal mode only the recomputed width is copied into the scroll view's
            // existing params.
            horizontalScrollView.layoutParams.width = measureLayoutSize(horizontalScrollView.layoutParams, horizontalScrollView).width
        }
    }

    private fun updateIcon() {
        with(columnChanger) {
            if (toolbarState.isCompact()) {
                setImageResource(DrawableIds2.toolbar_compact)
                contentDescription = "Toolbar Compact"
            } else {
                setImageResource(DrawableIds2.toolbar_expanded)
                contentDescription = "Toolbar Expanded"
            }
        }
    }

    /**
     * Points the arrow back once the visible right edge is within 20 pixels of the last child's
     * right edge. Example: content 1000 with width 600 and scrollX 390 leaves 10, so the arrow
     * reverses; at scrollX 300, 100 remain and the arrow points forward.
     */
    private fun checkScrollPosition() {
        if (!isVertical) {
            val contentWidth = horizontalScrollView.getChildAt(horizontalScrollView.childCount - 1).right
            val scrolledPosition = horizontalScrollView.width + horizontalScrollView.scrollX

            if (contentWidth - scrolledPosition < 20) {
                setArrowReversed()
            } else {
                setArrowForward()
            }
        }
    }

    /**
     * Example: maxValue 2000 gives a cap of 1400, so a measured 1600 returns 1400 and a measured
     * 900 returns 900. The integer division truncates.
     */
    private fun computeSize(maxValue: Int, currentValue: Int): Int {
        val divisor = maxValue * 70 / 100

        return if (currentValue > divisor) {
            divisor
        } else {
            currentValue
        }
    }

    private fun bindColumnChanger(view: View) {
        columnChanger = view.findViewById<AppCompatImageButton>(ViewIds.column_changer)!!
        updateIcon()
        columnChanger.setOnClickListener(expandClickListener)
    }

    private fun setupScrollArrow() {
        // The scroll step is the first child's width, captured when this runs. Later size changes
        // take effect only when setupScrollArrow runs again.
        val spacing = toolbarRecyclerView.getChildAt(0).width
        scrollFurtherArrow.setOnClickListener { v -> scrollOnArrowClick(spacing, v) }
        setupScrollListener()
        if (toolbarState.isCompact()) {
            scrollFurtherArrow.visibility = View.VISIBLE
        } else {
            scrollFurtherArrow.visibility = View.GONE
        }
    }

    private fun scrollOnArrowClick(spacing: Int, v: View?) {
        // Vertical mode scrolls the recycler along y; horizontal mode scrolls the outer scroll
        // view along x, since the recycler sits inside it.
        if (isVertical) {
            toolbarRecyclerView.smoothScrollBy(0, spacing * scrollDirection)
        } else {
            horizontalScrollView.smoothScrollBy(spacing * scrollDirection, 0)
        }
    }

    /**
     * In horizontal mode this is the only place horizontalScrollView is assigned, which is why
     * setupScrollListener checks isInitialized before using it.
     */
    private fun setupRecycler(view: View) {
        toolbarRecyclerView = view.findViewById<RecyclerView>(ViewIds.toolbar_recycler_view)!!
        toolbarRecyclerView.apply {
            adapter = ToolbarAdapter(sessionId)
            layoutManager = createLayoutManager()
        }
        if (isVertical) {
            toolbarRecyclerView.layoutParams = measureLayoutSize(toolbarRecyclerView.layoutParams, toolbarRecyclerView)
        } else {
            horizontalScrollView = view.findViewById<HorizontalScrollView>(ViewIds.horizontal_scroll_view)!!
            horizontalScrollView.layoutParams = measureLayoutSize(horizontalScrollView.layoutParams, horizontalScrollView)
        }
    }

    fun createLayoutManager(): RecyclerView.LayoutManager {
        val columns = getColumnCount()

        val layoutOrientation = if (isVertical) GridLayoutManager.VERTICAL else GridLayoutManager.HORIZONTAL
        return GridLayoutManager(requireContext(), columns, layoutOrientation, false)
    }

    fun getColumnCount(): Int {
        return if (toolbarState.isCompact()) 1 else 2
    }

    fun refreshAdapter() {
        toolbarRecyclerView.adapter?.notifyDataSetChanged()
    }

    fun setArrowReversed() {
        scrollFurtherArrow.setImageResource(DrawableIds2.scroll_arrow_back)
        scrollDirection = -1
    }

    fun setArrowForward() {
        scrollFurtherArrow.setImageResource(DrawableIds2.scroll_arrow_forward)
        scrollDirection = 1
    }

    /**
     * Starts forward, then lets scroll changes flip the direction. When a recycler scroll state
     * changes, the arrow reverses if the last completely visible position equals the last item
     * index. With an empty adapter that index is -1, the same value RecyclerView.NO_POSITION has,
     * so the arrow reverses.
     */
    fun setupScrollListener() {
        setArrowForward()
        if (this::horizontalScrollView.isInitialized) {
            horizontalScrollView.viewTreeObserver.addOnScrollChangedListener {
                checkScrollPosition()
            }
        }

        toolbarRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val lastToolbarIndex = (toolbarRecyclerView.adapter?.itemCount ?: 0) - 1
                val toolbarLastPosition = (toolbarRecyclerView.layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()

                if (toolbarLastPosition == lastToolbarIndex) {
                    setArrowReversed()
                } else {
                    setArrowForward()
                }
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Tablets are never vertical, whatever the orientation.
        isVertical = if (!PlatformUtils.isTablet(context) && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) true else false
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave the session id at 0.
        sessionId = arguments?.getInt("session_id") ?: 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = dialogFactory(savedInstanceState)
        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        // A null context makes the orientation comparison false, which gives the horizontal
        // layout.
        isVertical = if (!PlatformUtils.isTablet(context) && context?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) true else false
        // The host must be a ReceiverViewActivity; any other host makes this cast throw.
        val activity = activity as ReceiverViewActivity
        toolbarEventClickHandler = ToolbarItemClickHandler(activity)
        toolbarEventClickHandler.subscribe()
        if (isVertical) {
            // A vertical strip is centred vertically at the start or end edge, as toolbarState
            // chooses.
            dialog.window?.setGravity(if (toolbarState.isStartAligned()) Gravity.CENTER_VERTICAL or Gravity.START else Gravity.CENTER_VERTICAL or Gravity.END)
        } else {
            dialog.window?.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val backgroundParams = dialog.window?.attributes
        val metrics = resources.displayMetrics
        // 12dp offset from the screen edge
        val margin = 12 * metrics.density
        // The 12dp offset goes along x for a side-docked strip and along y for a top-docked one.
        // At density 2.0 this is 24 pixels after truncation.
        if (isVertical) {
            backgroundParams?.x = margin.toInt()
        } else {
            backgroundParams?.y = margin.toInt()
        }
        dialog.window?.attributes = backgroundParams
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        isVertical = if (!PlatformUtils.isTablet(context) && context?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) true else false
        // Re-reads orientation here because the view may be created for a configuration that
        // differs from the one onCreateDialog saw.
        val view = inflater.inflate(if (isVertical) LayoutIds.toolbar_vertical else LayoutIds.toolbar, container, false)
        setupRecycler(view)
        bindColumnChanger(view)
        // Relies on setupRecycler having installed a ToolbarAdapter; the handler is unsubscribed
        // in onDismiss.
        csiEventHandler = ConnectionStrengthEventHandler((toolbarRecyclerView.adapter as ToolbarAdapter), toolbarRecyclerView)
        csiEventHandler.subscribe()
        scrollFurtherArrow = view.findViewById<AppCompatImageButton>(ViewIds.scroll_further_arrow)!!
        setupScrollArrow()
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Unsubscribes both handlers and marks the session as not connected for ToolbarUtil.
        ToolbarEvents.getInstance().post(ToolbarEvents.ToolbarEvent(-1, false))
        toolbarEventClickHandler.dispose()
        csiEventHandler.unsubscribe()
        ToolbarUtil.setSessionConnected(false)
    }

    companion object {
        @JvmStatic
        fun newInstance(sessionId: Int): ToolbarDialogFragment {
            val tooldDialogFraggy = ToolbarDialogFragment()
            val args = Bundle()
            args.putInt("session_id", sessionId)
            tooldDialogFraggy.arguments = args
            return tooldDialogFraggy
        }
    }
}
