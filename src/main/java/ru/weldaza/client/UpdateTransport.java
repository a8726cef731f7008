/*
 * HTTP for the updater. get sends the request over the given client, through the VPN's loopback
 * proxy when a tunnel is handed in, and throws on any reply other than 2xx.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class UpdateTransport {
    /** The loopback HTTP proxy that WeldaZaService opens on its health port while connected. */
    static final class Tunnel {
        final int port; final String user, password;
        Tunnel(int port, String user, String password) { this.port = port; this.user = user; this.password = password; }
    }

    static OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(false);
    }

    static Response get(String url, OkHttpClient client, Tunnel tunnel, String userAgent) throws IOException {
        if (tunnel != null) client = client.newBuilder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", tunnel.port)))
                .proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
                        : response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(tunnel.user, tunnel.password)).build())
                .build();
        Response response = client.newCall(new Request.Builder().url(url).header("User-Agent", userAgent).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Сервер обновлений ответил " + response.code());
        }
        return response;
    }
}
