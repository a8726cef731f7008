/*
 * Covers pairing a TV through a phone: approving the TV's QR proof, redeeming a code issued
 * through an account session, and refusing a wrong code. The setup builds TvActivity and waits
 * until its proof field is not empty, so every test starts from a TV that already has a proof to
 * show. enter drives the code screen the way a user would, by clicking and typing.
 */
package ru.weldaza.client;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static final String API = "https://api.vpn-service.example/native/v1";
    TvActivity tv;

    @Before public void start() throws Exception {
        StandIn.startForThisJvm();
        Catalog.clear();
        tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        Jobs.until(() -> !ReflectionHelpers.<String>getField(tv, "proof").isEmpty());
    }

    @Test public void phoneApprovesTheQrClaimAndTheTvShowsHome() throws Exception {
        String proof = ReflectionHelpers.getField(tv, "proof");
        // Posts the TV's own proof with a token, as the phone would; the TV must then reach home
        // with that token in Vault and two profiles in the catalog.
        Jobs.post("https://pair.service.example/tv/v1/approve", "{\"proof\":\"" + proof + "\",\"token\":\"demo-subscription-0001\"}", null);
        Jobs.until(() -> "home".equals(ReflectionHelpers.getField(tv, "screen")));
        assertEquals("demo-subscription-0001", Vault.load(tv));
        assertEquals(2, Catalog.current.profiles.length());
    }

    /** The phone's account issues a TV code; the TV redeems it and imports that account's subscription. */
    @Test public void codeFromTheAccountPairsTheTv() throws Exception {
        // A session is made from a token, and a TV code from that session; the code goes into the
        // TV like a user would type it.
        String session = Jobs.post(API + "/session", "{\"token\":\"demo-subscription-0002\"}", null).getString("session");
        String code = Jobs.post(API + "/tv/code", "{}", session).getString("code");
        enter(code);
        Jobs.until(() -> "home".equals(ReflectionHelpers.getField(tv, "screen")));
        assertEquals("demo-subscription-0002", Vault.load(tv));
    }

    @Test public void wrongCodeIsRefusedWithTheServersDetail() throws Exception {
        enter("000000");
        TextView status = ReflectionHelpers.getField(tv, "pairStatus");
        // Waits until the status no longer starts with the checking text, so the final message is
        // read rather than the one shown while the request runs.
        Jobs.until(() -> !status.getText().toString().startsWith("Проверяем"));
        assertEquals("Неверный или устаревший код. Получи новый в кабинете", status.getText().toString());
        // A refused code leaves Vault empty.
        assertEquals("", Vault.load(tv));
    }

    private void enter(String code) throws Exception {
        // Opens the code entry, fills the code field read by reflection, then clicks the
        // check-mark button.
        Jobs.click(tv, "Ввести код с телефона");
        ReflectionHelpers.<EditText>getField(tv, "code").setText(code);
        Jobs.click(tv, "✓");
    }
}
