/*
 * Stand-in for the Java Web Start (JNLP) API's UnavailableServiceException.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {
    static final long serialVersionUID = 1L;

    public UnavailableServiceException(String message) {
        super(message);
    }
}
