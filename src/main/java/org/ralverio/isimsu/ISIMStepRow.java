package org.ralverio.isimsu;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.ralverio.gui.ProgressDialog;
import org.ralverio.gui.Throbber;

/*
 * This class provides a row in the simulation table, and may be extended
 * if the step needs a time display, progress indicator, or other dynamic
 * element.  It observes its ISIMTask and refreshes whenever the task changes;
 * updateState() advances the throbber while the task is running.
 */

class ISIMStepRow implements Observer, ProgressDialog {
  public static final long serialVersionUID = 1L;

  /**
   * These are sentinels compared by reference in insertButtonRow. Any other StepRowType is laid
   * out as a button row.
   */
  public static StepRowType BUTTON_ROW = new StepRowType(), HEADER_ROW = new StepRowType();
  private HelpButton helpButton = new HelpButton(null);
  public JLabel dataDescription = new JLabel("", SwingConstants.RIGHT);
  public JLabel dataContent = new JLabel();
  public JButton button = new JButton("");
  public IntegerTextField integerTextField = null;
  public JLabel buttonAltLabel = new JLabel("", SwingConstants.CENTER);
  public JLabel completionStatus = new JLabel("No", SwingConstants.CENTER);
  ISIMTask task;
  ImageIcon checkIcon;
  ImageIcon boxIcon;
  ImageIcon xIcon;
  private ClassLoader classLoader;
  Throbber throbber;
  /**
   * Elapsed time is measured from construction until setStartTime replaces this value.
   */
  Date startTime = new Date();
  JButton cancelButton = new JButton("Cancel");

  boolean isCancelled = false;
  /**
   * This label is restored to the button whenever the task is not actively updating.
   */
  String buttonLabel = "";


  /**
   * Constructor: associates ISIMTask and loads the row icons.
   * @param stepTask : The task corresponding to this step.
   * @param newButtonLabel : The label shown on the row's button.
   */
  ISIMStepRow(ISIMTask stepTask, String newButtonLabel) {
   task = stepTask;
    classLoader = getClass().getClassLoader();
    checkIcon = new ImageIcon(classLoader.getResource("resources/images/CheckBox4Small.png")); 
    boxIcon = new ImageIcon(classLoader.getResource("resources/images/BoxSmall.png")); 
    xIcon = new ImageIcon(classLoader.getResource("resources/images/EmptyBox4Small.png")); 
    buttonLabel = newButtonLabel;
    button.setText(buttonLabel);
    // The content column is pinned at 200 pixels wide, and its height is unbounded.
    dataContent.setMaximumSize(new Dimension(200,Integer.MAX_VALUE));
    dataContent.setMinimumSize(new Dimension(200,0));
    initializeThrobber();
   // The row is shown once its icons and throbber exist. With a null task the row registers no
   // observer, and updateRow does nothing.
   if (task != null) {
     stepTask.addObserver(this);
     updateRow();
   }
  }
  
  /**
   * Defines the overall help title, help text, and parent frame for the help button specific to this row.
   * @param title : The title of the help text.
   * @param helpText : The help text shown for this row.
   * @param parentFrame : The parent frame (needed to correctly place the window).
   */
  public void setHelpText(String title, String helpText, Frame parentFrame) {
    helpButton.setHelpText(title, helpText, parentFrame);
  }

  /**
   * The label shown on each row of the Simulation Table.
   * @param data : The small, bold-faced column measuring the outcome of running this row.
   * @param content : The explanatory text
   * @param newButton : The label of the button for this row (also used for the header label).
   * @param completion : Is the result current, out of date, or necessary inputs missing?
   */
  void setLabels( String data, String content, String newButton, String completion ) {
    dataDescription.setText( data );
    dataContent.setText( content );
    button.setText( newButton );
    buttonLabel = newButton;
    buttonAltLabel.setText( newButton );
    completionStatus.setText( completion );
  }

  /**
   * Turns a particular row of the simulation table on or off (though the help button remains active).
   * @param state : the new state of the table row.
   */
  void setRowEnabled( boolean state ) {
    dataDescription.setEnabled( state );
    dataContent.setEnabled( state );
    button.setEnabled( state );
    buttonAltLabel.setEnabled( state );
    completionStatus.setEnabled( state );
  }

  /**
   * Inserts a button (and header) for performing run tasks.
   * This menu button is special in allowing the task to be run as well.
   * @param stepRowPanel : The panel in which the button row is embedded.
   * @param gridLayout : The layout of the row--a GridBagLayout, with
   * associated constraints.
   * @param rowType : either BUTTON_ROW or HEADER_ROW.
   */
  void insertButtonRow( Container stepRowPanel, GridBagLayout gridLayout, StepRowType rowType) {
    // Each call adds one grid row of five cells: completion panel, button or header label,
    // description, content and help. GridBagLayout copies the constraints on each setConstraints
    // call, so this one object can be changed and reused between cells.
    GridBagConstraints cellConstraints = new GridBagConstraints();

    cellConstraints.gridwidth = 1;    // One cell per component until the end of the row.
    cellConstraints.fill = GridBagConstraints.BOTH;
    cellConstraints.insets = new Insets(5,5,5,5);
    cellConstraints.weightx = 0;

    cellConstraints.weighty = 0;

    JPanel completionPanel = new JPanel();
    completionPanel.setLayout(new BoxLayout(completionPanel, BoxLayout.X_AXIS));

    completionPanel.add(completionStatus);
    completionPanel.add(Box.createHorizontalGlue());

    // The nested panel takes the row panel's background so it does not show as a differently
    // coloured block.
    completionPanel.setBackground(stepRowPanel.getBackground());
    gridLayout.setConstraints(completionPanel, cellConstraints);
    stepRowPanel.add(completionPanel);

    if (rowType == HEADER_ROW)
      {
      gridLayout.setConstraints(buttonAltLabel, cellConstraints);
      stepRowPanel.add(buttonAltLabel);     
    }
    else {
      gridLayout.setConstraints(button, cellConstraints);
      stepRowPanel.add(button);
    }
    gridLayout.setConstraints(dataDescription, cellConstraints);
    stepRowPanel.add(dataDescription);
    // Only the content cell has horizontal weight, so it takes all extra width. RELATIVE makes it
    // the next-to-last cell of the row.
    cellConstraints.weightx = 1.0;
    cellConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridLayout.setConstraints(dataContent, cellConstraints);
    stepRowPanel.add(dataContent);
    cellConstraints.weightx = 0.0;
    // REMAINDER ends the grid row with the help cell, so the next call starts a new row.
    cellConstraints.gridwidth = GridBagConstraints.REMAINDER;

    if (rowType == HEADER_ROW)
      {
      JLabel helpLabel = new JLabel("Help");
      gridLayout.setConstraints(helpLabel, cellConstraints);
      stepRowPanel.add(helpLabel); 
    }
    else {
      JPanel helpButtonPanel = new JPanel();
      helpButtonPanel.setBackground(stepRowPanel.getBackground());
      helpButtonPanel.add(helpButton, "Center");
      gridLayout.setConstraints(helpButtonPanel, cellConstraints);
      stepRowPanel.add(helpButtonPanel);
      helpButton.setToolTipText("Click here for more help");    
    }
  
  }

  /**
   * Observe function.
   * @param observable : The ISIMTask observable.
   * @param state : The notification argument (unused).
   */
  public void update(Observable observable, Object state) { 
    // Notifications from any other observable are ignored.
    if (observable == task) {
      updateRow();
    }
  }
  
  /**
   * Statement about the status of the task upon which the row is based.
   */
  public void updateRow() {
    // A status matching none of the constants below leaves the completion cell unchanged. Only
    // WAITING_FOR_PREREQUISITES disables the row.
    if (task == null)
      return;
    dataContent.setText(task.getStatusDescription());
    // Case 1: Active updating: show the progress label and the current throbber frame.
    if (task.getStatus() == DependentTask.ACTIVELY_UPDATING) {
      setRowEnabled( true );
      completionStatus.setText(getUpdateLabel()); 
      // This shows the throbber's current frame. updateState advances the frame before calling
      // here.
      completionStatus.setIcon(throbber.getIcon());
    }
    else  {
      // The button text is reset in every state except active updating.
      button.setText(buttonLabel);
      // Case 2: Table row exists and the data is current.
      if (task.getStatus() == DependentTask.CURRENT_AND_COMPLETE) {
        setRowEnabled( true );
        completionStatus.setText("Complete"); 
        completionStatus.setIcon(checkIcon);
        completionStatus.setToolTipText("The green check shows that this step is complete.");  
      }
      else if (task.getStatus() == DependentTask.FAILED) {
        setRowEnabled( true );
        completionStatus.setText("!!! Failed !!!"); 
        completionStatus.setIcon(xIcon);
        completionStatus.setToolTipText("The red X shows that this step failed unexpectedly.");       
      }
      else if (task.getStatus() == DependentTask.READY_FOR_UPDATE) {
        setRowEnabled( true );
        completionStatus.setText("Ready"); 
        completionStatus.setIcon(xIcon);
        completionStatus.setToolTipText("The empty box shows that this step is ready to begin when the button is pressed.");       
      }
      else if (task.getStatus() == DependentTask.WAITING_FOR_PREREQUISITES) {
        setRowEnabled( false );
        completionStatus.setText("Pending"); 
        completionStatus.setIcon(xIcon);
        completionStatus.setToolTipText("The greyed-out box shows that this step cannot proceed until other steps are completed.");       
      }
     else if (task.getStatus() == DependentTask.STATUS_UNKNOWN) {
      setRowEnabled( true );
      completionStatus.setText("Unknown!?"); 
      completionStatus.setIcon(null);
      completionStatus.setToolTipText("The situation shown here is unexpected!  Please file a bug report at ralverio.org.");       
    }
    }
  }
  
  /**
   * State update function, which only runs for the case where a task is actively updating.
   * Advances the throbber and refreshes the row.
   */
  public void updateState() {
    // A non-null task is required. The throbber advances only while the task is actively updating.
    if (task.getStatus() != DependentTask.ACTIVELY_UPDATING)
      return;
    throbber.increment();
    updateRow();
  }

  /*
   * Whether or not this row is cancelled.
   */
  public boolean isCancelled() {
    return isCancelled;
  }
  
  /*
   * (non-Javadoc)
   * @see org.ralverio.gui.ProgressDialog#setStartTime(java.util.Date)
   */
  public void setStartTime(Date date) {
      startTime = date;
  }

  /*
   * Marks this row as cancelled or not.
   */
  public void setCancelled(boolean val) {
    isCancelled = val;
  }

  public void hide() {
  }
  
  /*
   * Elapsed time since startTime, formatted as hh:mm:ss.
   */
  protected String getUpdatedTimeLabel() {
    // Seconds are truncated. For example, 3725 s gives mins 62 and seconds 5, then hours 1 and
    // mins 2, so the label is "01:02:05". Hours of 100 or more print with more than two digits.
    long mSecTimeDiff = new Date().getTime() - startTime.getTime();
    int timeDiff = (int)(mSecTimeDiff/1000);
    int hours, mins; 
    String timeElapsed = "";

    mins = timeDiff/60;
    timeDiff = timeDiff - (mins*60);
    hours = mins/60;
    mins = mins - (hours*60);
    if (hours < 10) {
      timeElapsed = timeElapsed + "0";
    }
    timeElapsed = timeElapsed + hours + ":";
    if (mins < 10) {
      timeElapsed = timeElapsed + "0";
    }
    timeElapsed = timeElapsed + mins + ":";
    if (timeDiff < 10) {
      timeElapsed = timeElapsed + "0";
    }
    timeElapsed = timeElapsed + timeDiff;
    return timeElapsed;
  }
  
  /**
   * Label shown while the task is running; subclasses may override it.
   */
  protected String getUpdateLabel() {
    return getUpdatedTimeLabel();
  } 

  /**
   * Creates current visible throbber.  This loads graphics and runs 
   * during object initialization.
   */
  private void initializeThrobber() {
    // Frames missing from the class path are skipped. If none load, the Throbber is built with
    // null.
    Vector<Icon> throbberIcons = new Vector<Icon>();
    
    String[] throbberImageNames = {
        "resources/images/throbber/ThrobberSmall000.png",
        "resources/images/throbber/ThrobberSmall030.png",
        "resources/images/throbber/ThrobberSmall060.png",
        "resources/images/throbber/ThrobberSmall090.png",
        "resources/images/throbber/ThrobberSmall120.png",
        "resources/images/throbber/ThrobberSmall150.png",
        "resources/images/throbber/ThrobberSmall180.png",
        "resources/images/throbber/ThrobberSmall210.png",
        "resources/images/throbber/ThrobberSmall240.png",
        "resources/images/throbber/ThrobberSmall270.png",
        "resources/images/throbber/ThrobberSmall300.png",
        "resources/images/throbber/ThrobberSmall330.png"
    };
    
    for(int i = 0; i < throbberImageNames.length; ++i) {
      String fileName = throbberImageNames[i];
      URL imageURL = getClass().getClassLoader().getResource(fileName);
      if(imageURL != null) {
        Icon icon = new ImageIcon(imageURL);
        if (icon != null) {
          throbberIcons.add(icon);
        }
      }
    }
    
    if(throbberIcons.size() > 0) {
      // The zero-length array only gives toArray its element type; a correctly sized array is
      // returned.
      Icon[] throbberArray = new Icon[0];
      throbber = new Throbber(throbberIcons.toArray(throbberArray));
    } else {
      throbber = new Throbber(null);   
    }
  }
}
