/*
 * Draggable monospace text panel that a subclass fills through getText and drives through onTick.
 * attach hands showing to the UI thread, and show builds the TextView for a new container, makes
 * it visible, refreshes the text and starts a five-second timer that calls onTick on the timer's
 * thread. Each refresh snapshots the text, posts setText to the UI thread and schedules another
 * refresh after durationMs, so the text keeps updating until suspended is set. A touch drags the
 * panel, and a second tap released within half a second hides it and stops the timer and the
 * pending refresh.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

abstract class FloatingTextOverlay implements View.OnTouchListener {
    /**
     * Delay in ms between one refresh and the next one it schedules through hideRunnable.
     */
    private final int durationMs;
    final boolean dontReshowAfterTap;
    private final int textColor;
    private final int bgColor;
    private float scrollX;
    private float scrollY;
    /**
     * nanoTime of the last ACTION_UP that was not a double tap. -1 means no tap yet, so the first
     * release can't count as a double tap.
     */
    private long lastTapTime = -1;
    private RelativeLayout overlayContainer;
    private TextView overlay;
    private Timer timer = null;
    protected final Activity activity;
    /**
     * Volatile because onTick runs on the timer thread rather than the UI thread.
     */
    volatile boolean visible;
    /**
     * When set, refresh returns at once, which also ends the self-rescheduling refresh chain.
     * createTextView clears it.
     */
    volatile boolean suspended=false;
    /** Averaging window of the overlay's rate counters, in milliseconds. */
    protected int sampleCount;
    /** Counting goes on while tracing, even with the overlay hidden. */
    protected volatile boolean tracing;
    /** Cleared whenever a shown value changes; set once the text is rebuilt. */
    protected volatile boolean textUpToDate;
    private float offsets; // part of the overlay width kept on screen when dragging
    private float offsety; // part of the overlay height kept on screen when dragging
    final int margin;

    FloatingTextOverlay(Activity activity, int durationMs, int margin, boolean desNotReshowAfterTap, int textColor, int bgColor){
        this.activity = activity;
        this.durationMs = durationMs;
        this.margin = margin;
        this.dontReshowAfterTap = desNotReshowAfterTap;
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    protected abstract String getText();


    /**
     * Synchronized on the overlay. A null container is ignored and nothing is shown.
     */
    public synchronized void attach(final RelativeLayout overlayContainer){

        if(overlayContainer==null){
            return;
        }

        activity.runOnUiThread(() -> showOn(overlayContainer));

    }

    /**
     * @param overlayContainer
     * @param skipRefresh - whether to skip refreshing the overlay text.
     */

    protected void show(final RelativeLayout overlayContainer, final boolean skipRefresh) {
        // Compared by reference: a different container gets a fresh TextView, while showing again
        // on the same one reuses the existing view.
        if(overlayContainer != this.overlayContainer){
            this.overlayContainer = overlayContainer;
            this.createTextView();
        }
        overlay.setVisibility(View.VISIBLE);
        this.visible = true;
        if(!skipRefresh){
            this.refresh();
        }

        // At most one timer runs here. It is set back to null on a double tap, so a later show
        // starts a new one. The first tick runs immediately, then every 5000 ms.
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            }, 0, 5 * 1000);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the overlay, so
     * hideRunnable runs on that thread.
     */
    private final Handler timedHandler = new Handler();

    private void showOn(final RelativeLayout overlayContainer){
        this.show(overlayContainer, false);
    }

    private void createTextView(){
        this.suspended=false;
        overlay = new TextView(activity);
        overlay.setBackgroundColor(this.bgColor);
        overlay.setTextColor(this.textColor);
        overlay.setTypeface(Typeface.MONOSPACE);
        overlay.setHorizontallyScrolling(true);
        // Called after overlay is assigned, since setPosition does nothing while overlay is null.
        setPosition(20, 20);
        overlay.setOnTouchListener(this);
        overlayContainer.addView(overlay);

        // Half an inch of the panel, in pixels taken from the screen's dpi, must stay inside the
        // container while dragging. At 400 dpi that is 200 px.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        offsets = metrics.xdpi * 0.5f;
        offsety = metrics.ydpi * 0.5f;
    }

    void setPosition(int left, int top) {
        if (overlay == null) return;
        // Builds fresh parameters on every call, anchored to the container's top-left so the
        // margins act as absolute left/top coordinates.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.leftMargin = left;
        p.topMargin = top;
        overlay.setLayoutParams(p);
    }
    /**
     * Only records the flag. The TextView's visibility is not changed here.
     */
    public void setShown(boolean visible){
        this.visible = visible;
    }

    /**
     * Touch point from ACTION_DOWN, in the overlay's own coordinates. Each drag adds the
     * displacement from it to scrollX/scrollY.
     */
    private float x,y;

    private void dragTo(float bx,float by){
        // Clamping keeps at least offsets pixels of the panel on screen. With a 1080-px container,
        // offsets 200 and a 500-px panel, scrollX stays in [-300, 880].
        scrollX = scrollX + bx - x;
        if (scrollX > overlayContainer.getWidth() - offsets) scrollX = overlayContainer.getWidth() - offsets;
        if (scrollX < offsets - overlay.getWidth()) scrollX = offsets - overlay.getWidth();

        scrollY = scrollY + by - y;
        if (scrollY > overlayContainer.getHeight() - offsety) scrollY = overlayContainer.getHeight() - offsety;
        if (scrollY < offsety - overlay.getHeight()) scrollY = offsety - overlay.getHeight();

        setPosition((int) scrollX, (int) scrollY);
    }

    private void onHideTimeout(){
        this.refresh();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = event.getX();
            y = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragTo(event.getX(),event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Time of this release, despite the variable name. A release less than 500,000,000 ns
            // (half a second) after the last counted one is a double tap.
            long downTime = System.nanoTime();

            if (lastTapTime >= 0 && downTime - lastTapTime < 500000000) {  //double tap
                overlay.setVisibility(View.GONE);
                visible = false;
                // Removing hideRunnable ends the refresh chain, and cancelling the timer stops
                // onTick. A later show starts both again.
                timedHandler.removeCallbacks(this.hideRunnable);
                timer.cancel();
                timer = null;

            } else {
                lastTapTime = downTime;
                // A single tap also moves the panel, using the release point as the drag target.
                dragTo(event.getX(),event.getY());
            }
        }
        // Every event is consumed, so the panel keeps receiving the rest of each gesture.
        return true;
    }

    private final Runnable hideRunnable = ()->FloatingTextOverlay.this.onHideTimeout();
    protected void refresh(){
        if(this.suspended){
            return;
        }

        // getText runs on the calling thread. The final copy is what the UI thread later sets, so
        // the shown text matches this snapshot.
        final String text = this.getText();
        // Marked up to date as soon as the text is taken, before the UI thread has displayed it.
        textUpToDate = true;

        activity.runOnUiThread(
            () -> overlay.setText(text));

        // Each refresh schedules the next one, which repeats every durationMs until suspended is
        // set or the double tap removes the callback.
        timedHandler.postDelayed(hideRunnable, this.durationMs);
    }

    protected abstract void onTick();
}
