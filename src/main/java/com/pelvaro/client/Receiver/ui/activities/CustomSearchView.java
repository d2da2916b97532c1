/*
 * Connects an existing search bar inside a container view to a BaseActivity.SearchCallback; the
 * class extends View to hold a context and is never laid out. The full constructor finds the icon,
 * clear button and text field, sets the clear button's visibility, attaches listeners and requests
 * the soft keyboard. Each edit refreshes the clear button and forwards the text through
 * onSearchSubmit. The keyboard's search action submits and hides the keyboard, and the icon or
 * reset closes the search.
 */
package com.pelvaro.client.Receiver.ui.activities;

import app.resources2.ViewIds;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

public class CustomSearchView extends View {

    private ImageView searchIcon = null;
    private ImageView clearButton = null;
    private EditText searchEditText = null;
    private BaseActivity.SearchCallback listener;

    /**
     * Leaves every widget and the listener null; clearText checks the text field and then does
     * nothing.
     */
    public CustomSearchView(Context context) {
        super(context);
        listener = null;
    }

    /**
     * The container must hold all three widget ids, because updateClearButtonVisibility reads the
     * text field and clear button right away.
     */
    public CustomSearchView(Context context, View container, BaseActivity.SearchCallback listener) {
        super(context);

        this.listener = listener;

        // Resolve container widget references
        this.searchIcon = container.findViewById(ViewIds.searchIcon);
        this.clearButton = container.findViewById(ViewIds.searchClearButton);
        this.searchEditText = container.findViewById(ViewIds.searchEditText);

        updateClearButtonVisibility();
        attachListeners();
        showKeyboard(searchEditText);
    }

    public void clearText() {
        if (searchEditText != null) {
            searchEditText.setText("");
        }
    }

    /**
     * Uses the application-level input method service, and SHOW_IMPLICIT is only a request the
     * system may decline.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) CitrixApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) CitrixApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void reset() {
        clearSearch();
    }

    private void attachListeners() {
        attachTextListeners();
        attachClearListener();
        attachIconListeners();
    }

    private void attachTextListeners() {

        // Handle text change for button disable/enable
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the clear button follows whether the field is empty. Each
                // keystroke is also forwarded through onSearchSubmit, which makes the search live.
                updateClearVisibility(CustomSearchView.this);

                if (getListener(CustomSearchView.this) != null) {
                    getListener(CustomSearchView.this).onSearchSubmit(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Handle search widget click
        searchEditText.setOnClickListener(this::onEditTextClick);

        // Handle search triggered
        searchEditText.setOnEditorActionListener(this::onEditorAction);
    }

    private void attachClearListener() {
        if (clearButton != null) {
            clearButton.setOnClickListener(this::onClearClick);
        }
    }

    private void attachIconListeners() {
        if (searchIcon != null) {
            searchIcon.setOnClickListener(this::onSearchIconClick);
        }
    }

    private void onSearchIconClick(View view) {
        clearSearch();
    }

    private void onClearClick(View view) {
        listener.onSearchExpanded();
    }

    private void onEditTextClick(View view) {
        searchEditText.setCursorVisible(true);
    }

    /**
     * The IME search action is consumed by returning true even when no listener is set; other
     * actions return false so the framework handles them.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (listener != null) {
                hideKeyboard(view);
                searchEditText.setCursorVisible(false);
                listener.onSearchSubmit(view.getText().toString());
            }

            return true;
        }

        return false;
    }

    /**
     * Shared by the icon click and reset. It hides the keyboard when the field exists, then calls
     * onSearchClosed, and the typed text is left in place.
     */
    private void clearSearch() {
        if (searchEditText != null) {
            hideKeyboard(searchEditText);
        }

        listener.onSearchClosed();
    }

    private void updateClearButtonVisibility() {
        // Example: "ab" shows the button, while empty text sets it to GONE so it takes no layout
        // space.
        if (!searchEditText.getText().toString().isEmpty()) {
            clearButton.setVisibility(VISIBLE);
        } else {
            clearButton.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * These static accessors let the anonymous TextWatcher reach instance state through
     * CustomSearchView.this.
     */
    static void updateClearVisibility(CustomSearchView customSearchView) {
        customSearchView.updateClearButtonVisibility();
    }

    static BaseActivity.SearchCallback getListener(CustomSearchView customSearchView) {
        return customSearchView.listener;
    }
}
