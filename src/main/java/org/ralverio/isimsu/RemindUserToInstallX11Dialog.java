package org.ralverio.isimsu;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

/**
 * RemindUserToInstallX11Dialog reminds a Mac user to install X11,
 * since the Pymol view does not run under the Aqua interface.
 *
 */

class RemindUserToInstallX11Dialog
    extends JFrame implements ActionListener {
  /**
   * Parent component for the browser launcher behind the download button.
   */
  Component _topLevel = null;
  String _osName=null;
  /**
   * Stays true unless the Mac check finds X11 missing, so other systems always count as having
   * X11.
   */
  boolean _x11Exists=true;
  volatile boolean _done = false;
   
  /**
   * Constructor
   *
   * @param topLevel  TopLevel component of the calling class
   */
  public RemindUserToInstallX11Dialog(Component topLevel,
                                      String osName) {
    super();
    _topLevel = topLevel;
    _osName = osName;
    _x11Exists=true;
    _done = false;
    initializeDialog();
  }

  Component getTopLevel() {
    return _topLevel;
  }

  void initializeDialog() {
    setTitle("X11 installation");
    // The title bar's close control ends the wait as Ok does.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        _done = true;
      }
    });

    // check to see if X11 is installed
    if (_osName.compareTo("Mac") == 0) {
      // Only a result of 1 counts as installed; any other value counts as missing.
      if (GetPymolLocation.isX11Installed(_osName) == 1) {
        _x11Exists=true;
      }
      else
      {
        _x11Exists=false;
      }
    }
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    setContentPane(contentPanel);
    
  contentPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    // Passing true always includes the paragraph saying X11 was not found.
    JTextArea explanatoryText = new JTextArea(getExplanatoryHeader(true));
    explanatoryText.setAlignmentX(Component.CENTER_ALIGNMENT);
    contentPanel.add(explanatoryText);
    contentPanel.add(Box.createRigidArea(new Dimension(0, 8)));
    contentPanel.add(new JSeparator());
    contentPanel.add(Box.createRigidArea(new Dimension(0, 8)));

   // check to see if X11 is installed
    if (_osName.compareTo("Mac") == 0) {
     // With X11 present on Mac, construction stops here: no buttons are added and pack is not
     // called.
     if (_x11Exists) {
      return;
     }
    }
    
    // add the download button or code for varous OS's here
    if (_osName.compareTo("Mac") == 0) {
      String userManualLink =
          "http://www.apple.com/downloads/macosx/apple/x11formacosx.html";
      // The button opens the X11 download page through the browser launcher, using the top-level
      // component.
      BrowserLaunchListener downLoadPage = new BrowserLaunchListener(_topLevel,
          userManualLink);
      JButton downloadButton = new JButton("Download X11");
      downloadButton.addActionListener(downLoadPage);
      downloadButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      contentPanel.add(downloadButton);
    }
    

    // Ok is the only button wired to this frame's actionPerformed, which ends the wait in
    // getIsDone; closing the window ends it too.
    JButton okButton = new JButton("Ok");
    okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
    okButton.addActionListener(this);
    contentPanel.add(okButton);
    pack();
    _done = false;

  }

  
  /**
   * Constructs the instructions for installing X11, optionally preceded
   * by an explanation of why X11 is needed
   *
   * @param isLicensedSite  whether to include the explanation that X11 was
   *                        not found
   * @return                The explanatoryHeader value
   */
  static String getExplanatoryHeader(boolean isLicensedSite) {
    // When the flag is true, the five-line explanation comes first. Every entry is padded with
    // three spaces on each side and ends in a newline. Entries that already end in "\n" leave a
    // blank line after them.
    Vector stringVec = new Vector();

    if (isLicensedSite) {
      stringVec.addElement(
          "The program did not find the X11 software in the Applications/Utilities folder.");
      stringVec.addElement(
          "Due to an incompatibility between Tcl/Tk and the Apple Aqua graphical interface, ");
      stringVec.addElement(
          "the Pymol view will not run under the Aqua interface. Currently the only");
      stringVec.addElement(
          "workaround is to use the X11 graphical interface instead of Aqua.");
      stringVec.addElement(
          "The downside to this workaround is that X11 must be installed.\n");
    }

    stringVec.addElement(
        "For older Macs, the 'Download X11' button at the bottom of this dialog");

    stringVec.addElement(
        "will take your browser to the Apple X11 download page which has");
    stringVec.addElement("instructions for installing X11.\n");

    stringVec.addElement(
        "For newer Macs if you use the download version from the Mac website, ");
    stringVec.addElement("then during the installation of X11, you may get a message stating:\n");
    stringVec.addElement("'You cannot install X11 on this volume. Newer Software already exists");
    stringVec.addElement("on your computer'.\n");


    stringVec.addElement(
  	    "In this case, you can install X11 from the original installation disk");
    stringVec.addElement("(the X11 on the Apple web site is an old version that was made"); 
    stringVec.addElement(
  	    "available because X11 didn't originally come on the Mac OS install disks). ");

    // A single space entry shows as a spacer line after padding.
    stringVec.addElement(" ");

    stringVec.addElement(
  	    "After placing the OS install disk into the CD/DVD drive, ");
    stringVec.addElement(
  	    "scroll down the main directory until you see the package icon with");
    stringVec.addElement(
  	    "the filename 'Optional Installs' (Don't run the Install Mac :OS X icon.).");

    stringVec.addElement(
  	    "Double-click on 'Optional Installs' and go through the first few screens. ");
    stringVec.addElement(
  	    "Choose your boot hard drive. When it gives you a list of Package Names, ");
    stringVec.addElement(
  	    "click the expand triangle next to Applications. Then check 'X11' and click install.");

    stringVec.addElement(" ");

    stringVec.addElement(
  	    "After installing X11, you can reclick the '3D Pymol View' button in the");
    stringVec.addElement(
  	    "'Ion Counts' dialog to launch Pymol");
    
    StringBuffer sb = new StringBuffer("");

    Iterator strings = stringVec.iterator();

    while (strings.hasNext()) {
      String nextString = (String) strings.next();
      // For example, "ab" becomes "   ab   \n".
      sb.append("   " + nextString + "   \n");
    }
    return sb.toString();
  }

  
  /**
   * set the visibility and wait for user completion
   * @return true 
   */
  boolean getIsDone()
  {
    // Shows the frame and blocks the caller, polling once a second until Ok is pressed or the
    // window is closed. It must be called off the event dispatch thread, since the click that
    // ends the loop is delivered there.
    // Any exception during sleep, such as an interrupt, ends the wait as Ok would. The method
    // always returns true.
    setVisible(true);
    while (!_done)
    {
      try
      {
        Thread.sleep(1000);// poll once a second
      }catch (Exception ex)
      {
        _done = true;
      }
    }
    setVisible(false);

    return true;

  }
 
  public void actionPerformed(ActionEvent evt)
  {
    // Any action event from a button wired to this listener ends the wait.
    _done = true;
  }

  
}
