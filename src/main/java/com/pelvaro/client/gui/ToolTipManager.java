/*
 * Turns a supplier of string resource ids into long-click listeners that show that text in one
 * shared tool-tip view and hide it a second later. All listeners from one instance share the view
 * and the current-id field, so a newer tool tip with a different id stops an older pending hide
 * from removing it.
 */
package com.pelvaro.client.gui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.client.util.CtxFunction;
import com.pelvaro.client.util.CtxIntSupplier;

/**
 * Shows the in-session menu tool tip on long click and hides it after a timeout.
 */

public class ToolTipManager implements CtxFunction<CtxIntSupplier, View.OnLongClickListener> {
    private final Handler m_handler;
    private final TextView m_inSessionMenuToolTip;
    /**
     * Resource id of the tool tip now shown, or 0 once a hide task has cleared it; each delayed
     * hide task compares its own id with this.
     */
    private int m_currentlyDisplayedToolTip = 0;

    public ToolTipManager(TextView inSessionMenuToolTip, Handler handler) {
        m_inSessionMenuToolTip = inSessionMenuToolTip;
        m_handler = handler;
    }

    @Override
    public View.OnLongClickListener apply(final CtxIntSupplier textResourceIdSupplier) {
        return new View.OnLongClickListener() {
            private final static int HIDE_MENU_TOOL_TIP_TIMEOUT = 1000;
            @Override
            public boolean onLongClick(View variationMenuButton) {
                // The supplier is read on each long click rather than when the listener is built,
                // so the text can differ between clicks.
                m_currentlyDisplayedToolTip = textResourceIdSupplier.getAsInt();
                m_inSessionMenuToolTip.setText(m_currentlyDisplayedToolTip);
                m_inSessionMenuToolTip.setVisibility(View.VISIBLE);
                m_handler.postDelayed(new Runnable() {
                    // Captures the id at posting time: if A is shown and then B 500 ms later, A's
                    // task finds B current and leaves it visible. If the same id is shown twice,
                    // the first task still matches and hides it on its own schedule.
                    private final int m_toolTipId = m_currentlyDisplayedToolTip;
                    @Override
                    public void run() {
                        if (m_toolTipId == m_currentlyDisplayedToolTip) {
                            m_inSessionMenuToolTip.setVisibility(View.GONE);
                            m_currentlyDisplayedToolTip = 0;
                        }
                    }
                }, HIDE_MENU_TOOL_TIP_TIMEOUT);
                // Returning true consumes the long click, so the view does not also handle it as a
                // click.
                return true;
            }
        };
    }
}
