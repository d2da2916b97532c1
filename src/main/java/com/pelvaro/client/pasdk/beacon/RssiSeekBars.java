/*
 * Builds a vertical pair of seek bars for the enter-region and exit-region RSSI thresholds. The
 * values are read from and written to the default SharedPreferences under "enterRegion" and
 * "exitRegion". Seek bar progress is the RSSI plus 100, so a stored -40 appears as progress 60,
 * and the thumb label shows progress minus 100. Change listeners keep the exit bar at or below the
 * enter bar and redraw the moved thumb as a bitmap of the thumbLabel view. saveThresholds converts
 * the progress back to RSSI, stores it and hands both values to BeaconRanger.
 */
package com.pelvaro.client.pasdk.beacon;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import resources.ColorIds;
import app.resources4.LayoutIds;
import app.resources4.ViewIds;

/**
 * This Custom seek bar provides two modifiers called "Enter Region" and "Exit Region"
 * which hold the RSSI thresholds for entering and exiting a region.
 */
public class RssiSeekBars extends LinearLayout {

    private SharedPreferences preferences;
    private SeekBar enterSeekBar;

    private SeekBar exitSeekBar;

    /**
     * Inflated once and redrawn for every thumb bitmap; createThumbDrawable requires it to be
     * inflated already.
     */
    private View thumbLabel;

    /**
     * Each constructor goes straight to initialize, so the view is set up the same way whether it
     * is built in code, as ScannerActivity does, or inflated from XML.
     */
    public RssiSeekBars(Context context) {
        super(context);
        initialize(context);
    }

    public RssiSeekBars(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RssiSeekBars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public RssiSeekBars(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Sets the label text to progress minus 100, lays the label out at its natural size, draws it
     * into a new bitmap and wraps that bitmap as the thumb. For example, progress 30 gives the
     * text "-70". Every call allocates a fresh bitmap.
     */
    private Drawable createThumbDrawable(SeekBar seekBar) {
        TextView textView = (TextView) thumbLabel.findViewById(ViewIds.thumbLabelText);

        textView.setText(Integer.toString(seekBar.getProgress() - 100));
        textView.setTextColor(getResources().getColor(ColorIds.seekBarColor));

        // UNSPECIFIED lets the label take its own size. Bitmap.createBitmap throws if the measured
        // width or height is zero.
        thumbLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = Bitmap.createBitmap(
                thumbLabel.getMeasuredWidth(),
                thumbLabel.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        thumbLabel.layout(0, 0, thumbLabel.getMeasuredWidth(), thumbLabel.getMeasuredHeight());
        thumbLabel.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    private void initialize(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing this as the root attaches the inflated views to this layout, so the findViewById
        // calls below find them.
        View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.rssiSeekBars, this);
        setOrientation(VERTICAL);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        // In the layout editor, setup stops here, before any preference reads or listeners.
        if (root.isInEditMode()) {
            return;
        }

        enterSeekBar = (SeekBar) findViewById(ViewIds.enterSeekBar);
        exitSeekBar = (SeekBar) findViewById(ViewIds.exitSeekBar);

        enterSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(ColorIds.seekBarColor), PorterDuff.Mode.SRC_ATOP);
        exitSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(ColorIds.seekBarColor), PorterDuff.Mode.SRC_ATOP);

        TextView restoreSettingViewId = (TextView) findViewById(ViewIds.restoreDefaults);
        TextView decreaseView1 = (TextView) findViewById(ViewIds.enterDecrease);
        TextView increaseView1 = (TextView) findViewById(ViewIds.enterIncrease);
        TextView decreaseView2 = (TextView) findViewById(ViewIds.exitDecrease);
        TextView increaseView2 = (TextView) findViewById(ViewIds.exitIncrease);

        // Progress 60 and 30 correspond to RSSI -40 and -70, the same defaults initialize reads.
        // The thumbs are rebuilt explicitly because setProgress does not call the change listener
        // when the value is unchanged.
        restoreSettingViewId.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                enterSeekBar.setProgress(60);
                exitSeekBar.setProgress(30);

                enterSeekBar.setThumb(createThumbDrawable(enterSeekBar));
                exitSeekBar.setThumb(createThumbDrawable(exitSeekBar));
            }
        });

        // Each button steps a bar by one dBm. SeekBar clamps the value to its range, and the
        // change listener enforces the enter/exit ordering.
        decreaseView1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                enterSeekBar.incrementProgressBy(-1);
            }
        });

        increaseView1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                enterSeekBar.incrementProgressBy(1);
            }
        });

        decreaseView2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitSeekBar.incrementProgressBy(-1);
            }
        });

        increaseView2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exitSeekBar.incrementProgressBy(1);
            }
        });

        int enterProgress;
        int exitProgress;

        // getInt throws ClassCastException when the key holds a String, which sends control to the
        // string fallback below.
        try {
            enterProgress = preferences.getInt("enterRegion", -40);
            exitProgress = preferences.getInt("exitRegion", -70);
        } catch (ClassCastException e) {
            // the values may be stored as strings instead of ints
            enterProgress = Integer.parseInt(preferences.getString("enterRegion", String.valueOf(-40)));
            exitProgress = Integer.parseInt(preferences.getString("exitRegion", String.valueOf(-70)));
        }

        // the progress is the rssi value shifted by 100
        enterSeekBar.setProgress(enterProgress + 100);

        // For example, the default -70 becomes progress 30. The listeners are not attached yet, so
        // these calls do not try to build thumbs before thumbLabel exists.
        exitSeekBar.setProgress(exitProgress + 100);

        // It is inflated with no parent, so the label stays detached and is used only for
        // off-screen drawing.
        thumbLabel = LayoutInflater.from(context).inflate(LayoutIds.thumbLabel, null);

        enterSeekBar.setThumb(createThumbDrawable(enterSeekBar));
        exitSeekBar.setThumb(createThumbDrawable(exitSeekBar));

        enterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setThumb(createThumbDrawable(seekBar));

                // Moving the enter bar to or below the exit bar drags the exit bar down with it.
                // For example, with exit at 55, moving enter to 50 sets exit to 50, which fires
                // the exit listener and redraws the exit thumb.
                if (progress <= exitSeekBar.getProgress()) {
                    exitSeekBar.setProgress(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        exitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBar.setThumb(createThumbDrawable(seekBar));

                // An exit value above enter is pulled back to enter. That setProgress call
                // re-enters this listener once with an equal value, which passes the check.
                if (progress > enterSeekBar.getProgress()) {
                    seekBar.setProgress(enterSeekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Turns progress back into RSSI, for example 60 into -40, and stores the values as ints. This
     * also replaces any string values that initialize's fallback accepted. The values are then
     * passed to BeaconRanger.
     */
    public void saveThresholds() {
        int enter = enterSeekBar.getProgress() - 100;
        int exit = exitSeekBar.getProgress() - 100;

        preferences.edit().putInt("enterRegion", enter).apply();
        preferences.edit().putInt("exitRegion", exit).apply();

        BeaconRanger.setRssiThresholds(enter, exit);
    }


}
