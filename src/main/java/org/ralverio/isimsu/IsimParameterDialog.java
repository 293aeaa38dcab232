/*
 * Shows a dialog with labelled fields for the random seed, the Monte Carlo step count and the
 * relative macromolecule permittivity, each filled from the parameter objects it is given.
 * Pressing Done hides the dialog, parses the three texts back into those same objects and writes
 * each value to the log dialog.
 */
package org.ralverio.isimsu;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Edit the APBS and ISIM parameter sets.
 */
class IsimParameterDialog extends JDialog implements ActionListener {
	
    public static final long serialVersionUID = 001;
	
	/**
	 * The parameter objects are kept, not copied, so changes made on Done reach whoever passed
	 * them in.
	 */
	IsimParameterDialog(APBSParameters apbsParameters, ISIMParameters isimParameters, JFrame parentFrame, LogDialog logDialog) {
		super(parentFrame, "Simulation Parameters");
		this.logDialog = logDialog;
		this.apbsParameters = apbsParameters;
		this.isimParameters = isimParameters;
		GridBagLayout layout = new GridBagLayout();
		this.getContentPane().setLayout(layout);
        int rowIndex = 0;
        // rowIndex is used and then incremented, so the three fields go to rows 0, 1 and 2.
        this.randomSeedTextFieldI = new IntegerTextField(" Random Number Generator Seed ", isimParameters.getRandomSeed(), this.getContentPane(), rowIndex++, layout);
        this.totalMonteCarloStepsI = new IntegerTextField(" Monte Carlo Steps ", isimParameters.getTotalMonteCarloSteps(), this.getContentPane(), rowIndex++, layout);
        this.moleculePermittivityTextFieldD = new DoubleTextField(" Relative Macromolecule Permittivity ", apbsParameters.getMoleculePermittivity(), this.getContentPane(), rowIndex++, layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.ipadx = 50;
        constraints.gridx = 0;
        // The button panel takes the next free row, which is 3 here.
        constraints.gridy = rowIndex++;
	    JPanel buttonPanel = new JPanel();
	    buttonPanel.add(doneButton);
        // The dialog is its own listener, and actionPerformed acts only when the event source is
        // this button.
        doneButton.addActionListener(this);
	    this.getContentPane().add(buttonPanel, constraints);
	    pack();
	}
 
	APBSParameters apbsParameters;
    ISIMParameters isimParameters;
	LogDialog logDialog;

    JButton doneButton = new JButton("Done");
    
	DoubleTextField temperatureTextFieldD;
	
	DoubleTextField solventPermittivityTextFieldD;
	
	DoubleTextField moleculePermittivityTextFieldD;
	
	IntegerTextField randomSeedTextFieldI;
	
	IntegerTextField totalMonteCarloStepsI;

	boolean automaticDisplayUpdating = false;

    public void actionPerformed(ActionEvent event) {
			if (event.getSource() == doneButton) {
				setVisible(false);
	
		        // Parsing happens after the dialog is hidden. Text that is not a number throws
		        // NumberFormatException, which skips the later setters and log lines but keeps any
		        // values already set, since the order is permittivity, then seed, then steps.
		        apbsParameters.setMoleculePermittivity(Double.parseDouble(this.moleculePermittivityTextFieldD.getText()));
		        isimParameters.setRandomSeed(Integer.parseInt(this.randomSeedTextFieldI.getText()));
	            isimParameters.setTotalMonteCarloSteps(Integer.parseInt(this.totalMonteCarloStepsI.getText()));
	            
		        // The log records the raw field text, not the parsed numbers.
		        logDialog.append("   molPerm="+moleculePermittivityTextFieldD.getText()+"\n");
		        logDialog.append("  MC steps="+totalMonteCarloStepsI.getText()+"\n");
		        logDialog.append("randomSeed="+randomSeedTextFieldI.getText()+"\n");
			}
    }
}
