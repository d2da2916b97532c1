/*
 * Shows the text details of one certificate passed in the starting intent, and closes itself when
 * the credential on the matching interface is reported not present. onCreate reads two extras, the
 * details string and the InterfaceDescription, and keeps the description to compare against later
 * availability callbacks. It also wires touch handling so that a drag on the horizontal scroll
 * view moves both it and the enclosing vertical scroll view. Interface availability events are
 * ignored.
 */
package com.galrinex.android.credential.library.tabs.status;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

public class CertificateDetailsActivity extends PcscActivity {
    public static final String EXTRA_CERTIFICATE_INFO = "CERTIFICATE_INFO";
    public static final String EXTRA_INTERFACE_INFO = "INTERFACE_INFO";

    /**
     * Set from the intent in onCreate and dereferenced in onCredentialAvailability, so the
     * starting intent must carry EXTRA_INTERFACE_INFO.
     */
    private InterfaceDescription interfaceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String details = intent.getStringExtra(EXTRA_CERTIFICATE_INFO);
        interfaceInfo = intent.getParcelableExtra(EXTRA_INTERFACE_INFO);

        setContentView(R.layout.certificate_details);

        TextView mainCertDetails = (TextView) findViewById(R.id.textViewCertDetails);
        mainCertDetails.setText(details);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.certDetailsScrollHorizontal);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.certDetailsScrollVertical);
        // Returning false leaves the vertical view's own touch handling in place for touches it
        // receives directly.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            // dragging stays false for the first MOVE of a gesture, so lastX and lastY are seeded
            // before any scroll. Without it, the first delta would be measured from the previous
            // gesture's coordinates.
            private boolean dragging = false;
            private float lastX, lastY, currentX, currentY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // scroll both views together while dragging
                currentX = event.getX();
                currentY = event.getY();
                // Deltas are last minus current, so a finger moving 20 px left gives moveX = 20
                // and scrolls the content 20 px right, following the finger.
                int moveX = (int)(lastX - currentX);
                int moveY = (int)(lastY - currentY);

                switch(event.getAction()) {
                case MotionEvent.ACTION_UP:
                    scrollView.scrollBy(0, moveY);
                    horizontalScrollView.scrollBy(moveX, 0);
                    dragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(dragging) {
                        scrollView.scrollBy(0, moveY);
                        horizontalScrollView.scrollBy(moveX, 0);
                    } else {
                        dragging = true;
                    }
                    lastX = currentX;
                    lastY = currentY;
                    break;
                }
                // Consuming every event stops the horizontal view's own onTouchEvent from also
                // scrolling on the same gesture.
                return true;
            }
        });
    }

    @Override
    protected void onCredentialAvailability(InterfaceDescription interfaceDescription, String state, int insertionCounter) {
        // Only events for the same friendly name and interface name apply; events from other
        // interfaces are ignored.
        if (interfaceInfo.friendlyName.equals(interfaceDescription.friendlyName) &&
                interfaceInfo.interfaceName.equals(interfaceDescription.interfaceName)) {
            // This matches only when the state equals the localized not-present string exactly;
            // any other state keeps the screen open.
            if (state.equals(getString(R.string.credential_state_not_present))) {
                finish();
            }
        }
    }

    @Override
    protected void onInterfaceAvailability(InterfaceDescription interfaceDescription, VendorDescription vendorDescription, String state) {
        // ignore
    }
}
