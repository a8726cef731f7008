/*
 * These tests drive MainActivity's buttons under Robolectric against the StandIn server and read
 * each answer from the reply view. open saves a subscription token before the activity is built,
 * then takes the private reply and body fields by reflection. press clears reply, clicks and waits
 * until text appears, so every step reads only the answer to its own click. Many tests chain
 * calls: an id taken from one reply or from a Vault record is written into body before the next
 * press, and body keeps its text for every later press until it is set again.
 */
package ru.weldaza.client;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    MainActivity main;
    TextView reply;
    android.widget.EditText body;

    @Before public void open() throws Exception {
        StandIn.startForThisJvm();
        host.Patch.allow();
        Vault.save(RuntimeEnvironment.getApplication(), "demo-subscription-0001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reply = ReflectionHelpers.getField(main, "reply");
        body = ReflectionHelpers.getField(main, "body");
    }

    /**
     * The clear matters because Jobs.until only waits for non-empty text; without it the previous
     * reply would end the wait at once. Error replies are plain text, so some tests compare the
     * returned string directly.
     */
    private String press(String action) throws Exception {
        reply.setText("");
        Jobs.click(main, action);
        Jobs.until(() -> reply.length() > 0);
        return reply.getText().toString();
    }

    /** The account view shows the stand-in's state, projected. */
    @Test public void viewShowsTheAccount() throws Exception {
        JSONObject view = new JSONObject(press("view"));
        assertTrue(view.getJSONObject("summary").getBoolean("active"));
        assertTrue(view.getJSONObject("summary").getInt("devices_limit") > 0);
    }

    /** A renewal opens an order; once the stand-in's payment page is paid, the account's expiry moves on. */
    @Test public void renewCreatesAnOrderThatPaysTheSubscription() throws Exception {
        // expires_at is in seconds, so a month adds 30 × 86400 = 2,592,000 to the earlier value.
        long before = new JSONObject(press("view")).getJSONObject("subscription").getLong("expires_at");
        body.setText("{\"terms_accepted\":true,\"tariff_key\":\"month\"}");
        JSONObject checkout = new JSONObject(press("renew"));
        // The order id is read from the "checkout" record that renew stores, not from the reply.
        long order = new JSONObject(Vault.loadValue(main, "checkout")).getLong("order_id");
        assertTrue(checkout.toString(), order > 0);
        // Posting the order id to the pay endpoint settles the order on the server before the
        // account is viewed again.
        Jobs.post("https://portal.example/pay", "{\"order_id\":" + order + "}", null);
        // force:true stays in body, so it goes with the next view.
        body.setText("{\"force\":true}");
        assertEquals(before + 30L * 86400, new JSONObject(press("view")).getJSONObject("subscription").getLong("expires_at"));
    }

    @Test public void supportMessageOpensATicketThatShowsIt() throws Exception {
        body.setText("{\"message\":\"Не подключается к серверу\"}");
        long id = new JSONObject(press("sendSupport")).getLong("ticket_id");
        body.setText("{\"id\":" + id + "}");
        assertEquals("Не подключается к серверу", new JSONObject(press("ticket")).getJSONArray("messages").getJSONObject(0).getString("body"));
    }

    /** Partner configs are new subscriptions on the stand-in, kept for sharing; the QR comes as an image. */
    @Test public void partnerConfigsAndQr() throws Exception {
        assertEquals("issued", new JSONObject(press("partnerIssue")).getString("status"));
        // partnerIssue keeps the text to share in the "delivery" record, and the test checks the
        // subscription link inside it.
        String text = new JSONObject(Vault.loadValue(main, "delivery")).getString("text");
        assertTrue(text, text.contains("https://portal.example/happ/sub/guest-"));
        assertTrue(new JSONObject(press("qr")).getString("image").length() > 0);
    }

    /** Renaming this TV (PATCH) shows in the refreshed device list. */
    @Test public void renameTheDevice() throws Exception {
        // Catalog.fetch runs on the test thread before view, and the test then renames the first
        // device in the returned list.
        Catalog.fetch(main, "demo-subscription-0001");
        JSONObject view = new JSONObject(press("view"));
        long id = view.getJSONObject("devices").getJSONArray("items").getJSONObject(0).getLong("id");
        body.setText("{\"id\":" + id + ",\"name\":\"Гостиная\"}");
        JSONObject renamed = new JSONObject(press("rename"));
        // The rename reply already carries the refreshed device list, so no separate view is
        // needed.
        assertEquals("Гостиная", renamed.getJSONObject("devices").getJSONArray("items").getJSONObject(0).getString("custom_name"));
    }

    @Test public void bonusAppliesOnceForAKnownFriend() throws Exception {
        body.setText("{\"peer_id\":1}");
        assertEquals(7, new JSONObject(press("bonusApply")).getInt("applied_days"));
        // The second identical apply returns a plain Russian message instead of JSON, so the
        // controller failed with an app message and friendly passed it through.
        assertEquals("Бонусных дней пока нет", press("bonusApply"));
    }

    /** A picked image (request 71) goes with the support message and comes back from the ticket. */
    @Test public void pickedImageTravelsWithTheTicket() throws Exception {
        // The 40×40 PNG is made with the JVM's own imaging classes and is served for the content
        // URI by the shadow resolver.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        android.net.Uri uri = android.net.Uri.parse("content://gallery/1");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        press("pickImage");
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // reply is cleared again because receiveResult leads to onActivityResult, whose run writes
        // the media view that Jobs.until waits for.
        reply.setText("");
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        Jobs.until(() -> reply.length() > 0);
        body.setText("{\"message\":\"Скриншот ошибки прилагаю\"}");
        long ticket = new JSONObject(press("sendSupport")).getLong("ticket_id");
        body.setText("{\"id\":" + ticket + "}");
        JSONObject file = new JSONObject(press("ticket")).getJSONArray("messages").getJSONObject(0).getJSONArray("attachments").getJSONObject(0);
        // ticketImage needs the ticket id, the kind "files" and the attachment id taken from the
        // ticket's first message.
        body.setText("{\"ticket\":" + ticket + ",\"kind\":\"files\",\"id\":" + file.getLong("id") + "}");
        assertTrue(new JSONObject(press("ticketImage")).getString("image").length() > 0);
    }

    /** Telegram sign-in: the link opens, the bot confirms the claim, and the poll and identity show the verified profile. */
    @Test public void telegramSignIn() throws Exception {
        // expires_at is in seconds, so it is compared with the current milliseconds divided by
        // 1000.
        assertTrue(new JSONObject(press("identityStart")).getLong("expires_at") > System.currentTimeMillis() / 1000);
        press("identityOpen");
        // identityOpen starts an activity, and only the prefix of its link is checked because the
        // rest varies per run.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://t.me/weldaza_bot?start=wrdev_"));
        Jobs.post("https://api.vpn-service.example/native/v1/telegram/confirm", "{\"token\":\"demo-subscription-0001\",\"username\":\"tv_owner\",\"first_name\":\"Анна\"}", null);
        assertTrue(new JSONObject(press("identityPoll")).getBoolean("verified"));
        assertEquals("Анна", new JSONObject(press("identity")).getString("first_name"));
    }

    @Test public void tvCodeGivesSixDigits() throws Exception {
        // The code must be exactly six ASCII digits.
        assertTrue(new JSONObject(press("tvCode")).getString("code").matches("[0-9]{6}"));
    }

    @Test public void missingDeviceIdIsRefusedBeforeAnyRequest() throws Exception {
        // body is still empty here, so removeDevice gets {} and answers with the "not found"
        // message.
        assertEquals("Элемент не найден. Обнови список", press("removeDevice"));
    }

    @Test public void unknownSubscriptionGetsNoSession() throws Exception {
        // The token is replaced after the activity is built, and view is expected to answer with
        // the re-confirm message instead of JSON.
        Vault.save(main, "unknown-subscription-01");
        assertEquals("Подтверди аккаунт заново", press("view"));
    }

    @Test public void cabinetOpensTheSectionOrOverview() throws Exception {
        // startActivity runs on the main thread at click time, so the started intent can be read
        // without waiting.
        Jobs.click(main, "cabinet devices");
        Intent cabinet = shadowOf(main).getNextStartedActivity();
        assertEquals("devices", cabinet.getStringExtra("section"));
        // The same intent is reused with an unknown section, and the loaded URL must end in
        // #overview.
        CabinetActivity web = Robolectric.buildActivity(CabinetActivity.class, cabinet.putExtra("section", "nowhere")).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) find(web.getWindow().getDecorView())).getLastLoadedUrl().endsWith("#overview"));
    }

    /**
     * Searches the view tree depth first and returns the first WebView, or null when there is
     * none.
     */
    private static android.view.View find(android.view.View view) {
        if (view instanceof android.webkit.WebView) return view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
