package org.ralverio.isimsu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog that displays the ISIM log.
 */
public class LogDialog extends JDialog implements ActionListener {
	
	 public static final long serialVersionUID = 001;

	 /**
	  * Create a dialog box that displays the log.
	  * @param parent the parent frame.
	  */
	  LogDialog(JFrame parent) {
		  // The owner is a shared hidden frame rather than the parent, so the dialog can carry the
		  // parent's icon.
		  super(annoyingFrameThatIsNeverShownButIsNeededToSetIconOnDialog, "ISIM Log", false);
		  annoyingFrameThatIsNeverShownButIsNeededToSetIconOnDialog.setIconImage(parent.getIconImage());
		  this.startTime = new Date();
		  // The dialog is non-modal, so the log can stay open while the main window is in use.
		  this.setModal(false);
	      this.printToOutFile = false;
          logTextArea = new JTextArea(35,40);
          logTextArea.setEditable(false);
          logTextArea.setLineWrap(true);
          JScrollPane scrollPane = new JScrollPane(logTextArea);
	      getContentPane().add(scrollPane, "Center");
	      JButton closeButton = new JButton("Dismiss");
	      closeButton.addActionListener(this);
		  JPanel buttonPanel = new JPanel();
  	      buttonPanel.setBackground(parent.getBackground());
	      buttonPanel.add(closeButton, "Center");
	      buttonPanel.add(Box.createHorizontalGlue(), "West");
	      buttonPanel.add(Box.createHorizontalGlue(), "East");
	      getContentPane().add(buttonPanel, "South");
		  setLocationRelativeTo(parent);
	      this.pack();
      }

	  JTextArea logTextArea;
	  static JFrame annoyingFrameThatIsNeverShownButIsNeededToSetIconOnDialog = new JFrame();
	  boolean printToOutFile;
	  Date startTime;
	 	 	
	 	  
	  /**
	   * Append string to the log. 
	   * @param logString the string to append.
	   */
      public void append(String logString) {
    	  final Date currentTime = new Date();
    	  // Each entry starts with milliseconds since the epoch. A trailing newline is not added
    	  // here, so callers must supply it.
    	  logString = currentTime.getTime()+" "+logString;
    	  logTextArea.append(logString);
    	  if (this.printToOutFile) {
    		  System.out.println(logString);
    	  }
      }

      /**
       * Send a copy of the log to the standard out file (terminal console).
       * @param printToOutFile true indicates a copy of the log will be send to standard out.
       */
      public void setPrintToOutFile(boolean printToOutFile) {
    	  this.printToOutFile = printToOutFile;
      }
    
      /**
       * Dismiss only hides the dialog, and the log text is kept.
       */
      public void actionPerformed(ActionEvent event) {
    	  this.setVisible(false);
      }

}
