/*
 * Turns chosen policies into int flags that RequestBuilder ORs together and the loader tests bit
 * by bit.
 */
package unnamed;

/**
 * How a request may use the network. Action keeps the chosen policies as a bit set of flags.
 */
public enum NetworkPolicy {
    /** Serve from memory only; fail on a miss without reading anything. */
    OFFLINE(1);

    final int flag;

    NetworkPolicy(int flag) {
        this.flag = flag;
    }

    static boolean isOffline(int networkPolicy) {
        // For example, policies 1 and 0 give 1 & 1 = 1, which is offline, and 0 & 1 = 0, which is
        // not.
        return (networkPolicy & OFFLINE.flag) != 0;
    }
}
