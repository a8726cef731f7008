/*
 * Runs one VPN session at a time, guarded by a ticket from ConnectionPolicy: each start renews the
 * ticket, and each queued task checks current(ticket) before it acts, so tasks left over from a
 * stopped or restarted session do nothing. attempt loads the subscription catalog and orders
 * candidate routes. For each candidate it establishes a fresh tun interface, starts the engine on
 * it and verifies the route with a probe. Success leads to markConnected and then periodic monitor
 * runs; failure leads to retry with a growing delay. Connection work runs on one static
 * single-thread scheduler, while network callbacks and notifications run on the main looper. The
 * "wanted" preference records whether a session should be restored after the process restarts.
 */
package ru.weldaza.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class WeldaZaService extends VpnService{
    /**
     * Public static volatile state, written here from several threads and readable from other
     * classes; in this file status moves between idle, connecting, waiting and connected.
     */
    public static volatile String status="idle",activeName="",error,health="idle";
    public static volatile long since,ping=-1;
    public static volatile int active=-1;
    private static final String PREF="wr";
    /**
     * Runs tasks one at a time, so attempt, retry, monitor and optimize never overlap. Because the
     * executor is static it outlives any single service instance, which is why every task carries
     * a ticket.
     */
    private static final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor();
    private static final ConnectionPolicy policy=new ConnectionPolicy();
    /**
     * live points at the running instance so the static helpers can reach it; lastProbeAt
     * throttles checkNow to one probe per 10 seconds.
     */
    private static volatile WeldaZaService live;private volatile long lastProbeAt;
    private final HappEngine happEngine=new HappEngine();
    /**
     * scheduled holds the single pending retry or health task, and each new schedule cancels the
     * old one. networkKey is the handle of the last underlying network seen; evaluateNetwork
     * compares against it to ignore callbacks that did not change the network. healthSockets are
     * kept so other threads can close them and unblock a probe.
     */
    private volatile ScheduledFuture<?> scheduled;private volatile boolean destroyed,networkSwitch;private int failures,healthFailures;private ParcelFileDescriptor tun;private final Object tunnelLock=new Object();private final Set<Socket>healthSockets=ConcurrentHashMap.newKeySet();private ConnectivityManager connectivity;private ConnectivityManager.NetworkCallback networkCallback;private final Handler networkEvents=new Handler(Looper.getMainLooper());private volatile String networkKey="";private final Runnable networkEvaluation=WeldaZaService.this::evaluateNetwork;
    private JSONObject activeProfile;
    private RouteExperience experience;
    private String routeMode="manual";
    /**
     * healthPort, healthUser and healthPassword describe the loopback proxy endpoint and the
     * random credentials set up in startCore. healthTick counts monitor runs and sets the pace of
     * subscription refresh and route review.
     */
    private String healthUser,healthPassword;private int healthPort,healthTick;private volatile long sessionTicket;private boolean reviewAfterNetworkChange;
    private volatile UpdateTransport.Tunnel updateTunnel;
    /**
     * Hands out the tunnel only while the live instance is connected and not destroyed; in every
     * other case callers get null.
     */
    static UpdateTransport.Tunnel updateTunnel(){
        WeldaZaService s=live;
        return s!=null&&!s.destroyed&&"connected".equals(status)
                ?s.updateTunnel:null;
    }

    public static boolean wanted(){return policy.wanted();}

    /**
     * Creates a new ticket and persists wanted=true so a restarted process restores the session.
     * It also resets the status fields so the UI shows connecting at once. The returned ticket can
     * later be matched against the "ticket" extra in onStartCommand.
     */
    public static long prepareStart(Context context){
        RoutePrefs.ensure(context);
        long value=policy.start();
        context.getSharedPreferences(PREF,MODE_PRIVATE).edit()
                .putBoolean("wanted",true).apply();
        status="connecting";health="checking";ping=-1;error=null;
        return value;
    }

    /**
     * wanted=false is saved first, so a sticky restart with a null intent stops itself. With a
     * live instance, requestStop does the teardown; otherwise the policy and the static state are
     * reset here and a stop is sent to any service that is still pending.
     */
    public static void disconnect(Context context){
        context.getSharedPreferences(PREF,MODE_PRIVATE).edit()
                .putBoolean("wanted",false).apply();
        WeldaZaService s=live;
        if(s!=null){s.requestStop();return;}
        policy.stop();
        status="idle";health="idle";active=-1;activeName="";
        since=0;ping=-1;error=null;
        context.stopService(new Intent(context,WeldaZaService.class));
    }

    @Override public void onCreate(){super.onCreate();
        RoutePrefs.ensure(this);
        // live is set before the callback is registered, so evaluateNetwork's live==this check
        // holds for this instance.
        live=this;
        connectivity=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        networkCallback=new ConnectivityManager.NetworkCallback(){
            @Override public void onAvailable(Network network){networkChanged();}
            @Override public void onLost(Network network){networkChanged();}
            @Override public void onCapabilitiesChanged(Network network,
                                                        NetworkCapabilities capabilities){networkChanged();}
            @Override public void onLinkPropertiesChanged(Network network,
                                                          LinkProperties properties){networkChanged();}
        };
        // Only internet-capable, non-VPN networks are watched, so this service's own tun does not
        // fire callbacks. If registration fails, network changes surface only through the health
        // probes.
        try{connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),networkCallback);}catch(Exception ignored){}
    }

    /**
     * Checks run in order. A stop action wins. An intent carrying an outdated ticket is dropped,
     * and the service stops only if no session is wanted. A null intent, which means a sticky
     * restart, or a "restore" action starts a new ticket only if wanted is still saved.
     * START_STICKY is returned only when the "reconnect" preference is on.
     */
    @Override public int onStartCommand(Intent i,int f,int id){
        if(i!=null&&"stop".equals(i.getAction())){
            requestStop();
            return START_NOT_STICKY;
        }
        if(i!=null&&i.hasExtra("ticket")&&!policy.current(
                i.getLongExtra("ticket",-1))){
            if(!policy.wanted())stopSelf();
            return START_NOT_STICKY;
        }
        if(i==null&&!getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("wanted",false)){
            stopSelf();
            return START_NOT_STICKY;
        }
        // For a null intent the wanted check below repeats the one above; it is there for the
        // explicit "restore" action.
        if(i==null||"restore".equals(i.getAction())){
            if(!getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("wanted",false)){
                stopSelf();
                return START_NOT_STICKY;
            }
            policy.start();
        }
        getSharedPreferences(PREF,MODE_PRIVATE).edit()
                .putBoolean("wanted",true).apply();
        // foreground is called before begin so the notification is posted before any connection
        // work is queued.
        error=null;status="connecting";foreground();begin();
        return getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("reconnect",false)
                ?START_STICKY:START_NOT_STICKY;
    }

    private String networkStamp(Network network){
        return network==null?"":Long.toString(network.getNetworkHandle());
    }

    /**
     * Debounces callbacks: each one cancels the pending evaluation and posts it again 350 ms
     * later, so a burst of callbacks leads to one evaluation.
     */
    private void networkChanged(){
        networkEvents.removeCallbacks(networkEvaluation);
        networkEvents.postDelayed(networkEvaluation,350);
    }

    /**
     * Runs on the main looper and continues only when the chosen underlying network really
     * changed. On the worker, a connected session with a network gets an immediate monitor and a
     * later route review. A connected session without a network shows unknown health. A waiting
     * session cancels its pending retry and tries again at once. A session still connecting is
     * left alone.
     */
    private void evaluateNetwork(){
        if(live!=this||!policy.wanted()||destroyed)return;
        Network network=underlyingNetwork();
        String stamp=networkStamp(network);
        if(stamp.equals(networkKey))return;
        networkKey=stamp;
        // Passing null when no eligible network exists lets the platform use its default network
        // under the VPN.
        try{setUnderlyingNetworks(
                network==null?null:new Network[]{network});}catch(Exception ignored){}
        long ticket=sessionTicket;
        worker.execute(()->{
            // Checked again on the worker, since the network may have changed once more before
            // this task ran.
            if(!current(ticket)||!stamp.equals(networkKey))return;
            if("connected".equals(status)){
                healthFailures=0;
                if(network!=null){
                    reviewAfterNetworkChange=true;
                    monitor(ticket);
                }else{
                    health="unknown";ping=-1;scheduleHealth(ticket);
                }
            }else if(network!=null&&"waiting".equals(status)){
                networkSwitch=true;cancelScheduled();attempt(ticket);
            }
        });
    }

    private void begin(){
        // A negative value means no session is wanted, so nothing starts.
        long ticket=policy.renewIfWanted();
        if(ticket>=0)beginTicket(ticket);
    }

    private void beginTicket(long ticket){
        if(!current(ticket))return;
        networkSwitch=false;networkKey=networkStamp(underlyingNetwork());
        since=0;ping=-1;error=null;health="checking";status="connecting";
        // Saved so that network-change and checkNow tasks run under this session's ticket.
        sessionTicket=ticket;
        cancelScheduled();healthFailures=0;worker.execute(()->attempt(ticket));
    }

    private boolean current(long ticket){
        // A ticket counts only for the live, undestroyed instance while the policy still holds it.
        // Callers check again after every blocking call because a stop can arrive while they wait.
        return !destroyed&&live==this&&policy.current(ticket);
    }

    private void cancelScheduled(){
        ScheduledFuture<?> value=scheduled;if(value!=null)value.cancel(false);
        scheduled=null;
    }

    /**
     * Counts any internet-capable, non-VPN network. Errors from ConnectivityManager are treated as
     * no network.
     */
    private boolean networkAvailable(){
        try{
            for(Network network:connectivity.getAllNetworks()){
                NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(network);
                if(capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        &&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))return true;
            }
        }catch(Exception ignored){}
        return false;
    }

    private void attempt(long ticket){attempt(ticket,"",null);}

    /**
     * excludedLabel is handed to StartupRoutes so a route that just failed health checks is
     * skipped. preferredLabel, set by optimize, replaces the remembered label when choosing which
     * route to try first.
     */
    private void attempt(long ticket,String excludedLabel,String preferredLabel){
        if(!current(ticket))return;
        try{
            routeMode=RoutePrefs.mode(this);
            // Tears down any earlier engine and tun before a new start.
            since=0;cleanup();
            if(!current(ticket))return;
            // With no network the session goes to waiting and retries later rather than failing.
            if(!networkAvailable()){
                retry(ticket,"Ждём подключение к интернету");
                return;
            }
            notice="scan";
            status="connecting";error=null;notifyState();
            Catalog.restore(this);
            // AccessException is handled below by stopping with an error shown to the user, not by
            // retrying.
            String token=Vault.load(this);if(token.isEmpty())throw new SubscriptionClient.AccessException("Добавь ссылку подписки");
            SubscriptionClient.Result result=Catalog.current;long now=System.currentTimeMillis();
            // Reuses the cached catalog while CatalogUsePolicy accepts it; otherwise it fetches
            // and saves a new one. The ticket is checked after the blocking fetch.
            if(result==null||!CatalogUsePolicy.usable(result.account,
                    result.profiles,now)){
                result=Catalog.fetch(this,token);if(!current(ticket))return;Catalog.save(this,result);
            }
            if(!result.account.optBoolean("active")||result.profiles.length()==0)throw new SubscriptionClient.AccessException("Продли подписку в личном кабинете");
            int access=RoutePrefs.selected(this,result.profiles);
            routeMode=RoutePrefs.mode(this);
            boolean automatic=RoutePolicy.automatic(routeMode);
            boolean cellular=cellular();
            long scanStarted=SystemClock.elapsedRealtime();
            ConnectionTrace.add("search",-1,"none",0,cellular?"cellular":"other");
            // choices returns the allowed profile indices for this mode; an empty list ends the
            // session with a mode-specific message.
            List<Integer>startup=StartupRoutes.choices(result.profiles,access,routeMode,
                    TvActivity.isTv(this),RoutePrefs.remembered(this,routeMode),
                    excludedLabel,cellular);
            if(startup.isEmpty())throw new SubscriptionClient.AccessException(!"youtube".equals(routeMode)?(automatic?"В подписке нет серверов для режима Авто":"Выбранный сервер отсутствует в подписке"):"В подписке нет серверов для YouTube. Обнови подписку или выбери другой режим");
            experience=RouteExperience.load(this,connectivity);
            // The experience store ranks the allowed indices from earlier results on this network.
            List<Integer> candidates=new ArrayList<>(experience.routes.rank(result.profiles,startup,
                    routeMode,RoutePrefs.remembered(this,routeMode),System.currentTimeMillis(),cellular));
            String preferred=preferredLabel!=null?preferredLabel:RoutePrefs.remembered(this,routeMode);
            // In automatic mode the preferred label is moved to the front. Example: candidates
            // [4,7,2] where index 2 carries the label become [2,4,7].
            if(automatic&&!preferred.isEmpty()){
                for(int i=0;i<candidates.size();i++){
                    JSONObject p=result.profiles.optJSONObject(candidates.get(i));
                    if(preferred.equals(RoutePolicy.label(p))){
                        candidates.add(0,candidates.remove(i));break;
                    }
                }
            }
            // Only the first candidate is scanned here, with a limit of 650 against 1500 for the
            // rest, so the first connection try starts quickly.
            NetworkScan scan=new NetworkScan(underlyingNetwork());
            scan.run(result.profiles,Collections.singletonList(candidates.get(0)),650,
                    ()->current(ticket));
            for(int x=0;x<candidates.size();x++){
                // On the second pass in automatic mode the remaining candidates are scanned and
                // reordered by AdaptiveSelection. Any that it dropped are appended, and the tail
                // is replaced in place, so the loop carries on at position 1 with the new order.
                // Example: deferred [7,2,9] reordered to [9,7] gives the tail [9,7,2].
                if(x==1&&automatic){
                    // Остальные маршруты сканируются только после неудачи первого.
                    List<Integer>deferred=new ArrayList<>(candidates.subList(1,candidates.size()));
                    scan=new NetworkScan(underlyingNetwork());
                    scan.run(result.profiles,deferred,1500,()->current(ticket));
                    List<Integer>reordered=AdaptiveSelection.candidates(
                            result.profiles,deferred,scan.measured,routeMode);
                    for(int deferredIndex:deferred)
                        if(!reordered.contains(deferredIndex))
                            reordered.add(deferredIndex);
                    candidates.subList(1,candidates.size()).clear();
                    candidates.addAll(reordered);
                }
                // Enforces a 75-second budget from the start of the search. It is checked only
                // from the second candidate on, so the first candidate is always tried.
                if(x>0&&SystemClock.elapsedRealtime()-scanStarted>=75000){
                    retry(ticket,automatic?"Не удалось подключиться к ответившим серверам. Открой диагностику":"Сервер не ответил. Попробуй другой или открой диагностику");
                    return;
                }
                int i=candidates.get(x);long started=SystemClock.elapsedRealtime();
                if(!current(ticket))return;
                notice=x>0?"candidate":"scan";
                // active is published before the candidate is verified, so status readers see
                // which route is being tried.
                active=i;status="connecting";health="checking";notifyState();
                try{
                    cleanup();if(!current(ticket))return;
                    JSONObject candidate=result.profiles.getJSONObject(i);
                    startCore(ProfileBootstrap.prepare(candidate,scan.resolved,ipv6Only()),ticket);
                    if(!current(ticket))return;
                    activeProfile=candidate;notice="verifying";notifyState();
                    // This local health hides the static field and only carries the failure label
                    // into the trace.
                    String health="failed";long ms;
                    try{ms=probeProfile(ticket);}
                    catch(Exception failure){health=
                            ConnectionTrace.failure(failure);if(!current(ticket))return;ms=-1;}
                    ConnectionTrace.add("probe",i,happEngine.backend(),
                            SystemClock.elapsedRealtime()-started,ms>=0?"verified":health);
                    Latency.attempt(candidate,routeMode,ms);
                    // A failure is recorded against the route only while a network is present, so
                    // failures while offline do not count against it.
                    if(automatic&&ms<0&&experience!=null&&networkAvailable())
                        experience.record(candidate,routeMode,-1);
                    if(ms>=0){
                        markConnected(ticket,i,candidate,ms,"verified");
                        scheduleHealth(ticket);return;
                    }
                }catch(Exception item){
                    ConnectionTrace.add("start",i,happEngine.backend(),
                            SystemClock.elapsedRealtime()-started,
                            ConnectionTrace.failure(item));
                    if(!current(ticket))return;
                    Latency.attempt(result.profiles.optJSONObject(i),routeMode,-1);
                    if(experience!=null&&networkAvailable())
                        experience.record(result.profiles.optJSONObject(i),routeMode,-1);
                    cleanup();
                }
            }
            // Reached when every candidate failed.
            retry(ticket,automatic?"Не удалось подключиться к ответившим серверам. Открой диагностику":"Сервер не ответил. Попробуй другой или открой диагностику");
        }catch(SubscriptionClient.AccessException item){
            // requestStop clears error, so the message is stored after it.
            if(current(ticket)){String message=item.getMessage();requestStop();error=message;}
        }catch(Exception item){
            // Any other failure, such as a failed catalog fetch, leads to a retry.
            if(current(ticket))retry(ticket,"Не удалось связаться с сервером. Повторяем подключение");
        }
    }

    /**
     * In manual mode without the "reconnect" preference the session stops and shows the message.
     * Otherwise it waits and schedules a new attempt after a delay from retrySeconds. error is set
     * after requestStop because requestStop clears it.
     */
    private void retry(long ticket,String message){
        if(!current(ticket))return;
        cleanup();active=-1;ping=-1;since=0;
        if(!RoutePolicy.automatic(routeMode)&&!getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("reconnect",false)){
            requestStop();error=message;return;
        }
        status="waiting";error=message;notifyState();
        cancelScheduled();
        // failures is reset only in markConnected, so the delay is based on the count of
        // consecutive failed rounds.
        long delay=ConnectionPolicy.retrySeconds(++failures);
        scheduled=worker.schedule(()->attempt(ticket),delay,TimeUnit.SECONDS);
    }

    /**
     * since is kept when already set. attempt zeroes it, so each fresh connection restarts the
     * clock. The measured ping feeds both the latency and experience records.
     */
    private void markConnected(long ticket,int index,JSONObject profile,long ms,String reason){
        if(!current(ticket))return;
        active=index;activeName=RoutePolicy.label(profile);activeProfile=profile;
        RoutePrefs.remember(this,routeMode,profile);ping=ms;health=reason;
        networkSwitch=false;status="connected";error=null;if(since==0)since=System.currentTimeMillis();
        failures=0;healthFailures=0;healthTick=0;reviewAfterNetworkChange=false;
        if(ms>=0){
            Latency.record(profile,ms);
            if(experience!=null)experience.record(profile,routeMode,ms);
        }
        notifyState();
    }

    /**
     * Checks the running engine through NativeReachability. YouTube checks apply when the mode is
     * "youtube", or when the mode is "manual" and RoutePolicy marks the active profile as youtube.
     * Example: mode "auto" compares "auto" and gives false. The ticket is checked again after the
     * blocking check.
     */
    private long probeProfile(long ticket)throws Exception{
        if(!current(ticket))throw new InterruptedIOException();
        boolean youtube="youtube".equals(
                "manual".equals(routeMode)&&RoutePolicy
                        .youtube(activeProfile)?"youtube":routeMode);
        long value=NativeReachability.verify(youtube,
                happEngine::measureRunning,()->current(ticket));
        if(!current(ticket))throw new InterruptedIOException();
        return value;
    }

    /**
     * Throttled to one probe per 10 seconds. The check runs both before queuing and again on the
     * worker, since a queued task can wait behind longer work.
     */
    static void checkNow(Context context){
        WeldaZaService service=live;
        if(service==null||!"connected".equals(status)||
                System.currentTimeMillis()-service.lastProbeAt<10000)return;
        long ticket=service.sessionTicket;
        worker.execute(()->{
            if(service.current(ticket)&&System.currentTimeMillis()-
                    service.lastProbeAt>=10000)service.monitor(ticket);
        });
    }

    private void scheduleHealth(long ticket){
        cancelScheduled();
        // Runs again after 2 seconds following a failed check, otherwise after 12 seconds; the new
        // task replaces any pending one.
        scheduled=worker.schedule(()->monitor(ticket),healthFailures>0?2:12,TimeUnit.SECONDS);
    }

    /**
     * Probes the live route. After two failed probes in a row while a network is present,
     * automatic mode reconnects while skipping the current label. Manual mode with "reconnect" on
     * retries. Otherwise the session stays connected with unknown health. It then refreshes the
     * subscription periodically, may look for a faster route, and schedules the next run.
     */
    private void monitor(long ticket){
        if(!current(ticket))return;
        if(!networkAvailable()){
            health="unknown";ping=-1;scheduleHealth(ticket);return;
        }
        lastProbeAt=System.currentTimeMillis();
        health="checking";
        try{
            long ms=probeProfile(ticket);
            if(!current(ticket))return;
            ping=ms;health="verified";healthFailures=0;error=null;
            Latency.attempt(activeProfile,routeMode,ms);
            if(experience!=null)experience.record(activeProfile,routeMode,ms);
        }catch(Exception item){
            if(!current(ticket))return;
            ping=-1;health="unknown";error=null;
            if(++healthFailures>=2&&networkAvailable()){
                if(experience!=null)
                    experience.record(activeProfile,routeMode,-1);
                if(RoutePolicy.automatic(routeMode)){
                    Latency.attempt(activeProfile,routeMode,-1);
                    healthFailures=0;
                    // Returns without scheduleHealth because attempt schedules its own follow-up,
                    // either health checks or a retry.
                    attempt(ticket,RoutePolicy.label(activeProfile),null);
                    return;
                }
                if(getSharedPreferences(PREF,MODE_PRIVATE).getBoolean("reconnect",false)){
                    retry(ticket,"Проверка связи не проходит. Повторяем подключение");return;
                }
            }
        }
        try{
            // Refreshes the subscription on every 18th run; at the 12-second interval that is at
            // least about 216 seconds apart.
            if(++healthTick%18==0){
                SubscriptionClient.Result value=Catalog.fetch(this,Vault.load(this));
                if(!current(ticket))return;
                if(!value.account.optBoolean("active"))throw new SubscriptionClient.AccessException("Продли подписку в личном кабинете");
                Catalog.save(this,value);
            }
        }catch(SubscriptionClient.AccessException item){
            // An inactive account stops the session; other refresh errors are ignored until the
            // next refresh.
            if(current(ticket)){String message=item.getMessage();requestStop();error=message;return;}
        }catch(Exception ignored){}
        // В автоматическом режиме время от времени ищем более быстрый маршрут.
        long connectedFor=System.currentTimeMillis()-since;
        // Reviews routes once the session has been connected for 30 seconds after a network
        // change, or on every 15th run after 3 minutes. It runs only in automatic mode when the
        // last probe passed.
        if(current(ticket)&&RoutePolicy.automatic(routeMode)&&healthFailures==0&&(
                reviewAfterNetworkChange&&connectedFor>=30000||
                        healthTick%15==0&&connectedFor>=180000)){
            reviewAfterNetworkChange=false;
            try{optimize(ticket);}catch(Exception ignored){}
        }
        if(current(ticket))scheduleHealth(ticket);
    }

    /**
     * Scans the allowed routes and switches only when AdaptiveSelection prefers another route,
     * that route passes its own check, and it is clearly faster.
     */
    private void optimize(long ticket)throws Exception{
        SubscriptionClient.Result result=Catalog.current;
        if(result==null||activeProfile==null||!current(ticket))return;
        int access=-1;
        // Finds the active route's index in the current catalog by label; if the label is absent,
        // nothing is reviewed.
        for(int i=0;i<result.profiles.length();i++)
            if(activeName.equals(RoutePolicy.label(result.profiles.optJSONObject(i)))){
                access=i;break;
            }
        if(access<0)return;
        List<Integer> indices=StartupRoutes.choices(result.profiles,access,routeMode,
                TvActivity.isTv(this),"","");
        NetworkScan scan=new NetworkScan(underlyingNetwork());
        scan.run(result.profiles,indices,1500,()->current(ticket));
        List<Integer> candidates=AdaptiveSelection.candidates(result.profiles,indices,
                scan.measured,routeMode);
        if(candidates.isEmpty()||candidates.get(0)==access)return;
        int winnerIndex=candidates.get(0);
        JSONObject winner=result.profiles.optJSONObject(winnerIndex);
        // -1 stands for a route the scan did not measure.
        long currentPing=scan.measured.getOrDefault(access,-1L);
        long winnerPing=scan.measured.getOrDefault(winnerIndex,-1L);
        if(!AdaptiveSelection.better(activeProfile,winner,routeMode,currentPing,winnerPing))
            return;
        JSONObject startConfig=ProfileBootstrap.prepare(winner,scan.resolved,ipv6Only());
        // The winner is checked with its own config through HappEngine.measureProfileUrl, without
        // touching the running engine. Example for the switch test: ping 300 gives a margin of
        // max(50,100)=100, so the candidate must be under 200; ping 90 gives a margin of 50, so it
        // must be under 40.
        long candidatePing=NativeReachability.verify("youtube".equals(routeMode),
                url->HappEngine.measureProfileUrl(startConfig.toString(),url),
                ()->current(ticket));
        // Переключаемся только на заметно более быстрый маршрут.
        if(ping>=0&&candidatePing+Math.max(50,ping/3)<ping&&current(ticket)){
            ConnectionTrace.add("optimize",winnerIndex,"happ-native",
                    candidatePing,"verified");
            // Switches through attempt with the winner preferred; attempt tears down the current
            // connection first.
            attempt(ticket,"",RoutePolicy.label(winner));
        }
    }

    /**
     * Eligible networks have the internet capability and are not VPNs, so the service's own tun is
     * never chosen. The active network is returned as soon as it is found eligible. Otherwise the
     * score is +100 when validated, plus 30 for Wi-Fi, 20 for Ethernet or 10 for others. Example:
     * a validated cellular network (110) beats an unvalidated Wi-Fi network (30).
     */
    private Network underlyingNetwork(){
        Network active=connectivity.getActiveNetwork();Network best=null;int score=-1;
        for(Network network:connectivity.getAllNetworks()){
            NetworkCapabilities capabilities=connectivity.getNetworkCapabilities(network);
            if(capabilities==null||!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ||!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))continue;
            if(network.equals(active))return network;
            int value=(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)?100:0)+
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?30:
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?20:10);
            if(value>score){score=value;best=network;}
        }
        return best;
    }

    /**
     * True only when the link has IPv6 addresses and no IPv4 address; without a network or link
     * properties it is false.
     */
    private boolean ipv6Only(){
        Network network=underlyingNetwork();
        LinkProperties properties=network==null?null:connectivity.getLinkProperties(network);
        boolean ipv4=false,ipv6=false;
        if(properties!=null)for(LinkAddress address:properties.getLinkAddresses()){
            ipv4|=address.getAddress() instanceof Inet4Address;
            ipv6|=address.getAddress() instanceof Inet6Address;
        }
        return ipv6&&!ipv4;
    }

    private boolean cellular(){
        Network network=underlyingNetwork();
        NetworkCapabilities c=network==null?null:
                connectivity.getNetworkCapabilities(network);
        return c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Builds a tun that routes all traffic through the engine, then starts the engine on its file
     * descriptor. The ticket is checked around each blocking step, so a stop during startup leaves
     * no tun or engine running.
     */
    private void startCore(JSONObject profile,long ticket)throws Exception{
        EngineAssets.prepare(this);if(!current(ticket))return;
        // Binds an ephemeral loopback port and closes it at once, only to pick a free port number
        // for the engine's config.
        try(ServerSocket server=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
            healthPort=server.getLocalPort();
        }
        int socks;
        try(ServerSocket server=new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
            socks=server.getLocalPort();
        }
        healthUser=UUID.randomUUID().toString();healthPassword=UUID.randomUUID().toString();
        // Default routes for IPv4 and IPv6 send all traffic through the tun.
        Builder builder=new Builder().setSession("WR VPN").setMtu(1500)
                .addAddress("26.26.26.1",30).addAddress("da26:2626::1",126)
                .addRoute("0.0.0.0",0).addRoute("::",0)
                .addDnsServer("1.1.1.1").addDnsServer("2606:4700:4700::1111");
        Network network=underlyingNetwork();if(network!=null)builder.setUnderlyingNetworks(new Network[]{network});
        // The app's own package is excluded, so its sockets go directly over the underlying
        // network.
        builder.addDisallowedApplication(getPackageName());
        for(String packageName:AppBypass.selected(this)){
            // Packages that are not installed are skipped.
            try{builder.addDisallowedApplication(packageName);}
            catch(PackageManager.NameNotFoundException ignored){}
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)builder.setMetered(false);
        // Established under the lock and after a ticket check, so a stop racing with startup
        // cannot leave a new tun open; closeTunnel takes the same lock.
        synchronized(tunnelLock){
            if(!current(ticket))return;
            tun=builder.establish();if(tun==null)throw new IOException("Разреши VPN в настройках Android");
        }
        JSONObject config=VpnConfig.build(profile,healthPort,healthUser,healthPassword,socks);
        // The descriptor is read under the lock because another thread may close tun at any
        // moment.
        int fd;synchronized(tunnelLock){if(!current(ticket)||tun==null)return;fd=tun.getFd();}
        try{
            happEngine.start(this,config.toString(),fd,socks,healthUser,healthPassword);
        }catch(Exception first){
            ConnectionTrace.add("backend",active,"hev",0,
                    ConnectionTrace.failure(first));
            if(!current(ticket))return;
            closeTunnel();
            synchronized(tunnelLock){
                if(!current(ticket))return;tun=builder.establish();
                if(tun==null)throw new IOException("Не удалось восстановить VPN-туннель");
                fd=tun.getFd();
            }
            JSONObject legacy=VpnConfig.build(profile,healthPort,healthUser,healthPassword);
            happEngine.start(this,legacy.toString(),fd);
        }
        // Stops the engine if the session ended during startup, before the update tunnel is
        // published.
        if(!current(ticket)){happEngine.stop();return;}
        updateTunnel=new UpdateTransport.Tunnel(
                healthPort,healthUser,healthPassword);
    }

    /**
     * Opens an HTTP CONNECT through the loopback proxy with Basic credentials, then does a TLS
     * handshake with HTTPS hostname checks. It returns after the handshake when expected is "tls";
     * otherwise it sends a GET and matches the status code. Both sockets are tracked so other
     * threads can close them; the finally block untracks and closes them.
     */
    private long probe(String host,String path,String expected,TunnelChecks.Attempt attempt)throws Exception{
        long start=System.nanoTime();Socket socket=new Socket();healthSockets.add(socket);Socket tls=null;
        try{attempt.track(socket);
            socket.connect(new InetSocketAddress("127.0.0.1",healthPort),2500);socket.setSoTimeout(4000);
            String credentials=healthUser+":"+healthPassword;
            String auth=Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
            socket.getOutputStream().write(("CONNECT "+host+":443 HTTP/1.1\r\nHost: "+host+
                    ":443\r\nProxy-Authorization: Basic "+auth+"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String tunnel=readHeaders(socket.getInputStream());
            if(!tunnel.startsWith("HTTP/1.1 200")&&!tunnel.startsWith("HTTP/1.0 200"))throw new IOException();
            SSLSocket secure=(SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket,host,443,true);
            tls=secure;healthSockets.add(secure);attempt.track(secure);
            SSLParameters parameters=secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            secure.setSSLParameters(parameters);secure.setSoTimeout(4000);secure.startHandshake();
            // Math.max(1, ...) keeps a success from ever reading as 0; for example 0.4 ms becomes
            // 1.
            if("tls".equals(expected))return Math.max(1,(System.nanoTime()-start)/1000000);
            secure.getOutputStream().write(("GET "+path+" HTTP/1.1\r\nHost: "+host+
                    "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Example: expected "204" matches "HTTP/1.1 204 No Content".
            String response=readHeaders(secure.getInputStream());if(!response.startsWith("HTTP/1.1 "+expected+" ")
                    &&!response.startsWith("HTTP/1.0 "+expected+" "))throw new IOException();
            return Math.max(1,(System.nanoTime()-start)/1000000);
        }finally{if(tls!=null){healthSockets.remove(tls);attempt.remove(tls);try{tls.close();}catch(Exception ignored){}}
            healthSockets.remove(socket);attempt.remove(socket);
            try{socket.close();}catch(Exception ignored){}}
    }

    /**
     * Reads one byte at a time until CR LF CR LF, so no byte past the headers is consumed; this
     * matters because TLS continues on the same socket after CONNECT. Example: "\r\n\r\n" moves
     * state through 1, 2, 3, 4. It gives up after 16384 bytes, and EOF throws.
     */
    static String readHeaders(InputStream input)throws IOException{
        ByteArrayOutputStream output=new ByteArrayOutputStream();int state=0;
        while(output.size()<16384){
            int next=input.read();if(next<0)throw new EOFException();output.write(next);
            state=state==0&&next==13?1:state==1&&next==10?2:state==2&&next==13?3:
                    state==3&&next==10?4:0;
            if(state==4)return output.toString("US-ASCII");
        }
        throw new IOException("Invalid response");
    }

    /**
     * Closing the health sockets here unblocks any probe read that is waiting on the old tunnel.
     */
    private void closeTunnel(){
        synchronized(tunnelLock){if(tun!=null)try{tun.close();}catch(Exception ignored){}tun=null;}
        closeHealthSockets();
    }

    private void closeHealthSockets(){
        for(Socket socket:healthSockets)
            try{socket.close();}catch(Exception ignored){}
        healthSockets.clear();
    }

    /**
     * The update tunnel is withdrawn first, so callers stop getting it before the engine and tun
     * go down.
     */
    private void cleanup(){
        updateTunnel=null;
        happEngine.stop();
        closeTunnel();
    }

    /**
     * policy.stop makes every earlier ticket stale. Visible state is reset at once, while cleanup
     * is queued on the worker behind any running task. The service stops only if the policy is
     * still stopped at this ticket, so a start that arrives in between keeps it alive.
     */
    private void requestStop(){
        long ticket=policy.stop();
        getSharedPreferences(PREF,MODE_PRIVATE).edit()
                .putBoolean("wanted",false).apply();
        cancelScheduled();closeHealthSockets();
        status="idle";health="idle";active=-1;activeName="";since=0;ping=-1;
        error=null;WeldaZaTile.refresh(this);
        worker.execute(()->{
            cleanup();new Handler(Looper.getMainLooper()).post(()->{
                if(policy.stoppedAt(ticket)){stopForeground(true);stopSelf();}
            });
        });
    }

    /**
     * The notification is refreshed on the main looper and skipped once the session is no longer
     * wanted.
     */
    private void notifyState(){
        WeldaZaTile.refresh(this);
        new Handler(Looper.getMainLooper()).post(()->{
            if(destroyed||!policy.wanted()||live!=this)return;
            foreground();
        });
    }
    /**
     * CHANNEL is the notification channel id; CHANNEL_API is the API level from which channels are
     * used.
     */
    private static final String CHANNEL="wr-vpn";private static final int CHANNEL_API=Build.VERSION_CODES.O;
    private String notice="scan";

    private void foreground(){
        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=CHANNEL_API)manager.createNotificationChannel(new NotificationChannel(CHANNEL,"Подключение WR VPN",NotificationManager.IMPORTANCE_LOW));
        // Request codes 2 and 1 keep the stop and open pending intents apart.
        PendingIntent stop=PendingIntent.getService(this,2,new Intent(this,WeldaZaService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder=Build.VERSION.SDK_INT>=CHANNEL_API?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        Network network=underlyingNetwork();NetworkCapabilities capabilities=network==null?null:
                connectivity.getNetworkCapabilities(network);
        String transport="Интернет";
        if(capabilities!=null){
            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))transport="Wi-Fi";
            else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))transport="Мобильная сеть";
            else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))transport="Ethernet";
        }
        // networkSwitch overrides notice, so a network-triggered retry reads as "reconnecting".
        String text=ConnectionNotice.text(status,
                networkSwitch?"reconnecting":notice,transport,
                network!=null,RoutePolicy.automatic(RoutePrefs.mode(this)));
        builder.setSmallIcon(R.drawable.wr_status)
                .setContentTitle("WR VPN").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setOnlyAlertOnce(true).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,"connected".equals(status)?"Отключить":"Отменить",stop).build());
        // The fixed id 1 makes each call replace the same notification.
        startForeground(1,builder.build());
    }

    /**
     * Called when the VPN permission is taken away; it goes through the same stop path as the
     * user.
     */
    @Override public void onRevoke(){requestStop();super.onRevoke();}
    @Override public void onDestroy(){
        // Set first so current() fails for every queued task from this point on.
        destroyed=true;
        networkEvents.removeCallbacks(networkEvaluation);
        cancelScheduled();
        if(networkCallback!=null)try{connectivity.unregisterNetworkCallback(networkCallback);	}catch(Exception ignored){}
        closeHealthSockets();
        // Global state is reset only if this is still the live instance, so a newer instance's
        // state is left untouched.
        if(live==this){live=null;policy.stop();status="idle";health="idle";active=-1;activeName="";since=0;ping=-1;}
        // Cleanup runs on the worker, after any task already running there.
        worker.execute(this::cleanup);
        stopForeground(true);super.onDestroy();}
}
