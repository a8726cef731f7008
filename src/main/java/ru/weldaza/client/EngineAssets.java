/*
 * Copies two bundled data files from the app assets into the files directory and verifies each by
 * byte length and SHA-256. prepare installs both files once per files-directory path. install
 * copies an asset to a side file, checks it with matches, then renames it over the target. It
 * skips the copy when the installed file already verifies.
 */
package ru.weldaza.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class EngineAssets {
    /**
     * Holds the files-directory path whose assets have already verified; it starts empty, so the
     * first real path never equals it.
     */
    private static String checked = "";

    private static void install(Context context, String name, long size, String hash) throws Exception {
        File target = new File(context.getFilesDir(), name);
        if (matches(target, size, hash)) return;
        File temporary = new File(context.getFilesDir(), name + ".verified-part");
        try {
            try (InputStream input = context.getAssets().open(name); OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            // The copy is verified before the rename, so a truncated or altered copy never
            // replaces the target.
            if (!matches(temporary, size, hash)) {
                throw new IOException("Повреждены данные ядра");
            }
            // If the first rename fails, an existing target is deleted and the rename is tried
            // once more.
            if (!temporary.renameTo(target)) {
                if (target.exists() && !target.delete()) throw new IOException("Не удалось обновить данные ядра");
                if (!temporary.renameTo(target)) throw new IOException("Не удалось сохранить данные ядра");
            }
        } finally {
            // This also runs after success, when the rename has already moved the side file away.
            if (temporary.exists()) temporary.delete();
        }
    }

    static boolean matches(File file, long size, String hash) throws Exception {
        // The length is checked first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        // The digest is built as lowercase two-digit hex, so the expected hash only matches in
        // lowercase.
        for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hash.equals(value.toString());
    }

    static synchronized void prepare(Context context) throws Exception {
        String owner = context.getFilesDir().getAbsolutePath();
        if (owner.equals(checked)) return;
        install(context, "geoip.dat", 1024L, "b54de8d8e7ed6289081b15a560eccab84dc52d58f4e1b7b6a6dd5a24f991807a");
        install(context, "geosite.dat", 1024L, "529a14d56bad1f6bed4135a19babb5d605492da4887fbb991ed76cdac86fd535");
        // The path is recorded only after both installs succeed, so a failure makes the next call
        // retry both.
        checked = owner;
    }
}
