/*
 * A text field that puts a new panel into a GridBagLayout container at the given row, then adds an
 * optional right-aligned label and itself to that panel. One constraints object is reused, first
 * for the panel and label and then changed for the field.
 */
package org.ralverio.isimsu;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class IsimTextField extends JTextField {
	static int fixedLabelLength = 50;
	static int fixedTextLength = 10;
	
	private static final long serialVersionUID = 1;

	IsimTextField(final String keyword, final String initialVal, final Container panel, final int row, final GridBagLayout layout) {
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridy = row;
		constraints.weightx = 0;
		JPanel p = new JPanel();
		panel.add(p);
		// GridBagLayout stores a copy of the constraints, so the later changes do not move the
		// panel.
		layout.setConstraints(p, constraints);
		// A null keyword gives no label, and a null initialVal leaves the text empty.
		if (keyword != null) {
			this.label = new JLabel(keyword, SwingConstants.RIGHT);
			System.out.println("Label: "+keyword+" "+keyword.length());
			if (p != null) p.add(this.label, constraints);
			this.label.setLabelFor(this);
		}
	    if (initialVal != null) {
		    this.setText(initialVal);
	    }
		if (p != null) {
			constraints.gridwidth = GridBagConstraints.REMAINDER;     //end row
		    constraints.fill = GridBagConstraints.HORIZONTAL;
		    constraints.weightx = 1.0;   //request any extra horizontal space
		    p.add(this, constraints);
		}
		this.setColumns(fixedTextLength);
	}
	
	private JLabel label = null;
	
	GridBagConstraints constraints = new GridBagConstraints();

}
