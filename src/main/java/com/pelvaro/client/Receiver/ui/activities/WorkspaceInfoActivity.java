/*
 * Shows the workspace information screen and, once the user taps OK, routes to the next screen
 * based on the saved stores. onCreate inflates the layout into the base activity's content frame
 * and records whether the device is a tablet. It then wires the OK button to continueToNextScreen
 * and makes links in the learn-more button's text respond to taps. On tablets the info layout is
 * centred in portrait, both at creation and on later configuration changes; on phones the layout
 * keeps its own parameters.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import java.util.List;

import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;

public class WorkspaceInfoActivity extends BaseActivity {
    /**
     * Filled only when OK is tapped, with the store wrappers the repository returns at that
     * moment.
     */
    List<IStoreRepository.UserStoreInput> stores;
    /**
     * Cached in onCreate so that onConfigurationChanged knows whether to reposition the layout.
     */
    private boolean isTablet = false;
    private Button okButton = null;
    private Button learnMoreButton = null;

    /**
     * A non-empty store list leads to the store list screen and an empty one to the welcome
     * screen. finish() removes this screen, so Back does not return to it.
     */
    private void continueToNextScreen() {
        Intent intent;
        this.stores = ServiceFactory2.createStoreRepository().getStoreWrappers();
        if (this.stores.size() != 0) {
            intent = new Intent(this, ComponentFactory.getStoreListActivityClass());
        } else {
            intent = new Intent(this, ComponentFactory.getWelcomeActivityClass());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.isTablet) {
            // -2 is WRAP_CONTENT, so the layout sizes to its content and the gravity decides where
            // it sits inside the frame.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ws_info_linear_layout);
            int orientation = getResources().getConfiguration().orientation;
            // 1 is portrait, where gravity 17 (CENTER) centres both ways; 2 is landscape, where
            // gravity 1 (CENTER_HORIZONTAL) centres only across. Any other orientation keeps the
            // default gravity of the new params.
            if (orientation == 1) {
                layoutParams.gravity = 17;
            } else if (orientation == 2) {
                layoutParams.gravity = 1;
            }
            linearLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_workspace_info, frameLayout);
        this.isTablet = isTablet();
        if (this.isTablet) {
            // Only portrait is adjusted here; in other orientations the layout keeps its inflated
            // parameters until a configuration change replaces them.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == 1) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
                layoutParams.gravity = 17;
                ((LinearLayout) findViewById(R.id.ws_info_linear_layout)).setLayoutParams(layoutParams);
            }
        }
        this.okButton = (Button) findViewById(R.id.ws_info_ok);
        this.learnMoreButton = (Button) findViewById(R.id.ws_info_learn_more);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkspaceInfoActivity.this.continueToNextScreen();
            }
        });
        Button button = (Button) findViewById(R.id.ws_info_learn_more);
        button.setText(R.string.ws_info_learn_more);
        // LinkMovementMethod lets links inside the button's text respond to taps.
        button.setMovementMethod(LinkMovementMethod.getInstance());
        setupToolbar();
    }
}
