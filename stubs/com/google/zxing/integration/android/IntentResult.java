/*
 * Stand-in for zxing-android-embedded's scan result (the library is served only as an Android
 * AAR): the scanned text of a result intent.
 */
package com.google.zxing.integration.android;

public final class IntentResult {
    private final String contents;

    IntentResult(String contents) { this.contents = contents; }

    public String getContents() { return contents; }
}
