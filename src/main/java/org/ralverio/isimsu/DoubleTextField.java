package org.ralverio.isimsu;

import java.awt.Container;
import java.awt.GridBagLayout;

/**
 * A labelled text field for a real value.
 */
class DoubleTextField extends IsimTextField {
	private static final long serialVersionUID = 1;

	DoubleTextField(String keyword, double initialValue, Container panel, int row, GridBagLayout layout) {
		// The field starts with Double.toString text, for example 2.0 as "2.0" and 1e-7 as
		// "1.0E-7".
		super(keyword, Double.toString(initialValue), panel, row, layout);
	}
}
