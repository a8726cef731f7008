/*
 * One release of the update manifest: the APK's SHA-256 and size, its version code and name and
 * its notes. parse gives null for a missing or unusable entry and for one that is not newer than
 * the installed code, needs a later Android or names another package.
 */
package ru.weldaza.client;

import org.json.JSONObject;

final class UpdateRelease {
    final String sha, version, notes, packageName;
    final long size, code;
    final int minSdk;

    private UpdateRelease(JSONObject json) {
        sha = json.optString("sha256"); size = json.optLong("size"); code = json.optLong("code");
        version = json.optString("version"); notes = json.optString("notes"); packageName = json.optString("package");
        minSdk = json.optInt("min_sdk");
    }

    static UpdateRelease parse(JSONObject json, long installed, int sdk, String packageName) {
        if (json == null) return null;
        UpdateRelease release = new UpdateRelease(json);
        if (!release.sha.matches("[0-9a-f]{64}") || release.size <= 0 || release.version.isEmpty()
                || release.code <= installed || release.minSdk > sdk || !packageName.equals(release.packageName)) return null;
        return release;
    }

    static String channel(String packageName) { return packageName.endsWith(".tv") ? "tv" : "android"; }

    JSONObject json() throws Exception {
        return new JSONObject().put("sha256", sha).put("size", size).put("code", code).put("version", version)
                .put("notes", notes).put("package", packageName).put("min_sdk", minSdk);
    }
}
