/*
 * A Callable that can build a RunnableFuture wrapping itself through newTask.
 */
package com.pelvaro.mvpn.mitm2;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

interface SocketCallable extends Callable {
    RunnableFuture newTask();
}
