package org.ralverio.isimsu;

import java.awt.Container;
import java.awt.GridBagLayout;

/**
 * A labelled text field for an integer value.
 */
class IntegerTextField extends IsimTextField {
	private static final long serialVersionUID = 1;

	IntegerTextField(String keyword, int initialValue, Container panel, int row, GridBagLayout layout) {
		// The value is handed to the base field as decimal text, so -42 becomes "-42".
		super(keyword, Integer.toString(initialValue), panel, row, layout);
	}
}
