/*
 * Contract that turns a use-case request into an RxJava Observable of results.
 */
package com.pelvaro.client.Receiver.usecases;

import io.reactivex.Observable;

public interface ResponseFactory {
    Observable<? extends UseCase.UseCaseResult> createResponse(UseCase.UseCaseRequest requestCallBack);
}
