package com.pelvaro.client.Receiver.contracts;

/**
 * What a prompt is asked with: the base of the prompt payloads (certificate information, choice
 * lists, login context, certificate list and password requests).
 */
public abstract class PromptResponse extends PromptContract.Request {
}
