package org.ralverio.splashscreen;

import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * An undecorated window that shows a splash image centred on the screen while the program starts.
 */
public class SplashWindow {
    private static JWindow splashWindow = null;

    /**
     * Shows the image; does nothing for a null URL.
     */
    public static void splash(URL imageURL) {
        if (imageURL == null) {
            return;
        }
        Image image = Toolkit.getDefaultToolkit().createImage(imageURL);
        splashWindow = new JWindow();
        splashWindow.getContentPane().add(new JLabel(new ImageIcon(image)));
        splashWindow.pack();
        splashWindow.setLocationRelativeTo(null);
        splashWindow.setVisible(true);
    }

    /**
     * Calls the named class's main method by reflection.
     */
    public static void invokeMain(String className, String[] args) {
        try {
            Method main = Class.forName(className).getMethod("main", String[].class);
            // The arguments array is wrapped in an Object[] so that invoke passes it as main's
            // single String[] parameter instead of spreading its strings as separate arguments.
            main.invoke(null, new Object[] {args});
        } catch (Exception exc) {
            // Any reflection failure is rethrown unchecked, and so is an exception thrown inside
            // main, which arrives wrapped.
            throw new IllegalStateException("Unable to start " + className, exc);
        }
    }

    /**
     * Closes the splash window, if one is shown.
     */
    public static void disposeSplash() {
        if (splashWindow != null) {
            splashWindow.dispose();
            splashWindow = null;
        }
    }
}
