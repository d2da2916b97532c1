/*
 * Declares a runner that takes a Task callback and returns an Object result; Task exposes one
 * execute method.
 */
package app.task;

public interface TaskRunner {
    
    public interface Task {
        
        Object execute();
    }

    Object run(Task task);
}
