/*
 * Replacement for BrowserLauncher's openURL(String) throws IOException, which the program calls
 * (the served BrowserLauncher2 has another openURL signature). Opens the page with the desktop's
 * browser through java.awt.Desktop where it can browse, else with xdg-open.
 */
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserLauncher {
    /**
     * @throws IOException when the page can be opened neither way.
     */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException exc) {
            throw new IOException("Not a valid address: " + url, exc);
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
            return;
        }
        Process process = new ProcessBuilder("xdg-open", url).start();
        try {
            int exitStatus = process.waitFor();
            if (exitStatus != 0) {
                throw new IOException("xdg-open could not open " + url + " (exit status " + exitStatus + ")");
            }
        } catch (InterruptedException exc) {
            throw new IOException("Interrupted while opening " + url, exc);
        }
    }
}
