package com.pelvaro.client.Receiver.contracts;

/**
 * What a prompt hands back to its PromptController: the base of the prompt responses (login,
 * certificate, selection and resource answers).
 */
public abstract class PromptResult extends PromptContract.Response {
}
