/*
 * The device's VPN service for the host: Robolectric has no VpnService.Builder of its own (its
 * addresses need Android's libcore), so the tun it establishes is a plain file here. The apps left
 * out of the tunnel are kept in disallowed; as on Android, only installed ones are taken.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    public static final Set<String> disallowed = new LinkedHashSet<>();
    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }

    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowed.add(packageName);
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
