/*
 * Keeps a bounded in-memory log of connection attempts as JSON events with time, stage, route
 * index, engine, elapsed time and result. Also reduces errors to short category tags. Every access
 * to the deque is synchronized on the class.
 */
package ru.weldaza.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionTrace {
    /**
     * Past 64 events the oldest are dropped, so memory stays bounded however many retries happen.
     */
    private static final ArrayDeque<JSONObject> events=new ArrayDeque<>(); private static final int MAX=64;
    static synchronized void add(String stage,int route,String engine,long elapsed,String result){
        try {
            events.addLast(new JSONObject().put("time",System.currentTimeMillis()).put("stage",stage).put("route_index",route).put("engine",engine).put("elapsed_ms",elapsed).put("result",result));
            while(events.size()>MAX) events.removeFirst();
        } catch(JSONException ignored){}
    }
    /**
     * The first matching substring wins, so a TLS handshake timeout is tagged tls, not timeout. A
     * null message becomes the text null. Unmatched errors report the exception's simple class
     * name.
     */
    static String failure(Throwable error){ String t=String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT); if(t.contains("geoip")||t.contains("geosite")||t.contains("данные ядра")) return "geodata"; if(t.contains("network is unreachable")||t.contains("no route")) return "network_unreachable"; if(t.contains("all outbound return")) return "native_probe_failed"; if(t.contains("resolve")||t.contains("lookup")||t.contains("dns")) return "dns"; if(t.contains("permission")||t.contains("denied")) return "permission"; if(t.contains("bind")||t.contains("address already")) return "listener_busy"; if(t.contains("tls")||t.contains("certificate")||t.contains("handshake")) return "tls"; if(t.contains("timeout")||t.contains("deadline")) return "timeout"; if(t.contains("баланс")||t.contains("balancer")||t.contains("observatory")) return "balancer"; if(t.contains("config")||t.contains("json")||t.contains("failed to build")) return "config"; if(t.contains("vpn-туннель")) return "tun"; return error.getClass().getSimpleName(); }
    /**
     * Returns a new array, so callers cannot change the log through it.
     */
    static synchronized JSONArray snapshot(){ return new JSONArray(events); }
    /**
     * Walks newest first to report the latest probe, start or backend event with its engine.
     * Failing that, it reports the last event of any stage, without an engine.
     */
    static synchronized String summary(){ if(events.isEmpty()) return "Попыток подключения ещё нет"; Iterator<JSONObject> it=events.descendingIterator(); while(it.hasNext()){ JSONObject e=it.next(); if(Arrays.asList("probe","start","backend").contains(e.optString("stage"))) return e.optString("stage")+" · "+e.optString("result")+" · "+e.optString("engine"); } JSONObject last=events.peekLast(); return last.optString("stage")+" · "+last.optString("result"); }
}
