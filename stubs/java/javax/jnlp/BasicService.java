/*
 * Stand-in for the Java Web Start (JNLP) API's BasicService: no Web Start client runs here and no
 * registry serves the API. Only the member the program calls.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {
    boolean showDocument(URL url);
}
