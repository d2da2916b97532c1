package com.pelvaro.client.Receiver.usecases;

import reactive.Observable2;

/**
 * Builds the response observable for a use case request.
 */
public interface ResponseFactory {
    Observable2 createResponse(UseCase.UseCaseRequest requestCallBack);
}
