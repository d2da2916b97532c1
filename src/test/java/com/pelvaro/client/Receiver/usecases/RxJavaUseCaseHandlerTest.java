/*
 * Runs a small use case through the shared Rx handler and checks which thread its result arrives
 * on. EchoUseCase answers with success or error depending on its request's flag. Each Result
 * records the thread that built it, which is the thread the use case ran on. The callback logs the
 * kind, the text and whether it ran on the main looper, and runToEnd drives the main looper until
 * an event appears.
 */
package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A use case run through the shared Rx handler works off the main thread, and its success or its
 * error result reaches the caller's callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class RxJavaUseCaseHandlerTest {

    private static final class Request implements UseCase.UseCaseRequest {
        final boolean fail;

        Request(boolean fail) {
            this.fail = fail;
        }
    }

    private static final class Result implements UseCase.UseCaseResult {
        final String text;
        final Thread thread;

        Result(String text) {
            this.text = text;
            // Capturing the current thread at construction records where executeUseCase ran,
            // because the use case builds the result before handing it to the callback.
            this.thread = Thread.currentThread();
        }
    }

    /** Answers from its request: a failing request gives an error result. */
    private static final class EchoUseCase extends UseCase<Request, Result> {
        @Override
        protected void executeUseCase() {
            if (getRequest().fail) {
                getUseCaseCallback().onError(new Result("failed"));
            } else {
                getUseCaseCallback().onSuccess(new Result("done"));
            }
        }
    }

    private final List<String> events = new ArrayList<>();
    private final List<Result> results = new ArrayList<>();

    private final UseCase.UseCaseCallback<UseCase.UseCaseResult> callback =
            new UseCase.UseCaseCallback<UseCase.UseCaseResult>() {
                @Override
                public void onSuccess(UseCase.UseCaseResult response) {
                    record("success", (Result) response);
                }

                @Override
                public void onError(UseCase.UseCaseResult error) {
                    record("error", (Result) error);
                }
            };

    private void record(String kind, Result result) {
        // Looper.myLooper() equals the main looper only on the main thread, so every event ends in
        // on main or off main, as in success done on main.
        events.add(kind + " " + result.text + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
        results.add(result);
    }

    private void runToEnd(Request request) throws InterruptedException {
        RxJavaUseCaseHandler.Companion.getInstance().executeUseCase(new EchoUseCase(), request, callback);
        // This polls up to 500 times with 10 ms sleeps, about five seconds, because the use case
        // finishes on another thread. Idling the main looper each round runs the callback posted
        // to it.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void successRunsOffTheMainThreadAndIsDeliveredOnIt() throws InterruptedException {
        runToEnd(new Request(false));

        assertEquals(List.of("success done on main"), events);
        // Comparing the result's thread with the main thread shows the use case body ran
        // elsewhere, even though delivery happened on main.
        assertNotEquals(Looper.getMainLooper().getThread(), results.get(0).thread);
    }

    @Test
    public void errorResultOfTheUseCaseReachesOnError() throws InterruptedException {
        runToEnd(new Request(true));

        assertEquals(List.of("error failed on main"), events);
    }
}
