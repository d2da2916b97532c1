/*
 * Contract for presenter-bound screens: each must show an error dialog for a given error type.
 */
package com.pelvaro.client.Receiver.ui;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.presenters.BasePresenter;

public interface BaseView<T extends BasePresenter>
{
	void showErrorDialog(@NonNull ErrorType errorType);
}
