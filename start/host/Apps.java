/*
 * Host piece: installs another app on the TV through Robolectric's package manager, with one
 * activity that the leanback launcher shows.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers a package under the given label with Robolectric's shadow package manager, declares
 * the activity packageName.MainActivity in it, and gives that activity a MAIN filter in the
 * leanback launcher category, so that lookups for TV launcher activities return it.
 */
public final class Apps {
    public static void install(String packageName, String label) throws Exception {
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // ApplicationInfo.loadLabel returns nonLocalizedLabel when it is set, so the label shows
        // up as given without any string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        manager.installPackage(info);
        // The activity name is derived from the package: for package a.b it is a.b.MainActivity.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        manager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        manager.addIntentFilterForActivity(main, launcher);
    }
}
