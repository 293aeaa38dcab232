/*
 * Stand-in for the Java Web Start (JNLP) API's ServiceManager: no Web Start client runs here, so
 * every lookup throws UnavailableServiceException and callers go on to their stand-alone route.
 */
package javax.jnlp;

public final class ServiceManager {
    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("No Java Web Start service " + name + " outside Web Start");
    }
}
