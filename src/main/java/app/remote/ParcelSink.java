/*
 * Indexed integer values plus storing a Parcelable under an integer id.
 */
package app.remote;

import android.os.Parcelable;

public interface ParcelSink {
    int size();

    int readValue(int index);

    void putParcelable(int id, Parcelable parcelable);
}
