/*
 * Adds window size changes to the keyboard contract, which implementations use to infer whether
 * the keyboard really moved, and provides pieces composed around that. CallbackSoftKeyboard keeps
 * one-shot listeners that each notification drains, and StatefulSoftKeyboard adds a state field
 * that size changes advance. KeyboardFactory wraps a keyboard to serialize requests on a handler's
 * thread, to log around each call, to fan out to an extra listener, or to chain two keyboards so
 * the second follows the first. IDLE_KEYBOARD finishes requests at once, and DelegatingKeyboard
 * forwards every call.
 */
package com.pelvaro.hdx.client.gui.keyboard;

import android.os.Handler;
import android.os.Looper;

import com.pelvaro.hdx.client.LogHelper;

import java.util.ArrayList;
import java.util.List;

public interface SizeAwareSoftKeyboard extends ISoftKeyboard {

    void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged);

    class KeyboardFactory {
        /**
         * Serializes show and hide requests onto the handler's thread so only one runs on the
         * wrapped keyboard at a time. pendingShow holds the task currently running on the wrapped
         * keyboard, and pendingHide holds the most recently requested one. Callers' listeners are
         * collected here and released together once the latest requested task has completed.
         */
        static class MainThreadKeyboard extends CallbackSoftKeyboard {
            final Handler handler;
            final SizeAwareSoftKeyboard keyboard;
            private final Runnable showTask;
            private final Runnable hideTask;
            private Runnable pendingShow;
            private Runnable pendingHide;

            MainThreadKeyboard(Handler handler, SizeAwareSoftKeyboard keyboard) {
                this.handler = handler;
                this.keyboard = keyboard;
                // One internal listener is handed to the wrapped keyboard for every task, so each
                // completion goes through PendingStateListener rather than straight to callers.
                final StateListener stateListener = new PendingStateListener(this);
                this.showTask = this.createTask(handler, () -> doShow(keyboard, stateListener));
                this.hideTask = this.createTask(handler, () -> doHide(keyboard, stateListener));
                this.pendingShow = null;
                this.pendingHide = null;
            }

            static Runnable getPendingShow(MainThreadKeyboard owner) {
                return owner.pendingShow;
            }

            static Runnable getPendingHide(MainThreadKeyboard owner) {
                return owner.pendingHide;
            }

            static void setPendingShow(MainThreadKeyboard owner, Runnable runnable) {
                owner.pendingShow = runnable;
            }

            static void setPendingHide(MainThreadKeyboard owner, Runnable runnable) {
                owner.pendingHide = runnable;
            }

            private Runnable createTask(Handler handler, Runnable task) {
                return new MainThreadRunnable(this, handler, task);
            }

            private static void doShow(SizeAwareSoftKeyboard keyboard, StateListener onStateChanged) {
                keyboard.show2(onStateChanged);
            }

            private static void doHide(SizeAwareSoftKeyboard keyboard, StateListener onStateChanged) {
                keyboard.hide2(onStateChanged);
            }

            @Override
            public synchronized void show2(StateListener onStateChanged) {
                // The caller's listener is queued here rather than passed down, so it is released
                // when the whole request sequence settles and receives the final state, not this
                // task's result.
                this.addListener(onStateChanged);
                this.showTask.run();
            }

            @Override
            public synchronized void hide2(StateListener onStateChanged) {
                this.addListener(onStateChanged);
                this.hideTask.run();
            }

            @Override
            public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
                this.keyboard.onSizeChanged2(width, height, oldWidth, oldHeight, onStateChanged);
            }

            @Override
            public State getState() {
                return this.keyboard.getState();
            }

            static class PendingStateListener implements StateListener {
                final MainThreadKeyboard owner;

                PendingStateListener(MainThreadKeyboard owner) {
                    this.owner = owner;
                }

                @Override
                public void onStateChanged(State state) {
                    // Runs when the wrapped keyboard finishes a task; with no recorded request the
                    // callback is ignored.
                    if (getPendingHide(this.owner) == null) {
                        return;
                    }

                    // The finished task is still the latest request, so the sequence has settled:
                    // both slots are cleared and every queued caller receives the current state.
                    // Example: show runs, then hide is requested; the show completion finds the
                    // hide task recorded, starts it below, and the hide completion reaches this
                    // branch.
                    if (getPendingShow(this.owner) == getPendingHide(this.owner)) {
                        setPendingHide(this.owner, null);
                        setPendingShow(this.owner, null);
                        this.owner.notifyListeners();
                        return;
                    }
                    // A newer request arrived while the task ran, so it becomes the running task
                    // and starts now.
                    setPendingShow(this.owner, getPendingHide(this.owner));
                    getPendingShow(this.owner).run();

                }
            }

            /**
             * Wraps a show or hide task so that running it from any thread ends up on the
             * handler's looper.
             */
            static class MainThreadRunnable implements Runnable {
                final MainThreadKeyboard owner;
                final Handler handler;
                final Runnable task;

                MainThreadRunnable(MainThreadKeyboard owner, Handler handler, Runnable task) {
                    this.owner = owner;
                    this.handler = handler;
                    this.task = task;
                }

                @Override
                public void run() {
                    Looper looper = Looper.myLooper();
                    // Off the handler's thread, the runnable posts itself and returns at once, and
                    // the request is recorded only when the post runs.
                    if (looper != this.handler.getLooper()) {
                        this.handler.post(this);
                        return;
                    }
                    // The same task is already the latest request, so a repeated show or hide
                    // collapses into one.
                    if (getPendingHide(this.owner) == this.task) {
                        return;
                    }

                    setPendingHide(this.owner, this.task);
                    // Another task is still running, so recording this one as latest is enough;
                    // PendingStateListener starts it when the running task completes.
                    if(getPendingShow(this.owner) != null) {
                        return;
                    }
                    setPendingShow(this.owner, getPendingHide(this.owner));
                    getPendingShow(this.owner).run();
                }
            }
        }

        public static SizeAwareSoftKeyboard createMainThreadKeyboard(
                Handler handler,
                SizeAwareSoftKeyboard keyboard) {
            return new MainThreadKeyboard(handler, keyboard);
        }

        public static SizeAwareSoftKeyboard withLogging(
                SizeAwareSoftKeyboard keyboard,
                LogHelper.LogSink logger) {
            // Without a logger the keyboard is returned unwrapped. Otherwise each call logs the
            // wrapped state before and after, and the after line shows only what changed
            // synchronously inside the call.
            return logger == null ? keyboard : new SizeAwareSoftKeyboard() {
                @Override
                public void show2(StateListener onStateChanged) {
                    logger.log("show() before, state: " + keyboard.getState().name());
                    keyboard.show2(onStateChanged);
                    logger.log("show() after, state: " + keyboard.getState().name());
                }

                @Override
                public void hide2(StateListener onStateChanged) {
                    logger.log("hide() before, state: " + keyboard.getState().name());
                    keyboard.hide2(onStateChanged);
                    logger.log("hide() after, state: " + keyboard.getState().name());
                }

                @Override
                public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
                    logger.log("onSizeChanged(" + width + "," + height + "," + oldWidth + "," + oldHeight + ") before, state: " + keyboard.getState().name());
                    keyboard.onSizeChanged2(width, height, oldWidth, oldHeight, onStateChanged);
                    logger.log("onSizeChanged() after, state: " + keyboard.getState().name());
                }

                @Override
                public State getState() {
                    return keyboard.getState();
                }
            };
        }

        public static SizeAwareSoftKeyboard withListener(
                SizeAwareSoftKeyboard keyboard,
                StateListener extraListener) {
            // Each listener passed in is wrapped so the caller's listener runs first and
            // extraListener second with the same state. The caller's listener must be non-null
            // because the wrapper calls it directly.
            return new SizeAwareSoftKeyboard() {
                @Override
                public void show2(StateListener onStateChanged) {
                    keyboard.show2(wrap(onStateChanged));
                }

                @Override
                public void hide2(StateListener onStateChanged) {
                    keyboard.hide2(wrap(onStateChanged));
                }

                @Override
                public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
                    keyboard.onSizeChanged2(width, height, oldWidth, oldHeight, wrap(onStateChanged));
                }

                @Override
                public State getState() {
                    return keyboard.getState();
                }

                private StateListener wrap(StateListener onStateChanged) {
                    return state -> {
                        onStateChanged.onStateChanged(state);
                        extraListener.onStateChanged(state);
                    };
                }
            };
        }

         public static SizeAwareSoftKeyboard merge(
                SizeAwareSoftKeyboard first,
                SizeAwareSoftKeyboard second) {
            // A missing keyboard drops out: two nulls give null, and one null gives the other
            // keyboard unchanged.
            if (first == null && second == null) {
                return null;
            }
            if (first == null) {
                return second;
            }
            if (second == null) {
                return first;
            }
            // Show and hide go to first, and second follows once first reports a state in the
            // requested direction; the merged state is second's state.
            return new SizeAwareSoftKeyboard() {
                // Each of these two fixed listeners mirrors a reported UP or DOWN onto the
                // keyboard it was built for, using currentListener.
                private StateListener secondListener;
                private StateListener firstListener;
                // Holds the caller's listener only while onSizeChanged2 runs and is null at all
                // other times.
                private StateListener currentListener;
                {
                    secondListener = toStateListener(second);
                    firstListener = toStateListener(first);
                }
                // Hides the second keyboard once the first one is going down, otherwise reports the state directly.
                private static void hideOrNotify(SizeAwareSoftKeyboard second, StateListener onStateChanged, State stateInternal) {
                    if (stateInternal != State.DOWN && stateInternal != State.GOING_DOWN) {
                        onStateChanged.onStateChanged(stateInternal);
                    } else {
                        // The caller's listener goes on to second, so the caller hears second's
                        // result rather than first's.
                        second.hide2(onStateChanged);
                    }
                }

                // Shows the second keyboard once the first one is coming up, otherwise reports the state directly.
                private static void showOrNotify(SizeAwareSoftKeyboard second, StateListener onStateChanged, State stateInternal) {
                    if (stateInternal != State.UP && stateInternal != State.COMING_UP) {
                        onStateChanged.onStateChanged(stateInternal);
                    } else {
                        second.show2(onStateChanged);
                    }
                }

                private void dispatch(
                    SizeAwareSoftKeyboard keyboard,
                    State state) {
                    // Only settled states are mirrored, so the other keyboard acts once the
                    // reporting one has finished its transition.
                    switch (state) {
                        case UP:
                            keyboard.show2(this.currentListener);
                            break;
                        case DOWN:
                            keyboard.hide2(this.currentListener);
                            break;
                        default:
                            break;
                    }
                }

                private StateListener toStateListener(SizeAwareSoftKeyboard keyboard) {
                    return state -> this.dispatch(keyboard, state);
                }

                @Override
                public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
                    // Second sees the size change first, and any UP or DOWN it reports drives
                    // first; then first's report drives second, each with the caller's listener.
                    // Reports arriving after the slot is cleared are mirrored without a caller
                    // listener.
                    this.currentListener = onStateChanged;
                    second.onSizeChanged2(width, height, oldWidth, oldHeight, this.firstListener);
                    this.currentListener = onStateChanged;
                    first.onSizeChanged2(width, height, oldWidth, oldHeight, this.secondListener);
                    this.currentListener = null;
                }

                @Override
                public void show2(StateListener onStateChanged) {
                    // Example: if first reports COMING_UP, second.show2 runs with the caller's
                    // listener; if first reports DOWN instead, the caller gets DOWN and second is
                    // left alone.
                    first.show2(state -> showOrNotify(second, onStateChanged, state));
                }

                @Override
                public void hide2(StateListener onStateChanged) {
                    first.hide2(state -> hideOrNotify(second, onStateChanged, state));
                }

                @Override
                public State getState() {
                    return second.getState();
                }
            };
        }
    }

    /**
     * Starts at DOWN and lets size changes advance the state through nextState, completing
     * transitional results to UP or DOWN within the same call.
     */
    abstract class StatefulSoftKeyboard extends CallbackSoftKeyboard {
        protected State state = State.DOWN;

        @Override
        public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
            State newState = nextState(state, width, height, oldWidth, oldHeight);
            // The caller's listener is registered only when the size change actually moves the
            // state, so unrelated resizes do not hold it.
            if (newState != state) {
                state = newState;
                addListener(onStateChanged);
            }
            // A transitional state, whether nextState just produced it or a subclass set it
            // earlier, is completed here and every queued listener gets the final state. Example:
            // from DOWN nextState gives COMING_UP, the listener is added, the state becomes UP,
            // and the listener receives UP.
            switch (state) {
                case UP:
                    break;
                case DOWN:
                    break;
                case COMING_UP:
                    state = State.UP;
                    notifyListeners();
                    break;
                case GOING_DOWN:
                    state = State.DOWN;
                    notifyListeners();
                    break;
            }
        }

        /**
         * The default keeps the state, so a subclass that does not override it never moves on size
         * changes.
         */
        protected State nextState(State state, int width, int height, int oldWidth, int oldHeight) {
            return state;
        }

        @Override
        public synchronized State getState() {
            return state;
        }
    }

    /**
     * Each added listener is called at most once, on the next notifyListeners, so a listener added
     * twice is called twice.
     */
    abstract class CallbackSoftKeyboard implements SizeAwareSoftKeyboard {
        private final List<StateListener> listeners;

        public CallbackSoftKeyboard() {
            listeners = new ArrayList<>();
        }

        protected void notifyListeners() {
            // Listeners are copied and cleared under the lock, then called outside it. A listener
            // that issues a new request therefore has that request's listener wait for the next
            // notification.
            List<StateListener> copy = new ArrayList<>();
            synchronized (this) {
                copy.addAll(listeners);
                listeners.clear();
            }
            for (StateListener listener : copy) {
                // getState() is read as each listener is called, so a later listener sees any
                // change an earlier one caused.
                listener.onStateChanged(getState());
            }
        }

        public synchronized void addListener(StateListener listener) {
            // Null listeners are dropped, so null can be passed where no callback is wanted.
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A single shared keyboard that finishes show and hide at once and calls the listener
     * synchronously, so the listener must be non-null; size changes are ignored.
     */
    SizeAwareSoftKeyboard IDLE_KEYBOARD = new SizeAwareSoftKeyboard() {
        private State state = State.DOWN;

        @Override
        public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
        }

        @Override
        public void show2(StateListener onStateChanged) {
            this.state = State.UP;
            onStateChanged.onStateChanged(this.state);
        }

        @Override
        public void hide2(StateListener onStateChanged) {
            this.state = State.DOWN;
            onStateChanged.onStateChanged(this.state);
        }

        @Override
        public State getState() {
            return state;
        }
    };

    /**
     * Forwards every call unchanged to the delegate, for subclasses that override only some of
     * them.
     */
    abstract class DelegatingKeyboard implements SizeAwareSoftKeyboard {
        private final SizeAwareSoftKeyboard delegate;

        public DelegatingKeyboard(SizeAwareSoftKeyboard delegate) {
            this.delegate = delegate;
        }

        @Override
        public void show2(StateListener onStateChanged) {
            this.delegate.show2(onStateChanged);
        }

        @Override
        public void hide2(StateListener onStateChanged) {
            this.delegate.hide2(onStateChanged);
        }

        @Override
        public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight, StateListener onStateChanged) {
            this.delegate.onSizeChanged2(width, height, oldWidth, oldHeight, onStateChanged);
        }

        @Override
        public State getState() {
            return this.delegate.getState();
        }
    }
}
