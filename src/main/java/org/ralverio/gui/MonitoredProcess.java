package org.ralverio.gui;

/**
 * A process whose progress and outcome a ProgressManager can follow, and which it can abort.
 */
public interface MonitoredProcess {
    int getMinimum();

    int getMaximum();

    int getProgress();

    boolean isFailed();

    boolean isSuccessful();

    /**
     * ProgressManager calls this on every refresh while its display reports cancellation, so it
     * may be called repeatedly.
     */
    void abort();
}
