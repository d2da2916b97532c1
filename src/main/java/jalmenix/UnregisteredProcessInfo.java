/*
 * Holds a synchronized list of ProcessInfo entries for processes that have not yet registered.
 * SessionManagerMaster.closeIfIdle does nothing while the list is non-empty. registerProcess and
 * the callback-death path remove entries by stripped process name.
 */
package jalmenix;

import app.session2.ProcessInfo;
import app.session2.ProcessUtils;

import com.pelvaro.util.LogFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class UnregisteredProcessInfo {

    private final String logTag = "UnRegisteredProcessInfo";
    List processList;
    private final SessionManagerMaster owner;


    public UnregisteredProcessInfo(SessionManagerMaster sm) {
        processList = Collections.synchronizedList(new ArrayList());
        owner = sm;
    }

    public boolean isEmpty() {

        return (processList.size() == 0);
    }

    // Removes the pending entries that belong to the given process

    public void removeProcess(String processName) {

        // Stripping the name lets a suffixed process name match stored entries.
        processName = ProcessUtils.stripProcessSuffix(processName);

        // Holding the list's lock keeps the snapshot and the removals atomic with respect to other
        // users of the list.
        synchronized (processList) {
            LogFacade.logVerbose(logTag, "removeUnregisteredProcessInfo: " + processName);
            // Removal walks an array snapshot, so changing the list does not disturb the loop;
            // every matching entry is removed, duplicates included, and Objects.equals also
            // handles null names.
            Object[] processes = processList.toArray();
            for (int i = 0; i < processes.length; i++) {
                ProcessInfo info = (ProcessInfo) processes[i];
                if (Objects.equals(info.getProcessName(), processName)) {
                    processList.remove(info);
                }
            }
        }
    }
}
