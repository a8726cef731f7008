package ru.weldaza.client;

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
    @Before public void server() throws Exception { StandIn.startForThisJvm(); Catalog.clear(); }

    @Test public void phoneApprovesTheQrClaimAndTheTvShowsHome() throws Exception {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        Jobs.until(() -> !ReflectionHelpers.<String>getField(tv, "proof").isEmpty());
        String proof = ReflectionHelpers.getField(tv, "proof");
        assertEquals(200, Jobs.post("https://pair.service.example/tv/v1/approve", "{\"proof\":\"" + proof + "\",\"token\":\"demo-subscription-0001\"}"));
        Jobs.until(() -> "home".equals(ReflectionHelpers.getField(tv, "screen")));
        assertEquals("demo-subscription-0001", Vault.load(tv));
        assertEquals(2, Catalog.current.profiles.length());
    }
}
