/*
 * Declares a target that receives output one byte at a time, passed as an int.
 */
package app.io;

public interface ByteSink {
    void writeByte(int i);
}
