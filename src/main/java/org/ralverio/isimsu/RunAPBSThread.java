/*
 * Runs the APBS solver on a worker thread, unless the wrapper reports a test run or the task is
 * already running. It unpacks the executable into the program directory, writes an input file
 * built from the APBS parameters into the working directory, and runs the process there. It waits
 * for the process to end, then records the elapsed time as the task's completion status or marks
 * the task FAILED. The step parameters supply the task and both directories that every stage
 * shares.
 */
package org.ralverio.isimsu;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.ralverio.gui.MonitoredProcess;

public class RunAPBSThread
    extends JarDefinedExecutableThread implements MonitoredProcess {

  ISIMWrapper isimWrapper;
  APBSParameters apbsParameters;
  ISIMStepParameters stepParameters;

  /**
  * Constructor
  *
  */

  RunAPBSThread(ISIMStepParameters stepParameters,
                APBSParameters apbsParameters,
                ISIMWrapper isimWrapper) {

    this.stepParameters = stepParameters; // for working dir, etc...
    this.apbsParameters = apbsParameters;
    this.isimWrapper = isimWrapper; // for log, etc...

  }

  public void run() {

	// Set before any early return, so a test run or an already running task also marks the work
	// unsaved.
	isimWrapper.workIsSaved = false;
    isimWrapper.appendToLog("Starting APBS task...\n");
    ISIMTask task = stepParameters.task;

    // check for testing
    if (isimWrapper.isTestRun() > 0) {
      // A test run moves the task through ACTIVELY_UPDATING to CURRENT_AND_COMPLETE with the
      // message "Test", without unpacking or starting anything.
      isimWrapper.appendToLog("Skipping APBS... test run\n");
      task.setStatus(DependentTask.ACTIVELY_UPDATING,"Computing macromolecule potential...");
      task.setStatus(DependentTask.CURRENT_AND_COMPLETE,"Test");
      isimWrapper.appendToLog("Short circuit APBS executable...\n");
      return;
    } else {

      // Returns at once, leaving the status and log untouched, so a second run is not started on a
      // task that is already running.
      if (task.isRunning()) {
        return;
      }
      isimWrapper.appendToLog("Unpacking APBS executable...\n");

      Vector apbsCommand;
      try {

        // Only the vector's first element is used: it is resolved against the program directory.
        // Any further elements are not passed to APBS.
        apbsCommand = this.unpackExecutable("dir_apbs",
                                            "apbs_executable_name",
                                            stepParameters.programDirectory);

      }
      catch (IOException ioe) {
        reportFailure(ioe, "error unpacking APBS executable");
        return;
      }
      //note that vectors are 0-based
      File apbsFile = new File(stepParameters.programDirectory,
                               (String) apbsCommand.elementAt(0));
      isimWrapper.appendToLog("Creating APBS input file...\n");
      File workDir = stepParameters.workingDirectory;
      // The input file name is fixed, so each run overwrites the previous input in the same
      // working directory.
      File iFile = new File(workDir, "apbs_molecule.in");

      String inputText = createAPBSInput();
      isimWrapper.appendToLog("APBS input file:\n");
      isimWrapper.appendToLog("\n\n********************\n\n");
      isimWrapper.appendToLog(inputText);
      isimWrapper.appendToLog("\n\n******************\n\n");

      task.setStatus(DependentTask.ACTIVELY_UPDATING,
                     "Computing macromolecule potential...");

      // The writer is declared outside the try so the catch can close it if writing fails. On
      // success, closing the BufferedWriter closes it too.
      FileWriter w = null;
      try {
        w = new FileWriter(iFile);
        BufferedWriter bw = new BufferedWriter(w);
        bw.write(inputText);
        bw.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
        try { if (w != null) w.close(); } catch (IOException closeEx) { }
        task.setStatus(DependentTask.FAILED, "I/O error on APBS input file");
        return;
      }

      String apbsExecutable = apbsFile.getAbsolutePath();
      // Only the bare name is passed, since the manager is given workDir, where the file was
      // written.
      String inputFileName = iFile.getName();

      isimWrapper.appendToLog("Running APBS...\n");

      String[] apbsArgs = new String[] {
          apbsExecutable, inputFileName};

      ExternalProcessManager manager = new ExternalProcessManager(apbsArgs,
          workDir);

      Date dateobj = new Date();
      // Times are truncated to whole seconds, so the elapsed time can be off by up to one second.
      long apbsStartTime = dateobj.getTime() / 1000; //start time in seconds

      manager.start(); //NOT within main event

      try {
        manager.join(); //NOT within main event thread

        // On this path the message is empty, and the process streams are not written to the log.
        if (manager.exception != null) {
          reportFailure(manager.exception, "");
        }
        else {
          dateobj = new Date();
          long apbsEndTime = dateobj.getTime() / 1000; //seconds
          long elapsedTime = apbsEndTime - apbsStartTime; //seconds

          // Worked example: 3725 s gives minutes 62 and seconds 5, then hours 1 and minutes 2,
          // printed as "01:02:05".
          long minutes = elapsedTime / 60;
          long seconds = elapsedTime % 60;
          long hours = minutes / 60;
          minutes = minutes % 60;

          // Each field is padded to two digits, with no fraction shown.
          NumberFormat nf = new DecimalFormat();
          nf.setMinimumIntegerDigits(2);
          nf.setMaximumIntegerDigits(2);
          nf.setMaximumFractionDigits(0);

          String etime = nf.format(hours) + ":" + nf.format(minutes) + ":" +
              nf.format(seconds);

          // The elapsed time string becomes the completed task's status message.
          task.setStatus(DependentTask.CURRENT_AND_COMPLETE, etime);
          logProcessOutput(manager);
          isimWrapper.appendToLog("APBS process completed successfully\n");
        }
      }
      catch (InterruptedException ex) {
        // On interrupt, whatever output the manager holds is logged before the task is marked
        // failed.
        logProcessOutput(manager);
        reportFailure(ex, "process interrupted");
        return;
      }
    }
  }

  private void logProcessOutput(ExternalProcessManager manager) {
    isimWrapper.appendToLog("Standard error stream: \n\n");
    isimWrapper.appendToLog("************************************ \n\n");
    isimWrapper.appendToLog(manager.getStdErr());
    isimWrapper.appendToLog("\n\n************************************ \n\n");
    isimWrapper.appendToLog("Standard output stream: \n\n");
    isimWrapper.appendToLog("************************************ \n\n");
    isimWrapper.appendToLog(manager.getStdOut());
    isimWrapper.appendToLog("\n\n************************************ \n\n");

  }

  /**
   * Builds the APBS input text from the parameters. Only file names, not paths, are written,
   * matching the working directory the process runs in. A trailing ".dx" is removed from the
   * output name given to the write statement.
   */
  String createAPBSInput() {
    String pqrFileName = apbsParameters.getPqrInputFile().getName();
    String outputFileName = apbsParameters.getPotentialOutputFile().getName().
        replaceAll("\\.dx$", "");

    // Up to three decimals, with no trailing zeros: 298.15 gives "298.15", 2.0 gives "2", and
    // 0.12345 gives "0.123". The decimal point is APBS's, whatever the user's locale.
    DecimalFormat nf4 = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));

    // The dimension and grid length arrays must each hold at least three entries, read as x, y, z.
    int[] apbsDimension = apbsParameters.getDimension();
    int nx = apbsDimension[0];
    int ny = apbsDimension[1];
    int nz = apbsDimension[2];
    String glenx = nf4.format(apbsParameters.getGridLength()[0]);
    String gleny = nf4.format(apbsParameters.getGridLength()[1]);
    String glenz = nf4.format(apbsParameters.getGridLength()[2]);
    String pdie = nf4.format(apbsParameters.getMoleculePermittivity());
    String sdie = nf4.format(apbsParameters.getSolventPermittivity());
    String temp = nf4.format(apbsParameters.getTemperature());

    // Apart from the file names, dimensions, grid lengths, permittivities and temperature, every
    // setting is fixed here, including both ion species at zero concentration.
    String apbsInput =
      "read \n" +
      "    mol pqr " + pqrFileName + "\n" +
      "end\n" + "\n" + "elec\n" +
      "    mg-manual\n" +
      "    dime  " + nx + " " + ny + " " + nz + "\n" +
      "    nlev 4\n" +
      "    glen " + glenx + " " + gleny + " " + glenz + "\n" +
      "    gcent mol 1\n" +
      "    mol 1\n" +
      "    npbe\n" +
      "    bcfl sdh\n" +
      "    ion  1 0.000 2.0   # Zero ionic strength for initial run\n" +
      "    ion -1 0.000 2.0\n" +
      "    pdie " + pdie + "\n" +
      "    sdie " + sdie + "\n" +
      "    srfm smol\n" +
      "    chgm spl2\n" +
      "    srad 1.4\n" +
      "    swin 0.3\n" +
      "    temp " + temp + "\n" +
      "    gamma 0.105\n" +
      "    calcenergy no\n" +
      "    calcforce no\n" +
      "    write pot dx " + outputFileName + "\n" + "end\n" +
      "\n" + "quit\n";
    return apbsInput;
  }

  /**
   * The message goes both to the task's FAILED status and to the log. An empty message leaves the
   * log line ending after "failed: ".
   */
  void reportFailure(Exception e, String message) {
    e.printStackTrace();
    stepParameters.task.setStatus(DependentTask.FAILED, message);
    isimWrapper.appendToLog("APBS process failed: " + message + "\n");

  }
}
