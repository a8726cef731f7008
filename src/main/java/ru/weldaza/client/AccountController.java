/*
 * Serves the account screens: handle() maps an action name and a JSON body to portal requests,
 * payment flows, sharing, support messages, identity calls and diagnostics, and returns a JSON
 * result for each. The PortalApi built here supplies fresh or cached account state, and each view
 * both refreshes latestSummary and folds in the locally stored checkout record. That record and
 * the stored delivery text are saved with a SHA-256 hash of the current token, so they are ignored
 * after an account switch. Calls that touch widgets or start activities are posted to the UI
 * thread. reset() clears every piece of this local state at once.
 */
package ru.weldaza.client;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountController {
    final MainActivity activity;
    final PortalApi api;
    /**
     * Holds images picked for a support message until a send succeeds or the user clears them.
     */
    final SupportMedia media = new SupportMedia();
    /**
     * Written by summary(), view() and the identity actions; volatile so a thread reading it sees
     * the latest projection or the null set on logout.
     */
    volatile JSONObject latestSummary;

    AccountController(MainActivity activity){
        this.activity=activity;
        this.api=new PortalApi(activity);
    }

    /**
     * Reads a positive id from the request body. A missing key gives 0 from optLong, so missing,
     * zero and negative ids all raise the same "refresh the list" error before any request is
     * built.
     */
    static long id(JSONObject body,String key) throws Exception{
        long value=body.optLong(key);
        if(value <= 0) throw new IOException("Элемент не найден. Обнови список");
        return value;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 text, always 64 characters; used only to tag
     * stored records with their owner.
     */
    static String hash(String value) throws Exception{
        byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder text=new StringBuilder();
        // Masking with 255 turns the signed byte into 0..255, so a byte of -1 prints as "ff"
        // rather than a sign-extended value.
        for(byte item:bytes) text.append(String.format(Locale.US,"%02x",item&255));
        return text.toString();
    }

    /**
     * Accepts a payment link only if it is https, its host (lowercased first) is on the fixed
     * list, it carries no user info and its port is the default or 443. Any parse error gives
     * false.
     */
    static boolean paymentUrl(String address){
        try{
            URI uri=new URI(address);
            String host=uri.getHost();
            return "https".equals(uri.getScheme()) &&
                    host != null &&
                    Arrays.asList("paydex.pro","pay.paydex.pro","yoomoney.ru","yookassa.ru","pay.yookassa.ru")
                            .contains(host.toLowerCase(Locale.ROOT)) &&
                    uri.getUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443);
        }catch(Exception ignored){ return false; }
    }

    /**
     * Same shape of check for links that may be shared or shown, but the host is compared exactly
     * as parsed, without lowercasing.
     */
    static boolean shareUrl(String address){
        try{
            URI uri=new URI(address);
            return "https".equals(uri.getScheme()) &&
                    Arrays.asList("happ.portal.example","portal.example","www.portal.example","t.me").contains(uri.getHost()) &&
                    uri.getUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443);
        }catch(Exception ignored){ return false; }
    }

    // A stored checkout only counts for the account whose token hash it carries.
    JSONObject checkout() throws Exception{
        // Any failure here, such as no stored value, unreadable JSON or a hashing error, yields an
        // empty object, which callers treat as "no checkout".
        try{
            JSONObject value=new JSONObject(Vault.loadValue(activity,"checkout"));
            if(!value.optString("owner").equals(hash(api.token()))) return new JSONObject();
            return value;
        }catch(Exception ignored){ return new JSONObject(); }
    }

    /**
     * Builds the checkout part of the view from the stored record and the given account state. An
     * empty record is returned as is.
     */
    JSONObject checkoutView(JSONObject state) throws Exception{
        JSONObject payment=checkout();
        if(payment.length() == 0) return payment;
        String status=payment.optString("status");
        JSONObject subscription=state.optJSONObject("subscription");
        JSONObject devices=state.optJSONObject("devices");
        // A renewal counts as applied when the expiry string differs from the one saved before
        // paying; a slot purchase counts when the device limit has grown, e.g. before_limit 3 and
        // current limit 4.
        boolean changedSincePayment="renew".equals(payment.optString("kind")) ?
                subscription != null &&
                !String.valueOf(subscription.opt("expires_at")).equals(payment.optString("before_expiry")) :
                devices != null && devices.optInt("limit") > payment.optInt("before_limit");
        // Only pending or unknown records are promoted to "updated", and the promotion is written
        // back, so later views keep it even if state is not re-read.
        if(("pending".equals(status) || "unknown".equals(status)) && changedSincePayment){
            payment.put("status","updated");
            Vault.saveValue(activity,"checkout",payment.toString());
        }
        // Only whitelisted fields reach the view, so the stored url and owner hash are left out;
        // the url is reduced to a can_open flag.
        JSONObject out=PortalData.pick(payment,"kind status order_id amount created_at")
                .put("can_open",paymentUrl(payment.optString("url")));
        // Reset is offered once the record is older than 600000 ms (ten minutes), or the order is
        // paid, or it finished without a payment page. A record made 11 minutes ago gives 660000,
        // so reset is allowed.
        return out.put("can_reset",System.currentTimeMillis() - payment.optLong("created_at") > 600_000 ||
                "paid".equals(payment.optString("status")) ||
                payment.optBoolean("complete_without_payment"));
    }

    JSONObject summary(boolean fresh) throws Exception{
        latestSummary=AccountSummary.project(api.state(fresh));
        return latestSummary;
    }

    /**
     * Reads state once and uses it for both the summary and the full view, so both reflect the
     * same snapshot.
     */
    JSONObject view(boolean fresh) throws Exception{
        JSONObject source=api.state(fresh);
        latestSummary=AccountSummary.project(source);
        return PortalData.project(source).put("checkout",checkoutView(source));
    }

    /**
     * Starts a renewal (slots false) or a device-slot purchase (slots true) and returns the
     * refreshed checkout view.
     */
    JSONObject createPayment(JSONObject body,boolean slots) throws Exception{
        JSONObject payment=checkout();
        // Blocks a second order while a recent one is unresolved: younger than ten minutes, not
        // paid and not completed without payment.
        if(payment.length() > 0 &&
                System.currentTimeMillis() - payment.optLong("created_at") < 600_000 &&
                !"paid".equals(payment.optString("status")) &&
                !payment.optBoolean("complete_without_payment")){
            throw new IOException("Уже есть незавершённая оплата. Открой её или проверь обновление подписки");
        }
        // Forces fresh state so the tariff check and the before-values in the record match the
        // server right now.
        JSONObject state=api.state(true);
        JSONObject requestBody=null;
        if(!slots){
            // Renewals need explicit acceptance of terms and a tariff key that the current state
            // lists as available; slot purchases send no body.
            if(!body.optBoolean("terms_accepted")){
                throw new IOException("Прими условия перед оплатой");
            }
            String tariffKey=body.optString("tariff_key");
            JSONObject tariffSection=state.optJSONObject("payment");
            JSONArray tariffs=tariffSection != null ? tariffSection.optJSONArray("tariffs") : null;
            boolean available=false;
            if(tariffs != null){
                // Scans all tariffs; a key counts only if some entry with that key has available
                // set.
                for(int index=0;index < tariffs.length();index++){
                    if(tariffKey.equals(tariffs.getJSONObject(index).optString("key")) &&
                            tariffs.getJSONObject(index).optBoolean("available")){
                        available=true;
                    }
                }
            }
            if(!available) throw new IOException("Тариф недоступен. Обнови список");
            requestBody=new JSONObject().put("tariff_key",tariffKey).put("terms_accepted",true);
        }
        // The before_expiry and before_limit snapshots are what checkoutView later compares
        // against. getJSONObject throws if either section is missing, in which case nothing is
        // saved.
        JSONObject record=new JSONObject()
                .put("owner",hash(api.token()))
                .put("created_at",System.currentTimeMillis())
                .put("kind",slots ? "slots" : "renew")
                .put("status","unknown")
                .put("before_expiry",String.valueOf(state.getJSONObject("subscription").opt("expires_at")))
                .put("before_limit",state.getJSONObject("devices").optInt("limit"));
        // Saved as "unknown" before the request so a crash or lost response still blocks a
        // duplicate payment for ten minutes.
        Vault.saveValue(activity,"checkout",record.toString());
        try{
            JSONObject result=api.request("POST",slots ?
                    "/devices/slots/checkout" : "/renew",requestBody);
            String paymentUrl=result.optString("confirmation_url");
            // An empty link is allowed; a non-empty link must pass paymentUrl or the whole result
            // is rejected.
            if(!paymentUrl.isEmpty() && !paymentUrl(paymentUrl)){
                throw new IOException("Платёжная ссылка не прошла проверку");
            }
            record.put("status",result.optString("status","pending"))
                    .put("url",paymentUrl)
                    .put("order_id",result.optLong("order_id"))
                    .put("amount",result.opt("amount"));
            // No link and not paid means the server completed the order without a payment page;
            // flagging it lets reset and new orders proceed at once.
            if(paymentUrl.isEmpty() && !"paid".equals(record.optString("status"))){
                record.put("status","updated").put("complete_without_payment",true);
            }
            Vault.saveValue(activity,"checkout",record.toString());
            return checkoutView(api.state(true));
        }catch(PortalApi.ApiError error){
            // A 4xx answer means the server refused the order, so the pending record is dropped;
            // other API errors keep it and are rethrown unchanged.
            if(error.status >= 400 && error.status < 500){
                activity.getSharedPreferences("wr",Context.MODE_PRIVATE).edit().remove("checkout").apply();
            }
            throw error;
        }catch(Exception error){
            // Any other failure, including the link check above, is reported as an unknown outcome
            // and the "unknown" record stays in place.
            throw new IOException("Результат запроса пока неизвестен. Проверь подписку и историю перед повторной оплатой");
        }
    }

    /**
     * Opens only the link of the current account's stored checkout, and only if it still passes
     * paymentUrl.
     */
    void paymentOpen() throws Exception{
        String url=checkout().optString("url");
        if(!paymentUrl(url)) throw new IOException("Нет действующей ссылки оплаты");
        open(url);
    }

    /**
     * Posts the view intent to the UI thread; if no app can handle it, a toast is shown instead of
     * an error returned.
     */
    void open(String url){
        activity.runOnUiThread(()->{
            try{ activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); }
            catch(Exception ignored){
                Toast.makeText(activity,
                        "Не найден браузер или приложение банка",Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The empty-text check runs on the calling thread so the caller gets the error; the actual
     * copy, dialog or share sheet runs later on the UI thread.
     */
    void share(String text,String mode,boolean sensitive) throws Exception{
        if(text.isEmpty()) throw new IOException("Ссылка пока недоступна");
        activity.runOnUiThread(()->{
            if("copy".equals(mode)){
                ClipData value=ClipData.newPlainText("WR VPN",text);
                // On API 33 and later the clip is marked sensitive when asked, so the system can
                // hide its content in clipboard previews.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    PersistableBundle extras=new PersistableBundle();
                    extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE,sensitive);
                    value.getDescription().setExtras(extras);
                }
                ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(value);
                Toast.makeText(activity,"Скопировано",Toast.LENGTH_SHORT).show();
            }else if("show".equals(mode)){
                TextView view=new TextView(activity);
                view.setText(text);
                view.setTextIsSelectable(true);
                view.setPadding(40,30,40,30);
                new AlertDialog.Builder(activity).setTitle("Ссылка WR VPN").setView(view)
                        .setPositiveButton("Закрыть",null).show();
            }else{
                try{
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT,text),"Поделиться"));
                }catch(Exception ignored){}
            }
        });
    }

    /**
     * Shares one of three links chosen by kind: subscription or referral from cached state, or the
     * delivery text saved by saveDelivery.
     */
    JSONObject link(JSONObject body) throws Exception{
        String kind=body.optString("kind");
        JSONObject state=api.state(false);
        String value;
        if("subscription".equals(kind)){
            value=state.getJSONObject("subscription").optString("subscription_url");
        }else if("referral".equals(kind)){
            // A missing referral section yields an empty string, which then fails the shareUrl
            // check below.
            value=state.optJSONObject("referral") == null ? "" :
                    state.getJSONObject("referral").optString("share_url");
        }else if("delivery".equals(kind)){
            JSONObject cached=new JSONObject(Vault.loadValue(activity,"delivery"));
            // Delivery text saved under another account's token is refused, as if none had been
            // created.
            if(!cached.optString("owner").equals(hash(api.token()))){
                throw new IOException("Сначала создай ссылку");
            }
            share(cached.optString("text"),body.optString("mode","share"),true);
            return new JSONObject();
        }else throw new IOException("Ссылка недоступна");
        if(!shareUrl(value)) throw new IOException("Ссылка пока недоступна");
        // Referral links are shared without the sensitive flag; subscription links are treated as
        // sensitive.
        share(value,body.optString("mode","share"),!"referral".equals(kind));
        return new JSONObject();
    }

    /**
     * Stores text for later sharing: either a single activation link or one block per issued
     * config.
     */
    void saveDelivery(JSONObject source,boolean activation) throws Exception{
        StringBuilder text=new StringBuilder();
        if(activation){
            String value=source.optString("activation_url");
            if(!shareUrl(value)) throw new IOException("Не удалось получить ссылку");
            text.append(value);
        }else{
            JSONArray configs=source.optJSONArray("configs");
            // A response without a configs array is treated as a single config.
            if(configs == null) configs=new JSONArray().put(source);
            for(int index=0;index < configs.length();index++){
                JSONObject config=configs.getJSONObject(index);
                String value=config.optString("subscription_url");
                if(!shareUrl(value)) throw new IOException("Не удалось получить ссылку подписки");
                // Blocks are separated by a blank line, each being the peer name (default "WR
                // VPN") then its link; any bad link aborts before anything is saved.
                if(text.length() > 0) text.append("\n\n");
                text.append(config.optString("peer_name","WR VPN")).append('\n').append(value);
            }
        }
        Vault.saveValue(activity,"delivery",new JSONObject()
                .put("owner",hash(api.token()))
                .put("text",text.toString())
                .toString());
    }

    JSONObject diagnostics() throws Exception{
        ConnectivityManager manager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean internet=false;
        String network="Нет сети";
        // Picks the first network that has internet and is not a VPN and stops there, so the label
        // describes only that one network.
        for(Network item:manager.getAllNetworks()){
            NetworkCapabilities info=manager.getNetworkCapabilities(item);
            if(info != null &&
                    info.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    info.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)){
                internet=true;
                network=info.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" :
                        info.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Мобильная сеть" :
                                "Другая сеть";
                break;
            }
        }
        boolean service=true;
        // The service is counted as reachable if a forced state fetch succeeds; the error itself
        // is discarded.
        try{ api.state(true); }catch(Exception ignored){ service=false; }
        PowerManager power=(PowerManager)activity.getSystemService(Context.POWER_SERVICE);
        return new JSONObject()
                .put("network",network)
                .put("internet",internet)
                .put("service",service)
                .put("vpn",WeldaZaService.status)
                .put("ping",WeldaZaService.ping)
                .put("battery_unrestricted",power.isIgnoringBatteryOptimizations(activity.getPackageName()))
                .put("android",Build.VERSION.RELEASE)
                .put("excluded_apps",AppBypass.selected(activity).size())
                .put("attempt_summary",ConnectionTrace.summary())
                .put("app_version","0.18.8-tv")
                .put("connection_trace",ConnectionTrace.snapshot())
                .put("checked_at",System.currentTimeMillis());
    }

    /**
     * Dispatches each action by name; unknown names raise "command unavailable". Most branches
     * return a JSON result, often a fresh view after a change.
     */
    JSONObject handle(String action,JSONObject body) throws Exception{
        switch(action){
            case "view":return view(body.optBoolean("force"));
            case "paymentOpen":paymentOpen();return new JSONObject();
            case "paymentReset":{
                JSONObject old=checkout();
                // With no stored checkout created_at reads as 0, so the age is huge and reset is
                // allowed; otherwise the same ten-minute rule as createPayment applies.
                if(System.currentTimeMillis() - old.optLong("created_at") < 600_000 &&
                        !"paid".equals(old.optString("status")) &&
                        !old.optBoolean("complete_without_payment")){
                    throw new IOException("Проверь текущую оплату. Новый счёт можно создать через 10 минут");
                }
                activity.getSharedPreferences("wr",Context.MODE_PRIVATE).edit().remove("checkout").apply();
                return new JSONObject();
            }
            case "renew":return createPayment(body,false);
            case "slot":return createPayment(body,true);
            case "share":return link(body);
            case "partnerIssue":{
                int count=body.optInt("count",1);
                // Count defaults to 1 when absent and must be 1..20 before the request is sent.
                if(count < 1 || count > 20){
                    throw new IOException("Можно создать от 1 до 20 подключений за один раз");
                }
                JSONObject result=api.request("POST","/partner/configs",new JSONObject().put("count",count));
                // The issued links are stored before the reply is trimmed to status fields, so
                // they can be shared later through link().
                saveDelivery(result,false);
                return PortalData.pick(result,"status count access_label");
            }
            case "partnerInvite":{
                JSONObject result=api.request("POST","/partner/invites",new JSONObject());
                saveDelivery(result,true);
                return PortalData.pick(result,"status access_label access_days expires_at");
            }
            case "rename":{
                String value=body.optString("name").trim();
                // The trimmed name must be 1..80 characters.
                if(value.length() < 1 || value.length() > 80){
                    throw new IOException("Название должно содержать от 1 до 80 символов");
                }
                api.request("PATCH","/devices/" + id(body,"id"),new JSONObject().put("name",value));
                return view(true);
            }
            case "removeDevice":api.request("DELETE","/devices/" + id(body,"id"),null);return view(true);
            case "files":return media.view();
            case "pickImage":
                // Request code 71 identifies the image picker result; the picked image is handled
                // outside this method, so the current media view is returned right away.
                activity.runOnUiThread(()->{
                    try{
                        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),71);
                    }catch(Exception ignored){
                        Toast.makeText(activity,"Не найдено приложение для выбора изображения",Toast.LENGTH_LONG).show();
                    }
                });
                return media.view();
            case "clearFiles":media.clear();return media.view();
            case "legal":
                open("https://happ.portal.example" +
                        ("privacy".equals(body.optString("kind")) ? "/privacy" : "/terms"));
                return new JSONObject();
            case "sendSupport":{
                String message=body.optString("message").trim();
                // A positive id means a reply to an existing ticket.
                boolean reply=body.optLong("id") > 0;
                // New requests need 10..2000 characters; replies may have an empty text if at
                // least one image is attached, but never more than 2000 characters.
                if(message.length() > 2000 || !reply && message.length() < 10 ||
                        reply && message.isEmpty() && media.payload().length() == 0){
                    throw new IOException(reply ? "Напиши сообщение или прикрепи изображение" :
                            "Опиши вопрос: от 10 до 2000 символов");
                }
                JSONObject result=api.request("POST",
                        reply ? "/tickets/" + id(body,"id") + "/messages" : "/support",
                        new JSONObject().put("message",message).put("images",media.payload()));
                // Attachments are cleared only after the request returns, so a failed send keeps
                // them for a retry.
                media.clear();
                return reply ? PortalData.thread(result) : PortalData.pick(result,"status ticket_id");
            }
            case "ticket":{
                // A positive before value is passed on as the paging cursor; zero or absent loads
                // the default page.
                long before=body.optLong("before");
                return PortalData.thread(api.request("GET",
                        "/tickets/" + id(body,"id") + (before > 0 ? "?before=" + before : ""),null));
            }
            case "ticketImage":{
                String kind=body.optString("kind");
                // Only these three path segments are allowed, so the body cannot choose an
                // arbitrary endpoint.
                if(!Arrays.asList("files","attachments","reply-attachments").contains(kind)){
                    throw new IOException("Изображение недоступно");
                }
                return new JSONObject().put("image",
                        api.image("/tickets/" + id(body,"ticket") + "/" + kind + "/" + id(body,"id")));
            }
            case "tvCode":return NativeIdentity.request(activity,"/tv/code","POST",new JSONObject());
            case "diagnostics":return diagnostics();
            case "diagnosticsShare":share(diagnostics().toString(2),"share",false);return new JSONObject();
            case "friends":
                return new JSONObject().put("people",PortalData.rows(api.request("GET",
                        "/referral/friends?offset=" + Math.max(0,body.optInt("offset")),null)
                                .optJSONArray("referrals"),
                        "username paid_orders paid_total earned_days created_at last_paid_at",50));
            case "qr":
                return new JSONObject().put("image",
                        api.image("referral".equals(body.optString("kind")) ? "/referral/qr" : "/qr"));
            case "identity":return NativeIdentity.identity(activity);
            case "identityStart":return NativeIdentity.start(activity);
            case "identityOpen":open(NativeIdentity.telegram(activity));return new JSONObject();
            case "identityPoll":
                // Clears cached state and the summary before polling, so the next view reads the
                // account that may have just signed in.
                api.invalidate();
                latestSummary=null;
                return NativeIdentity.poll(activity);
            case "identityRefresh":
                // Drops the cached profile and forces it to be reloaded on the next identity call.
                NativeIdentity.profileCache=null;
                NativeIdentity.forceProfile=true;
                return NativeIdentity.identity(activity);
            case "identityLogout":{
                // Ends the session on the server first, then clears local identity and cached
                // state so nothing from the old account remains.
                NativeIdentity.request(activity,"/session","DELETE",null);
                NativeIdentity.clear(activity);
                api.invalidate();
                latestSummary=null;
                media.clear();
                return NativeIdentity.identity(activity);
            }
            case "roles":return NativeIdentity.request(activity,"/roles","GET",null);
            case "roleChange":{
                String role=body.optString("role");
                // Only member and manager roles can be assigned from here.
                if(!Arrays.asList("member","manager").contains(role)){
                    throw new IOException("Роль недоступна");
                }
                return NativeIdentity.request(activity,"/roles/" + id(body,"id"),"PATCH",
                        new JSONObject().put("role",role));
            }
            case "bonusAuto":
                return PortalData.pick(api.request("POST","/referral/preferences",
                        new JSONObject().put("peer_id",id(body,"peer_id"))
                                .put("auto_apply",body.optBoolean("auto_apply"))),
                        "status applied_days expires_at");
            case "bonusApply":
                return PortalData.pick(api.request("POST","/referral/apply",
                        new JSONObject().put("peer_id",id(body,"peer_id"))),
                        "status applied_days expires_at");
            default:throw new IOException("Команда недоступна");
        }
    }

    /**
     * Clears identity, summary, attachments, cached state and the stored checkout and delivery
     * records.
     */
    void reset(){
        NativeIdentity.clear(activity);
        latestSummary=null;
        media.clear();
        api.invalidate();
        activity.getSharedPreferences("wr",Context.MODE_PRIVATE).edit()
                .remove("checkout").remove("delivery").apply();
    }
}
