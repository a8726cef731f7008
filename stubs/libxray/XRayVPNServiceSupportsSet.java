/*
 * Stand-in for the callback interface of the Xray core library (libXray) that HappEngine hands to
 * newXRayPoint.
 */
package libxray;

public interface XRayVPNServiceSupportsSet {
    long onEmitStatus(long event, String message);
    long shutdown();
    long startup();
}
