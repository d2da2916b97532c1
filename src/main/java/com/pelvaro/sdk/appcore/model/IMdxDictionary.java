package com.pelvaro.sdk.appcore.model;

import android.content.Context;
import android.os.Messenger;

/**
 * The MDX dictionaries (named, versioned bundles shared between managed apps) as a MAM client
 * keeps them; the dictionary objects are the app's com.pelvaro.mdx.common.MDXDictionary.
 */
public interface IMdxDictionary {
    boolean deleteDictionary(Context context, String dictionaryName);

    boolean editDictionary(Context context, Object dictionary);

    Object readDictionary(Context context, String dictionaryName);

    boolean saveDictionary(Context context, Object dictionary);

    boolean startNotifyDictionary(Context context, String dictionaryName, Messenger messenger);

    boolean stopNotifyDictionary(Context context, String dictionaryName);
}
