package org.ralverio.isimsu;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * The run method of this class will run on a separate thread.
 * It runs the pdb2pqr executable and sets the result if a pqr file is produced
 * 
 *
 */
public class PDBToPQRThread extends JarDefinedExecutableThread
{
    ISIMStepParameters stepParams;
    File pdbFile;
    APBSParameters apbsParams;
    ISIMWrapper parentFrame;

    PDBToPQRThread(ISIMStepParameters stepParams,
                   APBSParameters apbsParams,
                   File pdbFile,
                   ISIMWrapper parent)
    {
        super();
        this.stepParams = stepParams;// shared step parameters
        this.pdbFile = pdbFile;
        this.apbsParams = apbsParams;
        this.parentFrame = parent;
    }

    public void run()
    {
        parentFrame.appendToLog("Running pdb2pqr...\n");
        // Starting a run marks the session as having unsaved work, even if the run then fails.
        parentFrame.workIsSaved = false;
        // A null or missing input fails here, before anything is unpacked.
        if (pdbFile == null || !pdbFile.exists())
        {
            reportFailure(new Exception("PDB file cannot be opened"));
            return;
        }
        
        // get the pdb2pqr executable from the package 
        Vector pdb2pqrCommand;
        try
        {
            pdb2pqrCommand = unpackExecutable("pdb2pqr",
                                              "pdb2pqr_executable_name",
                                              stepParams.programDirectory);
        }catch (IOException ex){
            reportFailure(ex);
            return;
        }

        // setting up the pdb2pqr command
        String executable = (String) pdb2pqrCommand.elementAt(0);
        // if the first element names a file that exists in the program directory,
        // use its absolute path as the executable
        File pdb2pqrFile = new File(stepParams.programDirectory, executable);
        // Only a name that exists under the program directory becomes an absolute path; otherwise
        // the first element is passed on unchanged.
        if (pdb2pqrFile.exists()) {
            executable = pdb2pqrFile.getAbsolutePath();
        }
        
        String pdbFileName = pdbFile.getName();
        // Only a trailing extension in all lowercase or all uppercase is stripped, with any digits
        // after it: "1abc.pdb" gives "1abc.pqr" and "pdb1abc.ent2" gives "pdb1abc.pqr".
        // "model.Pdb" keeps its name and becomes "model.Pdb.pqr".
        String pqrFileName = pdbFileName.replaceAll("\\.(pdb|PDB|ent|ENT|brk|BRK)[0-9]*$", "");
        pqrFileName += ".pqr";

        // Call pdb2pqr
        String forcefield = "charmm";
        parentFrame.appendToLog("Using '" + forcefield + "' forcefield for pdb2pqr\n");
        
        // Argument order: executable, extra unpacked arguments, force field, input, output. Input
        // and output are bare names, resolved against the working directory the process runs in.
        Vector pdb2pqrCleanCommand = new Vector();
        pdb2pqrCleanCommand.addElement(executable);
        for (int i = 1; i < pdb2pqrCommand.size(); i++)
        pdb2pqrCleanCommand.addElement((String) pdb2pqrCommand.elementAt(i));
        pdb2pqrCleanCommand.addElement("--ff="+forcefield);
        pdb2pqrCleanCommand.addElement(pdbFileName);
        pdb2pqrCleanCommand.addElement(pqrFileName);
        String[] pdb2pqrArgs = (String[]) pdb2pqrCleanCommand.toArray(
                           new String[pdb2pqrCleanCommand.size()]);

        ExternalProcessManager pdb2pqrRunner = 
                new ExternalProcessManager(pdb2pqrArgs,
                        stepParams.workingDirectory);
        pdb2pqrRunner.start();

        try
        {
            // Blocks this thread until pdb2pqr exits, so run must not be called on the event
            // thread.
            pdb2pqrRunner.join();//NOT within the main event thread
            File pqrFile = new File(stepParams.workingDirectory, pqrFileName);

            parentFrame.appendToLog("\n\nPDB2PQR Standard Output:\n\n");
            parentFrame.appendToLog(pdb2pqrRunner.getStdOut());
            parentFrame.appendToLog("\n\nPDB2PQR Standard Error:\n\n");
            parentFrame.appendToLog(pdb2pqrRunner.getStdErr());

            // store the pqr file in parent
            if (pdb2pqrRunner.exception != null)// something failed
            {
                reportFailure(pdb2pqrRunner.exception);
            }           
            else if (pqrFile.exists())
            {
                setPqrFile(pqrFile);
            }
            else// no exception, but no output pqr file either
            {
                reportFailure(new Exception("No output file created"));
            }
        }
        catch (InterruptedException ex)
        {
            reportFailure(ex);
        }       
    }

    /**
     * Marks the thread failed and records the reason as the task's FAILED status.
     */
    void reportFailure(Exception e)
    {
        e.printStackTrace();
        setFailed(e.getMessage());
    }

    /**
     * The parent frame gets the file before this thread is marked successful.
     */
    public void setPqrFile(File file)
    {
        parentFrame.setPqrFile(file);

        setSuccessful();
    }

    /**
     * Marks this thread failed and also records the message as the task's FAILED status.
     */
    public void setFailed(String message)
    {
        super.setFailed();
        stepParams.task.setStatus(DependentTask.FAILED, message);
    }  
}
