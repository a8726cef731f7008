/*
 * The memory of the stand-in server (see StandIn): accounts with their subscription token,
 * servers, device slots, TV codes and Telegram sign-in; TV pairing claims; the published app release. Each route
 * reads and changes it the way the app's callers expect.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
    /** One account and its subscription. */
    static final class Account {
        final String token; long expire; int slots = 3, bonusDays = 7;
        final List<String> servers = new ArrayList<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        /** The pending Telegram claim, the last one that the bot confirmed, and the profile it gave. */
        String telegramClaim, confirmedClaim; JSONObject profile;
        Account(String token) { this.token = token; }
    }

    static final class Claim { String status = "pending", token; long expires; boolean received; }

    final int port;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Claim> claims = new LinkedHashMap<>();
    /** TV code → [token, expiry in seconds]. */
    final Map<String, Object[]> codes = new LinkedHashMap<>();
    /** Payment order → [account, "slots" or tariff key]; POST portal.example/pay pays one. */
    final Map<Long, Object[]> orders = new LinkedHashMap<>();
    /** Files attached to ticket messages, by id. */
    final Map<Long, byte[]> files = new LinkedHashMap<>();
    /** Support tickets in order of their id, with their messages. */
    final List<JSONObject> tickets = new ArrayList<>();
    /** Device session → subscription token. */
    final Map<String, String> sessions = new LinkedHashMap<>();
    JSONObject release;
    byte[] apk;

    State(int port) {
        this.port = port;
        Account demo = new Account("demo-subscription-0001"), second = new Account("demo-subscription-0002");
        demo.expire = now() + 30L * 86400;
        demo.slots = second.slots = 50;
        demo.servers.add("🇩🇪 Германия");
        demo.servers.add("🇳🇱 Нидерланды");
        accounts.put(demo.token, demo);
        second.expire = demo.expire;
        second.servers.add("🇫🇮 Финляндия");
        accounts.put(second.token, second);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    private static StandIn.Reply json(int status, Object body) { return new StandIn.Reply(status, body); }

    private static StandIn.Reply detail(int status, String text) throws Exception { return json(status, new JSONObject().put("detail", text)); }

    synchronized StandIn.Reply handle(StandIn.Request request) throws Exception {
        String host = request.host, path = request.path;
        if (path.endsWith("/generate_204")) return new StandIn.Reply(204, new byte[0], "text/plain");
        switch (host) {
            case "www.youtube.com": case "cabinet.portal.example": case "happ.portal.example":
                return new StandIn.Reply(200, ("<html><body>" + host + path + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
            case "pair.service.example": return pair(path.substring(path.lastIndexOf('/') + 1), request.json());
            case "portal.example": return portal(request);
            case "updates.example": return updates(request);
            case "api.vpn-service.example": return api(request);
            case "account.example": {
                Account account = accounts.get(path.replaceAll("^/p/([^/]+)/state$", "$1"));
                return account == null ? detail(404, "Подписка не найдена") : json(200, state(account));
            }
            default: return detail(404, "Не найдено");
        }
    }

    /**
     * TV pairing: claim, poll, redeem, received, cancel; approve is what the phone that scanned the
     * QR sends, code what the account's phone asks for a TV code with.
     */
    private StandIn.Reply pair(String operation, JSONObject body) throws Exception {
        if (operation.equals("claim")) {
            String proof = StandIn.random(32);
            Claim claim = new Claim();
            claim.expires = now() + 600;
            claims.put(proof, claim);
            return json(200, new JSONObject().put("proof", proof).put("expires_at", claim.expires)
                    .put("url", "https://pair.vpn-client.example/tv/connect#" + proof));
        }
        if (operation.equals("code")) {
            Account owner = accounts.get(body.optString("token"));
            return owner == null ? detail(403, "Подписка не найдена") : json(200, new JSONObject().put("code", code(owner.token)));
        }
        Claim claim = claims.get(body.optString("proof"));
        if (claim == null) return detail(404, "Запрос не найден. Обнови QR на телевизоре");
        if (claim.expires < now()) return detail(410, "QR истёк. Обнови QR на телевизоре");
        switch (operation) {
            case "cancel": claims.remove(body.optString("proof")); return json(200, new JSONObject().put("status", "cancelled"));
            case "approve": {
                Account account = accounts.get(body.optString("token"));
                if (account == null) return detail(403, "Подписка не найдена");
                claim.status = "approved";
                claim.token = account.token;
                return json(200, new JSONObject().put("status", "approved"));
            }
            case "redeem": {
                Object[] code = codes.remove(body.optString("code"));
                if (code == null || (long) code[1] < now()) return detail(400, "Неверный или устаревший код. Получи новый в кабинете");
                claim.status = "approved";
                claim.token = (String) code[0];
                return json(200, new JSONObject().put("status", "approved"));
            }
            case "poll": {
                JSONObject reply = new JSONObject().put("status", claim.status);
                if (claim.token != null) reply.put("token", "https://sub.vpnhost.example/happ/sub/" + claim.token);
                return json(200, reply);
            }
            case "received": claim.received = true; return json(200, new JSONObject().put("status", "received"));
            default: return detail(404, "Не найдено");
        }
    }

    /** A new six-digit TV code for the account, good for 60 seconds. */
    String code(String token) {
        String code = String.format("%06d", new Random().nextInt(1_000_000));
        codes.put(code, new Object[]{token, now() + 60});
        return code;
    }

    /** GET /happ/sub/<token>: the profiles; POST there is the owner's change of servers or expiry. */
    private StandIn.Reply portal(StandIn.Request request) throws Exception {
        if (request.path.equals("/pay")) {
            Object[] order = orders.remove(request.json().optLong("order_id"));
            if (order == null) return detail(404, "Заказ не найден");
            Account paid = (Account) order[0];
            if ("slots".equals(order[1])) paid.slots++;
            else paid.expire = Math.max(paid.expire, now()) + 30L * 86400;
            return json(200, new JSONObject().put("status", "paid"));
        }
        if (!request.path.startsWith("/happ/sub/")) return detail(404, "Не найдено");
        Account account = accounts.get(request.path.substring(10));
        if (account == null) return detail(404, "Подписка не найдена");
        if (request.method.equals("POST")) {
            JSONObject change = request.json();
            if (change.has("days")) account.expire = now() + change.getLong("days") * 86400;
            JSONArray servers = change.optJSONArray("servers");
            if (servers != null) { account.servers.clear(); for (int i = 0; i < servers.length(); i++) account.servers.add(servers.getString(i)); }
            return json(200, new JSONObject().put("servers", new JSONArray(account.servers)).put("expire", account.expire));
        }
        String hwid = String.valueOf(request.header("X-Hwid"));
        StandIn.Reply reply;
        if (!account.devices.containsKey(hwid) && account.devices.size() >= account.slots) {
            reply = json(200, new JSONArray()).header("X-Hwid-Max-Devices-Reached", "true");
        } else {
            account.devices.putIfAbsent(hwid, new JSONObject().put("id", account.devices.size() + 1).put("hwid", hwid)
                    .put("name", String.valueOf(request.header("X-Device-Model"))));
            JSONArray profiles = new JSONArray();
            for (String name : account.servers) profiles.put(profile(name));
            reply = json(200, profiles);
        }
        return reply.header("subscription-userinfo", "upload=0; download=0; total=0; expire=" + account.expire)
                .header("profile-web-page-url", "https://cabinet.portal.example/p/" + account.token)
                .header("support-url", "https://happ.portal.example/support");
    }

    /** The account API: device sessions, TV codes, roles, and the portal's account state and devices. */
    private StandIn.Reply api(StandIn.Request request) throws Exception {
        String path = request.path.substring("/native/v1".length());
        if (path.equals("/session") && request.method.equals("POST")) {
            Account account = accounts.get(request.json().optString("token"));
            if (account == null) return detail(401, "Подписка не найдена");
            String session = StandIn.random(32);
            sessions.put(session, account.token);
            return json(200, new JSONObject().put("session", session));
        }
        if (path.equals("/telegram/confirm")) {
            // The bot's part: the owner opened the link, so the account's pending claim is confirmed.
            JSONObject body = request.json();
            Account owner = accounts.get(body.optString("token"));
            if (owner == null || owner.telegramClaim == null) return detail(409, "Нет ожидающего подтверждения");
            owner.confirmedClaim = owner.telegramClaim;
            owner.telegramClaim = null;
            owner.profile = new JSONObject().put("status", "confirmed").put("username", body.optString("username")).put("first_name", body.optString("first_name"))
                    .put("profile_key", "tg-" + body.optString("username")).put("photo_version", "1");
            return json(200, new JSONObject().put("status", "confirmed"));
        }
        String auth = String.valueOf(request.header("Authorization"));
        Account account = accounts.get(sessions.get(auth.replaceFirst("^Bearer ", "")));
        if (account == null) return detail(401, "Сеанс устройства не найден");
        if (path.equals("/session") && request.method.equals("DELETE")) {
            sessions.remove(auth.substring(7));
            return json(200, new JSONObject().put("status", "logged_out"));
        }
        if (path.equals("/tv/code")) return json(200, new JSONObject().put("code", code(account.token)).put("expires_in", 60));
        if (path.equals("/identity") || path.equals("/profile")) return json(200, identity(account));
        if (path.equals("/profile/photo")) return account.profile == null ? detail(404, "Фото нет") : png(16, (x, y) -> 0x2a7bd4);
        if (path.equals("/telegram/start")) {
            String claim = StandIn.random(32);
            account.telegramClaim = claim;
            return json(200, new JSONObject().put("claim", claim).put("code", code(account.token))
                    .put("telegram_url", "https://t.me/weldaza_bot?start=wrdev_" + claim).put("expires_at", now() + 600));
        }
        if (path.equals("/telegram/status")) {
            boolean confirmed = request.json().optString("claim").equals(account.confirmedClaim);
            return json(200, confirmed ? identity(account) : new JSONObject().put("status", "pending"));
        }
        if (path.matches("/roles/[0-9]+")) return json(200, new JSONObject().put("id", Long.parseLong(path.substring(7))).put("role", request.json().optString("role")));
        if (path.equals("/roles")) return json(200, new JSONObject().put("roles", new JSONArray().put("owner")).put("role", "owner"));
        if (path.equals("/state") || path.equals("/portal/state")) return json(200, state(account));
        if (path.equals("/portal/renew") || path.equals("/portal/devices/slots/checkout")) {
            long order = orders.size() + 1;
            orders.put(order, new Object[]{account, path.endsWith("checkout") ? "slots" : request.json().optString("tariff_key")});
            return json(200, new JSONObject().put("order_id", order).put("status", "pending").put("amount", 199)
                    .put("confirmation_url", "https://pay.yookassa.ru/checkout?order=" + order));
        }
        if (path.equals("/portal/support")) {
            JSONObject body = request.json();
            JSONObject ticket = new JSONObject().put("id", tickets.size() + 1).put("question", body.optString("message"))
                    .put("status", "open").put("created_at", now()).put("can_reply", true).put("owner", account.token)
                    .put("messages", new JSONArray().put(message(body, "user", tickets.size() + 1)));
            tickets.add(ticket);
            return json(200, new JSONObject().put("status", "created").put("ticket_id", ticket.getLong("id")));
        }
        if (path.matches("/portal/tickets/[0-9]+/files/[0-9]+")) {
            byte[] file = files.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
            return file == null ? detail(404, "Файл не найден") : new StandIn.Reply(200, file, "image/jpeg");
        }
        if (path.matches("/portal/referral/(preferences|apply)")) {
            if (request.json().optLong("peer_id") != 1) return detail(404, "Друг не найден");
            if (path.endsWith("preferences")) return json(200, new JSONObject().put("status", "saved").put("applied_days", 0).put("expires_at", account.expire));
            if (account.bonusDays == 0) return detail(409, "Бонусных дней пока нет");
            account.expire += account.bonusDays * 86400L;
            JSONObject applied = new JSONObject().put("status", "applied").put("applied_days", account.bonusDays).put("expires_at", account.expire);
            account.bonusDays = 0;
            return json(200, applied);
        }
        if (path.matches("/portal/tickets/[0-9]+(/messages)?")) {
            int id = Integer.parseInt(path.replaceAll("\\D", ""));
            JSONObject ticket = id <= tickets.size() ? tickets.get(id - 1) : null;
            if (ticket == null || !account.token.equals(ticket.getString("owner"))) return detail(404, "Обращение не найдено");
            if (request.method.equals("POST")) ticket.getJSONArray("messages").put(message(request.json(), "user", id));
            return json(200, ticket);
        }
        if (path.equals("/portal/partner/configs")) {
            JSONArray configs = new JSONArray();
            for (int i = 0; i < request.json().optInt("count", 1); i++) {
                Account guest = new Account("guest-" + StandIn.random(12));
                guest.expire = account.expire;
                guest.servers.addAll(account.servers);
                accounts.put(guest.token, guest);
                configs.put(new JSONObject().put("peer_name", "Гость " + accounts.size()).put("subscription_url", "https://portal.example/happ/sub/" + guest.token));
            }
            return json(200, new JSONObject().put("status", "issued").put("count", configs.length()).put("access_label", "Гостевой доступ").put("configs", configs));
        }
        if (path.equals("/portal/partner/invites")) {
            return json(200, new JSONObject().put("status", "issued").put("access_label", "Приглашение").put("access_days", 7)
                    .put("expires_at", now() + 7 * 86400).put("activation_url", "https://portal.example/invite/" + StandIn.random(12)));
        }
        if (path.equals("/portal/qr") || path.equals("/portal/referral/qr")) {
            String text = path.contains("referral") ? "https://portal.example/r/" + account.token.hashCode() : "https://portal.example/happ/sub/" + account.token;
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            return png(300, (x, y) -> matrix.get(x, y) ? 0 : 0xffffff);
        }
        if (path.startsWith("/portal/referral/friends")) return json(200, new JSONObject().put("referrals", new JSONArray()));
        if (path.startsWith("/portal/devices/")) {
            long id = Long.parseLong(path.substring(16));
            JSONObject device = null;
            for (Map.Entry<String, JSONObject> entry : account.devices.entrySet())
                if (entry.getValue().getLong("id") == id) device = entry.getValue();
            if (device == null) return detail(404, "Устройство не найдено");
            if (request.method.equals("DELETE")) account.devices.values().remove(device);
            else device.put("custom_name", request.json().optString("name"));
            return json(200, device);
        }
        return detail(404, "Не найдено");
    }

    /** A size × size PNG image whose pixel (x, y) has the colour rgb(x, y). */
    private static StandIn.Reply png(int size, java.util.function.IntBinaryOperator rgb) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb.applyAsInt(x, y));
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return new StandIn.Reply(200, png.toByteArray(), "image/png");
    }

    /** Who the device's account is: verified with the profile's fields once the bot confirmed a claim. */
    private static JSONObject identity(Account account) throws Exception {
        JSONObject identity = new JSONObject(account.profile == null ? "{}" : account.profile.toString());
        return identity.put("verified", account.profile != null).put("role", "owner");
    }

    /** A ticket message; its images are kept as files that the ticket's file route gives back. */
    private JSONObject message(JSONObject body, String role, long ticket) throws Exception {
        JSONArray attachments = new JSONArray();
        JSONArray images = body.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            long id = files.size() + 1;
            files.put(id, java.util.Base64.getDecoder().decode(image.getString("data_base64")));
            attachments.put(new JSONObject().put("id", id).put("name", image.optString("name")).put("size", files.get(id).length)
                    .put("media_type", image.optString("media_type")).put("url", "/tickets/" + ticket + "/files/" + id));
        }
        return new JSONObject().put("id", System.nanoTime()).put("role", role).put("body", body.optString("message"))
                .put("created_at", now()).put("attachments", attachments);
    }

    /** The account state that the portal and account.example give. */
    JSONObject state(Account account) throws Exception {
        return new JSONObject()
                .put("subscription", new JSONObject().put("name", "WR VPN").put("active", account.expire > now())
                        .put("expires_at", account.expire).put("subscription_url", "https://portal.example/happ/sub/" + account.token))
                .put("payment", new JSONObject().put("enabled", true).put("tariffs", new JSONArray().put(new JSONObject()
                        .put("key", "month").put("title", "Месяц").put("hours", 720).put("price", 199).put("available", true))))
                .put("referral", new JSONObject().put("share_url", "https://portal.example/r/" + account.token.hashCode())
                        .put("peers", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Друг").put("active", true))))
                .put("devices", new JSONObject().put("used", account.devices.size()).put("limit", account.slots)
                        .put("items", new JSONArray(account.devices.values())))
                .put("mode", new JSONObject().put("free", false));
    }

    /** An Xray config with one VLESS outbound whose server is this stand-in's port on this machine. */
    public JSONObject profile(String name) throws Exception {
        JSONObject user = new JSONObject().put("id", java.util.UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()).put("encryption", "none");
        JSONObject server = new JSONObject().put("address", "localhost").put("port", port).put("users", new JSONArray().put(user));
        return new JSONObject().put("remarks", name)
                .put("outbounds", new JSONArray()
                        .put(new JSONObject().put("tag", "proxy").put("protocol", "vless").put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
                                .put("streamSettings", new JSONObject().put("network", "tcp").put("security", "tls")))
                        .put(new JSONObject().put("tag", "direct").put("protocol", "freedom")))
                .put("routing", new JSONObject().put("rules", new JSONArray()));
    }

    /** The update manifest and APK; POST /publish puts out a new release built from the posted fields. */
    private StandIn.Reply updates(StandIn.Request request) throws Exception {
        String path = request.path;
        if (path.equals("/publish")) {
            JSONObject body = request.json();
            apk = ("release " + body.optString("version")).getBytes(StandardCharsets.UTF_8);
            release = new JSONObject().put("code", body.getLong("code")).put("version", body.getString("version"))
                    .put("notes", body.optString("notes")).put("package", body.optString("package", "ru.weldaza.client"))
                    .put("min_sdk", 21).put("size", apk.length).put("sha256", body.optString("sha256", StandIn.sha256(apk)));
            return json(200, release);
        }
        if (path.endsWith("/stable")) return json(200, release == null ? new JSONObject() : new JSONObject().put("latest", release));
        if (release != null && path.endsWith("/apk/" + release.getString("sha256"))) return new StandIn.Reply(200, apk, "application/vnd.android.package-archive");
        return detail(404, "Не найдено");
    }
}
