/*
 * Runs the ISIM simulation for one step on its own thread. It unpacks the ISIM executable, writes
 * an "isim.in" input file and one excess-potential table per ion into the step's working
 * directory, and then runs the executable on that input and waits for it. Afterwards it copies the
 * process streams and the isim.ERR and isim.LOG files into the wrapper's log. Task status moves to
 * ACTIVELY_UPDATING before the process starts, then to CURRENT_AND_COMPLETE (with the elapsed
 * time) or FAILED. A test run skips all of this.
 */
package org.ralverio.isimsu;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ralverio.gui.MonitoredProcess;

public class RunISIMThread extends JarDefinedExecutableThread implements MonitoredProcess {

	APBSParameters apbsParameters;
	ISIMStepParameters stepParameters;
	ISIMParameters isimParameters;
	ISIMWrapper isimWrapper;
	
	/**
	 * The ISIM and APBS parameter objects are read from the wrapper once, here, and reused by
	 * run() and createISIMInput.
	 */
	RunISIMThread(ISIMStepParameters stepParameters, ISIMWrapper isimWrapper) {
		this.stepParameters = stepParameters;
		this.isimWrapper = isimWrapper;
		this.isimParameters = this.isimWrapper.getIsimParameters();
		this.apbsParameters = this.isimWrapper.getApbsParameters();
	}

	@Override
	public void run() {

		// Cleared first, so even a test run or an early return leaves the wrapper marked as having
		// unsaved work.
		isimWrapper.workIsSaved = false;
		ISIMTask task = stepParameters.task;

		// FOR TESTING ONLY
		if (isimWrapper.isTestRun() > 0) {
			isimWrapper.appendToLog( "Skipping ISIM... test run\n" );
			// A test run marks the task complete with status text "Test" without writing files or
			// starting a process.
			task.setStatus(DependentTask.CURRENT_AND_COMPLETE, "Test");
			isimWrapper.appendToLog( "Short circuit ISIM executable...\n" );
			return;
		}		
		
		// If the task is actively running or is waiting to run, don't schedule it.
		if (task.isRunning()) {
			return;
		}
		
		// Unpack ISIM executable
		isimWrapper.appendToLog( "Unpacking ISIM executable...\n" );
		Vector<String> args;
		try {
			// Only element 0 of the unpacked argument list is used below, as the executable's file
			// name inside the program directory.
			args = unpackExecutable("dir_isim", "isim_executable_name", stepParameters.programDirectory);
		} catch (IOException ioe1) {
			reportFailure(ioe1, "error unpacking ISIM executable");
			return;
		}
		
		// Generate command string
		File isimExecutable = new File(stepParameters.programDirectory, args.elementAt(0));
		File isimWD = stepParameters.workingDirectory;
		
		// Create ISIM file 
		String fileDescription = "ISIM input file";
		File ISIMInputFile = new File(isimWD, "isim.in");
		// The full input text is built and logged before the task is marked ACTIVELY_UPDATING.
		String ISIMFileText = this.createISIMInput(apbsParameters);
		isimWrapper.appendToLog( fileDescription + ":\n");
		isimWrapper.appendToLog( "\n\n********************\n\n");
		isimWrapper.appendToLog( ISIMFileText );
		isimWrapper.appendToLog( "\n\n******************\n\n");
		task.setStatus(DependentTask.ACTIVELY_UPDATING, "Running ISIM...");
		try {
			BufferedWriter ISIMFileBW = new BufferedWriter(new FileWriter(ISIMInputFile));
			
			ISIMFileBW.write(ISIMFileText);
			ISIMFileBW.close();
		} catch (IOException e) {
			e.printStackTrace();
			// This failure path sets FAILED directly, so unlike reportFailure it writes no line to
			// the wrapper log.
			task.setStatus(DependentTask.FAILED, "I/O error creating ISIM input file");
			return;
		}
		// Create excess chemical potential files
		isimWrapper.appendToLog( "Creating ISIM excess potential files...\n" );
		// The range that owns the current ion condition; every condition in it becomes one row of
		// each excess file.
		SaltConditionRange range = apbsParameters.getIons().getParentRange();
		
		// Sorting a copy keeps the order of the shared condition object unchanged; the sorted
		// order sets both file order and header column order.
		List<IonConcentration> ionList = new Vector<IonConcentration>(apbsParameters.getIons());
		Collections.sort(ionList);
		for (IonConcentration curr : ionList) {
			// One file per ion, e.g. an ion id "NA" gives "NA_EXCESS" in the working directory.
			String fileName = curr.getIonId() + "_EXCESS";
			File excessFile = new File (stepParameters.workingDirectory, fileName);

			try {
				BufferedWriter excessFileBW = new BufferedWriter(new FileWriter(excessFile));
				
				// The header line is "#  ", each sorted ion id followed by eight spaces, then the
				// unit label.
				excessFileBW.write("#  ");
				for (IonConcentration ionItem : ionList) {
					excessFileBW.write(ionItem.getIonId());
					excessFileBW.write("        ");
				}
				excessFileBW.write("        kcal/mole" + "\n");

				// Conditions are ordered by SaltCondition.compareTo, which throws a
				// RuntimeException if two conditions hold different ion sets.
				List<SaltCondition> conditions = new Vector<SaltCondition>(range);
				Collections.sort(conditions);
				for (SaltCondition cond : conditions) {
					// Stays NaN, written as the text "NaN", when no ion in this condition has the
					// same species as curr.
					float excessPotential = Float.NaN;
					for (IonConcentration ion : cond) {
						// Matching is by species, not by id, so the excess value comes from the
						// condition's own ion object for that species.
						if (ion.getIonSpecies().equals(curr.getIonSpecies())) {
							excessPotential = ion.getExcessChemicalPotential();
						}
						// Concentrations are written in the condition's stored order, each
						// followed by spaces, and the excess potential ends the row.
						excessFileBW.write("  " + ion.getConcentration());
						excessFileBW.write("      ");
					}
					excessFileBW.write("  " + excessPotential + "\n");
				}
				excessFileBW.close();
			} catch (IOException e) {
				// The task is marked FAILED, and ISIM is not run on incomplete input.
				reportFailure(e, "error creating excess potential file " + fileName);
				return;
			}
			
		}
		
		// The input file is passed by name only, so ISIM must resolve it relative to isimWD, where
		// it was written.
		String[] commandArgs = {isimExecutable.getAbsolutePath(), ISIMInputFile.getName()};
		isimWrapper.appendToLog( "Running ISIM...\n" );
		ExternalProcessManager epm = new ExternalProcessManager(commandArgs, isimWD);
		
		// Whole seconds since the epoch; the elapsed time is therefore truncated to second
		// resolution.
		long startTime = new Date().getTime() / 1000;
		epm.start();
		
		try {
			epm.join();
			
			// A failure inside the process manager is reported with an empty message, which
			// becomes the FAILED status text.
			if (epm.exception != null) {
				reportFailure(epm.exception, "");
			} else {
				long endTime = new Date().getTime() / 1000;
				long diff = endTime - startTime;
				long diffMinutes = diff / 60;
				long diffS = diff % 60;
				long diffH = diffMinutes / 60;
				// Example: 3725 s gives diffMinutes 62, diffS 5, diffH 1, diffM 2.
				long diffM = diffMinutes % 60;
				
				NumberFormat nf = new DecimalFormat();
				// Exactly two integer digits are shown, so 3725 s prints "01:02:05"; with 125
				// hours only the low digits "25" remain.
				nf.setMinimumIntegerDigits(2);
				nf.setMaximumIntegerDigits(2);
				nf.setMaximumFractionDigits(0);
				String hString = nf.format(diffH);
				String mString = nf.format(diffM);
				String sString = nf.format(diffS);
				String durationString = hString + ":" + mString + ":" + sString;
				task.setStatus(DependentTask.CURRENT_AND_COMPLETE, durationString);
				isimWrapper.appendToLog( "ISIM Process succeeded.\n" );
			}
		} catch (InterruptedException e1) {
			reportFailure(e1, "ISIM process interrupted");
		}
		// Stream output is logged after success, failure or interruption alike.
		logProcessOutput(epm);
		
		// Check Err file
		String isimErrFile = "isim.ERR";
		// The file is read from the wrapper's working directory after the process ends; any
		// IOException goes through reportFailure and sets the task to FAILED.
		File isimErrFileIO = new File(isimWrapper.workingDirectory, isimErrFile);
		BufferedReader errFileBR;
		
		isimWrapper.appendToLog( "Contents of ISIM.Err file:\n" );
		try {
			errFileBR = new BufferedReader(new FileReader(isimErrFileIO));
			
			String currLine = errFileBR.readLine();
			while (currLine != null) {
				isimWrapper.appendToLog( currLine + "\n" );
				currLine = errFileBR.readLine();
			}
			errFileBR.close();
		} catch (IOException e) {
			reportFailure(e, "Problem reading ISIM Err file " + isimErrFileIO.getName());
		}
		
		
		// Check Log file
		String isimLogFile = "isim.LOG";
		// Handled like the error file: its lines are copied to the log, and a read failure marks
		// the task FAILED.
		File isimLogFileIO = new File(isimWrapper.workingDirectory, isimLogFile);
		BufferedReader logFileBR;
		
		isimWrapper.appendToLog( "Contents of ISIM.LOG file:\n" );
		try {
			logFileBR = new BufferedReader(new FileReader(isimLogFileIO));
			
			String currLine = logFileBR.readLine();
			while (currLine != null) {
				isimWrapper.appendToLog( currLine + "\n" );
				currLine = logFileBR.readLine();
			}
			logFileBR.close();
		} catch (IOException e) {
			reportFailure(e, "Problem reading ISIM log file " + isimLogFileIO.getName());
		}
	}
	/**
	 * Appends the captured standard error, then standard output, each between separator lines.
	 */
	private void logProcessOutput(ExternalProcessManager epm) {
		isimWrapper.appendToLog( "Standard error stream: \n\n");
		isimWrapper.appendToLog( "************************************ \n\n");
		isimWrapper.appendToLog( epm.getStdErr());
		isimWrapper.appendToLog( "\n\n************************************ \n\n");
		isimWrapper.appendToLog( "Standard output stream: \n\n");
		isimWrapper.appendToLog( "************************************ \n\n");
		isimWrapper.appendToLog( epm.getStdOut());
		isimWrapper.appendToLog( "\n\n************************************ \n\n");
	}
	
	
	/**
	 * Builds the five ISIM input blocks in order: general, technical, analysis, ions, and
	 * macromolecule. Fixed settings are literal text, and the rest come from the APBS and ISIM
	 * parameters.
	 */
	private String createISIMInput(APBSParameters apbsParameters) {
		String value;
		// Only file names are written, not paths, so both files must sit in the directory ISIM
		// runs in.
		String molFileName = apbsParameters.getPqrInputFile().getName();
		String potentialFileName = apbsParameters.getPotentialOutputFile().getName();

		// Grid lengths of 120, 96 and 150 give minLength 96 and a radius of 48.0.
		double minLength = Math.min(Math.min(apbsParameters.getGridLength()[0], apbsParameters.getGridLength()[1]), apbsParameters.getGridLength()[2]);
		
		
		// Radius is half of the smallest grid dimension.
		double radius = minLength / 2.0;
		// Equilibration 5000 plus total steps 20000 gives 26000, which is used for both
		// pair-correlation output and frequency.
		int expensiveComputationsFrequency = isimParameters.getEquilibrationStepCount()+isimParameters.getTotalMonteCarloSteps() + 1000;
		
		// Generate first block of code:
		value = "#GENERAL\n" + 
		"\n" + 		
		"FORM                          S\n" + 
		"RADIUS                       " + radius + "  \n" + 
		"LENGTH                        180.0   /*redundant, since 'S' is selected*/\n" +
		"TEMPERATURE                  " + apbsParameters.getTemperature()+ "\n" + 
		"MEDIUM_PERMITTIVITY          "+ apbsParameters.getSolventPermittivity() + "\n" +
		"GENERAL_MODE                  N\n" +
		"\n" + 
		"#ENDGENERAL\n" + 
		"\n";
		
		// Generate the second block of code from the ISIM parameters.
		value = value + "#TECHNICAL\n" + 
		"\n" + 
		"TOTAL_STEPS                   " + isimParameters.getTotalMonteCarloSteps() + "\n" + 
		"MINIMIZATION_STEPS            35\n" + 
		"CREATION_DESTRUCTION_CYCLES   10    \n" + 
		"SHUFFLING_STEPS               10\n" + 
		"SHUFFLING_MODE                N\n" + 
		"SO_MANY_ARE_SOME              40      /*redundant, since 'N' is selected*/\n" + 
		"MAXIMUM_DISPLACEMENT          2.0\n" + 
		"PARAMETRIZATION_MINIMUM       50\n" + 
		"RANDOM_SEED                   " + isimParameters.getRandomSeed() + "\n" + 
		"\n" + 
		"#ENDTECHNICAL\n" + 
		"\n";

		// Now for part three:
		value = value + "#ANALYSIS\n" + 
		"\n" + 
		"EQUILIBRATION_STEPS           " + isimParameters.getEquilibrationStepCount() + "\n" + 
		"GRID_RESOLUTION               100           \n" + 
		"COORDINATES_OUTPUT            " + isimParameters.getDefaultOutputFrequency() + "\n" + 
		"NUMBER_DENSITIES_OUTPUT       " + isimParameters.getDefaultOutputFrequency() + "\n" + 
		"CHARGE_DENSITY_OUTPUT         " + isimParameters.getDefaultOutputFrequency() + "\n" + 
		"POTENTIAL_OUTPUT              " + isimParameters.getDefaultOutputFrequency() + "\n" +
		"PAIR_CORRELATION_OUTPUT       " + expensiveComputationsFrequency + "\n" + 
		"POTENTIAL_FREQUENCY           " + isimParameters.getPotentialFrequency() + "\n" + 
		"PAIR_CORRELATION_FREQUENCY    " + expensiveComputationsFrequency + "\n" + 
		"PAIR_CORRELATION_RESOLUTION   0.3\n" + 
		"PAIR_CORRELATION_SHELLS       5\n" +  
		"\n" + 
		"#ENDANALYSIS\n" + 
		"\n";
	
		// Include the #IONS block with the salt conditions data:
		value = value + "#IONS\n" + 
		"\n" + 
		apbsParameters.getIons().toInputText() +  
		"\n" + 
		"#ENDIONS\n" + 
		"\n";
	
		// Finish up with the #MACROMOLECULE block, including the name of the molecule input file:
		value = value + "#MACROMOLECULE\n" + 
		"\n" + 
		"TYPE_ID                               P    \n" + 
		"STERIC_MODE                           S    \n" + 
		"BORN_ION_CHARGE                       30.0                /*redundant, since 'P' is selected*/\n" +
		"BORN_ION_RADIUS                       10.0                /*redundant, since 'P' is selected*/\n" +
		"PQR_FILENAME                          " + molFileName + "\n" + 
		"PQR_DX_POTENTIAL_FILENAME             " + potentialFileName + "\n" +  
		"PQR_GRID_RESOLUTION                   60\n" + 
		"PQR_OUTSIDE_MESH_MODE                 1\n" + 
		"\n" + 
		"#ENDMACROMOLECULE\n" + 
		"\n";
		// The ions block comes from the current condition's toInputText, so its ion lines follow
		// that class's sorted order.
		return value;
	}	

	/**
	 * Records a failure three ways: a stack trace, the task's FAILED status carrying the message,
	 * and a prefixed log line.
	 */
	void reportFailure(Exception e, String message) {
		e.printStackTrace();
		stepParameters.task.setStatus(DependentTask.FAILED, message);

		isimWrapper.appendToLog( "ISIM process failed: " + message + "\n");
	}

}
