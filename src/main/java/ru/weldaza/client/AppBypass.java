/*
 * Builds and stores the list of apps excluded from the tunnel. It gathers launchable apps, serves
 * them as JSON with label, icon and flags, and saves a chosen subset to the "wr" preferences under
 * excludedApps. Both list and save call visible, so save accepts only package names that list
 * could have shown. Save also sets bypassConfigured, which list reports back as "configured".
 */
package ru.weldaza.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppBypass {
  /**
   * Membership only sets the "recommended" flag in list and never selects an app by itself.
   */
  private static final Set<String> RECOMMENDED =
      new HashSet<>(
          Arrays.asList(
              "ru.sberbankmobile",
              "ru.vtb24.mobilebanking.android",
              "ru.alfabank.mobile.android",
              "com.idamob.tinkoff.android",
              "ru.raiffeisennews",
              "com.openbank",
              "ru.rosbank.android",
              "ru.rshb.mbank",
              "ru.bspb",
              "com.hcfb.mobile",
              "ru.otpbank.mobile",
              "ru.ozon.app.android",
              "com.wildberries.ru",
              "ru.yandex.taxi",
              "ru.yandex.yandexmaps",
              "ru.yandex.market",
              "ru.yandex.searchplugin",
              "ru.mail.mailapp",
              "ru.gosuslugi.mobile",
              "ru.mos.app",
              "com.russianpost.app"));

  /**
   * Hides settings, system UI, permission, installer and provider packages by prefix or substring
   * match.
   */
  private static boolean isInternal(String packageName) {
    return packageName.startsWith("com.android.settings")
        || packageName.startsWith("com.android.systemui")
        || packageName.contains("permissioncontroller")
        || packageName.contains("packageinstaller")
        || packageName.startsWith("com.android.providers.");
  }

  /**
   * Queries main activities for both phone and TV launcher categories. Keying by package name
   * collapses an app that appears in both categories or has several launcher activities into one
   * entry. Disabled apps and this app itself are skipped.
   */
  static List<ApplicationInfo> visible(Context context) {
    PackageManager manager = context.getPackageManager();
    Map<String, ApplicationInfo> packages = new HashMap<>();
    for (String category :
        new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
      for (ResolveInfo resolve :
          manager.queryIntentActivities(
              new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
        if (resolve.activityInfo == null) continue;
        ApplicationInfo info = resolve.activityInfo.applicationInfo;
        if (info == null || !info.enabled || info.packageName.equals(context.getPackageName())
            || isInternal(info.packageName)) continue;
        packages.put(info.packageName, info);
      }
    }
    List<ApplicationInfo> applications = new ArrayList<>(packages.values());
    // The Russian-locale collator orders Cyrillic labels alphabetically instead of by code point.
    Collator collator = Collator.getInstance(new Locale("ru"));
    applications.sort(
        (a, b) ->
            collator.compare(
                manager.getApplicationLabel(a).toString(),
                manager.getApplicationLabel(b).toString()));
    return applications;
  }

  static Set<String> selected(Context context) {
    // Copies the preference set, because Android forbids modifying the set that getStringSet
    // returns.
    return new HashSet<>(
        context
            .getSharedPreferences("wr", Context.MODE_PRIVATE)
            .getStringSet("excludedApps", Collections.emptySet()));
  }

  static JSONObject list(Context context) throws Exception {
    PackageManager manager = context.getPackageManager();
    Set<String> selected = selected(context);
    JSONArray apps = new JSONArray();
    // Remaining budget of encoded icon characters in the response
    int iconBytes = 200000;
    for (ApplicationInfo info : visible(context)) {
      JSONObject item =
          new JSONObject()
              .put("package", info.packageName)
              .put(
                  "name",
                  manager
                      .getApplicationLabel(info)
                      .toString()
                      .substring(0, Math.min(128, manager.getApplicationLabel(info).length())))
              .put("excluded", selected.contains(info.packageName))
              .put("recommended", RECOMMENDED.contains(info.packageName));
      try {
        Drawable drawable = manager.getApplicationIcon(info);
        // Draws the icon into a fixed 72x72 ARGB bitmap, so every app gets an icon of the same
        // size whatever its drawable, and then encodes it as PNG.
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, 72, 72);
        drawable.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The bitmap is released once the PNG bytes are in the stream.
        bitmap.recycle();
        String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        // An icon that does not fit is skipped, but a smaller later icon may still fit. With
        // 200000 left, a 6000-character icon leaves 194000.
        if (encoded.length() <= iconBytes) {
          item.put("icon", "data:image/png;base64," + encoded);
          iconBytes -= encoded.length();
        }
      } catch (Exception ignored) {
      }
      apps.put(item);
      // Stops at 500 entries, the same limit that save enforces.
      if (apps.length() >= 500) break;
    }
    return new JSONObject()
        .put("apps", apps)
        .put(
            "configured",
            context.getSharedPreferences("wr", Context.MODE_PRIVATE)
                .getBoolean("bypassConfigured", false));
  }

  static void save(Context context, JSONArray packages) throws Exception {
    // An oversized list is rejected before any package is checked.
    if (packages.length() > 500) throw new IOException("Слишком много приложений");
    Set<String> allowed = new HashSet<>();
    for (ApplicationInfo info : visible(context)) allowed.add(info.packageName);
    Set<String> excluded = new HashSet<>();
    for (int index = 0; index < packages.length(); index++) {
      String packageName = packages.getString(index);
      // A single unknown name rejects the whole save, so nothing is written when the installed
      // apps have changed since the list was shown.
      if (!allowed.contains(packageName))
        throw new IOException("Список приложений изменился. Открой его заново");
      // Duplicates collapse in the set.
      excluded.add(packageName);
    }
    // Both keys go in one edit. apply writes them asynchronously.
    context
        .getSharedPreferences("wr", Context.MODE_PRIVATE)
        .edit()
        .putStringSet("excludedApps", excluded)
        .putBoolean("bypassConfigured", true)
        .apply();
  }
}
