/*
 * Contract through which an implementer is handed a SeamlessVDCallbacks instance to use.
 */
package com.pelvaro.client.module.vd.twi.callbacks;

public interface TaskSwitcherActivityCallbacks {

    void setTaskSwitcherCallbacks(SeamlessVDCallbacks callbacks);
}
