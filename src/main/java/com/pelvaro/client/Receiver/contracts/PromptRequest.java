package com.pelvaro.client.Receiver.contracts;

/**
 * A prompt payload that asks for a value back from a limited set (selection lists, token input).
 */
public abstract class PromptRequest extends PromptResponse {
}
