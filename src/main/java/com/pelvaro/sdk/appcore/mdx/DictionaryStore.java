package com.pelvaro.sdk.appcore.mdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.dispatch.SdkDictionary;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

/**
 * The dictionaries of the apps of one MDX security group: each dictionary is kept in secure
 * storage under its name within the group, as SdkDictionary keeps an app's own.
 */
final class DictionaryStore {
    private static final int MODE = 2;

    private DictionaryStore() {
    }

    private static String key(String name, String securityGroup) {
        return securityGroup == null ? name : securityGroup + "/" + name;
    }

    private static SdkDictionary group(final String securityGroup) {
        return new SdkDictionary() {
            @Override
            public boolean deleteDictionary(Context context, String name) {
                return super.deleteDictionary(context, key(name, securityGroup));
            }

            @Override
            public Object readDictionary(Context context, String name) {
                return super.readDictionary(context, key(name, securityGroup));
            }
        };
    }

    static boolean deleteDictionary(Context context, String name, String securityGroup) {
        return group(securityGroup).deleteDictionary(context, name);
    }

    static Object readDictionary(Context context, String name, String securityGroup) {
        return group(securityGroup).readDictionary(context, name);
    }

    static boolean saveDictionary(Context context, Object dictionary, String securityGroup) {
        MdxDictionaryRep rep = MdxDictionaryRep.fromReflected(dictionary);
        return rep != null && SecureStorageAPI.getInstance().putJsonObject(context, key(rep.getName(), securityGroup), rep, MODE);
    }

    /** Saves the edited dictionary; the stored one is replaced whole. */
    static boolean editDictionary(Context context, Object dictionary, String securityGroup) {
        return saveDictionary(context, dictionary, securityGroup);
    }

    /** The dictionary's values, null when the group has no such dictionary. */
    static Bundle getDictionaryBundle(Context context, String name, String securityGroup) {
        MdxDictionaryRep rep = SecureStorageAPI.getInstance().getJsonObject(context, MdxDictionaryRep.OBJECT_CREATOR, key(name, securityGroup), MODE);
        return rep == null ? null : rep.getBundle();
    }

    /** Tells the messenger when the dictionary changes; packageName null is this app. */
    static boolean startNotifyDictionary(Context context, String packageName, String name, String securityGroup, Messenger messenger) {
        SecureStorageAPI.getInstance().registerSecureStorageMessenger(context, key(name, securityGroup), messenger, 0);
        return true;
    }

    static boolean stopNotifyDictionary(Context context, String packageName, String name, String securityGroup) {
        SecureStorageAPI.getInstance().unregisterSecureStorageMessenger(context, key(name, securityGroup), null, 0);
        return true;
    }
}
