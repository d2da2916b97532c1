/*
 * Callback ClipboardObserver invokes on registration and whenever clipboard text changes.
 */
package com.pelvaro.client.module.vd.clipboard;

import java.util.EventListener;

public interface ClipboardListener extends EventListener
{
	void
	clipboardChanged(ClipboardEvent event);
}
