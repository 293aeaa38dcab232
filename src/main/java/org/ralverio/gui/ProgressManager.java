package org.ralverio.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Follows a running process thread: refreshes its progress display on the event thread every
 * quarter second while the thread is alive, aborts the process when the display is cancelled, and
 * hides the display when the thread has ended.
 */
public class ProgressManager extends Thread {
    /**
     * Four display refreshes per second while the process runs.
     */
    static final long UPDATE_INTERVAL_MILLIS = 250;

    private Thread processThread;
    private MonitoredProcess process;
    private ProgressDialog progressDialog;

    /**
     * @param process a MonitoredProcess that is also the Thread doing the work.
     * @param progressDialog the display to drive.
     */
    public ProgressManager(MonitoredProcess process, ProgressDialog progressDialog) {
        this.process = process;
        // The process must also be a Thread; anything else throws ClassCastException here.
        this.processThread = (Thread) process;
        this.progressDialog = progressDialog;
    }

    /**
     * Shows the message in a small dialog of its own over the frame while the process runs.
     */
    public ProgressManager(MonitoredProcess process, Frame frame, String message) {
        this(process, new MessageProgressDialog(frame, message));
    }

    public void run() {
        progressDialog.setStartTime(new Date());
        // If the process thread has not been started yet, the loop never runs and the display is
        // hidden at once.
        while (processThread.isAlive()) {
            try {
                // invokeAndWait throws if called on the event thread, so this manager has to run
                // as its own started thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        progressDialog.updateState();
                    }
                });
            } catch (InterruptedException exc) {
                // Interruption ends monitoring and the display is still hidden, but the process is
                // not aborted.
                break;
            } catch (InvocationTargetException exc) {
                // A failing refresh is printed, and monitoring goes on.
                exc.printStackTrace();
            }
            if (progressDialog.isCancelled()) {
                process.abort();
            }
            try {
                // Returns as soon as the process thread ends, so the display is hidden without
                // waiting out the full interval.
                processThread.join(UPDATE_INTERVAL_MILLIS);
            } catch (InterruptedException exc) {
                break;
            }
        }
        // Hiding touches Swing, so it is queued on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressDialog.hide();
            }
        });
    }

    /**
     * A minimal progress display: the message and a Cancel button in a dialog over the frame.
     */
    static class MessageProgressDialog extends JDialog implements ProgressDialog, ActionListener {
        static final long serialVersionUID = 1L;

        private boolean cancelled = false;

        MessageProgressDialog(Frame frame, String message) {
            super(frame, "Working...");
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(new JLabel(message.trim()), BorderLayout.CENTER);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(this);
            panel.add(cancelButton, BorderLayout.SOUTH);
            getContentPane().add(panel);
            pack();
            setLocationRelativeTo(frame);
        }

        public void updateState() {
            // The dialog first appears on the first refresh, not when it is constructed.
            if (!isVisible()) {
                setVisible(true);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setStartTime(Date date) {
        }

        public void hide() {
            setVisible(false);
            dispose();
        }

        public void actionPerformed(ActionEvent event) {
            // Only raises the flag. The dialog stays open until the process thread ends.
            cancelled = true;
        }
    }
}
