/*
 * Builds long-click listeners that show a TextView when a view is long-pressed and hide it again
 * one second later. Every listener made by one instance shares the value field, so a later press
 * can stop an earlier press's pending hide.
 */
package app.receiver;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.hdx.client.util.IntValue;
import com.pelvaro.hdx.client.util.Transformer2;

public class RevealOnLongPress implements Transformer2 {
    private final TextView textView;

    public RevealOnLongPress(TextView textView, Handler handler){
        this.textView = textView;
        this.handler = handler;
    }

    /**
     * Holds the value of the latest long press. It is set back to 0 after a hide runs, and the
     * Handler's thread, usually the UI thread, is assumed to make it the only writer.
     */
    private int value = 0;
    private final Handler handler;

    @Override
    public Object apply(Object value) {
        // The argument must be an IntValue, or the cast throws ClassCastException.
        return createLongClickListener((IntValue)value);
    }

    public View.OnLongClickListener createLongClickListener(IntValue intValue){
        return new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view){
                value = intValue.getAsInt();
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);

                // Hide again after a second unless another long press changed the value meanwhile
                handler.postDelayed(new Runnable() {
                    // Captured when the Runnable is built, which is after value has been updated
                    // for this press.
                    private final int initialValue;
                    {this.initialValue = value;}
                    @Override
                    public void run() {
                        // Example: a press sets 5, and a press 0.5 s later sets 7. The first hide
                        // sees 5 != 7 and does nothing, and the second hides at 1.5 s. If both
                        // presses gave 5, the first hide would fire at 1 s.
                        if (initialValue == value) {
                            textView.setVisibility(View.GONE);
                            value = 0;
                        }
                    }
                }, 1000);

                return true;
            }
        };
    }

}
