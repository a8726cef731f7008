/*
 * Holds the latest subscription result as shared static state and persists it to Vault with a save
 * timestamp. Restores it lazily after a cold start. fetch identifies the device by a stable random
 * hwid plus model and OS strings.
 */
package ru.weldaza.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    static volatile SubscriptionClient.Result current; static volatile long updated;
    static synchronized void clear(){ current=null; updated=0; }
    static synchronized String hwid(Context c){ SharedPreferences p=c.getSharedPreferences("wr",Context.MODE_PRIVATE); String id=p.getString("hwid",""); if(id.isEmpty()){ id=UUID.randomUUID().toString(); p.edit().putString("hwid",id).apply(); } return id; }
    /**
     * Does nothing once a result is loaded. A missing or unparsable saved catalog leaves current
     * and updated unchanged.
     */
    static synchronized void restore(Context c){ if(current!=null) return; try { JSONObject o=new JSONObject(Vault.loadValue(c,"catalog")); SubscriptionClient.Result r=new SubscriptionClient.Result(o.getJSONObject("account"), o.getJSONArray("profiles")); RouteSummaries.prepare(r.profiles); current=r; updated=o.optLong("updated"); } catch(Exception ignored) {} }
    static SubscriptionClient.Result fetch(Context c,String key) throws Exception { return SubscriptionClient.fetch(key,hwid(c),Build.MANUFACTURER+" "+Build.MODEL,(TvActivity.isTv(c)?"Android TV ":"Android ")+Build.VERSION.RELEASE); }
    /**
     * Writes to Vault before swapping the in-memory copy, so a failed save throws and the previous
     * result stays current.
     */
    static synchronized void save(Context c,SubscriptionClient.Result r) throws Exception { long now=System.currentTimeMillis(); Vault.saveValue(c,"catalog",new JSONObject().put("account",r.account).put("profiles",r.profiles).put("updated",now).toString()); RouteSummaries.prepare(r.profiles); current=r; updated=now; }
    /**
     * Prefers remarks, then name, then a one-based fallback, so index 2 gives route 3. Strips a
     * leading brand prefix with an optional separator, then adds a flag.
     */
    static String name(JSONObject p,int i){ if(p==null) return "Нет подходящего сервера"; String n=p.optString("remarks",p.optString("name","Маршрут "+(i+1))).replaceAll("(?i)^WR\\s*VPN\\s*[|·:]?\\s*",""); return Country.display(p,n); }
    /**
     * Exposes only name, active and expires_at. Returns null when nothing is loaded.
     */
    static JSONObject publicAccount() throws JSONException { SubscriptionClient.Result r=current; if(r==null) return null; JSONObject a=r.account; return new JSONObject().put("name",a.optString("name","WR VPN")).put("active",a.optBoolean("active")).put("expires_at",a.opt("expires_at")); }
}
