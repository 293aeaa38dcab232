package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the View Log menu item: shows the log dialog.
 */
class ViewLogAction implements ActionListener {
  ISIMWrapper isimWrapper = null;

  ViewLogAction(ISIMWrapper isimWrapper) {
    this.isimWrapper = isimWrapper;
  }

  public void actionPerformed(ActionEvent event) {
    // The same log dialog that the process threads append their output to.
    isimWrapper.getLogDialog().setVisible(true);
  }
}
