package com.pelvaro.client.Receiver.presenters;

/**
 * Empty abstract base type; it declares no members.
 */
public abstract class BasePresenter {
}
