package org.ralverio.isimsu;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * PymolFileFilter extends javax.swing.filechooser.FileFilter to
 * accept only Pymol executables i.e. "pymol.exe" for Windows 
 * (and "MacPyMOL" on Mac), plus directories.
 * When using the JFileChooser to browse for a Pymol executable,
 * set this as the fileFilter used.
 * 
 */

class PymolFileFilter
    extends FileFilter {
  /**
   * MacPyMOL is accepted only when this equals "Mac", ignoring case; "Mac OS X" does not match.
   */
  String _osName = null;
  /**
   * Constructor
   *
   * @param osName  name of the operating system
   */
  public PymolFileFilter(String osName) {
    _osName = osName;
  }

  /**
   * Accepts directories and Pymol executables
   *
   * @param f  file to check
   * @return   true if the file is accepted
   */
  public boolean accept(File f) {
    // Directories pass so the chooser can still navigate into them.
    if (f.isDirectory()) {
      return true;
    }

    String fileName = f.getName();

    if (fileName != null) {
     // The whole file name must match, ignoring case: "PYMOL.EXE" passes, "pymol" does not.
     if( (fileName.compareToIgnoreCase("pymol.exe") == 0) )
     {
       return true;
     }
    if (_osName!=null && _osName.compareToIgnoreCase("Mac")==0)
     if( (fileName.compareToIgnoreCase("MacPyMOL") == 0))
     {
       return true;
     }
 
    }

    return false;
  }

  /**
   * The description of this file filter
   *
   * @return   the description
   */
  public String getDescription() {
    return "pymol.exe";
  }
}
