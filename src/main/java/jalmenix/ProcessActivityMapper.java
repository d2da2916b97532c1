/*
 * Maps session process names, with their suffix stripped, to ProcessRecord entries in a static map
 * shared by every instance. refreshActiveProcess has SessionManagerUtil fill that map and then
 * picks an active process name, falling back to any key. isSessionProcess tests a name against the
 * map's keys, and onProcessClosed empties the sessions of the matching record.
 */
package jalmenix;

import app.session2.ProcessUtils;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.util.LogFacade;

import servicehelper.SessionManagerUtil;

import java.util.concurrent.ConcurrentHashMap;

public class ProcessActivityMapper {
	private static String logTag = "ProcessActivityMapper";
	/**
	 * Static and concurrent, so instances and threads share one view;
	 * SessionManagerMaster.hasLiveProcess reads it through isSessionProcess.
	 */
	private static ConcurrentHashMap<String, ProcessRecord> sessionProcesses = new ConcurrentHashMap<String, ProcessRecord>();
	String activeProcess = null;


	/**
	 * A null name gives false; other names are stripped first, so a suffixed name matches its base
	 * key.
	 */
	public static boolean isSessionProcess(String processName) {
		boolean isSessionProcess = false;

		if (processName != null) {
			String strippedName = ProcessUtils.stripProcessSuffix(processName);
			if (sessionProcesses.get(strippedName) != null) {
				isSessionProcess = true;
			}
		}

		LogFacade.logVerbose(logTag, "Process" + processName + " isSessionProcess:" + isSessionProcess);

		return isSessionProcess;
	}

	public void refreshActiveProcess() {
		SessionManager smInstance = SessionManager.getInstance();

		SessionManagerUtil.registerSessionProcesses(smInstance, sessionProcesses);

		activeProcess = SessionManagerUtil.getSessionProcessName(smInstance);

		/* Fall back to the first process in the list. */
		if (activeProcess == null && sessionProcesses.size() > 0) {
			// ConcurrentHashMap gives no defined iteration order, so the first key is whichever
			// one the key set yields first.
			Object[] keys = sessionProcesses.keySet().toArray();
			activeProcess = (String) keys[0];
		}

	}

	/**
	 * The record stays in the map, so isSessionProcess keeps returning true for this name
	 * afterwards.
	 */
	public void onProcessClosed(String processName) {

		LogFacade.logVerbose(logTag, "onProcessClosed: " + processName);

		processName = ProcessUtils.stripProcessSuffix(processName);
		if ((processName != null) && sessionProcesses.containsKey(processName)) {
			ProcessRecord activity = sessionProcesses.get(processName);
			LogFacade.logVerbose(logTag, "onProcessClosed: reseting Process ");
			activity.clearSessions();
		}
	}

}
