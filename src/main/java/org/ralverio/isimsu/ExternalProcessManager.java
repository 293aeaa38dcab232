package org.ralverio.isimsu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Runs a command in a directory, reading its standard output and error while it runs. By default
 * the thread ends when the program has exited; exception is then null for an exit status of 0,
 * and set when the program could not be started or exited with another status.
 */
public class ExternalProcessManager extends Thread {
    String[] command;
    File directory;
    Map<String, String> environment;
    LogDialog logDialog = null;
    /**
     * The default of 1 waits for the program to exit.
     */
    int waitForCompletion = 1;

    /**
     * Written by the reader threads and read by others; StringBuffer's methods are synchronized.
     */
    StringBuffer stdOut = new StringBuffer();
    StringBuffer stdErr = new StringBuffer();

    /**
     * Null when the program ran and exited with status 0.
     */
    public Exception exception = null;

    public ExternalProcessManager(String[] command, File directory) {
        this(command, directory, null);
    }

    /**
     * @param environment variables added to the inherited environment (null: none). An empty
     * value leaves the inherited variable as it is.
     */
    public ExternalProcessManager(String[] command, File directory, Map<String, String> environment) {
        this.command = command;
        this.directory = directory;
        this.environment = environment;
    }

    /**
     * 0: the thread ends once the program has started, and the program's output goes on being
     * read (and, with a log dialog, logged line by line). Any other value: wait for the program.
     */
    public void setWaitForCompletion(int waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    /**
     * When set, the command line and any failure are logged there.
     */
    public void setLogDialog(LogDialog logDialog) {
        this.logDialog = logDialog;
    }

    public String getStdOut() {
        return stdOut.toString();
    }

    public String getStdErr() {
        return stdErr.toString();
    }

    /**
     * @return "Windows", "Mac" or "Linux", from the os.name property.
     */
    public static String getOsType() {
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            return "Windows";
        }
        if (osName.startsWith("Mac")) {
            return "Mac";
        }
        // Any other name, including other Unix systems, is reported as "Linux".
        return "Linux";
    }

    public void run() {
        // Joined with spaces for the log only; arguments are passed to the program separately.
        log("Running command <" + String.join(" ", command) + "> in " + directory + "\n");
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(directory);
        if (environment != null) {
            for (Map.Entry<String, String> variable : environment.entrySet()) {
                if (variable.getValue() != null && variable.getValue().length() > 0) {
                    builder.environment().put(variable.getKey(), variable.getValue());
                }
            }
        }
        final Process process;
        try {
            // If the program cannot start, exception is set and no readers are started.
            process = builder.start();
        } catch (IOException exc) {
            fail(exc);
            return;
        }
        // In wait mode output is only buffered; line logging happens only when not waiting.
        boolean logLines = (waitForCompletion == 0);
        // Both streams are drained at once, so the program cannot stall on a full output pipe.
        Thread outReader = startReader(process.getInputStream(), stdOut, logLines);
        Thread errReader = startReader(process.getErrorStream(), stdErr, logLines);
        if (waitForCompletion == 0) {
            // Without waiting, exception stays null even if the program later exits with a failure
            // status.
            return;
        }
        try {
            int exitStatus = process.waitFor();
            // Joining the readers after the exit means the buffers hold all output once this
            // thread ends.
            outReader.join();
            errReader.join();
            if (exitStatus != 0) {
                // Only the program name is quoted, not its arguments.
                fail(new IOException("Command " + command[0] + " exited with status " + exitStatus));
            }
        } catch (InterruptedException exc) {
            // An interrupt while waiting ends the program and records the interruption as the
            // failure.
            process.destroy();
            fail(exc);
        }
    }

    private void fail(Exception exc) {
        exception = exc;
        log("Command failed: " + exc + "\n");
    }

    private void log(String message) {
        if (logDialog != null) {
            logDialog.append(message);
        }
    }

    private Thread startReader(final InputStream stream, final StringBuffer buffer, final boolean logLines) {
        Thread reader = new Thread() {
            public void run() {
                try {
                    // Reads with the platform's default charset.
                    BufferedReader lineReader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = lineReader.readLine()) != null) {
                        // Every line ends with '\n' whatever terminator the program used.
                        buffer.append(line).append('\n');
                        if (logLines) {
                            log(line + "\n");
                        }
                    }
                    lineReader.close();
                } catch (IOException exc) {
                    // A read error is recorded in the output buffer itself, so it shows in
                    // getStdOut or getStdErr.
                    buffer.append(exc).append('\n');
                }
            }
        };
        // Daemon readers do not keep the JVM alive after the program detaches.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }
}
