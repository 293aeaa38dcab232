package org.ralverio.isimsu;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * A step of the work whose status its observers follow. A task also observes its
 * prerequisites: when one of them changes, a task that is not running waits while any
 * prerequisite is incomplete, and is otherwise ready for update, so a complete result goes out of
 * date when an input changes.
 */
public class DependentTask extends Observable implements Observer {
    public static final int STATUS_UNKNOWN = 0;
    public static final int WAITING_FOR_PREREQUISITES = 1;
    public static final int READY_FOR_UPDATE = 2;
    public static final int ACTIVELY_UPDATING = 3;
    public static final int CURRENT_AND_COMPLETE = 4;
    public static final int FAILED = 5;

    private int status = STATUS_UNKNOWN;
    private String statusDescription = "";
    private List<DependentTask> prerequisites = new Vector<DependentTask>();

    /**
     * Stores the status and its description and tells the observers.
     */
    public void setStatus(int status, String statusDescription) {
        // Observers are notified outside the lock, so they run without holding this task's
        // monitor.
        synchronized (this) {
            this.status = status;
            this.statusDescription = statusDescription;
        }
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        // Observers run on the calling thread, even when the status is unchanged. A dependent's
        // own setStatus then notifies its dependents in turn.
        notifyObservers();
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized String getStatusDescription() {
        return statusDescription;
    }

    public boolean isRunning() {
        return getStatus() == ACTIVELY_UPDATING;
    }

    public void addPrerequisite(DependentTask prerequisite) {
        // Observable ignores a repeated observer, but a repeated prerequisite is stored twice in
        // the list.
        prerequisites.add(prerequisite);
        prerequisite.addObserver(this);
    }

    /**
     * A prerequisite has changed.
     */
    public void update(Observable observable, Object argument) {
        // A running task ignores input changes until its own status changes.
        if (isRunning()) {
            return;
        }
        // With no prerequisites, any update makes the task ready.
        for (DependentTask prerequisite : prerequisites) {
            if (prerequisite.getStatus() != CURRENT_AND_COMPLETE) {
                setStatus(WAITING_FOR_PREREQUISITES, "");
                return;
            }
        }
        // This also moves a complete task back to ready.
        setStatus(READY_FOR_UPDATE, "");
    }
}
