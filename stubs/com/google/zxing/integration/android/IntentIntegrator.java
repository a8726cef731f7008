/*
 * Stand-in for zxing-android-embedded's IntentIntegrator (served only as an Android AAR): claims
 * the result of its own scan request and reads the scanned text from the SCAN_RESULT extra.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public final class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;

    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) return null;
        return new IntentResult(resultCode == Activity.RESULT_OK && intent != null ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
