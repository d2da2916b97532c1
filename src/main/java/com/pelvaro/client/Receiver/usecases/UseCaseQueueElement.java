package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseCallback;

/**
 * An entry of the use case queue: a use case with its request and callback.
 */
public class UseCaseQueueElement {
    /**
     * All three fields are final and stored exactly as passed, with no null checks.
     */
    private final UseCase useCase;
    private final UseCase.UseCaseRequest request;
    private final UseCaseCallback callback;

    /**
     * @param useCase An object of class UseCase.
     * @param request An object of class UseCaseRequest
     * @param callback An object of class UseCaseCallback
     */
    public UseCaseQueueElement(UseCase useCase, UseCase.UseCaseRequest request, UseCaseCallback callback) {
        this.useCase = useCase;
        this.request = request;
        this.callback = callback;
    }

    public UseCaseCallback getCallback() {
        return callback;
    }

    public UseCase.UseCaseRequest getRequest() {
        return request;
    }

    public UseCase getUseCase() {
        return useCase;
    }

    /**
     * The text includes the toString of each held object.
     */
    @Override
    public String toString() {
        return "QueueElement{" +
                "mUseCase=" + useCase +
                ", mRequest=" + request +
                ", mCallback=" + callback +
                '}';
    }
}
