/*
 * Exposes static native entry points into a Go library that allocate and release tunnel handles,
 * start and stop a VPN session, read its config, report the core version and measure proxy delay.
 * Loading the class runs the static block once, and that block loads the shared libraries through
 * Seq.touch before native _init, so every native method is bound before its first call.
 */
package dravofen;

import go.Seq;

public abstract class Dravofen  {
    private Dravofen() {} // uninstantiable

    private static native void _init();
    static {
        Seq.touch(); // for loading the shared libs
        _init();
    }

    // touch is used to initialize this package.
    //
    // Generated Java stubs call touch before making calls to ensure
    // this package's init function runs before any other code.
    //
    // Other packages' stubs call this function; changing its name
    // requires changing those packages.
    public static void touch() {}

    /**
     * Returns an int handle, the same type that getVpnConfig, startVpn, stopVpn and
     * releaseTunnelHandle take.
     */
    public static native int allocateTunnelHandle();

    public static native String getCoreVersion();

    public static native String getVpnConfig(int handle);

    public static native long measureDelay(String vlessUrl, String serviceId, String transport, String targetHost, long timeoutMillis) throws java.lang.Exception;

    public static native long measureDelayWithType(String vlessUrl, String serviceId, String transport, String targetHost, String fingerprint, String finalPassword, long timeoutMillis) throws java.lang.Exception;

    public static native void releaseTunnelHandle(int handle);

    public static native int startVpn(int handle, String vlessUrl, int mtu, String excludeProxiesJson, String tunnelName);

    public static native void stopVpn(int handle);

}
