package sizing;

import app.geometry.Size;

/**
 * Remembers the session size last set for the display and tells whether a size is that one.
 */
public class ResizeChecker {

    private volatile Size size = new Size();

    public void update(Size size) {
        this.size = size;
    }

    public boolean check(int width, int height) {
        Size current = size;
        return current.getWidth() == width && current.getHeight() == height;
    }
}
