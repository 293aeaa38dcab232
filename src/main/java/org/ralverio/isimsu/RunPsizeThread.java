/*
 * Runs the unpacked psize executable on a PQR file and waits for it to finish. It then scans its
 * standard output for the coarse grid size line. When such a line is found, the APBS parameters
 * get a cubic molecular grid whose side is the largest of the three reported dimensions. Both
 * output streams are copied into the parent frame's log.
 */
package org.ralverio.isimsu;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunPsizeThread extends JarDefinedExecutableThread {
	ISIMWrapper parentFrame;
	File pqrInputFile;
	APBSParameters apbsParameters;
	ISIMStepParameters stepParams;
	 public RunPsizeThread(ISIMStepParameters stepParams, APBSParameters apbsParameters, File pqrInputFile, ISIMWrapper parentFrame){
		 super();
		 this.pqrInputFile = pqrInputFile;
		 this.parentFrame = parentFrame;
		 this.apbsParameters = apbsParameters;
		 this.stepParams = stepParams;
	 }
	
	 @Override
	 public void run() {
		parentFrame.appendToLog("Running psize.py...\n");
		// With no PQR file the method returns after the first log line, leaving the task status
		// and grid length untouched.
		if (pqrInputFile == null || !pqrInputFile.exists()) {
			 return;
		}
		Vector<String> args;
		try {
			args = unpackExecutable("psize_dir", "psize_executable_name", stepParams.programDirectory);
		} catch (IOException ioe1) {
			reportFailure(ioe1);
			return;
		}
		
		
		String executablePath = args.elementAt(0);
		File executable = new File(stepParams.programDirectory, executablePath);
		// The absolute path is used only if the file exists in the program directory; otherwise
		// the unpacked name is passed as given.
		if (executable.exists()) {
			executablePath = executable.getAbsolutePath();
		}
		
		Vector<String> commandArgs = new Vector<String>();
		commandArgs.addElement(executablePath);
		for (int i=1; i<args.size(); i++) {
			commandArgs.addElement(args.elementAt(i));
		}
		// Final order is: executable, any further unpacked arguments, this memory-ceiling flag,
		// and last the PQR file name.
		commandArgs.addElement("--GMEMCEIL=2000");
		
		commandArgs.addElement(pqrInputFile.getName());
		String[] cmdArgs = commandArgs.toArray(new String[commandArgs.size()]);
		ExternalProcessManager epm = new ExternalProcessManager(cmdArgs, stepParams.workingDirectory);
		epm.setLogDialog(parentFrame.getLogDialog());
		epm.start();
		
		try {
			epm.join();

			String output = epm.getStdOut();

			parentFrame.appendToLog("\n\nNOTE: The recommended settings from\npsize are NOT necessarily exactly what will be used when\nrunning APBS.\n\n");
			parentFrame.appendToLog("\n\nPsize Standard Output:\n\n");
			parentFrame.appendToLog(output);
			parentFrame.appendToLog("\n\nPsize Standard Error:\n\n");
			parentFrame.appendToLog(epm.getStdErr());
			
			Pattern newLine = Pattern.compile("[\n\r\f\u0085\u2028\u2029]+");
			
			// look for the line that starts with " Coarse grid dims = "
			String[] outputLines = newLine.split(output);
			// A line such as " Coarse grid dims = 45.3 x 60.1 x 52.0 A" yields 45.3, 60.1 and
			// 52.0.
			Pattern dimPattern = Pattern.compile("^\\s*Coarse grid dims = ([0-9.]+) x ([0-9.]+) x ([0-9.]+) A\\s*$");
			
			for (int i=0; i<outputLines.length; i++) {
				Matcher dimMatcher = dimPattern.matcher(outputLines[i]);
				if (dimMatcher.find()) {
					double coarseGridX = Double.parseDouble(dimMatcher.group(1));
					double coarseGridY = Double.parseDouble(dimMatcher.group(2));
					double coarseGridZ = Double.parseDouble(dimMatcher.group(3));
					
					// We will use a cube of sides length max(x,y,z)
					double maxSide = Math.max(Math.max(coarseGridX, coarseGridY), coarseGridZ);
					// For the example line the grid becomes 60.1 on each side; if several lines
					// match, the last one wins, and with none the grid is unchanged.
					this.apbsParameters.setMolGridLength(maxSide, maxSide, maxSide);
				}
			}
			
			// Checked only after parsing, so a grid length read from partial output is kept even
			// when the process reports an exception.
			if (epm.exception != null) {
				reportFailure(epm.exception);		
			}	

		} catch (InterruptedException e1) {
			reportFailure(e1);		
		}

		
	}
	 
	/**
	 * Marks the thread failed and records the reason as the task's FAILED status.
	 */
	void reportFailure(Exception e) {
			e.printStackTrace();
			// The exception's message may be null, and it then becomes the FAILED status text
			// unchanged.
			this.setFailed(e.getMessage());
	}
	
	/**
	 * Set the "failed" flag to true, and update the task's status
	 * message with the supplied description of the failure reason.
	 *
	 */
	 public void setFailed(String message)
	 {
		 // Sets the inherited failed flag before publishing FAILED, so both reflect the failure.
		 super.setFailed();
		 stepParams.task.setStatus(DependentTask.FAILED, message);
	 }
}
