/*
 * Turns numeric error codes into display strings using a fixed table that the private constructor
 * builds once and INSTANCE shares. getErrorText formats the code into the default message
 * resource, preceded by the text of any entry stored under key -1. getErrorHint looks the code up
 * in the table and falls back to the default title when the code is absent.
 */
package app.receiver;

import app.resources.ResourceIds;

import android.content.Context;

import java.util.HashMap;

public class ErrorMessageResolver {

    /**
     * Only errorCode itself is formatted into defaultMessageRes, so code 31 fills that resource's
     * placeholder with 31. When an entry exists under key -1, its messageRes text is prepended,
     * followed by a space.
     */
    public String getErrorText(final int errorCode, final Context context) {
        final MessageIds messages = (MessageIds) entries.get(errorCode);
        final MessageIds prefix = (MessageIds) entries.get(-1);
        if(prefix == null) {
            return context.getResources().getString(defaultMessageRes, errorCode);
        }
        else {
            return context.getResources().getString(prefix.messageRes) + " " + context.getResources().getString(defaultMessageRes, errorCode);
        }
    }
    public String getErrorHint(final int errorCode, final Context context) {
        final MessageIds messages = (MessageIds) entries.get(errorCode);
        // Codes without an entry, such as 0 or 50, get the default title text instead of a hint.
        if (null == messages) {
            return context.getResources().getString(defaultTitleRes);
        }
        return context.getResources().getString(ResourceIds.errorHintPrefix) + " " + context.getResources().getString(messages.prefixRes);
    }

    public static final ErrorMessageResolver INSTANCE = new ErrorMessageResolver();

    private ErrorMessageResolver() {
        entries = new HashMap();
        // Several codes share one hint resource: 3, 4, 5 and 44 map to the code-3 hint, and 48 and
        // 49 map to the code-48 hint.
        entries.put(3, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode3));
        entries.put(4, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode3));
        entries.put(5, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode3));
        entries.put(31, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode31));
        entries.put(42, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode42));
        entries.put(44, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode3));
        entries.put(47, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode47));
        entries.put(48, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode48));
        entries.put(49, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode48));
        entries.put(59, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode59));
        entries.put(61, new MessageIds(ResourceIds.errorTitle, ResourceIds.errorHintCode61));

    }

     private static class MessageIds {
        final int messageRes;
        final int prefixRes;
        /**
         * Arguments come in (prefixRes, messageRes) order, the reverse of the field declarations,
         * so the first argument in each table entry becomes prefixRes.
         */
        private MessageIds(final int prefixRes, final int messageRes) {
            this.messageRes = messageRes;
            this.prefixRes = prefixRes;
        }
    }
    private final int defaultTitleRes = ResourceIds.errorTitle;
    private final int defaultMessageRes = ResourceIds.errorCodeMessage;
    /**
     * A raw HashMap keyed by boxed Integer error codes, which is why each lookup casts to
     * MessageIds.
     */
    private final HashMap entries;
}
