/*
 * Launches PyMOL as a separate process to display results for a step. It unpacks the PyMOL
 * argument resources and locates the PyMOL executable and its environment paths through
 * GetPymolLocation. It then builds a command line and environment that differ for MacPyMOL on Mac.
 * The process is started but not waited for, so run() returns while PyMOL may still be open.
 */
package org.ralverio.isimsu;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.ralverio.gui.MonitoredProcess;

public class RunPymolThread extends JarDefinedExecutableThread implements MonitoredProcess {

	ISIMWrapper isimWrapper;
	APBSParameters apbsParameters;	
	ISIMStepParameters stepParameters;

	int displayFileType;
	
	RunPymolThread(ISIMStepParameters stepParameters, APBSParameters apbsParameters, ISIMWrapper isimWrapper) {
		this.stepParameters = stepParameters;
		this.apbsParameters = apbsParameters;
		this.isimWrapper = isimWrapper;

	}
	
	@Override
	public void run() {
		String msgPrefix = "RunPymolThread ";
		isimWrapper.appendToLog(msgPrefix +	"Starting Pymol task...\n");

		// Returns without any log line if the task is already running.
		if (this.stepParameters.task.isRunning()) {
			return;
		}
		
		Vector<String> pymolArgs = new Vector<String>();
		Vector<String> args;
		// Unpack executable
		String packageDirectoryName = "dir_pymol";
		String resourceName = "pymol_arguments";
		isimWrapper.appendToLog(msgPrefix + "Unpacking Pymol executable from \n" + 
				"   <"+ packageDirectoryName + "/" + resourceName +"> to\n" + 
				"    <" + this.stepParameters.programDirectory + ">\n");
		
		try {
			args = unpackExecutable(packageDirectoryName , resourceName, this.stepParameters.programDirectory);
		} catch (IOException ioe1) {			
			reportFailure(ioe1, "error unpacking Pymol executable");
			return;
		}
		
		isimWrapper.appendToLog(msgPrefix + " Unpacked Pymol executable.");
		
		String osname = ExternalProcessManager.getOsType();
		isimWrapper.appendToLog(msgPrefix + " Osname=" + osname + "\n");

		GetPymolLocation gpl = new GetPymolLocation(this.isimWrapper, this.isimWrapper.getLogDialog());
		// With no executable path found, only a log line is written; the task status is not
		// changed.
		String path = gpl.getPathToPymolExecutable(osname);
		if (path == null) {
			isimWrapper.appendToLog(msgPrefix + "Pymol path unavailable.");
			return;
		}
		String pymolPath = gpl.getPymolEnvironmentPath(path, osname);
		String pythonPath = gpl.getPythonEnvironmentPath(path, osname);

		isimWrapper.appendToLog(msgPrefix + "Pymol executable   path=<" + path + ">\n");
		isimWrapper.appendToLog(msgPrefix + "Pymol environment  path=<" + pymolPath + ">\n");
		isimWrapper.appendToLog(msgPrefix + "Python environment path=<" + pythonPath + ">\n");
		
		pymolArgs.addElement(path);
		
		// Pattern.matches needs the whole path to match, so the path must end in "MacPyMOL"; the
		// same test later chooses the environment.
		if (osname.compareToIgnoreCase("Mac") == 0 && Pattern.matches(".*MacPyMOL$", path)) {
			// MacPyMOL gets the -iFmq flags
			pymolArgs.addElement("-iFmq");
		} else {
			pymolArgs.addElement("-iFq");
		}

		File pymolWD = this.stepParameters.workingDirectory;
		
		// Element 0 of the unpacked list is skipped because the located path above replaces it.
		for (int i=1; i<args.size(); i++) {
			pymolArgs.addElement(args.elementAt(i));
		}
		
		int n = pymolArgs.size();
		isimWrapper.appendToLog(msgPrefix + "No. arguments=" + n + "\n");
		
		String[] commandArgs = pymolArgs.toArray(new String[pymolArgs.size()]);
		// Index 2 is the first unpacked argument after the flag, e.g. "view.pml" becomes "<working
		// dir>/view.pml"; the unpacked list must therefore hold at least two entries.
		commandArgs[2] = pymolWD.getAbsolutePath() + File.separator + commandArgs[2];
		
		
		String logMessage = "\nIssuing Pymol command=<";
		for (int i=0; i<commandArgs.length; i++) {
			logMessage +=  " " + commandArgs[i];
		}
		logMessage += ">\n";
		isimWrapper.appendToLog(logMessage);
		
		
		Map<String,String> pymolEnvironment = new HashMap<String,String>();
		String details = "";

		// MacPyMOL gets the working directory as CWD and PWD; every other launch gets a fixed
		// display plus the located PyMOL and Python home paths.
		if (osname.compareToIgnoreCase("Mac") == 0 && Pattern.matches(".*MacPyMOL$", path)) {
			// Set some environment variables
			details += "Setting environment variables CWD and PWD";
			pymolEnvironment.put("CWD", this.stepParameters.workingDirectory.getAbsolutePath());
			pymolEnvironment.put("PWD", this.stepParameters.workingDirectory.getAbsolutePath());
		} else { 			
			pymolEnvironment.put("DISPLAY",	":0.0");
			pymolEnvironment.put("PYMOL_PATH", pymolPath);
			pymolEnvironment.put("PYTHONHOME", pythonPath);

			details += "Setting environment variables DISPLAY, PYMOL_PATH, PYTHONHOME";
		}
		isimWrapper.appendToLog(details);

		ExternalProcessManager epm = new ExternalProcessManager(commandArgs, pymolWD, pymolEnvironment);
		epm.setLogDialog(this.isimWrapper.getLogDialog());
		// Unlike the ISIM and psize threads, there is no join here, and the task status is never
		// set to complete.
		epm.setWaitForCompletion(0);
		epm.start();
	}

	
	/**
	 * Records a failure through a stack trace, a FAILED task status with the message, and a
	 * prefixed log line.
	 */
	void reportFailure(Exception e, String message) {
		e.printStackTrace();
		stepParameters.task.setStatus(DependentTask.FAILED, message);
				
		isimWrapper.appendToLog("Pymol process failed: " + message + "\n");
	}	
	
}
