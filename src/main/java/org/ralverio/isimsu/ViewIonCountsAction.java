/*
 * Handles the View results button. Each click builds a fresh IonCountDialog and loads the counts
 * before showing anything. A load failure is logged and reported in an error box. Only a
 * successful load shows the dialog and marks the view task complete.
 */
package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Listener for the "View results" button: shows the ion counts of the last simulation.
 */
class ViewIonCountsAction implements ActionListener {
  ISIMWrapper isimWrapper = null;

  ViewIonCountsAction(ISIMWrapper isimWrapper) {
    this.isimWrapper = isimWrapper;
  }

  public void actionPerformed(ActionEvent event) {
    IonCountDialog ionCountDialog = new IonCountDialog(isimWrapper);
    try {
      ionCountDialog.loadAllIonCounts();
    } catch (IOException exc) {
      isimWrapper.appendToLog("Unable to load ion counts: " + exc + "\n");
      JOptionPane.showMessageDialog(isimWrapper,
          "Unable to load the ion counts of the simulation:\n" + exc,
          "Error: Ion counts not loaded",
          JOptionPane.ERROR_MESSAGE);
      // Returning here leaves viewIonCountsTask with the status it had before.
      return;
    }
    ionCountDialog.setVisible(true);
    // Runs only after the dialog has been given visibility, so the task is never marked complete
    // for counts that failed to load.
    isimWrapper.viewIonCountsTask.setStatus(DependentTask.CURRENT_AND_COMPLETE, "");
  }
}
