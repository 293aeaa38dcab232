package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the "Choose ion conditions..." button: shows the ion selection dialog.
 */
class ChooseIonsAction implements ActionListener {
  IonSelectionDialog ionSelectionDialog = null;

  ChooseIonsAction(IonSelectionDialog ionSelectionDialog) {
    this.ionSelectionDialog = ionSelectionDialog;
  }

  public void actionPerformed(ActionEvent event) {
    // The same dialog instance is shown each time the button is pressed.
    ionSelectionDialog.setVisible(true);
  }
}
