package org.ralverio.isimsu;

import java.io.File;

/**
 * Data block containing everything needed to run an individual step:
 * program directory, working directory, and the dependent task responsible.
 */
public class ISIMStepParameters {
  /**
   * These package-private fields are filled by the constructor exactly as given. Nothing here
   * checks them for null.
   */
  File programDirectory;     ///< The directory where the program is installed.
  File workingDirectory;     ///< The directory where all the folders and files are within a given task are set.
  ISIMTask task;         ///< The dependent task we are trying to execute.
  
  /**
   * Constructor stores standard parameters.
   * @param programDir : The directory where the program is installed.
   * @param workingDir : The directory where current task output is stored.
   * @param currentTask : The current task being attempted.
   */
  ISIMStepParameters( File programDir, File workingDir, ISIMTask currentTask) {
    programDirectory = programDir;
    workingDirectory = workingDir;
    task = currentTask;
  }
}
