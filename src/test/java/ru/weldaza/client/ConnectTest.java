/*
 * These tests cover the connect path under Robolectric: TvActivity opened from a link asks for VPN
 * consent with request code 32, the result is answered, and WeldaZaService reaches "connected".
 * They also cover the tile, the boot receiver, the settings toggles, the route mode and VpnConfig.
 * WeldaZaService.status, Catalog and Libxray.key are static and shared between tests, so start
 * clears the catalog and disconnects before each one. The connect helper serves several tests and
 * returns the running service.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Uri.encode keeps the subscription URL's colon and slashes inside one url query value.
     */
    static final String CONNECT = "weldaza://connect?url=" + Uri.encode("https://sub.vpnhost.example/happ/sub/demo-subscription-0001");
    Application app;

    @Before public void start() throws Exception {
        StandIn.startForThisJvm();
        Catalog.clear();
        WeldaZaService.disconnect(RuntimeEnvironment.getApplication());
        app = RuntimeEnvironment.getApplication();
        host.Wifi.online();
    }

    /** A connect link asks for the VPN consent, runs the service on the engine and its stop action ends it. */
    @Test public void connectThenDisconnect() throws Exception {
        WeldaZaService service = connect();
        // After connecting, ping must have been measured at zero or more.
        assertTrue(WeldaZaService.ping >= 0);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The first notification must offer at least one action.
        assertTrue(shown.actions.length > 0);
        // The stop action is fed straight to onStartCommand, and status is checked right after the
        // call returns.
        service.onStartCommand(new Intent(app, WeldaZaService.class).setAction("stop"), 0, 2);
        assertEquals("idle", WeldaZaService.status);
    }

    /** An installed app saved through appsSave reaches the VPN builder as left out of the tunnel. */
    @Test public void savedAppIsLeftOutOfTheTunnel() throws Exception {
        host.Apps.install("com.example.cinema", "Кинотеатр");
        // The bypass list is saved before connecting, because the VPN builder reads it when the
        // tunnel is set up.
        AppBypass.save(app, new JSONArray().put("com.example.cinema"));
        connect();
        assertTrue(host.VpnBuilderShadow.disallowed.contains("com.example.cinema"));
    }

    /** The engine's environment key belongs to this install: the same in the next session, another after the app's data is cleared. */
    @Test public void engineKeyBelongsToThisInstall() throws Exception {
        connect();
        // The key is read after one session, and prepare must give the same key. Clearing the "wr"
        // preferences with commit, which writes at once, must make the next prepare produce a
        // different key.
        String key = libxray.Libxray.key;
        HappEngine.prepare(app);
        assertEquals(key, libxray.Libxray.key);
        app.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().clear().commit();
        HappEngine.prepare(app);
        assertNotEquals(key, libxray.Libxray.key);
    }

    /** A connect link asks for the VPN consent; once it is given the service connects. */
    private WeldaZaService connect() throws Exception {
        // The consent request is made asynchronously, so the test waits for it before reading its
        // request code.
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(CONNECT))).setup().get();
        Jobs.until(() -> shadowOf(tv).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(32, consent.requestCode);
        // Answering RESULT_OK with no data stands for the user granting consent.
        shadowOf(tv).receiveResult(consent.intent, Activity.RESULT_OK, null);
        WeldaZaService service = Jobs.service();
        Jobs.until(() -> "connected".equals(WeldaZaService.status));
        return service;
    }

    /** The servers screen switches to YouTube auto and then to a manual profile. */
    @Test public void serversScreenChangesTheMode() throws Exception {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(ImportTest.LINK + "demo-subscription-0001"))).setup().get();
        // The test waits until the activity's screen field reads "home" and a catalog is loaded
        // before clicking.
        Jobs.until(() -> "home".equals(org.robolectric.util.ReflectionHelpers.getField(tv, "screen")) && Catalog.current != null);
        Jobs.click(tv, "Серверы и режим");
        Jobs.click(tv, "YouTube авто");
        assertEquals("youtube", RoutePrefs.mode(tv));
        Jobs.click(tv, "Нидерланды");
        assertEquals("manual", RoutePrefs.mode(tv));
        // Picking a profile switches the mode to manual, and selected must give 1 for the picked
        // profile.
        assertEquals(1, RoutePrefs.selected(tv, Catalog.current.profiles));
    }

    /** The settings toggles are kept where the service and the boot receiver read them. */
    @Test public void settingsTogglesAndSystemVpnSettings() throws Exception {
        Vault.save(app, "demo-subscription-0001");
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        Jobs.click(tv, "Настройки");
        // The labels read "Выкл" (off) before the click, and each click must store true under its
        // key.
        Jobs.click(tv, "Запуск после перезагрузки   ·   Выкл");
        Jobs.click(tv, "Восстанавливать соединение   ·   Выкл");
        assertTrue(app.getSharedPreferences("wr", Context.MODE_PRIVATE).getBoolean("boot", false));
        assertTrue(app.getSharedPreferences("wr", Context.MODE_PRIVATE).getBoolean("reconnect", false));
        Jobs.click(tv, "Системные настройки VPN");
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    }

    @Test public void bootRestoresAWantedConnection() {
        Vault.save(app, "demo-subscription-0001");
        // Consent is granted (prepare gives null), and both boot and wanted are true, so the
        // receiver starts the service with "restore".
        app.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().putBoolean("boot", true).putBoolean("wanted", true).apply();
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("restore", shadowOf(app).getNextStartedService().getAction());
        app.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().putBoolean("boot", false).apply();
        // getNextStartedService consumes the earlier entry, so null here means the second receive,
        // with boot off, started nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Without consent the tile opens the TV screen with a one-time request, which connects once. */
    @Test public void tileOpensTheAppThatConnectsOnItsRequest() throws Exception {
        // prepare gives an intent, so consent is missing and the tile takes the branch that opens
        // TvActivity.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        WeldaZaTile tile = Robolectric.buildService(WeldaZaTile.class).create().get();
        tile.onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open.getStringExtra("tileRequest"));
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, open).setup().get();
        assertEquals(32, shadowOf(tv).getNextStartedActivityForResult().requestCode);
        // The token was used when the activity opened, so a second consume must fail.
        assertTrue(!TileRequest.consume(app, open.getStringExtra("tileRequest")));
    }

    @Test public void tileTurnsOffAWantedConnection() {
        // prepareStart alone makes wanted() true, so the click takes the disconnect branch.
        WeldaZaService.prepareStart(app);
        Robolectric.buildService(WeldaZaTile.class).create().get().onClick();
        assertTrue(!WeldaZaService.wanted());
    }

    @Test public void vpnConfigKeepsOnlyRunnableProfilesAndAddsInbounds() throws Exception {
        // The profile gets an extra inbound and DNS hosts. build must replace the inbounds but
        // keep the DNS section as it was.
        JSONObject profile = StandIn.startForThisJvm().state().profile("x").put("inbounds", new JSONArray().put(new JSONObject()))
                .put("dns", new JSONObject().put("hosts", new JSONObject().put("a.example", "1.2.3.4")));
        JSONObject withSocks = VpnConfig.build(profile, 1000, "u", "p", 1001);
        // build gives the health inbound first and the SOCKS one second.
        assertEquals(2, withSocks.getJSONArray("inbounds").length());
        assertEquals("socks", withSocks.getJSONArray("inbounds").getJSONObject(1).getString("protocol"));
        assertEquals("1.2.3.4", withSocks.getJSONObject("dns").getJSONObject("hosts").getString("a.example"));
        JSONObject plain = VpnConfig.build(profile, 1000, "u", "p");
        assertEquals(1, plain.getJSONArray("inbounds").length());
        assertEquals(1000, plain.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
        // freedom is not a protocol that remote accepts, and an object without outbounds throws
        // inside remote, so both give null.
        assertNull(VpnConfig.remote(new JSONObject().put("outbounds", new JSONArray().put(new JSONObject().put("protocol", "freedom")))));
        assertNull(VpnConfig.remote(new JSONObject()));
    }
}
