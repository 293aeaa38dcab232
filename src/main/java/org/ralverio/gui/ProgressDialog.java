package org.ralverio.gui;

import java.util.Date;

/**
 * What a progress display offers a ProgressManager.
 */
public interface ProgressDialog {
    /**
     * Refreshes the display; called on the event thread while the process runs.
     */
    void updateState();

    /**
     * Polled after each refresh; true makes ProgressManager abort the process.
     */
    boolean isCancelled();

    void setCancelled(boolean cancelled);

    void setStartTime(Date date);

    void hide();
}
