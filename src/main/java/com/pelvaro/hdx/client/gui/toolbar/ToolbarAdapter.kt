/*
 * Feeds a RecyclerView with the visible items of a session toolbar and drives how they look and
 * respond to clicks. The item list and two layout flags (phone in portrait, and the stored wide
 * setting) are fixed once in the constructor and then steer item widths, popup offsets and popup
 * backgrounds. Binding swaps a stateful item for its current state entry, sets its labels, icon
 * and indicators, calls applyItemState and installs a fresh click listener. Clicks post
 * ToolbarEvents, and when a holder with a valid position is passed the item is also tracked,
 * logged and rebound through notifyItemChanged. Items with a submenu open a PopupWindow listing
 * the entries the session profile allows, and closing it restores the unmarked look.
 */
package com.pelvaro.hdx.client.gui.toolbar

import resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds
import settings.PositionStore
import androidx.core.content.ContextCompat

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.csilibrary.CSIScore
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventBus

/**
 * screenId is used only to build the SessionToolbar whose visible items become this adapter's
 * fixed list.
 */
class ToolbarAdapter(screenId: Int) : RecyclerView.Adapter<ToolbarAdapter.ViewHolder>() {
    private val items: ArrayList<ToolbarItem>
    private val isPhonePortrait: Boolean
    private val isWide: Boolean

    init {
        // The session manager must already hold a context; a null one throws here because of the
        // !! assertion.
        val context = SessionManager.getInstance().getContext()!!
        val toolbar = SessionToolbar(screenId, context)
        // The list is taken once and never replaced, and getItems hands out this same instance.
        items = toolbar.getVisibleItems(false)
        // True only on a non-tablet in portrait orientation, and read once, so a later rotation
        // does not change it for this adapter instance.
        isPhonePortrait = !PlatformUtils.isTablet(context) &&
            context.getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT
        isWide = PositionStore().isWide()
    }

    /**
     * Active shows iconRes and inactive shows labelRes, so for submenu and expanded items these
     * two fields act as the on and off images.
     */
    private fun setButtonIcon(item: ToolbarItem, active: Boolean, button: ImageButton) {
        button.setImageResource(if (active) item.iconRes else item.labelRes)
    }

    /**
     * The plain triangle backgrounds are used unless the device is a phone in portrait with the
     * wide setting off, which gets the 90-degree rotated variants; in both cases gray means active
     * and light gray inactive.
     */
    private fun getPopupBackground(active: Boolean): Int {
        return if (!isPhonePortrait || isWide) {
            if (active) DrawableIds.ic_unified_toolbar_popup_triangle_gray else DrawableIds.ic_unified_toolbar_popup_triangle_light_gray
        } else {
            if (active) DrawableIds.ic_unified_toolbar_popup_triangle_gray_90rotate else DrawableIds.ic_unified_toolbar_popup_triangle_light_gray_90rotate
        }
    }

    /**
     * The parent is looked up at the position held in the clicked item's selectedIndex, and the
     * event for the parent's next state entry is posted; parent.state itself is not changed here.
     */
    private fun selectNextSubItem(item: ToolbarItem, holder: ViewHolder) {
        val parent = items[item.selectedIndex]
        val subitems = parent.states
        val nextIndex = parent.state + 1
        if (subitems.isNotEmpty()) {
            // Wraps around at the end, for example with three states and state 2 the next index 3
            // becomes 0; an empty states list posts nothing.
            val newIndex = if (nextIndex == subitems.size) 0 else nextIndex
            val newSubItem = subitems[newIndex]
            dispatchToolbarEvent(ToolbarEvents.ToolbarEvent(newSubItem.itemId, false), holder)
        }
    }

    /**
     * Shows the stringRes text on the label before running the normal selection, which marks the
     * item and opens its submenu or posts its event.
     */
    private fun applyItemLabel(item: ToolbarItem, holder: ViewHolder) {
        val label = holder.labelView.getContext().getResources().getString(item.stringRes)
        holder.labelView.setText(label)
        handleItemSelection(item, holder)
    }

    /**
     * Applies connection strength icon based on the provided CSI score.
     */
    fun applyConnectionStrengthIcon(toolbarItem: ToolbarItem, score: Int) {
        // Only POOR and FAIR set isEnabled, which bindItem turns into check icon visibility; the
        // other branches leave isEnabled as it was.
        when (score) {
            CSIScore.POOR.score -> {
                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_poor
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_poor
                toolbarItem.isEnabled = true
            }

            CSIScore.FAIR.score -> {
                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_fair
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_fair
                toolbarItem.isEnabled = true
            }

            CSIScore.GOOD.score -> {

                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_good
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_good
            }
            CSIScore.EXCELLENT.score -> {
                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_excellent
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_excellent
            }

            // A raw score of 0 gets the disconnected icons too, while any value no branch matches
            // gets the excellent icons.
            CSIScore.DISCONNECTED.score, 0 -> {
                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_disconnected
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_disconnected
            }

            else -> {
                toolbarItem.labelRes = DrawableIds.ic_session_toolbar_connectivity_excellent
                toolbarItem.iconRes = DrawableIds.sym_session_toolbar_connectivity_excellent
            }
        }
    }

    /**
     * The check icon is shown only when the event bus holds exactly true for this item id; false
     * or no value hides it.
     */
    fun updateConnectionVisibility(toolbarItem: ToolbarItem, viewHolder: ViewHolder) {
        if (ConnectionStrengthEventBus.instance.getBooleanValue(
                toolbarItem.itemId
            ) == true
        ) {
            viewHolder.checkIcon.setVisibility(View.VISIBLE)
        } else {
            viewHolder.checkIcon.setVisibility(View.GONE)
        }
    }

    /**
     * showAsDropDown places the popup under the anchor's bottom-left corner, and the offsets
     * computed here shift it from there.
     */
    fun showPopup(view: View, popupWindow: PopupWindow, viewHolder: ViewHolder) {
        val context = popupWindow.getContentView().getContext()
        val metrics = context.getResources().getDisplayMetrics()
        val background =
            ContextCompat.getDrawable(view.getContext(), DrawableIds.ic_unified_toolbar_popup_background)
        popupWindow.setBackgroundDrawable(background)
        // On a phone in portrait the popup moves right by 45 dp when wide and left by 162 dp
        // otherwise; with density 2.0, 162 dp becomes -324 px after truncation by toInt.
        val href = if (isPhonePortrait) {
            if (isWide) {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, metrics)
                    .toInt()
            } else {
                -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 162f, metrics)
                    .toInt()
            }
        } else {
            0
        }

        // On a phone in portrait the popup is lifted by the icon button's height, otherwise it
        // drops 14 dp below the anchor.
        val hrefHeight = if (isPhonePortrait) {
            -viewHolder.iconButton.getHeight()
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, metrics)
                .toInt()
        }

        popupWindow.showAsDropDown(view, href, hrefHeight)
    }

    fun showSubMenu(viewHolder: ViewHolder, toolbarItem: ToolbarItem) {
        val view = viewHolder.iconButton
        val popupView = inflatePopupView(view)
        // The window is focusable, so it takes input while open.
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // The window is shown before its rows are added; the rows are appended to the layout of
        // the already shown content view.
        showPopup(view, popupWindow, viewHolder)

        val popupLayout = popupView.findViewById<LinearLayout>(ViewIds.linearLayoutPopupMenu)!!

        // The profile is asserted non-null only inside the loop, so an empty submenu never reaches
        // the assertion.
        val profile = SessionUiController.getInstance().getSession().getProfile()
        // Counts only rows actually added, so row tags stay consecutive from 0 even when entries
        // are skipped.
        var index = 0
        for (item in toolbarItem.submenu) {
            if (!item.isAllowedBy(profile!!)) {
                continue
            }
            // A toggled-on entry shows its stringRes text, any other shows the string whose id is
            // its itemId.
            val label = if (item.isToggledOn)
                view.getContext()
                    .getResources().getString(item.stringRes) else view.getContext()
                .getResources().getString(item.itemId)
            val newLayout = createSubMenuItem(index, label, view.getContext(), item.isCheckable)
            // The null holder means submenu clicks are posted but neither tracked, logged nor
            // rebound.
            newLayout.setOnClickListener { view1 -> dispatchToolbarEvent(ToolbarEvents.ToolbarEvent(item.itemId, false), null) }
            popupLayout.addView(newLayout)
            index++
        }

        // A touch that reaches the popup's root view closes it and is consumed.
        popupView.setOnTouchListener { _, _ ->
            popupWindow.dismiss()
            true
        }

        // Dismissing repaints the parent item with mark false, which for a submenu item selects
        // the inactive icon and light gray background.
        popupWindow.setOnDismissListener { applyItemState(toolbarItem, viewHolder, false) }
    }

    override fun getItemCount(): Int = items.size

    fun inflatePopupView(view: View): View {
        val activityContext = view.getContext()
        val layoutInflater = activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(LayoutIds.submenu, null)
        // Measures the inflated view with an unspecified spec so it has a measured size before it
        // is placed in a window.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return popupView
    }

    /**
     * Each row is tagged with its index; the check icon is only made visible for checkable rows
     * and otherwise keeps its layout default.
     */
    fun createSubMenuItem(index: Int, label: String, context: Context, isCheckable: Boolean): ConstraintLayout {
        val newLayout = LayoutInflater.from(context)
            .inflate(LayoutIds.submenuItem, null) as ConstraintLayout
        newLayout.setTag(index)
        val textView = newLayout.findViewById<TextView>(ViewIds.submenuItemText)!!
        textView.setText(label)
        if (isCheckable) {
            val checkIcon = newLayout.findViewById<AppCompatImageButton>(ViewIds.submenuCheckIcon)!!
            checkIcon.setVisibility(View.VISIBLE)
        }
        return newLayout
    }

    /**
     * A width below 1 selects the plain view listener, otherwise width serves as the click count
     * and height as the time window in milliseconds.
     */
    fun createItemClickListener(toolbarItem: ToolbarItem, holder: ViewHolder): View.OnClickListener =
        if (toolbarItem.width < 1) createViewClickListener(toolbarItem, holder) else object : View.OnClickListener {
        // This state lives in the listener instance, and bindItem installs a new listener on each
        // bind.
        var lastClickTime: Long = 0
        var clickCount: Int = 1

        override fun onClick(v: View?) {
            applyItemState(toolbarItem, holder, true)
            dispatchToolbarEvent(ToolbarEvents.ToolbarEvent(toolbarItem.itemId, false), holder)
            // Counts clicks within the time window; once the count is reached the repeated event is sent.
            if (toolbarItem.hasSize()) {
                val currentTime = System.currentTimeMillis()
                // Because lastClickTime starts at 0, the first click always resets; the window
                // then runs from the first click of a burst, since the time is updated only on
                // reset.
                if (currentTime - lastClickTime > toolbarItem.height) {
                    clickCount = 1
                    lastClickTime = currentTime
                }
                // The check uses the count before the increment: with width 3 and height 500,
                // clicks at 0, 100 and 200 ms send the repeated event on the third click and again
                // on a fourth at 300 ms, while a click at 600 ms starts over.
                if (clickCount++ >= toolbarItem.width) {
                    dispatchToolbarEvent(ToolbarEvents.ToolbarEvent(toolbarItem.itemId, true), holder)
                }
            }
        }
    }

    /**
     * A set stringRes takes priority, then a set selectedIndex, and only otherwise the plain
     * selection path runs.
     */
    fun createViewClickListener(toolbarItem: ToolbarItem, viewHolder: ViewHolder): View.OnClickListener = View.OnClickListener { view ->
        if (toolbarItem.stringRes != -1) {
            applyItemLabel(toolbarItem, viewHolder)
        } else if (toolbarItem.selectedIndex != -1) {
            selectNextSubItem(toolbarItem, viewHolder)
        } else {
            handleItemSelection(toolbarItem, viewHolder)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * itemId doubles as a string resource id; stringRes is used only when it is set and the item
     * is toggled on.
     */
    fun getItemLabel(context: Context, toolbarItem: ToolbarItem): String {
        val labelRes = if (toolbarItem.stringRes != -1 && toolbarItem.isToggledOn) toolbarItem.stringRes else toolbarItem.itemId
        return context.getResources().getString(labelRes)
    }

    fun getItems(): ArrayList<ToolbarItem> = items

    /**
     * Marks the item active, then either opens its submenu or posts its event with the holder so
     * it is tracked and rebound.
     */
    fun handleItemSelection(toolbarItem: ToolbarItem, viewHolder: ViewHolder) {
        applyItemState(toolbarItem, viewHolder, true)
        if (toolbarItem.hasSubmenu()) {
            showSubMenu(viewHolder, toolbarItem)
        } else {
            dispatchToolbarEvent(ToolbarEvents.ToolbarEvent(toolbarItem.itemId, false), viewHolder)
        }
    }

    fun bindItem(holder: ViewHolder, position: Int) {
        var toolbarItem = items[position]
        val subItems = toolbarItem.states
        if (subItems.isNotEmpty()) {
            // A stateful item is displayed, and later clicked, through its current state entry
            // rather than itself.
            toolbarItem = subItems[toolbarItem.state]
        }
        val context = holder.labelView.getContext()
        val label = getItemLabel(context, toolbarItem)

        // A label with a space is split at the first one, for example "A B C" gives "A" on the
        // primary label and "B C" on the secondary; the tooltip keeps the full text.
        if (label.contains(" ")) {
            holder.labelView.setText(label.substringBefore(" ", "\n"))
            holder.secondaryLabel.setVisibility(View.VISIBLE)
            holder.secondaryLabel.setText(label.substringAfter(" "))
        } else {
            holder.labelView.setText(label)
            holder.secondaryLabel.setVisibility(View.GONE)
        }
        holder.labelView.setTooltipText(label)
        // Taps on the label are forwarded to its parent view so they act like taps on the item.
        holder.labelView.setOnClickListener { view -> (holder.labelView.getParent() as? View)?.performClick() }
        holder.iconButton.setImageResource(toolbarItem.labelRes)
        val badgeText = toolbarItem.label
        // The badge is only ever made visible here, never hidden.
        if (badgeText.isNotEmpty()) {
            holder.badgeView.setVisibility(View.VISIBLE)
            holder.badgeView.setText(badgeText)
        }

        if (toolbarItem.isEnabled) {
            holder.checkIcon.setVisibility(View.VISIBLE)
        } else {
            holder.checkIcon.setVisibility(View.GONE)
        }
        // Runs after the isEnabled-based check icon step, and the non-submenu, non-expanded branch
        // resets that icon from the event bus.
        applyItemState(toolbarItem, holder, false)
        holder.container.getLayoutParams().width =
            if (isPhonePortrait)
                RecyclerView.LayoutParams.MATCH_PARENT else RecyclerView.LayoutParams.WRAP_CONTENT
        holder.itemView.setOnClickListener(createItemClickListener(toolbarItem, holder))
    }

    /**
     * attachToRoot is false because the RecyclerView adds item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.session_toolbar_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The event is always posted; tracking, logging and the rebind need a holder whose adapter
     * position is valid, which excludes the -1 of a detached holder.
     */
    fun dispatchToolbarEvent(toolbarEvent: ToolbarEvents.ToolbarEvent, holder: ViewHolder?) {
        ToolbarEvents.getInstance().post(toolbarEvent)
        if (holder != null && holder.getAdapterPosition() >= 0) {
            ToolbarUtil.trackToolbarItemClick(holder.labelView.getContext().getResources().getString(toolbarEvent.id))
            AppLogger.d("Toolbar", holder.labelView.getContext().getResources().getString(toolbarEvent.id) + " tool clicked")
            notifyItemChanged(holder.getAdapterPosition())
        }
    }

    /**
     * mark decides active or inactive only for submenu items; expanded items read their state from
     * ToolbarEvents instead.
     */
    fun applyItemState(toolbarItem: ToolbarItem, viewHolder: ViewHolder, mark: Boolean) {
        val button = viewHolder.iconButton

        // The connection strength item gets its icons refreshed from the current score first, so
        // the branches below use the updated resources.
        if (toolbarItem.itemId == ResourceIds.con_strength) {
            applyConnectionStrengthIcon(
                toolbarItem,
                SessionConnectionStrength.csiScore
            )
        }

        if (toolbarItem.hasSubmenu()) {
            button.setBackgroundResource(getPopupBackground(mark))
            setButtonIcon(toolbarItem, mark, button)
        } else if (toolbarItem.isExpanded) {
            // A missing state counts as inactive.
            val state = ToolbarEvents.getInstance().getState(toolbarItem.itemId)
            val active = (state != null && state)
            setButtonIcon(toolbarItem, active, button)
            button.setBackgroundResource(if (active) DrawableIds.ic_unified_toolbar_item_background_light_blue else DrawableIds.ic_unified_toolbar_item_background_round)
        } else {
            updateConnectionVisibility(toolbarItem, viewHolder)
            button.setImageResource(toolbarItem.labelRes)
            button.setBackgroundResource(DrawableIds.ic_unified_toolbar_item_background_round)
        }
        // Hidden items are dimmed to half opacity; nothing here restores full opacity.
        if (toolbarItem.isHidden) {
            button.setAlpha(0.5f)
        }
    }

    /**
     * Each lookup is asserted non-null, so the item layout must contain all six ids or creating
     * the holder throws.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconButton: ImageButton
        val badgeView: TextView
        val labelView: TextView
        val secondaryLabel: TextView
        val container: ConstraintLayout
        val checkIcon: ImageView

        init {
            iconButton = itemView.findViewById<ImageButton>(ViewIds.iconButton)!!
            // The badge text view is the one with the toolbarLabel id.
            badgeView = itemView.findViewById<TextView>(ViewIds.toolbarLabel)!!
            labelView = itemView.findViewById<TextView>(ViewIds.primaryLabel)!!
            secondaryLabel = itemView.findViewById<TextView>(ViewIds.secondaryLabel)!!
            container = itemView.findViewById<ConstraintLayout>(ViewIds.constraintLayoutIcon)!!
            checkIcon = itemView.findViewById<ImageView>(ViewIds.checkIcon)!!
        }
    }
}
