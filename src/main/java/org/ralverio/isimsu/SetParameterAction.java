package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the "Set Simulation Parameters" button: shows the parameter dialog.
 */
class SetParameterAction implements ActionListener {
  IsimParameterDialog isimParameterDialog = null;

  SetParameterAction(IsimParameterDialog isimParameterDialog) {
    this.isimParameterDialog = isimParameterDialog;
  }

  public void actionPerformed(ActionEvent event) {
    // Every click reuses the one dialog given at construction.
    isimParameterDialog.setVisible(true);
  }
}
