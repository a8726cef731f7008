/*
 * Drives the ways a subscription gets into the app: a custom-scheme VIEW link, a shared text link,
 * the clipboard button of SubscriptionImportActivity returning to TvActivity, a QR image, and a
 * bare VIEW link whose server list changes before the next start. Each test first runs
 * StandIn.startForThisJvm() and Catalog.clear(), so no catalog from an earlier test carries over.
 * Background work is awaited with Jobs.until, which keeps the main looper turning while it polls.
 * Results are read back through Vault.load and Catalog.current, or through private fields read by
 * reflection.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    static final String LINK = "https://sub.vpnhost.example/happ/sub/";

    @Before public void start() throws Exception { StandIn.startForThisJvm(); Catalog.clear(); }

    /**
     * setup() takes the activity through create, start and resume, so TvActivity has handled its
     * intent before the test goes on.
     */
    private static TvActivity open(Intent intent) {
        return Robolectric.buildActivity(TvActivity.class, intent).setup().get();
    }

    @Test public void viewLinkImportsAndSharedLinkAsksBeforeReplacing() throws Exception {
        // The subscription link travels URL-encoded as the url query parameter of the import link,
        // and the test waits until Vault holds its last path segment.
        TvActivity tv = open(new Intent(Intent.ACTION_VIEW, Uri.parse("weldaza://import?url=" + Uri.encode(LINK + "demo-subscription-0001"))));
        Jobs.until(() -> "demo-subscription-0001".equals(Vault.load(tv)));
        // Waiting for the home screen as well lets the first import finish before a second
        // activity is opened.
        Jobs.until(() -> "home".equals(ReflectionHelpers.getField(tv, "screen")));
        // A token is already saved here, so the shared link is not stored at once: the test waits
        // for a confirming dialog and presses its positive button before expecting the second
        // token.
        TvActivity again = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LINK + "demo-subscription-0002"));
        Jobs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.until(() -> "demo-subscription-0002".equals(Vault.load(again)));
    }

    /** TvActivity's import screen reads the link from the clipboard and hands it back as request 73. */
    @Test public void clipboardLinkComesBackToTheTv() throws Exception {
        TvActivity tv = open(new Intent(Intent.ACTION_MAIN));
        Jobs.click(tv, "Буфер, QR или ссылка");
        // Robolectric records a start for result without running it, so the test takes the
        // recorded request and builds the import screen from its intent by hand.
        ShadowActivity.IntentForResult asked = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(73, asked.requestCode);
        // Built from the very intent TvActivity sent, so the importer sees any extras TvActivity
        // put in it.
        SubscriptionImportActivity importer = Robolectric.buildActivity(SubscriptionImportActivity.class, asked.intent).setup().get();
        ((ClipboardManager) importer.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", LINK + "demo-subscription-0001"));
        Jobs.click(importer, "Из буфера обмена");
        ShadowActivity done = shadowOf(importer);
        assertEquals(Activity.RESULT_OK, done.getResultCode());
        // receiveResult hands the importer's result code and data to TvActivity's
        // onActivityResult, as the system would once the importer finishes.
        shadowOf(tv).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        Jobs.until(() -> "demo-subscription-0001".equals(Vault.load(tv)));
    }

    @Test public void emptyClipboardIsReported() throws Exception {
        // Built with no intent and with nothing put on the clipboard, so the click goes down the
        // empty path.
        SubscriptionImportActivity importer = Robolectric.buildActivity(SubscriptionImportActivity.class).setup().get();
        Jobs.click(importer, "Из буфера обмена");
        TextView message = ReflectionHelpers.getField(importer, "message");
        assertEquals("Буфер обмена пуст. Скопируй ссылку в кабинете WR VPN.", message.getText().toString());
    }

    @Test public void qrPixelsGiveTheLink() throws Exception {
        // The 200 by 200 QR matrix becomes ARGB pixels row by row: index i maps to column i % 200
        // and row i / 200, so i = 201 is column 1 of row 1; set modules are black, the rest white.
        BitMatrix matrix = new QRCodeWriter().encode(LINK + "demo-subscription-0001", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 200, i / 200) ? 0xff000000 : 0xffffffff;
        assertEquals(LINK + "demo-subscription-0001", QrDecode.pixels(pixels, 200, 200));
    }

    /** A change of the subscription on the server shows after the refresh at start. */
    @Test public void refreshAtStartPicksUpChangedServers() throws Exception {
        TvActivity tv = open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "demo-subscription-0002")));
        Jobs.until(() -> Catalog.current != null);
        // before is the profile count from the first import.
        int before = Catalog.current.profiles.length();
        // Changes the server list served for this token; the wait below expects exactly one
        // profile more than before.
        Jobs.post("https://portal.example/happ/sub/demo-subscription-0002", "{\"servers\":[\"🇫🇮 Финляндия\",\"🇸🇪 Швеция\"]}", null);
        // Emptying the in-memory catalog makes the new activity load it again, so the count seen
        // next comes from what that start fetches.
        Catalog.clear();
        TvActivity later = open(new Intent(Intent.ACTION_MAIN));
        Jobs.until(() -> Catalog.current != null && Catalog.current.profiles.length() == before + 1);
        // Posts a one-server list afterwards, so the subscription is left with a single server for
        // whatever runs next.
        Jobs.post("https://portal.example/happ/sub/demo-subscription-0002", "{\"servers\":[\"🇫🇮 Финляндия\"]}", null);
        assertNotNull(later);
    }
}
