/*
 * A soft keyboard with four visibility states and a way to add or remove state listeners.
 */
package com.pelvaro.client.gui;

public interface ISoftKeyboard {
    enum State {
        DOWN, COMING_UP, UP, GOING_DOWN;
        public static void dispatchState(ISoftKeyboard softKeyboard) {
            // Always uses the single shared no-op instance, so repeated calls add or remove that
            // same object.
            dispatchStateTo(softKeyboard, SoftKeyboardListener.NO_OP);
        }
        /**
         * Registers the listener while the keyboard is up or coming up and removes it while it is
         * down or going down. It never calls onStateChanged itself.
         */
        public static void dispatchStateTo(ISoftKeyboard softKeyboard, SoftKeyboardListener listener) {
            switch (softKeyboard.getState()) {
                case UP:
                case COMING_UP:
                    softKeyboard.addListener(listener);
                    break;
                case DOWN:
                case GOING_DOWN:
                    softKeyboard.removeListener(listener);
                    break;
            }
        }
    }
    interface SoftKeyboardListener {
        void onStateChanged(State state);
        SoftKeyboardListener NO_OP = new SoftKeyboardListener() {
            @Override
            public void onStateChanged(final State state) {
            }
        };
    }
    void addListener(final SoftKeyboardListener listener);
    void removeListener(final SoftKeyboardListener listener);
    State getState();
}
