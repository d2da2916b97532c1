/*
 * Empty abstract class; declares no members and cannot be instantiated directly.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

public abstract class PreferencesStubE {
}
