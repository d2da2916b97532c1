/*
 * Clipboard contract: read and write text, and subscribe to change callbacks.
 */
package app.clipboard;

public interface Clipboard
{
    CharSequence getText();

    void stopListening();

    void startListening(ClipboardListener clipboardListener);

    void setText(String label);
}
