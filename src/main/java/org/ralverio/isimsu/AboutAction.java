package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the About menu items: shows the licence dialog.
 */
class AboutAction implements ActionListener {
  ISIMWrapper isimWrapper = null;

  AboutAction(ISIMWrapper isimWrapper) {
    this.isimWrapper = isimWrapper;
  }

  public void actionPerformed(ActionEvent event) {
    // Every About item sharing this listener opens the same licence dialog.
    isimWrapper.showLicenseDialog();
  }
}
