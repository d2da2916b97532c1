/*
 * Declares seven callbacks for key and pointer events, each stamped with a time. Key presses and
 * releases carry the keycode, scan code and character. Typed events carry only the character. The
 * wheel callback has no device ID or modifier.
 */
package app.session.input;

/**
 * Receives the session's keyboard and pointer input, in session coordinates.
 */
public interface InputDriver {
    /**
     * A stateless sink that drops every event, so one shared instance can stand in wherever no
     * real driver is attached.
     */
    InputDriver NONE = new InputDriver() {
        @Override
        public void keyboardPressed(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState) {
        }

        @Override
        public void keyboardReleased(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState) {
        }

        @Override
        public void keyboardTyped(long time, int deviceId, char unicodeChar, int metaState) {
        }

        @Override
        public void mouseButtonPressed(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick) {
        }

        @Override
        public void mouseButtonReleased(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick) {
        }

        @Override
        public void mouseMotionMoved(long time, int deviceId, int modifier, int x, int y, boolean mask) {
        }

        @Override
        public void mouseWheelMoved(long time, int x, int y, int mouseWheelOffset) {
        }
    };

    /**
     * Pairs with keyboardReleased for the same keycode and scan code; keyboardTyped is the
     * character-only event.
     */
    void keyboardPressed(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState);

    void keyboardReleased(long time, int deviceId, int keycode, int scanCode, char unicodeChar, int metaState);

    void keyboardTyped(long time, int deviceId, char unicodeChar, int metaState);

    void mouseButtonPressed(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick);

    void mouseButtonReleased(long time, int deviceId, int button, int modifier, int x, int y, boolean doubleClick);

    /**
     * Reports pointer movement with its modifier and a mask flag, but no button.
     */
    void mouseMotionMoved(long time, int deviceId, int modifier, int x, int y, boolean mask);

    void mouseWheelMoved(long time, int x, int y, int mouseWheelOffset);
}
