/*
 * Defines a soft keyboard whose show and hide requests finish asynchronously and report back
 * through a StateListener. Its state has four values, where COMING_UP and GOING_DOWN mark a
 * transition still in progress.
 */
package com.pelvaro.hdx.client.gui.keyboard;

public interface ISoftKeyboard {
    void show2(StateListener onStateChanged);

    void hide2(StateListener onStateChanged);

    State getState();

    interface StateListener {
        private static void ignoreState(State state) {
        }

        void onStateChanged(State state);
        StateListener NO_OP_LISTENER = ISoftKeyboard.StateListener::ignoreState;
    }

    enum State {
        DOWN,
        COMING_UP,
        UP,
        GOING_DOWN;
        public static void toggle(ISoftKeyboard keyboard) {
            toggleWith(keyboard, StateListener.NO_OP_LISTENER);
        }

        static void toggleWith(ISoftKeyboard keyboard, StateListener listener) {
            // Transitional states count as their destination, so a keyboard coming up is hidden
            // and one going down is shown again.
            switch (keyboard.getState()) {
                case UP:
                case COMING_UP:
                    keyboard.hide2(listener);
                    break;
                case DOWN:
                case GOING_DOWN:
                    keyboard.show2(listener);
                    break;
            }
        }
    }
}
