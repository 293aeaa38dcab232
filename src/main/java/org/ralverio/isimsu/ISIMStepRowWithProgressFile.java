package org.ralverio.isimsu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Row that attempts to read a progress file, as output by ISIM.  If it finds this file, it uses it 
 * for the progress message.  Otherwise the default reverts to elapsed time.
 */
class ISIMStepRowWithProgressFile extends ISIMStepRow {
  int _stepIndex = 0;
  /**
   * The CPU-per-step value is the third tab-separated field, two after the step field.
   */
  int _cpuPerStepIndex = _stepIndex + 2;
  String _progressFileName = "ProgressFile";
  ISIMWrapper _isimWrapper = null;
  LogDialog _logDialog = null;
  /**
   * Found and not-found messages share this counter. Starting at 100, the first message is logged
   * on the second call, then once every 102 calls after each reset.
   */
  int _printCount = 100;
  /**
   * The value is 0 until a negative step is seen and 1 while steps are negative. It becomes 2 on
   * the first non-negative step after that.
   */
  int _equilibriumReached = 0;
  /**
   * The factor shrinks by 10% each time equilibration ends (1.8 becomes 1.62). Once it is not
   * above 1.0 it is set to 1.0. It is only written to the log.
   */
  double _scalefactor = 1.8;
  double _lastStep = -1.0;
  double _lastCpuPerStep = -1.0;
  String _lastTimeRemaining = null;
  int _maxFields = 20;
  String[] _fields = new String [_maxFields];

  Pattern commentPattern = Pattern.compile("^#");

  /**
   * Constructor: associates ISIMTask and the wrapper whose working directory holds the progress file.
   * @param stepTask : The task corresponding to this step.
   * @param newButtonLabel : The label shown on the row's button.
   * @param isimWrapper : The wrapper providing the working directory, log dialog and parameters.
   */
  ISIMStepRowWithProgressFile(ISIMTask stepTask, String newButtonLabel, ISIMWrapper isimWrapper) {
   super(stepTask, newButtonLabel);
   _isimWrapper = isimWrapper;
   _logDialog = _isimWrapper.getLogDialog();
  }
  
  
  /**
   * For ISIM, use the last line of the progress file if it exists and can be read;
   * otherwise show the elapsed time.
   */
  @Override
  protected String getUpdateLabel() {
    // The whole file is read on every call, and only its last line is used. A missing or
    // unreadable file, an empty file, a last line starting with '#', or fewer than three fields
    // all fall back to elapsed time.
    File progressFile = new File(_isimWrapper.workingDirectory, _progressFileName);

    BufferedReader fileReader = null;
    try {
      fileReader = new BufferedReader(new FileReader(progressFile));
    }
    catch (Exception ee) {
      if (_printCount++ > 100) {
        _logDialog.append("Progress file not found.\n");
        _printCount = 0;
      }
      return super.getUpdatedTimeLabel();
    }
    if (_printCount++ > 100) {
      _logDialog.append("Progress file found.\n");
      _printCount = 0;
    }

    String previousLine = null;
    String line = null;
    try {
      while ((line = fileReader.readLine()) != null) {
        previousLine = line;
      }
    }
    catch (Exception ee) {
      return super.getUpdatedTimeLabel();
    }
    finally {
      try {
        fileReader.close();
      }
      catch (Exception ee) {
        // Nothing more to do if the progress file cannot be closed.
      }
    }

    if (previousLine == null || commentPattern.matcher(previousLine).find()) {
      return super.getUpdatedTimeLabel();
    }
    StringTokenizer st = new StringTokenizer(previousLine,"\t");
    int count = 0;

    // At most three fields are read and the rest of the line is ignored. _fields is reused, so
    // slots past count keep values from earlier lines.
    while (st.hasMoreTokens() && count < _maxFields && count < _cpuPerStepIndex+1) {
      _fields[count++] = st.nextToken();
    }
    if (count <= _cpuPerStepIndex) {
      return super.getUpdatedTimeLabel();
    }
    double step = 100.0;
    double cpuPerStep;

    try {
      step = Double.parseDouble(_fields[_stepIndex]);
      cpuPerStep = Double.parseDouble(_fields[_cpuPerStepIndex]);
    }
    catch (Exception ee) {
      _logDialog.append("Problem: Step=<" + _fields[_stepIndex] + "> File=" + progressFile.getName() + "\n");
      _logDialog.append("Problem: CPU/Step=" + _fields[_cpuPerStepIndex] + "\n");
      // The whole 20-slot array is logged, including slots never filled, which print as null.
      _logDialog.append("Problem: " + _fields.length + " <" + previousLine + ">\n");
      for(int ii = 0; ii < _fields.length; ++ii) {
        _logDialog.append("<" + _fields[ii] + ">\n");
      }
      if (_printCount++ > 110) {
        System.exit(0);
      }
      return getUpdatedTimeLabel();
    }

    // A negative step number marks the equilibration phase.
    if (step < 0.0) {
      // For example, "-150" records equilibration and is shown as step 150.
      _equilibriumReached = 1;
      step = -step;
    }
    else {
      if (_equilibriumReached == 1) {
        ++_equilibriumReached;
        if (_scalefactor > 1.0) {
          _scalefactor *= 0.90;
        }
        else {
          _scalefactor = 1.0;
        }
      }
    }
    // A repeated step reuses the cached label without formatting or logging it again.
    if (_lastStep == step && _lastTimeRemaining != null) {
      return _lastTimeRemaining;
    }

    ISIMParameters isimParameters = _isimWrapper.getIsimParameters();
      
    if (cpuPerStep > 0.0 && _equilibriumReached > 0 && isimParameters != null) {
      // For example, step 1200 with the default total gives "Step 1200 of 5000". %.0f rounds a
      // fractional step.
      String timeRemaining = String.format("Step %.0f of %d",
                                            step,
                                            isimParameters.getTotalMonteCarloSteps());
      _lastTimeRemaining = timeRemaining;
      _lastStep = step;
      _lastCpuPerStep = cpuPerStep;
      System.out.println(timeRemaining);
      _logDialog.append("Ok Step=<" + _fields[_stepIndex] + "> " + _fields[_cpuPerStepIndex] + "  _scalefactor=" + _scalefactor + timeRemaining + "\n");
      return timeRemaining;
    }
    else if (isimParameters != null) {
      String timeRemaining = String.format("Step %.0f of %d",
                                            step,
                                            isimParameters.getTotalMonteCarloSteps());
      _lastTimeRemaining = timeRemaining;
      _lastStep = step;
      _lastCpuPerStep = cpuPerStep;
      System.out.println(timeRemaining);
      _logDialog.append("Ok Step=<" + _fields[_stepIndex] + "> " + _fields[_cpuPerStepIndex] + "  _scalefactor=" + _scalefactor + timeRemaining + "\n");
      return timeRemaining;
    }
    // Without parameters there is no total to show, so elapsed time is used.
    return super.getUpdatedTimeLabel();
  } 
}
