/*
 * Reads a resource file inside a jar subdirectory, one entry per line with the executable name
 * first. On the first call that works, it extracts every file under that subdirectory into a
 * program directory and runs chmod +x on the executable. It also reports its state through failed
 * and successful flags, and it can be aborted by interrupting it.
 */
package org.ralverio.isimsu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.ralverio.gui.MonitoredProcess;

public class JarDefinedExecutableThread extends ExternalProcessThread implements MonitoredProcess {
	
	private boolean isUnpackedAlready = false;
	private boolean isCancelled = false;
	private boolean isFailed = false;
	private boolean isSuccessful = false;
	
	/**
	 * Returns every line of the name file in order. A missing resource or an empty file throws
	 * before the try block, so those cases do not call setFailed.
	 */
	Vector unpackExecutable(String jarDirectory, String executableNameFileName, File programDirectory) throws IOException  {
		// find the name of the executable in the jar directory
		URL exeNameURL = getClass().getClassLoader().getResource(jarDirectory+"/"+executableNameFileName);
		if (exeNameURL == null) {
	      throw new IOException("Unable to find executable-name file "+executableNameFileName);  
		}
		System.out.println("jar directory = "+jarDirectory);
		System.out.println("executable file name file = "+executableNameFileName);
		System.out.println("program directory = "+programDirectory);
		System.out.println("Exe file name-file URL = "+exeNameURL);
	    InputStream exeNameStream = exeNameURL.openConnection().getInputStream();
		
	    // No charset is given, so the name file is decoded with the platform default.
	    BufferedReader exeNameReader = new BufferedReader(new InputStreamReader(exeNameStream));
	    
	    String line;
	    Vector<String> initialArgs = new Vector<String>();
	    System.out.println("Q1 "+exeNameURL);
        System.out.flush();
	    while ((line = exeNameReader.readLine()) != null) {
	      initialArgs.add(line);
	    }
	    exeNameReader.close();
	    
	    // This check comes before the isUnpackedAlready test, so an empty name file fails on every
	    // call.
	    if (initialArgs.size() < 1) {
	    	throw new FileNotFoundException("Failed to parse name file "+executableNameFileName);
	    }
	    System.out.println("Q2 "+exeNameURL);
        System.out.flush();
	    // After a successful extraction, later calls only reread the lines.
	    if (isUnpackedAlready) {
	    	return initialArgs;
	    }
	    
	    String exeName = initialArgs.elementAt(0);
	    System.out.println("Q3 "+exeName);
        System.out.flush();
	    String exeNameURLString = exeNameURL.toString();
	    System.out.println("Q4 "+exeNameURLString);
        System.out.flush();
        try {
		    // Only jar:file: URLs are extracted. Any other URL, such as a plain file: URL, marks
		    // the thread failed and throws.
		    if (exeNameURLString.startsWith("jar:file:")) {
		    	// Extract all files in this executable's jar subdirectory to the program directory.
		    	JarURLConnection exeNameJuc = (JarURLConnection)exeNameURL.openConnection();
		    	JarFile jarFile = exeNameJuc.getJarFile();
		    	Enumeration entries = jarFile.entries();
		    	while (entries.hasMoreElements()) {
		    		JarEntry entry = (JarEntry) entries.nextElement();
		    		// The trailing "/" stops directory "bin" from matching entries under "binx/".
		    		if (entry.getName().startsWith(jarDirectory+"/") && !entry.isDirectory()) {
		    			// Removes the directory prefix but keeps any subpath, so "bin/lib/a.so"
		    			// becomes "lib/a.so" under programDirectory.
		    			String outFileName = entry.getName().substring(jarDirectory.length()+1);
		    			if (outFileName.length() < 1) {
		    				continue;
		    			}
			    		File outFile = new File(programDirectory, outFileName);
			    		
			    		String pathName = outFile.getPath();
			    		// Creates missing parent directories, such as programDirectory/lib, before
			    		// the copy. The result of mkdirs is not checked.
			    		int lastPathSeparator = pathName.lastIndexOf(File.separatorChar);
			    		final int debug = 0;
			    		if (debug > 0) System.out.println("QQQ0 copying outFileName = "+outFileName+" path=<"+pathName+"> index="+lastPathSeparator+" sep=<"+File.separatorChar+">\n");
			    		if (lastPathSeparator >= 0) {
			    			pathName = pathName.substring(0, lastPathSeparator);
			    			if (debug > 0) System.out.println("QQQ1 copying outFileName = "+outFileName+" path=<"+pathName+"> index="+lastPathSeparator+"\n");
			    			final File temp = new File(pathName);
			    			if (!(temp.isDirectory())) {
			    				if (debug > 0) {
			    					System.out.println("QQQ making directories pathName = "+pathName+"\n"); 
			    					System.out.flush();
			    				}
			    				temp.mkdirs();
			    			}
			    			if (debug > 0) System.out.flush();
			    		}
			    		// A new FileOutputStream truncates any existing file with the same name.
			    		StreamCopy.copy(jarFile.getInputStream(entry), new FileOutputStream(outFile));
			    		// Only a file whose name equals exeName gets chmod, on its extracted path.
			    		// Any failure there, such as no chmod on the platform, is ignored; an
			    		// interrupt is kept for the caller's wait.
			    		if (outFile.getName().equals(exeName)) {
			    			// try to make the executable's "execute" flag set on posix systems
			    			System.out.println("Found executable "+exeName);
			    			try {
			    				final Process setExecutableBitProcess = Runtime.getRuntime().exec(new String[] {"chmod", "+x", outFile.getAbsolutePath()});
			    				setExecutableBitProcess.waitFor();
			    				// An exit code of 0 counts as success, and the outcome is only
			    				// printed.
			    				if (setExecutableBitProcess.exitValue() == 0)
			    					System.out.println("Set executable bit succeeded on "+exeName);
			    				else
			    					System.out.println("Set executable bit failed on "+exeName);
			    			} catch (InterruptedException e) {
			    				Thread.currentThread().interrupt();
			    			} catch (Exception e) {
			    			}
			    		}
		    		}
		    	}
		    	// This is set only after every entry is copied. An IOException partway through
		    	// leaves it false, so the next call extracts again.
		    	isUnpackedAlready = true;
			} else {
				setFailed();
				throw new FileNotFoundException("Could not understand URL: "+exeNameURLString);
			}
        } catch (IOException exc) {
        	setFailed();
        	throw exc;
        }
        return initialArgs;
        
	}
	
	/**
	 * Each setter clears the other flag, so failed and successful are never both true. Both start
	 * false.
	 */
	public void setFailed() {
		isFailed = true;
		isSuccessful = false;
	}
	public void setSuccessful() {
		isSuccessful = true;
		isFailed = false;
	}
	/**
	 * Minimum, maximum and progress are all 0, so no progress range is reported.
	 */
	public int getMinimum() {
		return 0;
		
	}
	public int getMaximum() {
		return 0;
	}
	public int getProgress() {
		return 0;
		
	}
	public boolean isFailed() {
		return isFailed;
	}
	public boolean isSuccessful() {
		return isSuccessful;
	}
	/**
	 * Calls the inherited interrupt(), which wakes a thread that is blocked waiting.
	 */
	public synchronized void abort() {
		isCancelled = true;
		interrupt();
	}

	
}
