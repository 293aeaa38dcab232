package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for exit menu item
 *
 */

class QuitAction implements ActionListener {
  ISIMWrapper isimWrapper = null;

  QuitAction(ISIMWrapper isimWrapper) {
    this.isimWrapper = isimWrapper;
  }

  /**
   * Action performed
   *
   * @param event  the action event
   */
  public void actionPerformed(ActionEvent event) {
    // All exit handling is left to the wrapper's cleanUpAndExit.
    isimWrapper.cleanUpAndExit();
  }
}
