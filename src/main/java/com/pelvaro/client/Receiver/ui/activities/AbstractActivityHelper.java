/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.pelvaro.client.Receiver.ui.activities;

public abstract class AbstractActivityHelper {
}
