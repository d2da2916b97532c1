/*
 * Persists named dictionaries in secure storage as JSON objects, converting to and from a
 * dictionary class that is reached only by reflection. Writes convert the object with
 * MdxDictionaryRep.fromReflected and store it under the dictionary's own name. Reads load the
 * stored representation and rebuild a reflected instance from it. Change notifications are passed
 * to secure storage's messenger registration for the named entry.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.mdx.MdxDictionaryRep;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * @exclude
 */
public class SdkDictionary implements IMdxDictionary {
    private static final Logger LOGGER = Logger.getLogger("SdkDictionary");

    @Override
    public boolean deleteDictionary(Context context, String dictionaryName) {
        LOGGER.enter("deleteDictionary", dictionaryName);
        // Passes the same final argument, 2, as the read and write calls in this class, so keep
        // them in step.
        boolean result = SecureStorageAPI.getInstance().deleteData(context, dictionaryName, 2);
        LOGGER.exit("deleteDictionary", dictionaryName, result);
        return result;
    }

    @Override
    public boolean editDictionary(Context context, Object dictionary) {
        LOGGER.enter("editDictionary", dictionary);
        boolean result = false;

        // If fromReflected yields null, nothing is written and false is returned.
        MdxDictionaryRep mdxDictionaryRep = MdxDictionaryRep.fromReflected(dictionary);
        if (mdxDictionaryRep != null) {
            // The storage key comes from the name carried inside the dictionary, not from a
            // separate argument.
            result = SecureStorageAPI.getInstance().putJsonObject(context, mdxDictionaryRep.getName(),
                    mdxDictionaryRep, 2);
        }
        LOGGER.exit("editDictionary", dictionary, result);
        return result;
    }

    @Override
    public Object readDictionary(Context context, String dictionaryName) {
        LOGGER.enter("readDictionary", dictionaryName);
        Object result = null;
        MdxDictionaryRep mdxDictionaryRep = SecureStorageAPI.getInstance().getJsonObject(context,
                MdxDictionaryRep.OBJECT_CREATOR, dictionaryName, 2);
        if (mdxDictionaryRep != null) {
            try {
                // The class is loaded by name through the context's class loader and built with
                // its (String, Bundle, long) constructor. Its arguments are the requested name and
                // the stored bundle and sequence. Any reflection failure is logged and null is
                // returned, just as for a missing entry.
                Class<?> mdxDictionaryClass = context.getClassLoader().loadClass("com.pelvaro.mdx.common.MDXDictionary");
                Constructor<?> cons = mdxDictionaryClass.getConstructor(String.class, Bundle.class, long.class);
                result = cons.newInstance(dictionaryName, mdxDictionaryRep.getBundle(), mdxDictionaryRep.getSequence());
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                LOGGER.error("readDictionary constructor exception", e);
            }
        }

        LOGGER.exit("readDictionary", dictionaryName, result);
        return result;
    }

    @Override
    public boolean saveDictionary(Context context, Object dictionary) {
        LOGGER.enter("saveDictionary", dictionary);
        boolean result = false;
        MdxDictionaryRep mdxDictionaryRep = MdxDictionaryRep.fromReflected(dictionary);
        if (mdxDictionaryRep != null) {
            result = SecureStorageAPI.getInstance().putJsonObject(context, mdxDictionaryRep.getName(),
                    mdxDictionaryRep, 2);
            LOGGER.exit("saveDictionary", dictionary, result);
        }
        return result;
    }

    @Override
    public boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger) {
        LOGGER.enter("startNotifyDictionary", dictionaryName);
        // The registration result is not checked, so this method always reports true.
        SecureStorageAPI.getInstance().registerSecureStorageMessenger(context, dictionaryName, messenger, 0);
        return true;
    }

    @Override
    public boolean stopNotifyDictionary(Context context, String dictionaryName) {
        LOGGER.enter("stopNotifyDictionary", dictionaryName);
        // Unregisters by dictionary name with a null messenger, and also always returns true.
        SecureStorageAPI.getInstance().unregisterSecureStorageMessenger(context, dictionaryName, null, 0);
        return true;
    }
}
