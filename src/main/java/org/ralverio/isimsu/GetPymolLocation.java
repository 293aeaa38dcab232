package org.ralverio.isimsu;

import java.io.File;

/**
 * GetPymolLocation finds the PyMOL executable: on the PATH, or else by
 * asking the user.
 */
class GetPymolLocation {
  ISIMWrapper _isimWrapper = null;
  LogDialog _logDialog = null;

  GetPymolLocation(ISIMWrapper isimWrapper, LogDialog logDialog) {
    _isimWrapper = isimWrapper;
    _logDialog = logDialog;
  }

  /**
   * Looks for PyMOL on the PATH ("pymol"; "pymol.exe" on Windows;
   * "MacPyMOL" on Mac, after reminding the user to install X11 where it
   * is missing), else asks the user.
   *
   * @param osName  "Windows", "Mac" or "Linux"
   * @return        the path of the executable, or null when the user gives up
   */
  String getPathToPymolExecutable(String osName) {
    // osName must not be null, since compareTo is called on it. The match is exact and
    // case-sensitive, so any other name searches for "pymol".
    String exeName = "pymol";
    if (osName.compareTo("Windows") == 0) {
      exeName = "pymol.exe";
    } else if (osName.compareTo("Mac") == 0) {
      exeName = "MacPyMOL";
      if (isX11Installed(osName) != 1) {
        new RemindUserToInstallX11Dialog(_isimWrapper, osName).getIsDone();
      }
    }

    String path = System.getenv("PATH");
    if (path != null) {
      // PATH entries are tried in order, and the first regular file the process may execute wins.
      // A directory with the right name is skipped.
      for (String directory : path.split(File.pathSeparator)) {
        File candidate = new File(directory, exeName);
        if (candidate.isFile() && candidate.canExecute()) {
          _logDialog.append("Found Pymol on the PATH: " + candidate + "\n");
          return candidate.getAbsolutePath();
        }
      }
    }

    _logDialog.append("Pymol (" + exeName + ") not found on the PATH; asking the user.\n");
    GetPyMolLocationFromUserDialog dialog = new GetPyMolLocationFromUserDialog(_isimWrapper, osName);
    dialog.getIsDone();
    File location = dialog.getPymolLocation();
    if (location == null) {
      _logDialog.append("No Pymol location given.\n");
      return null;
    }
    return location.getAbsolutePath();
  }

  /**
   * @return on Windows the folder holding pymol.exe; elsewhere empty, so the
   *         installed launcher's own settings stand
   */
  String getPymolEnvironmentPath(String path, String osName) {
    if (osName.compareTo("Windows") == 0) {
      // A bare file name has no parent folder, so getParent gives null here.
      return new File(path).getParent();
    }
    return "";
  }

  /**
   * @return on Windows the folder holding pymol.exe; elsewhere empty
   */
  String getPythonEnvironmentPath(String path, String osName) {
    return getPymolEnvironmentPath(path, osName);
  }

  /**
   * @return 1 unless this is a Mac without /Applications/Utilities/X11.app
   */
  static int isX11Installed(String osName) {
    if (osName.compareTo("Mac") == 0
        && !new File("/Applications/Utilities/X11.app").exists()) {
      return 0;
    }
    return 1;
  }
}
