package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.ralverio.gui.ProgressManager;

/**
 * Listener for the "Simulate Ions Isim" button. Off the event thread, computes the macromolecule
 * potential with APBS and, when that completed, simulates the ions with ISIM, while a
 * ProgressManager drives the simulate row.
 */
class SimulateIons implements ActionListener {
  ISIMWrapper isimWrapper = null;

  SimulateIons(ISIMWrapper isimWrapper) {
    this.isimWrapper = isimWrapper;
  }

  public void actionPerformed(ActionEvent event) {
    // On its own thread, so the joins below do not block the Swing event thread.
    new Thread() {
      public void run() {
        simulate();
      }
    }.start();
  }

  void simulate() {
    ISIMTask task = isimWrapper.apbsAndIsimTask;
    // Both steps share these parameters and therefore the same task.
    ISIMStepParameters stepParameters = new ISIMStepParameters(isimWrapper.programDirectory,
        isimWrapper.workingDirectory, task);
    try {
      RunAPBSThread apbsThread = new RunAPBSThread(stepParameters, isimWrapper.getApbsParameters(), isimWrapper);
      apbsThread.start();
      new ProgressManager(apbsThread, isimWrapper.isimSimulateRow).start();
      apbsThread.join();
      // ISIM starts only if APBS left the task CURRENT_AND_COMPLETE; any other status ends the run
      // here.
      if (task.getStatus() != DependentTask.CURRENT_AND_COMPLETE) {
        return;
      }
      RunISIMThread isimThread = new RunISIMThread(stepParameters, isimWrapper);
      isimThread.start();
      new ProgressManager(isimThread, isimWrapper.isimSimulateRow).start();
      isimThread.join();
    } catch (InterruptedException exc) {
      // An interruption skips any step not yet started.
      isimWrapper.appendToLog("Simulation interrupted\n");
    }
  }
}
