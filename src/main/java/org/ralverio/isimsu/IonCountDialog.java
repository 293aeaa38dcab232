/*
 * Shows the outcome of one ion simulation run in a dialog: a table with one row per ion species,
 * plus labels for the macromolecule charge and the total charge. loadAllIonCounts fills
 * everything: it builds an IonTableModel holding one IonCountStats per ion in sorted order,
 * averages per-step counts from the NUMBERS file in the working directory, reads bulk expectation
 * counts from isim.LOG, and takes the molecule charge from the PQR input file. The buttons hide
 * the dialog, open a details dialog, start a Pymol thread, or export the table and labels as CSV.
 * Column header tooltips live in a map that the table model fills and the header mouse listener
 * reads.
 */
package org.ralverio.isimsu;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

public class IonCountDialog
    extends JDialog
    implements ActionListener, MouseMotionListener {

    /**
     * Starts with JTable's default empty model; loadAllIonCounts swaps in an IonTableModel and
     * wraps the table in a scroll pane.
     */
    JTable ionTable = new JTable();

    JButton dismissButton = new JButton("Close");
    JButton saveResultsButton = new JButton("Save ion counts...");
    JButton showDetailsButton = new JButton("Simulation details...");
    JButton pymolButton       = new JButton("3D Pymol View...");

    /**
     * Keyed by model column index; each IonTableModel constructor writes into this map, so a new
     * model overwrites the same keys rather than adding to them.
     */
    protected Map<Integer, String> tableColumnToolTips = new LinkedHashMap<Integer, String>();

    /**
     * Owner window and the source of every input the dialog reads: the APBS parameters, the
     * working and program directories and the running task.
     */
    ISIMWrapper isimWrapper;

    JPanel  tablePanel = new JPanel();
    /**
     * These texts stay at "(unknown)" until loadAllIonCounts runs, and the CSV export copies
     * whatever they hold at that moment as trailer lines.
     */
    protected JLabel    yourMoleculeLabel  = new JLabel("You chose molecule: (unknown)");
    protected JLabel moleculeChargeLabel   = new JLabel("Macromolecule charge = (unknown)");
    protected JLabel    totalChargeLabel   = new JLabel("Total charge = (unknown)");

    static final long serialVersionUID = 2L;

    IonCountDialog(ISIMWrapper isimWrapper) {
        super(isimWrapper);                           // make this dialog owned by the ISIMWrapper

        // The header, not the table body, gets the motion listener, because the tooltips describe
        // columns.
        ionTable.getTableHeader().addMouseMotionListener(this);
        ionTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        this.isimWrapper = isimWrapper;
        setTitle("Ion Counts (" + isimWrapper.programName + ")");

        dismissButton.addActionListener(this);
        pymolButton.addActionListener(this);
        saveResultsButton.addActionListener(this);
        showDetailsButton.addActionListener(this);

        Container pane = getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

        pane.add(new JLabel("Ion Counts:"));

        // The bare table is a placeholder; loadAllIonCounts clears this panel and puts a scroll
        // pane there instead.
        tablePanel.add(ionTable);

        pane.add(tablePanel);

        JPanel runInfoPanel = new JPanel();
        runInfoPanel.setLayout(new BoxLayout(runInfoPanel, BoxLayout.Y_AXIS));
        runInfoPanel.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

        runInfoPanel.add(yourMoleculeLabel);
        runInfoPanel.add(moleculeChargeLabel);
        runInfoPanel.add(totalChargeLabel);

        JPanel outerRunInfoPanel = new JPanel();
        outerRunInfoPanel.setLayout(new BoxLayout(outerRunInfoPanel, BoxLayout.X_AXIS));
        outerRunInfoPanel.add(runInfoPanel);
        // The glue pushes the label column to the left edge instead of letting BoxLayout centre
        // it.
        outerRunInfoPanel.add(Box.createHorizontalGlue());
        pane.add(outerRunInfoPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Leading glue pushes the buttons to the right edge; the 5-pixel struts keep gaps between
        // them.
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(pymolButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(showDetailsButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(saveResultsButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(dismissButton);

        pane.add(buttonPanel);

        // Called after pack(), so the packed dialog is centred on the main window.
        pack();
        setLocationRelativeTo(isimWrapper);
    }
    /*
     * Implement MouseMotionListener interface 
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        // Do nothing
    }

    @Override
    public void mouseMoved(MouseEvent e) {

        if (e.getSource() == ionTable.getTableHeader()) {
            int colIndex = ionTable.getColumnModel().getColumnIndexAtX(e.getX());
            // The map is keyed by column index in model order, so the view index is converted.
            // Outside any column, the index is -1, the lookup yields null, and the tooltip is
            // cleared.
            String toolTip = tableColumnToolTips.get(ionTable.convertColumnIndexToModel(colIndex));
            ionTable.getTableHeader().setToolTipText(toolTip);
        }
    }

    /**
     * A REMARK line that states a total charge takes priority; only when no such remark exists is
     * the charge the sum of the per-atom charges. If several remarks match, the last one read
     * wins. Example: a remark "Total charge on this protein: -12.000000 e" gives -12.0 whatever
     * the atom lines hold.
     */
    protected double loadMoleculeCharge() throws IOException {

        File pqrFile = isimWrapper.apbsParameters.getPqrInputFile();

        BufferedReader pqrReader = new BufferedReader(new FileReader(pqrFile));

        // This class also accepts text such as "1-2" or "..", which Double.parseDouble then
        // rejects with a NumberFormatException that leaves this method unchecked.
        String numberRegex = "[-0-9\\.]+"; // keep digits, period, and minus sign

        // Matches remark lines like: REMARK ... Total charge on ...: -12.000000 e
        Pattern chargeRemarkPattern = Pattern.compile("^REMARK\\s.*\\sTotal charge on\\s.*:\\s+(" + numberRegex + ")\\s*e");

        // ATOM    904  P     A Z   1       9.858  37.781  41.491  0.80 1.60
        int COORD_LEFT = 47;   // x, y, and z coordinates are next
        // After the 6-character record name, 47 arbitrary characters are skipped, a digit must end
        // the preceding field, and the next whitespace-delimited number is captured. Traced on the
        // sample ATOM line, the digit is the final "1" of 41.491, so the capture is the charge
        // 0.80, not the radius 1.60.
        Pattern atomPattern = Pattern.compile("^(?:ATOM  |HETATM).{" + COORD_LEFT + "}\\d\\s+(" + numberRegex + ")\\s");

        int atomCount = 0;
        double remarkCharge = Double.NaN;
        double atomCharge = 0;
        String line;
        // The finally block closes the reader even when a parse error escapes the loop.
        try {
            while ((line = pqrReader.readLine()) != null) {

                Matcher remarkMatcher = chargeRemarkPattern.matcher(line);
                if (remarkMatcher.find()) {
                    String chargeString = remarkMatcher.group(1);
                    System.out.println("Charge = #" + chargeString + "#");
                    remarkCharge = Double.parseDouble(chargeString);
                    // A remark line is never also counted as an atom.
                    continue;
                }
                Matcher atomMatcher = atomPattern.matcher(line);
                if (atomMatcher.find()) {
                    atomCount++;
                    String chargeString = atomMatcher.group(1);
                    atomCharge += Double.parseDouble(chargeString);
                
                }
            }
        } finally {
            pqrReader.close();
        }
        System.out.println(atomCount + " atoms found");
        System.out.println("Charge from remark = " + remarkCharge);
        System.out.println("Charge from atoms = " + atomCharge);

        double moleculeCharge;
        if (Double.isNaN(remarkCharge)) {
            moleculeCharge = atomCharge;
        }
        else {
            moleculeCharge = remarkCharge;
        }

        return moleculeCharge;

    }

    /**
     * Precondition: the simulation has finished and left NUMBERS and isim.LOG in the working
     * directory, and the PQR file is readable; any missing file throws IOException after the table
     * model has already been replaced. Order matters: average counts must be loaded before the
     * total-charge loop reads them back from the model.
     */
    public void loadAllIonCounts() throws IOException {

        int nIons = isimWrapper.apbsParameters.getIonCount();

        IonTableModel ionTableModel = new IonTableModel(nIons);

        ionTable.setModel(ionTableModel);

        JScrollPane scrollPane = new JScrollPane(ionTable);
        ionTable.setPreferredScrollableViewportSize(new Dimension(500, 70));

        tablePanel.removeAll(); // clear old ion count table if there is one
        tablePanel.add(scrollPane);

        List<IonConcentration> sortedIons 
                          = new Vector<IonConcentration>(isimWrapper.apbsParameters.getIons());
        Collections.sort(sortedIons);
        
        int ionIndex = 0;
        for (IonConcentration concentration : sortedIons) {

            IonSpecies ion = concentration.getIonSpecies();
            double radius = ion.getRadius();
            ionTableModel.setName(ionIndex, ionLabel(ion));
            ionTableModel.setRadius(ionIndex, radius);
            ionTableModel.setConcentration(ionIndex, concentration.getConcentration());
            ionTableModel.setCharge(ionIndex, ion.getCharge());
            ionIndex++;
        }

        // Both loaders fill rows by position, so column k of NUMBERS and the k-th bulk line in
        // isim.LOG must refer to the k-th sorted ion.
        loadAverageIonCounts(nIons, ionTableModel);
        loadBulkIonCounts(nIons, ionTableModel);

        String moleculeName = isimWrapper.apbsParameters.getPqrInputFile().getName();
        yourMoleculeLabel.setText("You chose molecule: " + moleculeName);

        double moleculeCharge = loadMoleculeCharge();

        DecimalFormat chargeFormat = new DecimalFormat("0.0");

        String moleculeChargeString = chargeFormat.format(moleculeCharge);
        moleculeChargeLabel.setText("Macromolecule charge = " + moleculeChargeString + " e");

        ionIndex = 0;
        double totalIonCharge = 0;
        // Sums average count times ion charge over every species, using whole counts rather than
        // excess counts. Example: molecule -12.0, an ion of charge +1 averaging 20 and one of
        // charge -1 averaging 8 give -12 + 20 - 8 = 0.0 e.
        for (IonConcentration ion : sortedIons) {

            double ionCount = ionTableModel.getAverageCount(ionIndex).doubleValue();
            double ionCharge = ion.getCharge();

            double deltaCharge = ionCount * ionCharge;

            totalIonCharge += deltaCharge;
            System.out.println("Ion charge = " + deltaCharge);

            ionIndex++;
        }

        double totalCharge = moleculeCharge + totalIonCharge;

        String totalChargeString = chargeFormat.format(totalCharge);

        totalChargeLabel.setText("Total charge (macromolecule + ions) = "
                                   + totalChargeString + " e");

        ionTable.revalidate();
        ionTable.repaint();

        // Re-packing lets the dialog grow to fit the new scroll pane and the longer label texts.
        pack();
    }

    /**
     * Appends the rounded charge with an explicit sign for positive values: an ion with id Na and
     * charge 1 gives "Na (+1)", charge -2 gives "(-2)" and charge 0 gives "(0)" with no sign. The
     * id is turned into text whatever its type.
     */
    private String ionLabel(IonSpecies ion) {
        String ionString = ion.getIonId() + "";
        
        float charge = ion.getCharge();
        DecimalFormat chargeFormat = new DecimalFormat("0");
        String chargeString = chargeFormat.format(charge);
        if (charge > 0) {
            chargeString = "+" + chargeString;
        }
        
        ionString += " (" + chargeString + ")";
        return ionString;
    }
    
    /**
     * The captured ion name is not checked; the n-th matching line fills row n. matches() needs
     * the whole line to fit the pattern, so a line with trailing text after the number is skipped.
     */
    private void loadBulkIonCounts(int nIons, IonTableModel ionTableModel)
        throws IOException {

        double[] bulkIonCounts = new double[nIons];

        File directory = isimWrapper.workingDirectory;
        File isimLogFile = new File(directory, "isim.LOG");

        BufferedReader isimLogReader = new BufferedReader(new FileReader(isimLogFile));

        // Bulk expectation number of chloride ions is 5.021940
        Pattern bulkIonCountRegex = Pattern.compile("^Bulk expectation number of (\\S+) ions is ([-+0-9\\.]+)");

        String line;

        int ionIndex = 0;
        while ((line = isimLogReader.readLine()) != null) {

            Matcher matcher = bulkIonCountRegex.matcher(line);

            if (matcher.matches()) {
                // Found line with bulk ion count
                Double ionCount = new Double(matcher.group(2));
                bulkIonCounts[ionIndex] = ionCount;
                ionTableModel.setBulkCount(ionIndex, new FormattedTableNumber(ionCount, "ions"));
                ionIndex++;
            }
        }

        isimLogReader.close();

    }

    /**
     * Each non-blank NUMBERS line holds a step number and then one integer count per ion, for
     * example "100 5 7" with two ions adds 5 to ion 0 and 7 to ion 1. The mean and population
     * standard deviation of each column go into the model. If no data line exists, the mean is
     * 0/0, which is NaN, and the deviation stays unset.
     */
    private void loadAverageIonCounts(int nIons, IonTableModel ionTableModel)
        throws IOException {

        long[] ionCountSum = new long[nIons];
        long[] stepCount = new long[nIons];
        Vector<Integer>[] ionCounts = new Vector[nIons];

        File directory = isimWrapper.workingDirectory;
        File numbersFile = new File(directory, "NUMBERS");
        BufferedReader numbersReader = new BufferedReader(new FileReader(numbersFile));

        String line;

        while ((line = numbersReader.readLine()) != null) {

            StringTokenizer st = new StringTokenizer(line);

            int ionIndex;
            try {
                // nextToken throws on a line with no tokens, which is how blank lines are detected
                // and skipped.
                st.nextToken();   // skip first column (the step number)
                ionIndex = 0;
            }
            catch (NoSuchElementException exc) {
                // skip if line is empty
                continue;
            }

            while (st.hasMoreTokens()) {
                
                if (ionCounts[ionIndex] == null) {
                    ionCounts[ionIndex] = new Vector<Integer>();
                }
                // Counts must be integers; a decimal token throws NumberFormatException, which
                // escapes unchecked.
                Integer count = new Integer(st.nextToken());

                ionCounts[ionIndex].add(count);

                ionCountSum[ionIndex] += count;
                stepCount[ionIndex]++;

                ionIndex++;
            }

            // A line with fewer counts than ions is rejected, closing the reader first because
            // this path leaves the method.
            if (ionIndex != nIons) {
                numbersReader.close();
                throw(new IOException("Unexpected number of columns in NUMBERS file: "
                                      + line));
            }
        }

        numbersReader.close();

        double averageCount[] = new double[nIons];

        // Every column counts the same steps, since each accepted line has exactly nIons counts.
        for (int ionIndex = 0 ; ionIndex < nIons ; ionIndex++) {
            averageCount[ionIndex] = (double) (ionCountSum[ionIndex])/stepCount[ionIndex];
            ionTableModel.setAverageCount(ionIndex, new Double(averageCount[ionIndex]));
        }

        // Pass #2, calculating std. dev.

        double stdDevCount[] = new double[nIons];

        for (int ionIndex = 0 ; ionIndex < nIons ; ionIndex++) {

            if (stepCount[ionIndex] == 0) {
                continue;
            }

            // Each squared deviation is divided by the square root of N, and the sum is divided by
            // it again, which amounts to dividing by N. Example: counts 4 and 6, mean 5: each term
            // is 1/√2, the sum √2, divided by √2 gives 1, so the deviation is 1.
            double sqrtStepCount = Math.sqrt(stepCount[ionIndex]);
            double variance = 0;

            for (Iterator stepIterator = ionCounts[ionIndex].iterator() ;
                 stepIterator.hasNext() ; ) {

                Integer count = (Integer) stepIterator.next();
                double difference = count.doubleValue() - averageCount[ionIndex];
                variance += difference*difference / sqrtStepCount;
            }
            variance /= sqrtStepCount;

            stdDevCount[ionIndex] = Math.sqrt(variance);

            // The deviation is stored as the error of the row's average, not as its own column.
            ionTableModel.setDeviation(ionIndex, new Double(stdDevCount[ionIndex]));
        }

    }

    /**
     * Each branch matches the source button by identity.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == dismissButton) {
            // Hiding rather than disposing keeps the dialog and its loaded data for reuse.
            setVisible(false);
            return;
        }
        else if (event.getSource() == showDetailsButton) {
            // A fresh details dialog is built on every click.
            SimulationDetailsDialog details =   new SimulationDetailsDialog(isimWrapper);
            details.setLocationRelativeTo(this);
            details.setVisible(true);
            return;
        }
        else if (event.getSource() == pymolButton) {
            isimWrapper.appendToLog("Running Pymol thread\n");
            // The Pymol run goes to its own thread, so this handler returns at once and the dialog
            // stays responsive.
            RunPymolThread thread = new RunPymolThread(new ISIMStepParameters(isimWrapper.programDirectory,
                                                                              isimWrapper.workingDirectory,
                                                                              isimWrapper.apbsAndIsimTask),
                                                       isimWrapper.apbsParameters,
                                                       isimWrapper);
            thread.start();
        }

        else if (event.getSource() == saveResultsButton) {

            JFileChooser ionCountSaveFileChooser = new JFileChooser();
            ionCountSaveFileChooser.addChoosableFileFilter(new CsvFilter());
            // Directories are selectable too; choosing one makes FileWriter fail, and the error is
            // reported by the dialog below.
            ionCountSaveFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            try {
            // Defaults to ionCounts.csv in the process's current directory; if the canonical path
            // cannot be computed, the chooser simply starts with no file selected.
            File defaultFile = new File(new File("ionCounts.csv").getCanonicalPath());
            ionCountSaveFileChooser.setSelectedFile(defaultFile);
            }
            catch (IOException exc) {
                // Do nothing
            }

            int result =
                ionCountSaveFileChooser.showSaveDialog(isimWrapper);  // parent window is the ISIMWrapper

            switch (result) {
            case JFileChooser.APPROVE_OPTION:

                File selFile = ionCountSaveFileChooser.getSelectedFile();

                if (selFile.exists()) {
                    // Prompt the user to confirm whether to overwrite

                    Object[] options = { "Overwrite", "Cancel"};
                    
                    // The last argument makes option index 1, "Cancel", the default button.
                    // Closing the prompt returns -1, which the check below treats the same as
                    // Cancel.
                    int response = 
                        JOptionPane.showOptionDialog(isimWrapper,
                                                     "Overwrite existing file?\n" + selFile,
                                                     "Confirm Overwrite",
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null,
                                                     options,
                                                     1);

                    if (response != 0) {
                        // User did not choose "Overwrite".  Do not write out the file
                        break;
                    }

                }

                try {

                    PrintWriter csvOut =
                        new PrintWriter(new BufferedWriter(new FileWriter(selFile)));

                    // The header row uses the model's column names joined by commas, in model
                    // order.
                    for (int col = 0 ; col < ionTable.getColumnCount() ; col++) {
                        if (col > 0) {
                            csvOut.print(",");
                        }
                        csvOut.print(ionTable.getColumnName(col));
                    }
                    csvOut.print("\n");

                    for (int row = 0 ; row < ionTable.getRowCount() ; row++) {
                        for (int col = 0 ; col < ionTable.getColumnCount() ; col++) {
                            if (col > 0) {
                                csvOut.print(",");
                            }
                            // print(Object) writes each cell's toString and writes "null" for a
                            // null cell.
                            csvOut.print(ionTable.getValueAt(row,col));
                        }
                        csvOut.print("\n");
                    }

                    // Write out additional trailer lines
                    csvOut.println(yourMoleculeLabel.getText());
                    csvOut.println(moleculeChargeLabel.getText());
                    csvOut.println(totalChargeLabel.getText());

                    csvOut.flush();

                    csvOut.close();
                    // PrintWriter keeps write errors to itself until asked.
                    if (csvOut.checkError()) {
                        throw new IOException("Error writing " + selFile);
                    }

                }
                catch (IOException exc) {
                    JOptionPane.showMessageDialog(isimWrapper,
                                                  "Error: Save file failed:\n" + exc,
                                                  "Error: Save File Failed",
                                                  JOptionPane.WARNING_MESSAGE);
                }

                // Any other chooser result, such as an error, falls past both cases and writes
                // nothing.
                break;

            case JFileChooser.CANCEL_OPTION:
                break;
            }
            
            ionCountSaveFileChooser.setVisible(false);

        }

    }

    /**
     * Only names ending in ".csv" are accepted, and the check is case-sensitive. Directories are
     * shown, so the user can move into them.
     */
    class CsvFilter extends FileFilter {
        /**
         * Directories pass so the user can browse into them; files pass only with a lowercase
         * ".csv" ending.
         */
        public boolean accept(File file) {
            String filename = file.getName();
            return file.isDirectory() || filename.endsWith(".csv");
        }
        public String getDescription() {
            return "Comma separated values (.csv) for Excel";
        }
    }

    /**
     * Column layout comes only from the order of columnNames; getValueAt and setValueAt find each
     * column by comparing its name, so reordering that array moves columns without touching the
     * lookups. Cells are read-only in the table because isCellEditable keeps AbstractTableModel's
     * false.
     */
    class IonTableModel extends AbstractTableModel {
        
        private String ionCol = "Ion";
        private String radiusCol = "Radius";
        private String concCol = "Conc.";
        private String bkgdCol = "Bkgd Ions";
        private String excessCol = "Excess Ions";
        private String excessChargeCol = "Excess Charge";
        private String totalCol = "Total Ions";

        private String[] columnNames = {ionCol, concCol,
                                        radiusCol, bkgdCol,
                                        excessCol, excessChargeCol, totalCol};

        /**
         * Maps each column name to its position in columnNames.
         */
        private Map<String, Integer> nameColumns = new LinkedHashMap<String, Integer>();

        private List<IonCountStats> rows = new Vector<IonCountStats>();
        
        static final long serialVersionUID = 1L;

        /**
         * Creates rowCount empty IonCountStats rows and registers a tooltip for every column in
         * the outer dialog's map, with an empty tooltip for any name not listed.
         */
        public IonTableModel(int rowCount) {

            for (int i = 0 ; i < columnNames.length ; i++){
                nameColumns.put(columnNames[i], i);
                if (columnNames[i].equals(ionCol)) {
                    tableColumnToolTips.put(i, "Chemical element and charge of one dissolved ion in the simulation");
                }
                else if (columnNames[i].equals(radiusCol)) {
                    tableColumnToolTips.put(i, "Ion radius used in the simulation, in units of Angstroms");
                }
                else if (columnNames[i].equals(concCol)) {
                    tableColumnToolTips.put(i, "Bulk concentration of the ion in the simulation");
                }
                else if (columnNames[i].equals(bkgdCol)) {
                    tableColumnToolTips.put(i, "Number of ions expected in the simulation volume if there were no macromolecule");
                }
                else if (columnNames[i].equals(totalCol)) {
                    tableColumnToolTips.put(i, "Average number of ions present in the simulation volume during the simulation");
                }
                else if (columnNames[i].equals(excessCol)) {
                    tableColumnToolTips.put(i, "Number of extra ions due to the presence of the macromolecule");
                }
                else if (columnNames[i].equals(excessChargeCol)) {
                    tableColumnToolTips.put(i, "Charge from excess ions in the simulation volume");
                }
                else {
                    tableColumnToolTips.put(i, "");
                }
            }

            for (int i = 0; i < rowCount; i++) {
                IonCountStats row = new IonCountStats();
                rows.add(row);
            }
            fireTableStructureChanged();
        }
        
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }


        /**
         * The excess columns are computed from the row on every call, so they follow any later
         * change to the average or bulk count.
         */
        public Object getValueAt(int i, int j) {

            IonCountStats row = rows.get(i);
            String columnName = columnNames[j];

            if (columnName == null) {
                return null;
            }

            else if (columnName.equals(ionCol)) {
                return row.getName();
            }

            else if (columnName.equals(radiusCol)) {
                return row.getRadius();
            }

            else if (columnName.equals(totalCol)) {
                return row.getAverageCount();
            }

            else if (columnName.equals(bkgdCol)) {
                return row.getBulkCount();
            }

            else if (columnName.equals(excessCol)) {
                return row.getExcessCount();
            }

            else if (columnName.equals(excessChargeCol)) {
                return row.getExcessCharge();
            }

            else if (columnName.equals(concCol)) {
                return row.getConcentration();
            }

            return null;

        }

        /**
         * Only name, radius, total, background and concentration can be set; a value for either
         * excess column is ignored, though a change event still fires. Non-name values must be
         * Numbers or a ClassCastException is thrown.
         */
        public void setValueAt(Object o, int i, int j) {

            IonCountStats row = rows.get(i);
            String columnName = columnNames[j];

            if (columnName == null) {
                return;
            }

            else if (columnName.equals(ionCol)) {
                row.setName(o.toString());
            }

            else if (columnName.equals(radiusCol)) {
                row.setRadius((Number) o);
            }

            else if (columnName.equals(totalCol)) {
                row.setAverageCount((Number) o);
            }

            else if (columnName.equals(bkgdCol)) {
                row.setBulkCount((Number) o);
            }

            else if (columnName.equals(concCol)) {
                row.setConcentration((Number) o);
            }

            // A data-changed event repaints all rows, not just the edited cell.
            fireTableDataChanged();

        }


        public void setName(int i, String name) {
            IonCountStats row = rows.get(i);
            row.setName(name);
            fireTableDataChanged();
        }

        public void setRadius(int i, Number radius) {
            IonCountStats row = rows.get(i);
            // The radius is wrapped with the Ångström sign as its unit; concentration below gets
            // mM.
            row.setRadius(new FormattedTableNumber(radius, "\u212b"));
            fireTableDataChanged();
        }

        public void setConcentration(int i, Number concentration) {
            IonCountStats row = rows.get(i);
            row.setConcentration(new FormattedTableNumber(concentration, "mM"));
            fireTableDataChanged();
        }

        public void setCharge(int i, double charge) {
            IonCountStats row = rows.get(i);
            row.setCharge(charge);
            fireTableDataChanged();
        }

        public void setAverageCount(int i, Number count) {
            IonCountStats row = rows.get(i);
            // No unit is given, so the Total Ions cell shows the bare number.
            row.setAverageCount(new FormattedTableNumber(count, null));
            fireTableDataChanged();
        }

        public Number getAverageCount(int i) {
            IonCountStats row = rows.get(i);
            return row.getAverageCount();
        }

        public void setDeviation(int i, Number deviation) {
            IonCountStats row = rows.get(i);
            row.setAverageCountDeviation(new FormattedTableNumber(deviation, "ions"));
            fireTableDataChanged();
        }

        public void setBulkCount(int i, Number count) {
            IonCountStats row = rows.get(i);
            // Stored as passed, without wrapping; loadBulkIonCounts already supplies a
            // FormattedTableNumber with the "ions" unit.
            row.setBulkCount(count);
            fireTableDataChanged();
        }
        
        public String getColumnName(int j){
            return columnNames[j];
        }
        
        /**
         * Column 0 is the Ion name column and reports String; every other column reports Number,
         * which makes JTable's default renderer right-align them. If the class lookup fails,
         * Object's class is returned.
         */
        public Class getColumnClass(int c) {
            try {
                switch (c) {
                case 0:
                    return Class.forName("java.lang.String");
                default:
                    return Class.forName("java.lang.Number");
                }
            }
            catch (ClassNotFoundException exc){
                return new Object().getClass();
            }
        }



        /**
         * Builds a tab-separated text copy of the header and all cells, writing "(null)" for empty
         * cells.
         */
        public String dumpDebug() {
            StringBuffer answer = new StringBuffer("");

            for (int col = 0 ; col < this.getColumnCount() ; col++) {
                if (col > 0) {
                    answer.append("\t");
                }
                answer.append(getColumnName(col));
            }
            answer.append("\n");

            for (int row = 0 ; row < this.getRowCount() ; row++) {
                for (int col = 0 ; col < this.getColumnCount() ; col++) {
                    if (col > 0) {
                        answer.append("\t");
                    }
                    Object value = this.getValueAt(row, col);
                    if (value == null) {
                        answer.append("(null)");
                    }
                    else {
                        answer.append(this.getValueAt(row,col).toString());
                    }
                }
                answer.append("\n");
            }

            return answer.toString();
        }

        
        
    }

    
    /**
     * Holds one ion's values. The average count and its deviation share one NumberWithError
     * object, and the excess values are derived on demand rather than stored.
     */
    class IonCountStats {

        private String name = "";
        private NumberWithError averageCount = new NumberWithError();
        /**
         * Starts at zero, so before bulk counts are loaded the excess count equals the average
         * count.
         */
        private Number bulkCount = new Integer(0);
        private Number radius = new FormattedTableNumber(0, "\u212b");
        private Number concentration = new FormattedTableNumber(0, "mM");
        /**
         * Used only for the excess-charge product; it is not shown as a column.
         */
        private double charge;

        public IonCountStats() {
            // Do nothing
        }

        public String getName() {
            return name;
        }

        public Number getRadius() {
            return radius;
        }

        public Number getAverageCount() {
            return averageCount;
        }

        public Number getAverageCountDeviation() {
            return averageCount.getError();
        }

        public Number getBulkCount() {
            return bulkCount;
        }

        /**
         * Average minus bulk count. Example: an average of 12.5 against a bulk expectation of 5.02
         * gives an excess of 7.48 ions.
         */
        public Number getExcessCount() {
            return new FormattedTableNumber(new Double(averageCount.doubleValue()
                                                       - bulkCount.doubleValue()), "ions");
        }

        /**
         * Charge times excess count: with charge -1 and the example above, -7.48 e.
         */
        public Number getExcessCharge() {
            return new FormattedTableNumber(new Double(charge
                                                       * (averageCount.doubleValue()
                                                          - bulkCount.doubleValue())), "e");
        }

        public Number getConcentration() {
            return concentration;
        }

        public void setRadius(Number radius) {
            this.radius = radius;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAverageCount(Number averageCount) {
            // Updates the value inside the existing NumberWithError, so a deviation set earlier or
            // later stays with it.
            this.averageCount.setValue(averageCount);
        }

        public void setAverageCountDeviation(Number averageCountDeviation) {
            this.averageCount.setError(averageCountDeviation);
        }

        public void setBulkCount(Number bulkCount) {
            this.bulkCount = bulkCount;
        }

        public void setConcentration(Number conc) {
            concentration = conc;
        }

        public void setCharge(double charge) {
            this.charge = charge;
        }
    }
}
