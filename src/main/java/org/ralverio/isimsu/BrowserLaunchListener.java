/*
 * Opens a fixed web address in the user's browser through BrowserLauncher each time the listener
 * fires, and reports any IOException in an error dialog instead of letting it escape.
 */
package org.ralverio.isimsu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JOptionPane;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Opens a web page in the user's browser when its button is pressed.
 */
class BrowserLaunchListener implements ActionListener {
  Component parent;
  String url;

  BrowserLaunchListener(Component parent, String url) {
    this.parent = parent;
    this.url = url;
  }

  public void actionPerformed(ActionEvent event) {
    try {
      BrowserLauncher.openURL(url);
    } catch (IOException exc) {
      // The dialog is centred over the parent component and shows the address along with the
      // exception text.
      JOptionPane.showMessageDialog(parent,
          "Problem opening browser to page " + url + "\n" + exc,
          "!!! Error opening web browser !!!",
          JOptionPane.ERROR_MESSAGE);
    }
  }
}
