package com.pelvaro.auth.ui;

/**
 * Sets the hint of the listener's text field; posted with a delay by {@link FocusHintListener}.
 */
class HintRunnable implements Runnable {
    final FocusHintListener hintRun;

    HintRunnable(FocusHintListener listener) {
        this.hintRun = listener;
    }

    @Override
    public void run() {
        // Runs on the handler after the delay and applies whatever hint the listener holds.
        hintRun.editText.setHint(hintRun.hint);
    }
}
