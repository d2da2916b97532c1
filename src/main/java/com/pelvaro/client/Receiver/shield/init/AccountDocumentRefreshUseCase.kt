package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.usecases.UseCase

/**
 * Internal constructor keeps creation within this module.
 */
class AccountDocumentRefreshUseCase internal constructor() : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {

    // No work of its own; only serves as the use case of the account document request.
    override fun executeUseCase() {
    }
}
