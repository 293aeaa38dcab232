/*
 * Adds no members and inherits all its status handling from DependentTask.
 */
package org.ralverio.isimsu;

public class ISIMTask extends DependentTask {
}
