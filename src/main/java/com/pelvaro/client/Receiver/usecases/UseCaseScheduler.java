/*
 * Splits scheduling into running work (execute) and delivering its results (onResponse).
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;

public interface UseCaseScheduler {

    void execute(@NonNull Runnable runnable);
    void onResponse(@NonNull Runnable runnable);

}
