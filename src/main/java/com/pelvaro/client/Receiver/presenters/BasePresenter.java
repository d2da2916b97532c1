package com.pelvaro.client.Receiver.presenters;

/**
 * Empty base type of the contracts' presenters; it declares no members.
 */
public interface BasePresenter {
}
