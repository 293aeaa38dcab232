package org.ralverio.isimsu;

/**
 * A thread that runs an external program.
 */
public class ExternalProcessThread extends Thread {
}
