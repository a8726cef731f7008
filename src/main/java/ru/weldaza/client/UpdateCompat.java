/*
 * Builds the flags for package-signature queries, adding GET_SIGNING_CERTIFICATES on API 28 and
 * above.
 */
package ru.weldaza.client;

import android.content.pm.PackageManager;
import android.os.Build;

final class UpdateCompat {
    static int signatureFlags(int sdk) { return PackageManager.GET_SIGNATURES | (sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : 0); }
}
