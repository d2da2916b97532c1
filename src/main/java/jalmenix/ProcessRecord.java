/*
 * Holds a process name, an owner object and a list of sessions, with a counter that starts from
 * SessionManager.getSessionType().
 */
package jalmenix;

import com.pelvaro.client.sessionmanager.SessionManager;

import java.util.ArrayList;

public class ProcessRecord {

    ArrayList sessions = new ArrayList();
    private int nextId = SessionManager.getSessionType();
    private String processName;
    private Object owner;


    public ProcessRecord(String name, Object owner){
        processName = name;
        this.owner = owner;
    }



    /**
     * Swaps in a new list, so anyone holding the old list keeps its contents.
     */
    public void clearSessions(){ sessions = new ArrayList(); }



}
