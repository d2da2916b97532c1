/*
 * Abstract overlay that shows refreshed statistics text in a draggable TextView added to a
 * RelativeLayout. Subclasses supply the text through BuildStatsString and clear their counters
 * through ResetStats. Display resets the counters unless stats are permanent. It then, on the UI
 * thread, creates a view for a new parent, shows it and starts a refresh that reposts itself every
 * update period. Dragging moves the view within bounds that keep half an inch of it on screen, and
 * a second tap within 500 ms hides it and stops the refresh.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public abstract class StatsDisplay implements View.OnTouchListener {

	private static final long DOUBLECLICKTIME_MILLISECONDS = 500;
	private static final float MINIMUMEDGE_INCHES = 0.5f;

	private final Activity m_activity;
	private final int m_iUpdatePeriodInMilliseconds;
	protected final int m_iRatePeriodInMilliseconds;
	protected final boolean m_bPermanentStats;
	private final int m_iTextColor;
	private final int m_iBackgroundColor;

	private RelativeLayout m_rlParent;
	private TextView m_tvUi;
	/**
	 * While false, UpdateUi rebuilds the text and reschedules itself; once true, the refresh loop
	 * stops at its next run.
	 */
	protected volatile boolean m_bStatusStringCurrent = false;
	protected volatile boolean m_bStatsCurrentlyDisplayed;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, and the
	 * refresh runs on that thread.
	 */
	private final Handler m_handlerUpdate = new Handler();

	private final Runnable m_runUpdate = new Runnable() {
		@Override
		public void run() {
			UpdateUi();
		}
	};

	/**
	 * -1 means no earlier tap; otherwise the time of the last recorded tap in System.nanoTime
	 * units.
	 */
	private long m_lLastUp = -1;
	private float m_fPositionInParentX;
	private float m_fPositionInParentY;
	private float m_fMinimumEdgeInPixelsX;
	private float m_fMinimumEdgeInPixelsY;
	private float m_fTouchStartX;
	private float m_fTouchStartY;

	protected StatsDisplay(Activity activity, int iUpdatePeriodInMilliseconds, int iRatePeriodInMilliseconds, boolean bPermanentStats, int iTextColor, int iBackgroundColor) {
		m_activity = activity;
		m_iUpdatePeriodInMilliseconds = iUpdatePeriodInMilliseconds;
		m_iRatePeriodInMilliseconds = iRatePeriodInMilliseconds;
		m_bPermanentStats = bPermanentStats;
		m_iTextColor = iTextColor;
		m_iBackgroundColor = iBackgroundColor;
		// Called from the base constructor, before the subclass's field initialisers have run, so
		// subclass ResetStats must not rely on them.
		ResetStats();
	}

	synchronized public void Display (final RelativeLayout parentLayout) {
		if (parentLayout != null) {
			if (m_bPermanentStats == false) {
				ResetStats();
			}
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DisplayOnUiThread(parentLayout);
				}
			});
		}
	}

	protected abstract String BuildStatsString ();
	protected abstract void ResetStats ();

	/**
	 * Places the view by margins from the parent's top-left corner; does nothing before CreateUi
	 * has made the view.
	 */
	protected void Position (int iLeft, int iTop) {
		if (m_tvUi != null) {
			RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutparams.leftMargin = iLeft;
			layoutparams.topMargin = iTop;
			m_tvUi.setLayoutParams(layoutparams);
		}
	}

	private void UpdateUi() {
		if (m_bStatusStringCurrent == false) {
			String strVersion = "HDX engine:   %d.%d [%s]%s";
			@SuppressWarnings("boxing")
			String strVersionFilledIn = String.format((Locale) null, strVersion, 0, 1, "99999", " (developer)");

			String strUi = BuildStatsString();

			strUi += "\n";
			strUi += strVersionFilledIn;
			m_tvUi.setText(strUi);
			// Each run schedules the next one.
			m_handlerUpdate.postDelayed(m_runUpdate, m_iUpdatePeriodInMilliseconds);
		}
	}

	private void DisplayOnUiThread (RelativeLayout parentLayout) {
		// A new parent gets a freshly built TextView; the same parent reuses the existing view.
		if (parentLayout != m_rlParent) {
			m_rlParent = parentLayout;
			CreateUi();
		}
		m_tvUi.setVisibility(View.VISIBLE);
		m_bStatsCurrentlyDisplayed = true;
		UpdateUi();
	}

	private void CreateUi() {
		m_bStatusStringCurrent = false;
		m_tvUi = new TextView(m_activity);
		m_tvUi.setBackgroundColor(m_iBackgroundColor);
		m_tvUi.setTextColor(m_iTextColor);
		m_tvUi.setTypeface(Typeface.MONOSPACE);
		m_tvUi.setHorizontallyScrolling(true);
		Position(0, 0);
		m_tvUi.setOnTouchListener(this);

		m_rlParent.addView(m_tvUi);

		DisplayMetrics dm = m_activity.getResources().getDisplayMetrics();
		// Minimum edge that must stay visible, in pixels, e.g. xdpi 320 gives 160 px.
		m_fMinimumEdgeInPixelsX = (dm.xdpi * MINIMUMEDGE_INCHES);
		m_fMinimumEdgeInPixelsY = (dm.ydpi * MINIMUMEDGE_INCHES);
	}

	private void Move(float fNewX, float fNewY) {
		// Event coordinates are relative to the view, so the offset from the touch-down point is
		// the drag distance, e.g. down at x=10 and moved to 25 shifts the view 15 px.
		m_fPositionInParentX += fNewX - m_fTouchStartX;
		// E.g. parent width 1080 and edge 160 cap x at 920; a view 400 wide cannot go below
		// x=-240, so 160 px always stays visible.
		if (m_fPositionInParentX > (m_rlParent.getWidth() - m_fMinimumEdgeInPixelsX)) {
			m_fPositionInParentX = (m_rlParent.getWidth() - m_fMinimumEdgeInPixelsX);
		}
		if (m_fPositionInParentX < (m_fMinimumEdgeInPixelsX - m_tvUi.getWidth())) {
			m_fPositionInParentX = (m_fMinimumEdgeInPixelsX - m_tvUi.getWidth());
		}

		m_fPositionInParentY += fNewY - m_fTouchStartY;
		if (m_fPositionInParentY > (m_rlParent.getHeight() - m_fMinimumEdgeInPixelsY)) {
			m_fPositionInParentY = (m_rlParent.getHeight() - m_fMinimumEdgeInPixelsY);
		}
		if (m_fPositionInParentY < (m_fMinimumEdgeInPixelsY - m_tvUi.getHeight())) {
			m_fPositionInParentY = (m_fMinimumEdgeInPixelsY - m_tvUi.getHeight());
		}

		Position((int)m_fPositionInParentX, (int)m_fPositionInParentY);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			m_fTouchStartX = event.getX();
			m_fTouchStartY = event.getY();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			Move(event.getX(), event.getY());
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			long lThisUp = System.nanoTime();
			// a second tap within the double-click time hides the display
			if ((m_lLastUp >= 0) && ((lThisUp - m_lLastUp) < (DOUBLECLICKTIME_MILLISECONDS * 1000000L)))
			{
				if (m_bPermanentStats == false) {
					ResetStats();
				}
				m_tvUi.setVisibility(View.GONE);
				m_bStatsCurrentlyDisplayed = false;
				m_handlerUpdate.removeCallbacks(m_runUpdate);
			}
			else {
				// Only a tap that does not hide the view is recorded; a hiding tap leaves
				// m_lLastUp as it was.
				m_lLastUp = lThisUp;
				Move(event.getX(), event.getY());
			}
		}
		// Consumes every event so the view keeps receiving the move and up events of a drag.
		return true;
	}

}
