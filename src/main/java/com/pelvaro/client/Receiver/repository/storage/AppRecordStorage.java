/*
 * Declares string-keyed app records: insert with four extra fields, list the raw records, and
 * update one value, with each write returning an int.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.List;

public interface AppRecordStorage {
    int insertApp(String key, String first, String second, String third, String fourth);

    List listApps(String key);

    int updateApp(String key, String value);
}
