package org.ralverio.isimsu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GetPyMolLocationFromUserDialog asks the user where the PyMOL executable
 * is, when it is not on the PATH.
 */
class GetPyMolLocationFromUserDialog
    extends JFrame implements ActionListener {
  Component _topLevel = null;
  String _osName = null;
  File _pymolLocation = null;
  /**
   * _done is set by Swing listeners on the event dispatch thread and read by the loop in getIsDone
   * on another thread. volatile makes those writes visible to the loop.
   */
  volatile boolean _done = false;
  JButton _browseButton = new JButton("Browse...");
  JButton _cancelButton = new JButton("Cancel");

  GetPyMolLocationFromUserDialog(Component topLevel, String osName) {
    super();
    _topLevel = topLevel;
    _osName = osName;
    setTitle("Pymol location");

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    setContentPane(contentPanel);
    contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));
    JLabel label = new JLabel("   Pymol was not found. Please locate the Pymol executable.   ");
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    contentPanel.add(label);
    contentPanel.add(Box.createRigidArea(new Dimension(0, 8)));

    JPanel buttonPanel = new JPanel();
    _browseButton.addActionListener(new LaunchPymolFileChooser(this, osName));
    _cancelButton.addActionListener(this);
    buttonPanel.add(_browseButton);
    buttonPanel.add(_cancelButton);
    contentPanel.add(buttonPanel);
    // Closing the window gives up, as Cancel does.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        _done = true;
      }
    });
    pack();
    setLocationRelativeTo(topLevel);
  }

  Component getTopLevel() {
    return _topLevel;
  }

  File getPymolLocation() {
    return _pymolLocation;
  }

  /**
   * Records the location and ends the wait.
   */
  void setPymolLocation(File pymolLocation) {
    _pymolLocation = pymolLocation;
    _done = true;
  }

  void setIsDone(boolean done) {
    _done = done;
  }

  /**
   * Shows the frame and waits until the user has given a location or
   * cancelled. Must be called off the event dispatch thread.
   */
  boolean getIsDone() {
    // The frame is shown before the loop starts, because only its buttons and close box can end
    // the wait.
    setVisible(true);
    while (!_done) {
      try {
        // The flag is checked four times a second. An interrupt or any other exception during the
        // sleep ends the wait, as Cancel does.
        Thread.sleep(250);
      } catch (Exception ex) {
        _done = true;
      }
    }
    setVisible(false);
    dispose();
    // Always true, for both a given location and a cancel. getPymolLocation is null only when no
    // location was set.
    return true;
  }

  public void actionPerformed(ActionEvent evt) {
    // Cancel gives up without a location.
    _done = true;
  }
}
