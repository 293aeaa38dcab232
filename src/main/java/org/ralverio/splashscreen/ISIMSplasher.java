/*
 * Shows a classpath splash image, passes the named class and arguments to SplashWindow.invokeMain,
 * and disposes the splash once that call returns.
 */
package org.ralverio.splashscreen;

public class ISIMSplasher {
    public static void main(String[] args) {
	SplashWindow.splash(ISIMSplasher.class.getClassLoader().getResource("images/isim_splash2.png"));
	SplashWindow.invokeMain("org.ralverio.isimsu.ISIMWrapper", args);
	SplashWindow.disposeSplash();
    }    
}
