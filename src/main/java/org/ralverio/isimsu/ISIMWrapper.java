/*
 * Builds and runs the main window of a desktop front end that leads a user through loading a
 * molecule, choosing dissolved ions and running an electrostatics plus ion simulation. The
 * constructor wires everything in a fixed order: log, ion condition table, task graph, parameter
 * objects, menus, step rows, then a temporary working directory. The ISIMTask objects form a
 * prerequisite graph that the step rows and APBSParameters share. PDB files are converted to PQR
 * on a worker thread, setPqrFile writes a copy with enlarged atom radii and starts a
 * size-measurement thread, and closing the window deletes the whole temporary tree.
 */
package org.ralverio.isimsu;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jdom.JDOMException;
import org.ralverio.file.CopyDirectoryChooser;
import org.ralverio.gui.ProgressDialog;
import org.ralverio.gui.ProgressManager;
import org.ralverio.pdb.MoleculeAcquisitionMethodDialog;

/**
 * Main frame; it also receives salt choices from the ion dialog through saltSelected, which is how
 * the chosen condition reaches the APBS parameters.
 */
public class ISIMWrapper
extends JFrame
implements SaltSelectionListener
{
    /**
     * Built once in the constructor over the loaded ion ranges, with this frame registered as its
     * listener.
     */
    protected IonSelectionDialog ionDialog;
    protected IsimParameterDialog isimParameterDialog;

    // Program IDs
    public String programName = "RalveRio ISIM";			// e.g., "My Program".  Change in subclass.
    /**
     * Computed once when the field initializers run, from the value programName has at that
     * moment, so here it reads "RalveRio ISIM Interface".
     */
    public String interfaceName =				// e.g., "My Program Interface".  Derived.
    programName+ " Interface";				//

    // Version numbers
    public String isimInterfaceVersion = "0.9.9";			// Version of entire Interface package
    public static final long serialVersionUID = 1L;

    /**
     * Created in the constructor before createStepRows, which attaches it to the Choose Molecule
     * button.
     */
    LoadMoleculeAction loadMoleculeAction;

    /**
     * Both parameter objects stay null until the constructor replaces them, so nothing that reads
     * them may run earlier.
     */
    APBSParameters apbsParameters = null;
    ISIMParameters isimParameters = null;

    File parentWorkingDirectory;		// Parent of working directory
    /**
     * createDirectories sets this to the same folder as workingDirectory.
     */
    File programDirectory;			// Directory containing files used by the program, such as scripts, input files
    File workingDirectory;			// Directory for working (log) files

    /**
     * Zero for a normal session; setIsTestRun stores a positive value when prepared results should
     * be copied in.
     */
    int isTestRun;

    /**
     * Cleared by every run; set once Save Results has copied the working directory.
     */
    boolean workIsSaved = true;

    /**
     * Filled by loadIonConditions from the XML resource; stays empty if that resource is missing.
     */
    SaltRangeSet availableIonConditionRanges = new SaltRangeSet();

    LogDialog logDialog;

    // Icons etc. for this program
    public Image isimIcon = (new ImageIcon(getClass().getClassLoader().getResource("resources/images/isim_logo1_small.png"))).getImage();

    /**
     * Nodes of the prerequisite graph built in createTasks; step rows and APBSParameters hold
     * these same objects.
     */
    ISIMTask loadMacromoleculeTask;
    ISIMTask loadIonTask;
    ISIMTask adjustAPBSParametersTask;
    ISIMTask computeCombinedPotentialTask;
    ISIMTask setIsimParameterTask;
    ISIMTask apbsAndIsimTask;
    ISIMTask viewIonCountsTask;

    // Direct references to some rows of interest
    ISIMStepRow chooseMoleculeRow;
    /**
     * Starts null and gets a help text in createStepRows only when it has been assigned.
     */
    ISIMStepRow apbsSimulateRow = null;
    ISIMStepRow isimCombinedRow;
    ISIMStepRow viewIonCountsRow;
    /**
     * The simulation row uses the progress-file variant and takes a reference to this frame.
     */
    ISIMStepRowWithProgressFile isimSimulateRow;

    String errorMessage;

    /**
     * Order matters here: the log must exist before loadIonConditions writes to it, the tasks
     * before APBSParameters and the step rows refer to them, and the directories before the
     * potential file path is built from workingDirectory.
     */
    ISIMWrapper(){
        // Set up frame, title, and icon
        setTitle( interfaceName );


        // isimIcon is a field initializer, so it is already loaded when the constructor body runs.
        this.setIconImage(isimIcon);		// Set the frame icon


        // Create logDialog
        logDialog = new LogDialog(this);
        // Header lines that open every session log.
        logDialog.append("Progress log ("+ programName+ ")\n");
        logDialog.append("Started "+ new Date() + "\n");
        logDialog.append("\n");

        // Load ion condition info
        String ionXMLString = "resources/ion_conditions/MgNaCl_basic_marke.xml";
        loadIonConditions(ionXMLString);
        // The dialog gets the range set only after loadIonConditions has filled it.
        ionDialog = new IonSelectionDialog(this, availableIonConditionRanges);
        ionDialog.addSaltSelectionListener(this);

        // Create tasks
        createTasks();

        // Create APBS, ISIM parameters
        apbsParameters = new APBSParameters();
        // Passes the ion, APBS-adjustment and molecule tasks, so APBSParameters holds the same
        // task objects the rows show.
        apbsParameters.setDependentTasks(loadIonTask,
                adjustAPBSParametersTask,
                loadMacromoleculeTask);
        // The macromolecule interior permittivity is fixed at 2.0, and ions stay unset until the
        // ion dialog fires saltSelected.
        apbsParameters.setMoleculePermittivity(2.0);
        apbsParameters.setIons( null);
        // Grid of 97 points along each of the three axes.
        apbsParameters.setDimension(97,97,97);

        isimParameters = new ISIMParameters();

        // Create other GUI components
        isimParameterDialog = new IsimParameterDialog(apbsParameters, isimParameters, this, logDialog);


        // Create various Actions
        loadMoleculeAction = new LoadMoleculeAction(this);

        // Indicate that nothing has been run
        isTestRun = 0;

        // Closing is handled by the window listener below.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Invoked when the user attempts to close the window
        // from the window's system menu.  If the program does
        // not explicitly hide or dispose the window while
        // processing this event, the window close operation
        // configured with setDefaultCloseOperation is
        // performed.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Cleanup and exit happen here because the default close operation was set to do
                // nothing.
                cleanUpAndExit();
            }
        });

        // Create File, Help menu object
        createMenuBar();

        // Create step rows
        createStepRows();

        // Create top directory
        createDirectories();

        // Pass directories to APBSParameters
        apbsParameters.setMacroionPotentialFile(new File(workingDirectory, "macroionPotential.dx"));


        // Size and layout frame
        pack();
        setLocationRelativeTo(null);			// Place in middle of screen
    }


    /**
     * Entry point; the look and feel is switched only when the cross-platform default is active,
     * and any failure of the switch leaves the current one in place.
     */
    public static void main(String[] args) {
        // Switch to the system L&F if the cross-platform one (also called "Metal") is active
        if ( UIManager.getLookAndFeel().getClass().getName().
                equals( UIManager.getCrossPlatformLookAndFeelClassName()) ) {
            try {
                UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
            } catch ( Exception e1 ) { }
        }

        // Create a new ISIMWrapper object and exercise its
        // constructor on the GUI event-dispatching thread.
        SwingUtilities.invokeLater(new Runnable() {

            // Swing components must be built on the event-dispatching thread, so construction and
            // showing both happen inside this runnable.
            public void run() {
                ISIMWrapper isimFrame = new ISIMWrapper();
                isimFrame.setVisible(true);
            }
        });
    }




    /**
     * Replaces the ions held by apbsParameters with the selected condition each time the dialog
     * fires.
     */
    public void saltSelected(SaltSelectionEvent event) {
        SaltCondition condition = event.getSaltCondition();

        apbsParameters.setIons( condition);

        System.out.println("Salt selected");
    }





    /**
     * With a positive flag and a results directory, runs a recursive copy of that directory into
     * the working directory and blocks the caller until it ends. For example (1, "/data/run",
     * "Linux") runs /bin/cp -R /data/run followed by the working path; a zero or negative flag, or
     * a null directory, only stores the flag.
     */
    public void setIsTestRun(int inputIsTestRun, String resultsDirectory, String osName){


        isTestRun = inputIsTestRun;

        if (isTestRun > 0){
            if (resultsDirectory != null){
                String[] cpCommand = new String[4];

                // Figure out path to executable program
                if (osName.compareTo("Windows") == 0){	// Exactly =
                    cpCommand[0] = "C:\\apps\\cygwin\\bin\\cp";
                }else{
                    cpCommand[0] = "/bin/cp";
                }

                cpCommand[1] = "-R";
                cpCommand[2] = resultsDirectory;
                cpCommand[3] = this.workingDirectory.toString();
                // Only the program and its flag appear inside the logged command; the two paths
                // are given in the text before it.
                logDialog.append("Test run -- copying results from \n"+ resultsDirectory + " to working directory \n"+ workingDirectory
                        + " using command=" + "<"+ cpCommand[0] +" "+ cpCommand[1] +">\n"
                        + "\n");

                // With -R and an existing destination folder, cp places the source directory
                // inside it as a subdirectory rather than merging its contents.
                ExternalProcessManager cpProcess = new ExternalProcessManager(cpCommand, workingDirectory, null);
                cpProcess.start();

                try{
                    // join waits for the copy thread to end; success is judged only by its
                    // exception field staying null.
                    cpProcess.join();
                    if (cpProcess.exception == null){
                        logDialog.append("\n\nCopied results from " + cpCommand[2]
                                + " to " + cpCommand[3] + "\n" + "\n");
                    }else{
                        logDialog.append("Results directory not copied: " + cpProcess.exception.toString() + "\n" + "\n");
                    }
                }
                catch (InterruptedException exc){
                    logDialog.append("InterruptedException -- Results directory not copied: " + exc.toString() + "\n" + "\n");
                }
            }
        }
    }


    public int isTestRun(){
        return isTestRun;
    }




    /**
     * loadIonConditions - Reads in an XML table of parameters for a variety of ion
     * concentrations.
     */
    private void loadIonConditions(String resourceString){
        logDialog.append("Loading ion conditions...\n");

        // We need class loader object in order to access data files packaged in JAR
        ClassLoader classLoader = getClass().getClassLoader();
        URL ionXMLURL = classLoader.getResource(resourceString);

        // A missing resource shows a dialog and returns before the loaded message, leaving the
        // range set empty.
        if (ionXMLURL == null){
            JOptionPane.showMessageDialog(this,
                    "Unable to load ion conditions resource XML file "+ resourceString);
            return;
        }

        // Parse the XML configuration file
        try {
            // Both exceptions are caught here: a parse error is only printed, while a read error
            // also shows a dialog, and either case falls through to the completion log line.
            availableIonConditionRanges.addRanges(ionXMLURL);
        }
        catch (JDOMException exc){
            exc.printStackTrace();
        }
        catch (IOException exc){
            exc.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    "Problem loading ion conditions resource XML file "+ resourceString);

        }

        logDialog.append("Ion conditions loaded.\n");
    }

    LogDialog getLogDialog(){
        return logDialog;
    }

    /**
     * Builds the task graph: both simulation tasks need the molecule, ion and APBS-adjustment
     * tasks, and viewing ion counts needs the combined simulation. setIsimParameterTask has no
     * prerequisites here and starts complete, marked Optional.
     */
    void createTasks(){
        // Create tasks, and set prerequisites.
        // Loading the molecule, choosing ions and adjusting APBS parameters
        // can be done independently; the simulation tasks wait for them.

        loadMacromoleculeTask = new ISIMTask();
        loadIonTask = new ISIMTask();
        adjustAPBSParametersTask = new ISIMTask();
        apbsAndIsimTask = new ISIMTask();
        setIsimParameterTask = new ISIMTask();
        computeCombinedPotentialTask = new ISIMTask();
        viewIonCountsTask = new ISIMTask();

        apbsAndIsimTask.addPrerequisite(loadMacromoleculeTask);
        apbsAndIsimTask.addPrerequisite(adjustAPBSParametersTask);
        apbsAndIsimTask.addPrerequisite(loadIonTask);

        computeCombinedPotentialTask.addPrerequisite(loadMacromoleculeTask);
        computeCombinedPotentialTask.addPrerequisite(adjustAPBSParametersTask);
        computeCombinedPotentialTask.addPrerequisite(loadIonTask);

        viewIonCountsTask.addPrerequisite(apbsAndIsimTask);

        // Initial states: the two input tasks await user action, APBS adjustment already counts as
        // complete, and every dependent task starts waiting.
        loadIonTask.setStatus( ISIMTask.READY_FOR_UPDATE, "(no ions)");
        adjustAPBSParametersTask.setStatus( ISIMTask.CURRENT_AND_COMPLETE, "");
        setIsimParameterTask.setStatus( ISIMTask.CURRENT_AND_COMPLETE, "Optional");

        loadMacromoleculeTask.setStatus( ISIMTask.READY_FOR_UPDATE, "(no molecule loaded)");
        computeCombinedPotentialTask.setStatus( ISIMTask.WAITING_FOR_PREREQUISITES, "");
        apbsAndIsimTask.setStatus( ISIMTask.WAITING_FOR_PREREQUISITES, "");
        viewIonCountsTask.setStatus( ISIMTask.WAITING_FOR_PREREQUISITES, "");
    }


    /**
     * createTempFile reserves a unique name starting with ISIM; deleting that file and making a
     * directory under the same name turns it into a fresh folder. Any failure prints the trace and
     * ends the program with status 1, so later steps never see a null workingDirectory.
     */
    void createDirectories(){
        // Create top ISIM directory
        String topDirectoryName = "ISIM";
        try {
            // Create temporary directory to hold all working files
            File tempDir = File.createTempFile(topDirectoryName, "");
            if ( !tempDir.delete() ) {
                throw new IOException("Unable to replace temporary file " + tempDir);
            }
            if ( !tempDir.mkdir() ) {
                throw new IOException("Unable to create temporary directory " + tempDir);
            }

            // Set instance variables
            parentWorkingDirectory = tempDir;		// e.g. /var/tmp/out77056.tmp
            workingDirectory = new File(tempDir, "working");
            // programDirectory and workingDirectory name the same folder, so the first mkdir below
            // creates it and the second check finds it already there.
            programDirectory = workingDirectory;

            // Create program directory in parent
            if ((!programDirectory.exists()) && (!programDirectory.mkdir())) {
                throw new IOException("Unable to create program directory " + programDirectory);
            }

            // Create directory for working files
            if ((!workingDirectory.exists()) && (!workingDirectory.mkdir())) {
                throw new IOException("Unable to create working directory " + workingDirectory);
            }


        }
        catch (IOException exc) {
            exc.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * Builds File, View and Help menus; About appears in both File and Help, each wired to its own
     * AboutAction.
     */
    void createMenuBar(){
        JMenu menu;
        JMenuBar menuBar;
        JMenuItem menuItem;

        menuBar = new JMenuBar();

        // Create File menu
        menu = new JMenu("File");
        menuBar.add(menu);

        menuItem = new JMenuItem("About "+ interfaceName +"...");
        menuItem.addActionListener(new AboutAction(this));
        menu.add(menuItem);

        menu.add(new JSeparator());
        menuItem = new JMenuItem("Save Results");
        // Marks the work saved only when the chooser reports that the copy was made; a cancelled
        // or failed copy leaves the flag as it was.
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (new CopyDirectoryChooser(CopyDirectoryChooser.ASK_BEFORE_OVERWRITE).showAndCopy(ISIMWrapper.this, workingDirectory)) {
                    workIsSaved = true;
                }
            }
        });
        menu.add(menuItem);

        menuItem = new JMenuItem("Quit");
        menuItem.addActionListener(new QuitAction(this));
        menu.add(menuItem);

        // Create View menu
        menu = new JMenu("View");
        menuBar.add(menu);

        menuItem = new JMenuItem("View Log");
        menuItem.addActionListener(new ViewLogAction(this));
        menu.add(menuItem);

        // Create Help menu
        menu = new JMenu("Help");
        try{
            menuBar.setHelpMenu(menu);		// Sets the menu that shows up on the far right
            // The call above may fail since it is JRE-version specific
        }
        catch (Error error){
            menuBar.add(menu);			// Just in case, in older JRE releases
        }

        // Add Help menu items
        menuItem = new JMenuItem("About "+ interfaceName +"...");
        menuItem.addActionListener(new AboutAction(this));
        menu.add(menuItem);

        menu.add(new JSeparator());

        menuItem = new JMenuItem("Web Links:");
        // Disabled, so it serves only as a heading for the link items below it.
        menuItem.setEnabled(false);
        menu.add(menuItem);

        menuItem = new JMenuItem("  Report a program problem (bug)...");
        menuItem.addActionListener(new BrowserLaunchAction(
                "https://ralverio.org/tracker/?func=add&atid=310&group_id=85"));
        menu.add(menuItem);

        menuItem = new JMenuItem("  Request a new program feature...");
        menuItem.addActionListener(new BrowserLaunchAction(
                "https://ralverio.org/tracker/?func=add&atid=311&group_id=85"));
        menu.add(menuItem);

        setJMenuBar(menuBar);
    }





    /**
     * Lays out one GridBagLayout row per step, in insertion order, under a header row, then
     * attaches help texts. Each row pairs a button with one task from createTasks, and updateRow
     * is called after insertion so the row shows its task's current status.
     */
    void createStepRows(){
        JPanel stepsPanel = new JPanel();
        stepsPanel.setBackground(Color.WHITE);


        GridBagLayout layout = new GridBagLayout();
        stepsPanel.setLayout(layout);

        // Create an empty border to provide some whitespace around
        // the edges of the panels.
        stepsPanel.setBorder(new EmptyBorder(10,10,10,10));

        ISIMStepRow headerRow = new ISIMStepRow(null, "");		// Avoid null pointer exceptions when no active task
        headerRow.setLabels("", "", "Press buttons to perform tasks", "Status");
        headerRow.insertButtonRow(stepsPanel, layout, ISIMStepRow.HEADER_ROW);

        // Kept in a field because the conversion and size-measurement methods use this row as
        // their progress display.
        chooseMoleculeRow = new ISIMStepRow(loadMacromoleculeTask, "Choose Molecule...");
        chooseMoleculeRow.button.addActionListener(loadMoleculeAction);
        chooseMoleculeRow.button.setToolTipText("Click this button to begin choosing a macromolecule structure.");
        chooseMoleculeRow.insertButtonRow(stepsPanel, layout, ISIMStepRow.BUTTON_ROW);
        chooseMoleculeRow.updateRow();			// Must be done after creating and before leaving scope


        ClassLoader classLoader = getClass().getClassLoader();
        // Loaded through the class loader so the image resolves inside the JAR; only the
        // simulation button uses it.
        Icon computerIcon = new ImageIcon(classLoader.getResource("resources/images/ComputerIcon.png"));

        ISIMStepRow ionsRow = new ISIMStepRow(loadIonTask, "Choose ion conditions...");
        ionsRow.insertButtonRow(stepsPanel, layout, ISIMStepRow.BUTTON_ROW);
        ionsRow.button.addActionListener(new ChooseIonsAction(ionDialog));
        ionsRow.button.setToolTipText("Click this button to begin choosing dissolved ions.");
        ionsRow.updateRow();

        ISIMStepRow simulationParameters = new ISIMStepRow(setIsimParameterTask, "Set Simulation Parameters");
        simulationParameters.insertButtonRow(stepsPanel, layout, ISIMStepRow.BUTTON_ROW);
        simulationParameters.button.addActionListener(new SetParameterAction(isimParameterDialog));
        simulationParameters.button.setToolTipText("Set Simulation parameters.");
        simulationParameters.updateRow();

        isimSimulateRow = new ISIMStepRowWithProgressFile(apbsAndIsimTask,
                "Simulate Ions Isim", this);

        isimSimulateRow.insertButtonRow(stepsPanel, layout, ISIMStepRow.BUTTON_ROW);
        isimSimulateRow.button.addActionListener(new SimulateIons(this));
        isimSimulateRow.button.setIcon(computerIcon);
        isimSimulateRow.button.setToolTipText("Perform GCMC simulation (ISIM).\n"
                + " WARNING: This might take several minutes.");
        isimSimulateRow.updateRow();


        viewIonCountsRow = new ISIMStepRow(viewIonCountsTask, "View results");
        viewIonCountsRow.insertButtonRow(stepsPanel, layout, ISIMStepRow.BUTTON_ROW);
        viewIonCountsRow.button.addActionListener(new ViewIonCountsAction(this));
        viewIonCountsRow.button.setToolTipText("Click to see summary of ion simulation results.");
        viewIonCountsRow.updateRow();


        // Add panel to content pane.  This must be done before setHelpText is called.
        getContentPane().add  (stepsPanel);

        // Set help dialog behaviors
        chooseMoleculeRow.setHelpText(programName+ " Help: Load Molecule step",

                "You must choose a molecule about which to compute the ionic\n"
                +"environment.  Usually this molecule is RNA, DNA, or protein\n"
                +"\n"
                +"Press the \"Choose Molecule\" Button to load a macromolecular\n"
                +"structure file.  The file can be either in Protein Data Bank\n"
                +"(PDB) format, or in PQR format.  PQR format contains partial\n"
                +"charge information for each atom, while PDB format does not.\n",

                this
        );

        ionsRow.setHelpText(programName+ " Help: Selected dissolved ions step",

                "Select the set of dissolved ions in the solution.  Concentrations\n"
                +"are specified in units of millimoles per liter (mM).  Other parameters\n"
                +"include temperature, permittivity of the solvent, and permittivity of\n"
                +"the macroion.  Excess chemical potentials for each ionic condition\n"
                +"are expensive to calculate, so they are precomputed.\n",

                this

        );

        // Skipped while apbsSimulateRow is still null.
        if (apbsSimulateRow != null){
            apbsSimulateRow.setHelpText(programName+ " Help: Compute macromolecule field step",
                    "First, computes the macromolecule electrostatic field using\n"
                    +"APBS; then simulates ion positions using ISIM.\n",

                    this
            );
        }

        isimSimulateRow.setHelpText(programName+ " Help: Compute macromolecule field step",
                "First, computes the macromolecule electrostatic field using\n"
                +"APBS; then simulates ion positions using ISIM.\n",

                this
        );

        viewIonCountsRow.setHelpText(programName+ " Help: View ion counts",
                "'View ion counts' displays a table summarizing the average number\n"
                +"of ions in the simulation, compared to the number expected had the\n"
                +"macroion been absent.  The difference counts can be thought of as\n"
                +"'salt ions associated with the macromolecule'\n",

                this
        );

    }



    /**
     * Held across calls so the same dialog instance, with whatever state it kept, reappears each
     * time.
     */
    MoleculeAcquisitionMethodDialog moleculeAcquisitionMethodDialog = null;


    /**
     * Shows the molecule source dialog, building it only on the first call.
     */
    void askUserToChooseAMolecule(){

        if (moleculeAcquisitionMethodDialog == null){
            moleculeAcquisitionMethodDialog =
                    new ISIMLoadMoleculeDialog(this, null);
        }
        moleculeAcquisitionMethodDialog.setVisible(true);
    }


    /**
     * Starts the PDB-to-PQR conversion on its own thread, marks the molecule task as actively
     * updating, and lets a ProgressManager follow the thread. The thread receives the program and
     * working directories plus the molecule task, so it reports on the same task the Choose
     * Molecule row shows.
     */
    void convertPDBToPQR(File pdbFile){
        String convertMessage;

        convertMessage = "Converting PDB format structure file " + pdbFile + " to PQR format...\n";
        appendToLog(convertMessage);

        PDBToPQRThread pdbToPQRThread =
                new PDBToPQRThread( new ISIMStepParameters(programDirectory, workingDirectory, loadMacromoleculeTask),
                        apbsParameters,
                        pdbFile,
                        this
                );
        pdbToPQRThread.start();

        // The Choose Molecule row serves as the progress display; createStepRows sets it during
        // construction, so it is normally non-null here.
        ProgressDialog progressDialog = chooseMoleculeRow;
        loadMacromoleculeTask.setStatus(ISIMTask.ACTIVELY_UPDATING, "Converting to PQR format");

        assert (progressDialog != null);
        ProgressManager progressManager;
        // The frame-and-message form is reached only if the row is null while assertions are
        // disabled.
        if (progressDialog == null){
            progressManager = new ProgressManager(pdbToPQRThread, this, convertMessage);
        }else{
            progressManager = new ProgressManager(pdbToPQRThread, progressDialog );
        }
        progressManager.start();
    }

    /**
     * Same pattern as convertPDBToPQR, but runs the size-measurement thread on the given PQR file
     * and shows the status Measuring molecule size.
     */
    void measureStructureSize(File pqrFile){
        String convertMessage;

        convertMessage = "Measuring size of molecule in file " + pqrFile + "...\n";
        appendToLog(convertMessage);

        RunPsizeThread runPsizeThread =
                new RunPsizeThread( new ISIMStepParameters(programDirectory, workingDirectory, loadMacromoleculeTask),
                        apbsParameters,
                        pqrFile,
                        this
                );
        runPsizeThread.start();

        ProgressDialog progressDialog = chooseMoleculeRow;
        loadMacromoleculeTask.setStatus(ISIMTask.ACTIVELY_UPDATING, "Measuring molecule size");

        assert (progressDialog != null);
        ProgressManager progressManager;
        if (progressDialog == null){
            progressManager = new ProgressManager(runPsizeThread, this, convertMessage);
        }else{
            progressManager = new ProgressManager(runPsizeThread, progressDialog );
        }
        progressManager.start();
    }

    /**
     * Writes a copy of the PQR file under working/expanded with each matched atom radius enlarged
     * by 1.4, then measures the copy and makes it the APBS input. If writing fails, the original
     * file is used for both steps instead.
     */
    public void setPqrFile(File pqrFile){
        // Modify PQR file atom radii by adding solvent probe radius
        String pqrLine;
        // Matches ATOM records whose radius is a 7-character field starting at character 63: "ATOM
        // " plus 57 characters form group 1, then a field such as " 1.8500" or "12.3456", with
        // trailing blanks allowed. HETATM lines and records spaced differently fail the match.
        Pattern pqrAtomPattern = Pattern.compile("^(ATOM .{57})([0-9 ][0-9]\\.[0-9]{4})\\s*$");
        Matcher matcher;
        // Locale.US forces a dot as decimal separator whatever the default locale, and the leading
        // space in the pattern keeps results below 10 at 7 characters: 1.85 plus 1.4 prints as "
        // 3.2500".
        DecimalFormat radiusFormat = new DecimalFormat(" 0.0000", DecimalFormatSymbols.getInstance(Locale.US));
        File expandedDir = new File(workingDirectory, "expanded");
        // The result of mkdir is ignored; an existing folder is fine, and a folder that cannot be
        // created surfaces as an IOException when the output stream opens.
        expandedDir.mkdir();
        File expandedPqr = new File(expandedDir, pqrFile.getName() );
        double radiusIncrement = 1.4;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pqrFile)));
            PrintStream out = new PrintStream(expandedPqr)) {
            while ((pqrLine = in.readLine()) != null){

                matcher = pqrAtomPattern.matcher(pqrLine);
                if (matcher.matches()){

                    // Group 1 is written unchanged, so everything before the radius keeps its
                    // exact columns.
                    out.print(matcher.group(1));

                    // Process the radius field
                    double radius = Double.parseDouble(matcher.group(2));
                    radius = radius + radiusIncrement;
                    out.println(radiusFormat.format(radius));


                }else{
                    // Lines that do not match pass through unchanged, so headers and other records
                    // remain in the copy.
                    out.println(pqrLine);
                }
            }
        }
        catch (IOException exc){
            appendToLog("!!!ERROR creating PQR file with solvent expanded radii");
            appendToLog("    Using unexpanded file instead.");
            // With this fallback, the measurement and APBS input below use the original radii.
            expandedPqr = pqrFile;
        }

        // Measure size of macroion
        measureStructureSize(expandedPqr);

        apbsParameters.setPqrInputFile(expandedPqr);

        appendToLog("Using molecule structure file "+ expandedPqr + "\n");
    }

    /**
     * Deletes a directory tree: each child is first tried with a plain delete, which handles files
     * and empty folders, and only a child that refuses and is a directory is descended into,
     * ending with its own delete. Returns the result of deleting dir itself, or false for null or
     * when the canonical path cannot be resolved.
     */
    private static boolean recursiveDeleteDir(File dir){
        if (dir == null){return false;}
        File candir;
        // The canonical form resolves links and relative parts before the listing.
        try{ candir = dir.getCanonicalFile();}
        catch (IOException e) {return false;}
        File[] files = candir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and then only dir.delete
        // is tried.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                boolean deleted = file.delete();
                if (deleted == false) {
                    if (file.isDirectory()) {
                        recursiveDeleteDir(file);
                    }
                }
            }
        }
        return dir.delete();
    }


    /**
     * Deletes only the direct children of dir and then dir itself; a non-empty subdirectory stays,
     * and the final delete then returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        File absdir = dir.getAbsoluteFile();
        File[] files = absdir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
            }
        }
        return dir.delete();
    }


    /**
     * Deletes the working folder first, then its parent temporary folder, and logs one line saying
     * whether both deletions reported success.
     */
    private void destroyAllOfMyBeautifulWork(){
        boolean deleteSucceeded = true;	// Suppose success

        logDialog.append("Deleting " + workingDirectory  + "...\n");
        if (!recursiveDeleteDir(workingDirectory)){
            deleteSucceeded = false;
        }
        logDialog.append("Deleting " + parentWorkingDirectory  + "...\n");
        if (!recursiveDeleteDir(parentWorkingDirectory)){
            deleteSucceeded = false;
        }
        if (deleteSucceeded){
            logDialog.append("Delete succeeded.\n");
        }else{
            logDialog.append("Delete failed.\n");
        }
    }

    /**
     * Cleanup always runs before the JVM exits with status 0, so closing the window removes the
     * temporary tree.
     */
    void cleanUpAndExit(){
        destroyAllOfMyBeautifulWork();
        System.exit(0);
    }



    /**
     * Public route to the same log dialog the frame writes to.
     */
    public void appendToLog(String logMessage){
        logDialog.append(logMessage);
    }


    /**
     * Builds the text from interfaceName and isimInterfaceVersion as they stand at call time.
     */
    public void showLicenseDialog(){
        String licenseString = interfaceName + " version "+ isimInterfaceVersion + "\n"
                +"\n"
                +interfaceName + " is a Java graphical user interface that runs \n"
                +"the programs ABPS and ISIM.\n"
                +"\n"
                +"The "+ interfaceName + " Java application is distributed under an \n"
                +"MIT open source license (see Documentation).\n"
                +"\n"
                +"APBS (Adaptive Poisson Boltzmann Solver) is available from \n"
                +"http://apbs.sourceforge.net/\n"
                +"\n"
                +"ISIM (Ion Simulator) is available from \n"
                +"http://isim-lab.example/isim/";

        JOptionPane.showMessageDialog
        (
                ISIMWrapper.this,
                licenseString,
                interfaceName +" Licence",
                JOptionPane.INFORMATION_MESSAGE
        );
    }




    /**
     * BrowserLaunchAction class
     * (inner class)
     */
    class BrowserLaunchAction
    implements ActionListener
    {
        /**
         * Stored as text and parsed only when the menu item is chosen.
         */
        String urlString;

        BrowserLaunchAction(String u){
            urlString = u;
        }

        /**
         * Handles action events.
         */
        public void actionPerformed(ActionEvent e) {

            // Opens the stored address in a browser: a malformed address shows an error and stops;
            // otherwise the Java Web Start BasicService is tried first, and when that service is
            // unavailable, as in a standalone launch, BrowserLauncher is used, with a second error
            // dialog if that also fails.
            URL url;
            try {
                url = new URL(urlString);
            }
            catch ( MalformedURLException exc ){
                // Show message dialog
                JOptionPane.showConfirmDialog(
                        ISIMWrapper.this,
                        "Problem opening browser to page "+ urlString + "\n"
                        + exc,
                        "!!! Error opening web browser !!!",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE
                );
                // Nothing else can be tried without a valid URL; the dialog with DEFAULT_OPTION
                // offers only an OK button.
                return;
            }

            try {
                // Outside a JNLP launch this lookup throws UnavailableServiceException, which
                // leads to the fallback below.
                BasicService bs = (BasicService)ServiceManager.
                lookup("javax.jnlp.BasicService");
                bs.showDocument(url);
            } catch (UnavailableServiceException exc) {
                // Might be running in a standalone application
                try {
                    BrowserLauncher.openURL(urlString);
                } catch (IOException exc2) {
                    // Show message dialog
                    JOptionPane.showConfirmDialog(
                            ISIMWrapper.this,
                            "Problem opening browser to page "+ urlString + "\n"
                            + exc2,
                            "!!! Error opening web browser !!!",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        }
    }




    /**
     * Returns the shared instance created in the constructor.
     */
    public APBSParameters getApbsParameters(){
        return apbsParameters;
    }

    public ISIMParameters getIsimParameters(){
        return isimParameters;
    }
}
