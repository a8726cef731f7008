/*
 * Drives a remote-control television interface that builds every screen in code inside one scroll
 * shell and swaps screens by clearing it, tracking the current one with the screen string and a
 * generation counter. Network work runs on a single background executor, and results come back
 * through the UI handler. They are applied only if the activity is alive and the generation still
 * matches the value captured when the work began. Pairing either shows a QR claim, which the clock
 * runnable polls every four seconds, or redeems a six-digit code; both paths end in importPair,
 * which stores the subscription and opens home. A subscription may also arrive as a link or shared
 * text through consumeImport.
 */
package ru.weldaza.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvActivity extends Activity {
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * every view update from background work goes through it.
     */
    private final Handler ui=new Handler();
    /**
     * Single thread, so claim, cancel, poll, redeem and fetch requests run one at a time in
     * submission order; it is shut down in onDestroy.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * These view fields are nulled by clear on every screen change, so each use checks for null
     * before touching them.
     */
    private LinearLayout shell; private TextView status,account,timer,route,pairStatus;
    private ImageView qr; private View primary; private EditText code;
    private SpaceBackdrop backdrop; private FrameLayout scene;
    private TextView updateState;
    private Button updateNotice,updateAction;
    private AppUpdates updates;
    /**
     * screen is one of home, servers, settings, updates, pair or code; proof is the current
     * pairing claim, empty when none is held; error replaces the status text on home until it is
     * cleared.
     */
    private String screen="",proof="",error="";
    /**
     * busy guards against overlapping background requests; alive turns false in onDestroy; resumed
     * follows onResume and onPause; startOnResume holds a connect that became due while paused.
     */
    private boolean busy,alive=true,resumed,startOnResume;
    /**
     * generation rises on each screen change, new claim and destroy; async callbacks compare their
     * captured copy against it to discard stale results.
     */
    private int generation,cyan=Color.rgb(129,225,255),text=Color.rgb(241,240,255),muted=Color.rgb(173,183,213);
    /**
     * Claim expiry in Unix seconds, always compared against currentTimeMillis divided by 1000.
     */
    private long expires;
    /**
     * Converts dp to pixels, rounding to nearest: 42 at density 2.0 gives 84.5, truncated to 84.
     */
    private int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}

    // Refreshes the UI and, on the pairing screen, polls the issued claim while it is still valid.
    private final Runnable clock=new Runnable(){public void run(){
        // Ends the loop while paused; onPause also removes pending posts and onResume posts it
        // again.
        if(!resumed)return;
        tick();
        // Polls only on the pairing screen with a held, unexpired claim and no request in flight;
        // busy is set before submitting so the next tick cannot queue a second poll.
        if("pair".equals(screen)&&!proof.isEmpty()&&!busy&&expires>System.currentTimeMillis()/1000L){
            busy=true;final int g=generation;
            // On failure busy is released and the message shown only if the screen has not changed
            // since the poll was queued.
            io.execute(()->{try{importPair(g);}catch(Exception e){ui.post(()->{busy=false;if(g==generation&&pairStatus!=null)pairStatus.setText(MainActivity.friendly(e));});}});
        }
        // Reschedules itself every 4 seconds; the resumed check above breaks the chain.
        ui.postDelayed(this,4000);
    }};

    @Override public void onCreate(Bundle state){
        // Update state, route preferences, device identifier and cached catalog are prepared
        // before any screen is built, since home and tick read them.
        super.onCreate(state);updates=AppUpdates.get(this);RoutePrefs.ensure(this);Catalog.hwid(this);Catalog.restore(this);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With no stored subscription the pairing screen opens; otherwise home is shown and the
        // catalog is fetched again in the background.
        showRoot();if(Vault.load(this).isEmpty())pair();else{home();refresh();}
        // The updates action replaces the first screen; consumeImport then handles any link
        // carried by the launching intent.
        if("ru.weldaza.OPEN_UPDATES".equals(getIntent().getAction()))updatesScreen();consumeImport(getIntent());
    }

    private void showRoot(){
        // The backdrop sits beneath the scroll view in one frame, so every screen draws over it.
        FrameLayout root=new FrameLayout(this);scene=root;backdrop=new SpaceBackdrop(this);backdrop.television();root.addView(backdrop,new FrameLayout.LayoutParams(-1,-1));
        // Any focus change schedules focusMotion on the root's queue, after layout has placed the
        // newly focused view.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((a,b)->root.post(this::focusMotion));
        // fillViewport lets the weighted children of shell stretch to full screen height, which
        // home and pair rely on for vertical centring.
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);shell.setPadding(dp(42),dp(24),dp(42),dp(22));scroll.addView(shell,new FrameLayout.LayoutParams(-1,-1));root.addView(scroll,new FrameLayout.LayoutParams(-1,-1));setContentView(root);
    }

    private void focusMotion(){
        // Needs the resumed state and both views built before tilting the backdrop toward the
        // focused view.
        if(!resumed||backdrop==null||scene==null)return;View v=getCurrentFocus();Rect item=new Rect(),stage=new Rect();
        // No focused view, or one not visible on screen, resets the tilt to neutral.
        if(v==null||!v.getGlobalVisibleRect(item)||!scene.getGlobalVisibleRect(stage)){backdrop.tilt(0,0);return;}
        // Each axis is derived from the focused view's centre relative to the scene's visible
        // bounds.
        backdrop.tilt(TvFocusMotion.axis(item.exactCenterX(),stage.left,stage.width()),TvFocusMotion.axis(item.exactCenterY(),stage.top,stage.height()));
    }

    private TextView label(String value,int sp,int color){TextView t=new TextView(this);t.setText(value);t.setTextSize(sp);t.setTextColor(color);t.setPadding(0,dp(4),0,dp(4));return t;}

    /**
     * Rounded background; a zero stroke colour means no outline is drawn.
     */
    private GradientDrawable box(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(25));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}

    /**
     * StateListDrawable picks the first matching state, so focused comes before pressed, and the
     * empty state set, which matches anything, comes last.
     */
    private Drawable focus(){StateListDrawable s=new StateListDrawable();s.addState(new int[]{android.R.attr.state_focused},box(0xea31314d,0xaaafa4ef));s.addState(new int[]{android.R.attr.state_pressed},box(0xee4b466f,0));s.addState(new int[0],box(0x80191c32,0));return s;}
    private Drawable powerFocus(){
        StateListDrawable s=new StateListDrawable();
        // Builds a stroked oval for focus and a plain one as fallback; focused is added first so
        // it wins.
        for(boolean f:new boolean[]{true,false}){
            GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{f?0x443B315D:0x191C32,f?0x224B4970:0x191C32});
            d.setShape(GradientDrawable.OVAL);
            if(f)d.setStroke(dp(1),0x99BFAFF9);
            s.addState(f?new int[]{android.R.attr.state_focused}:new int[0],d);
        }
        return s;
    }

    private Button button(String value,Runnable run){
        Button b=new Button(this);b.setId(View.generateViewId());b.setAllCaps(false);b.setText(value);
        // When Country.code finds a country in the label, the matching flag asset becomes the left
        // icon and regional-indicator characters are stripped from the text; any failure,
        // including a missing asset, leaves the plain label.
        try{String country=Country.code(new JSONObject().put("remarks",value));if(!country.isEmpty())try(InputStream flag=getAssets().open("flags/"+country+".png")){Drawable icon=Drawable.createFromStream(flag,null);if(icon!=null){icon.setBounds(0,0,dp(32),dp(24));b.setCompoundDrawables(icon,null,null,null);b.setCompoundDrawablePadding(dp(12));b.setText(value.replaceAll("[\\x{1F1E6}-\\x{1F1FF}]","").trim());}}}catch(Exception bad){}
        b.setTextSize(16);b.setTextColor(text);b.setMinHeight(dp(44));b.setStateListAnimator(null);b.setPadding(dp(20),dp(8),dp(20),dp(8));b.setBackground(focus());
        // Focused buttons grow by 2.5 percent over 160 ms so remote focus is easy to see.
        b.setFocusable(true);b.setOnFocusChangeListener((v,focused)->v.animate().scaleX(focused?1.025f:1).scaleY(focused?1.025f:1).setDuration(160).start());
        // Full width with 6 dp vertical margins; the given Runnable runs on click.
        b.setOnClickListener(v->run.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(0,dp(6),0,dp(6));b.setLayoutParams(p);return b;
    }

    private void title(String value){shell.addView(label("WR VPN",14,muted));shell.addView(label(value,25,text));}
    /**
     * Bumps generation so in-flight callbacks for the old screen are ignored, and drops references
     * to its views so later updates do not touch detached views.
     */
    private void clear(String next){generation++;screen=next;shell.removeAllViews();status=null;route=null;timer=null;pairStatus=null;qr=null;primary=null;updateState=null;updateAction=null;updateNotice=null;}

    private void home(){
        // content takes the remaining height through weight 1; its centre and side columns split
        // the width 3 to 2.
        clear("home");title("Подключение");updateBanner();LinearLayout content=new LinearLayout(this);content.setGravity(Gravity.CENTER_VERTICAL);shell.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout center=new LinearLayout(this);center.setOrientation(LinearLayout.VERTICAL);center.setGravity(Gravity.CENTER);content.addView(center,new LinearLayout.LayoutParams(0,-2,3));
        // A focusable frame is used instead of a Button so an image and a label can be layered
        // inside it.
        FrameLayout outer=new FrameLayout(this);outer.setId(View.generateViewId());outer.setFocusable(true);outer.setClickable(true);outer.setBackground(powerFocus());
        // Size in dp is screen height in dp minus 210, clamped to 170..292: a 1080 px screen at
        // density 2.0 gives 540-210=330, capped at 292; a 720 px screen gives 150, raised to 170.
        int hero=Math.min(292,Math.max(170,(int)(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density)-210));center.addView(outer,new LinearLayout.LayoutParams(dp(hero),dp(hero)));
        outer.setOnFocusChangeListener((v,focused)->v.animate().scaleX(focused?1.04f:1).scaleY(focused?1.04f:1).setDuration(200).start());
        ImageView hole=new ImageView(this);
        // If the image asset fails to load, the frame shows only the label.
        try(InputStream s=getAssets().open("scene-hole.png")){hole.setImageDrawable(Drawable.createFromStream(s,null));}catch(Exception ignored){}
        hole.setScaleType(ImageView.ScaleType.FIT_CENTER);outer.addView(hole,new FrameLayout.LayoutParams(-1,-1));
        // The negative top margin lifts the label 30 dp above the centre.
        TextView action=label("Подключить",20,text);action.setGravity(Gravity.CENTER);FrameLayout.LayoutParams ap=new FrameLayout.LayoutParams(dp(210),dp(80),Gravity.CENTER);ap.topMargin=-dp(30);
        // The label is stored as the frame's tag so tick can retitle and recolour it without
        // another field.
        outer.addView(action,ap);outer.setTag(action);outer.setContentDescription("Подключить или отключить VPN");
        // When the service is already wanted the click disconnects, which also cancels a pending
        // connection; otherwise connect asks for VPN permission first.
        outer.setOnClickListener(v->{if(WeldaZaService.wanted())WeldaZaService.disconnect(this);else connect();tick();});primary=outer;
        status=label("",16,text);status.setGravity(Gravity.CENTER);center.addView(status);
        timer=label("",15,muted);timer.setGravity(Gravity.CENTER);center.addView(timer);
        LinearLayout aside=new LinearLayout(this);aside.setOrientation(LinearLayout.VERTICAL);aside.setPadding(dp(24),dp(16),dp(24),dp(16));aside.setBackground(box(0x9c101426,0));content.addView(aside,new LinearLayout.LayoutParams(0,-2,2));
        account=label("",18,text);aside.addView(account);route=label("",16,muted);aside.addView(route);
        // tick fills the empty labels; focus starts on the power control.
        aside.addView(button("Серверы и режим",this::servers));aside.addView(button("Настройки",this::settings));tick();outer.requestFocus();
    }

    /**
     * Saves the mode and reconnects when the VPN is wanted so the mode takes effect; the servers
     * screen is rebuilt to move the check mark, and failures surface through error.
     */
    private void changeMode(String mode){try{RoutePrefs.mode(this,mode);error="";if(WeldaZaService.wanted())connect();if("servers".equals(screen))servers();else tick();}catch(Exception e){error=MainActivity.friendly(e);tick();}}

    private void servers(){
        clear("servers");title("Серверы и режим");String mode=RoutePrefs.mode(this);
        shell.addView(label("Подбор оптимального сервера.",15,muted));
        // The current mode is marked with a check prefix.
        Button auto=button(("auto".equals(mode)?"✓  ":"")+"Авто",()->changeMode("auto"));shell.addView(auto);
        shell.addView(button(("youtube".equals(mode)?"✓  ":"")+"YouTube авто",()->changeMode("youtube")));
        shell.addView(label("ВЫБРАТЬ ВРУЧНУЮ",13,muted));
        // Manual entries come from the cached catalog; choosing one saves its index, reconnects if
        // wanted and returns home. Without a catalog only the automatic modes appear.
        if(Catalog.current!=null){JSONArray profiles=Catalog.current.profiles;for(int i=0;i<profiles.length();i++){String name=Catalog.name(profiles.optJSONObject(i),i);int index=i;shell.addView(button(("manual".equals(mode)&&RoutePrefs.selected(this,profiles)==i?"✓  ":"")+name,()->{try{RoutePrefs.select(this,profiles,index);error="";if(WeldaZaService.wanted())connect();home();}catch(Exception e){error=MainActivity.friendly(e);home();}}));}}
        shell.addView(button("Назад",this::home));auto.requestFocus();
    }

    /**
     * Reads the flag from the wr preferences each time, flips and saves it, then redraws the
     * label; the motion key also updates the backdrop at once and recomputes the tilt.
     */
    private Button toggle(String name,String key,boolean def){Button b=button("",()->{});Runnable render=()->b.setText(name+"   ·   "+(getSharedPreferences("wr",MODE_PRIVATE).getBoolean(key,def)?"Вкл":"Выкл"));b.setOnClickListener(v->{boolean now=!getSharedPreferences("wr",MODE_PRIVATE).getBoolean(key,def);getSharedPreferences("wr",MODE_PRIVATE).edit().putBoolean(key,now).apply();if("motion".equals(key)){backdrop.motion(now);scene.post(this::focusMotion);}render.run();});render.run();return b;}

    private void settings(){
        clear("settings");title("Настройки");
        shell.addView(button("Добавить или заменить подписку",()->SubscriptionImportActivity.open(this,"open")));
        shell.addView(label("WR VPN · Powered by HAPP",12,muted));
        // Both of these default to off; the motion toggle defaults to on, matching the default
        // read in onResume.
        Button keep=toggle("Восстанавливать соединение","reconnect",false);shell.addView(keep);shell.addView(toggle("Запуск после перезагрузки","boot",false));
        shell.addView(toggle("Параллакс от пульта","motion",true));
        shell.addView(button("Обновления приложения",this::updatesScreen));
        shell.addView(button("Обновить подписку",this::refresh));
        // After confirmation the VPN is stopped and the stored subscription, catalog and route
        // choice are wiped before pairing opens.
        shell.addView(button("Изменить подписку",()->new AlertDialog.Builder(this).setTitle("Заменить подписку?").setMessage("VPN отключится. Текущую подписку можно будет добавить снова.").setNegativeButton("Отмена",null).setPositiveButton("Заменить",(d,w)->{WeldaZaService.disconnect(this);Vault.clear(this);Catalog.clear();RoutePrefs.reset(this);pair();}).show()));
        // Some devices lack this settings screen; the failure only sets error, which appears on
        // the home status line at its next redraw.
        shell.addView(button("Системные настройки VPN",()->{try{startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));}catch(Exception e){error="Открой настройки Android TV → VPN";}}));
        shell.addView(button("Назад",this::home));keep.requestFocus();
    }

    /**
     * Sends a command to the updates component and redraws the update views; failures go to error.
     */
    private void updateCommand(String action){
        try{updates.action(action,new JSONObject());updateTick();}
        catch(Exception e){error=MainActivity.friendly(e);}
    }

    private void updatesScreen(){
        clear("updates");
        title("Обновления приложения");
        updateState=label("",17,text);shell.addView(updateState);
        // One button both downloads when an update is available and installs otherwise; updateTick
        // hides it in every other state.
        updateAction=button("",()->{try{JSONObject s=updates.snapshot();updateCommand("available".equals(s.optString("status"))?"update.download":"update.install");}catch(Exception ignored){}});shell.addView(updateAction);
        shell.addView(button("Проверить обновления",()->updateCommand("update.check")));
        shell.addView(button("Системные уведомления",()->updateCommand("update.notifications")));
        Button auto=button("",()->{});
        // The label reflects auto_download from the current snapshot.
        Runnable renderAuto=()->{try{auto.setText("Скачивать автоматически по Wi-Fi   ·   "+(updates.snapshot().optBoolean("auto_download")?"Вкл":"Выкл"));}catch(Exception ignored){}};
        // Flips auto_download based on the latest snapshot, not on the label text.
        auto.setOnClickListener(v->{try{updates.action("update.settings",new JSONObject().put("auto_download",!updates.snapshot().optBoolean("auto_download")));renderAuto.run();}catch(Exception ignored){}});
        renderAuto.run();shell.addView(auto);
        shell.addView(label("Новые версии проверяются автоматически. Установку подтверждает Android. Подписка и настройки сохранятся.",15,muted));
        shell.addView(button("Назад",this::home));updateTick();updateAction.requestFocus();
    }

    private void updateBanner(){
        // The banner action follows the status: available downloads, ready or permission installs,
        // anything else opens the updates screen.
        updateNotice=button("",()->{try{JSONObject s=updates.snapshot();String a=s.optString("status");if("available".equals(a))updateCommand("update.download");else if("ready".equals(a)||"permission".equals(a))updateCommand("update.install");else updatesScreen();}catch(Exception e){error=MainActivity.friendly(e);}});
        updateNotice.setTextSize(18);updateNotice.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);updateNotice.setMinHeight(dp(70));
        // Appended at the current end of shell, so callers add it right after the title.
        StateListDrawable background=new StateListDrawable();background.addState(new int[]{android.R.attr.state_focused},box(0xff655083,0xfff1ddff));background.addState(new int[0],box(0xe83c315a,0xaaafa4ef));updateNotice.setBackground(background);shell.addView(updateNotice);updateTick();
    }

    private void updateTick(){
        // The banner is shown only when the snapshot's code is positive.
        try{JSONObject s=updates.snapshot();String st=s.optString("status");boolean visible=s.optLong("code")>0;
            if(updateNotice!=null){updateNotice.setVisibility(visible?View.VISIBLE:View.GONE);
                // Three texts: progress while downloading, an install prompt when ready or
                // awaiting permission, otherwise an offer to update.
                updateNotice.setText("downloading".equals(st)?"Загружаем обновление · "+s.optInt("progress")+"%":"ready".equals(st)||"permission".equals(st)?"WR VPN "+s.optString("version")+" · Установить обновление →\nПодписка и настройки сохранятся":"Новая версия WR VPN "+s.optString("version")+" · Обновить →\nПодписка и настройки сохранятся");}
            if(updateState!=null){
                // Maps status to a message; if none matches, a positive checked_at means a
                // finished check found nothing newer, otherwise the user is asked to check.
                String body="checking".equals(st)?"Проверяем новые версии…":"downloading".equals(st)?"Загрузка · "+s.optInt("progress")+"%":"ready".equals(st)?"Готово к установке":"available".equals(st)?"Доступна версия "+s.optString("version"):"permission".equals(st)?"Разреши установку в настройках Android":"installing".equals(st)||"preparing".equals(st)?"Подтверди установку в Android":s.optLong("checked_at")>0?"Установлена актуальная версия":"Нажми «Проверить обновления»";
                // Notes and error are appended only when non-empty.
                updateState.setText("WR VPN "+s.optString("current")+"\n\n"+body+(s.optString("notes").isEmpty()?"":"\n\n"+s.optString("notes"))+(s.optString("error").isEmpty()?"":"\n\n"+s.optString("error")));
                // updatesScreen always creates updateAction together with updateState, so it is
                // non-null here.
                boolean showAction="available".equals(st)||"ready".equals(st)||"permission".equals(st);updateAction.setVisibility(showAction?View.VISIBLE:View.GONE);
                updateAction.setText("available".equals(st)?"Скачать и установить":"Установить обновление");
            }
        }catch(Exception ignored){}
    }

    private void pair(){
        clear("pair");title("Подключить подписку");updateBanner();shell.addView(label("Без ввода длинных ссылок с пульта",17,muted));
        // splitLayout takes the remaining height, and the QR column and steps column share the
        // width equally.
        LinearLayout splitLayout=new LinearLayout(this);splitLayout.setGravity(Gravity.CENTER_VERTICAL);shell.addView(splitLayout,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout split=new LinearLayout(this);split.setGravity(Gravity.CENTER);split.setOrientation(LinearLayout.VERTICAL);splitLayout.addView(split,new LinearLayout.LayoutParams(0,-2,1));
        qr=new ImageView(this);split.addView(qr,new LinearLayout.LayoutParams(dp(205),dp(205)));pairStatus=label("Готовим QR…",14,text);pairStatus.setGravity(Gravity.CENTER);split.addView(pairStatus);
        LinearLayout steps=new LinearLayout(this);steps.setOrientation(LinearLayout.VERTICAL);steps.setPadding(dp(28),0,0,0);splitLayout.addView(steps,new LinearLayout.LayoutParams(0,-2,1));
        steps.addView(label("1. Открой камеру телефона\n2. Отсканируй QR\n3. Подтверди перенос подписки",20,text));
        steps.addView(label("Или в кабинете WR VPN: Устройства → Подключить телевизор → получить код.",16,muted));
        Button code=button("Ввести код с телефона",this::codeScreen);steps.addView(code);steps.addView(button("Обновить QR",this::newClaim));steps.addView(button("Буфер, QR или ссылка",()->SubscriptionImportActivity.open(this,"open")));
        // newClaim runs after the views exist so it can reset the QR image and status.
        code.requestFocus();newClaim();
    }

    private void newClaim(){
        // Takes a new generation so earlier claims' results are dropped, and clears proof and
        // expiry so the clock stops polling until the new claim lands.
        final int g=++generation;final String old=proof;proof="";expires=0;busy=true;if(pairStatus!=null)pairStatus.setText("Готовим QR…");if(qr!=null)qr.setImageDrawable(null);
        // Cancels the previous claim, ignoring errors, then requests a new one whose URL must
        // match the expected pattern or an IOException is shown. The QR bitmap is rendered on the
        // background thread; proof and expiry are stored only if alive with an unchanged
        // generation.
        io.execute(()->{try{if(!old.isEmpty()){try{TvPairApi.post(this,"cancel",TvPairApi.proof(old));}catch(Exception ignored){}}JSONObject c=TvPairApi.post(this,"claim",new JSONObject());String issued=c.getString("proof");String url=c.getString("url");if(!url.matches("https://pair\\.vpn-client\\.example/tv/connect#[A-Za-z0-9_-]{43}"))throw new java.io.IOException("Некорректный QR сервера");Bitmap bitmap=qr(url);ui.post(()->{busy=false;if(alive&&g==generation){proof=issued;expires=c.optLong("expires_at");if(qr!=null)qr.setImageBitmap(bitmap);}});}catch(Exception e){ui.post(()->{busy=false;if(g==generation&&pairStatus!=null)pairStatus.setText(MainActivity.friendly(e));});}});
    }

    /**
     * Encodes the value as a 420 by 420 QR matrix and copies it into a row-major ARGB pixel array,
     * black for set modules and white otherwise.
     */
    private Bitmap qr(String value)throws Exception{BitMatrix m=new QRCodeWriter().encode(value,BarcodeFormat.QR_CODE,420,420);int[] p=new int[420*420];for(int y=0;y<420;y++)for(int x=0;x<420;x++)p[y*420+x]=m.get(x,y)?Color.BLACK:Color.WHITE;return Bitmap.createBitmap(p,420,420,Bitmap.Config.ARGB_8888);}

    private void codeScreen(){
        clear("code");title("Код с телефона");shell.addView(label("Кабинет WR VPN → Устройства → Подключить телевизор. Код действует 60 секунд.",17,muted));
        // Input is capped at six digits both by this filter and by the keypad and key handling.
        code=new EditText(this);code.setTextColor(text);code.setTextSize(34);code.setGravity(Gravity.CENTER);code.setInputType(InputType.TYPE_CLASS_NUMBER);code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});code.setHint("6 цифр");shell.addView(code,new LinearLayout.LayoutParams(dp(270),dp(64)));
        // Four rows of on-screen keys; the last holds delete, zero and confirm.
        LinearLayout pad=new LinearLayout(this);pad.setOrientation(LinearLayout.VERTICAL);shell.addView(pad);String[] rows={"123","456","789","←0✓"};
        // Each key submits, removes the last character, or appends its digit while fewer than six
        // are present; the cursor then moves to the end.
        for(String rowValue:rows){LinearLayout row=new LinearLayout(this);pad.addView(row);for(int i=0;i<rowValue.length();i++){String key=rowValue.substring(i,i+1);Button b=button(key,()->{if(key.equals("✓")){redeem();return;}String value=code.getText().toString();code.setText(key.equals("←")?value.substring(0,Math.max(0,value.length()-1)):value.length()<6?value+key:value);code.setSelection(code.length());});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(86),dp(48));p.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(b,p);}}
        // Focus goes to the first key of the first row so the remote starts on the keypad.
        pairStatus=label("",15,text);shell.addView(pairStatus);shell.addView(button("Назад к QR",this::pair));pad.getChildAt(0).findViewById(((LinearLayout)pad.getChildAt(0)).getChildAt(0).getId()).requestFocus();
    }

    private void redeem(){
        // Exactly six digits are required; the shared busy flag also blocks this while a claim
        // poll is running.
        if(busy)return;String value=code.getText().toString();if(!value.matches("[0-9]{6}")){pairStatus.setText("Введи 6 цифр");return;}
        final int g=generation;busy=true;pairStatus.setText("Проверяем код…");
        // If no claim is held or it has expired, a fresh one is obtained first, because the code
        // is redeemed against a claim proof; importPair then polls that claim for approval.
        io.execute(()->{try{if(proof.isEmpty()||expires<=System.currentTimeMillis()/1000L){JSONObject c=TvPairApi.post(this,"claim",new JSONObject());proof=c.getString("proof");expires=c.getLong("expires_at");}TvPairApi.post(this,"redeem",TvPairApi.proof(proof).put("code",value));importPair(g);}catch(Exception e){ui.post(()->{busy=false;if(g==generation&&pairStatus!=null)pairStatus.setText(MainActivity.friendly(e));});}});
    }

    private void importPair(int g)throws Exception{
        // The proof is captured once so the final receipt names the claim that was approved even
        // after proof is reset.
        final String issued=proof;JSONObject poll=TvPairApi.post(this,"poll",TvPairApi.proof(issued));
        // Any status other than approved only releases busy; the clock polls again later.
        if(!"approved".equals(poll.optString("status"))){ui.post(()->busy=false);return;}
        // The token is normalized and the catalog fetched on the background thread before the UI
        // is touched.
        final String token=SubscriptionLink.token(poll.getString("token"));final SubscriptionClient.Result fetched=Catalog.fetch(this,token);
        // Drops the result if destroyed or the screen changed. Otherwise stops the old session,
        // stores token and catalog, resets the route choice, clears the claim and shows home;
        // connects now if resumed or in onResume. Receipt is reported in the background with
        // errors ignored.
        ui.post(()->{busy=false;if(!alive||g!=generation)return;try{WeldaZaService.disconnect(this);Vault.save(this,token);Catalog.save(this,fetched);RoutePrefs.reset(this);proof="";expires=0;home();if(resumed)connect();else startOnResume=true;io.execute(()->{try{TvPairApi.post(this,"received",TvPairApi.proof(issued));}catch(Exception ignored){}});}catch(Exception e){error=MainActivity.friendly(e);home();}});
    }

    /**
     * One refresh at a time; error is cleared on success and tick redraws afterwards.
     */
    private void refresh(){if(busy)return;busy=true;io.execute(()->{try{Catalog.save(this,Catalog.fetch(this,Vault.load(this)));error="";}catch(Exception e){error=MainActivity.friendly(e);}ui.post(()->{busy=false;tick();});});}
    /**
     * VpnService.prepare returns an intent when the user has not yet granted VPN permission; its
     * outcome returns to onActivityResult as request 32.
     */
    private void connect(){error="";Intent prepare=VpnService.prepare(this);if(prepare!=null){startActivityForResult(prepare,32);return;}launch();}
    /**
     * From API 26 the service must be started with startForegroundService.
     */
    private void launch(){Intent intent=new Intent(this,WeldaZaService.class).setAction("start").putExtra("ticket",WeldaZaService.prepareStart(this));if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)startForegroundService(intent);else startService(intent);tick();}
    /**
     * SubscriptionImportActivity.REQUEST delivers a subscription string in EXTRA_TEXT, installed
     * without connecting; request 32 is the VPN consent, which launches on success and shows a
     * cancel message otherwise.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==SubscriptionImportActivity.REQUEST){if(result==RESULT_OK&&data!=null)acceptSubscription(data.getStringExtra(Intent.EXTRA_TEXT),false);return;}if(request==32){if(result==RESULT_OK)launch();else{error="Подключение отменено";tick();}}}

    private void acceptSubscription(String value,boolean connectAfter){
        // The already stored subscription only connects if asked; a different one while one is
        // stored needs confirmation; with none stored it installs directly. Parse failures return
        // to pairing or home depending on whether a subscription is stored.
        io.execute(()->{try{String subscription=SubscriptionLink.token(value);String current=Vault.load(this);if(current.equals(subscription)){ui.post(()->{if(connectAfter)connect();});return;}if(!current.isEmpty()){ui.post(()->new AlertDialog.Builder(this).setTitle("Заменить подписку?").setMessage("Текущая подписка будет заменена после проверки новой ссылки.").setNegativeButton("Отмена",null).setPositiveButton("Заменить",(d,w)->io.execute(()->installSubscription(subscription,connectAfter))).show());return;}installSubscription(subscription,connectAfter);}catch(Exception e){ui.post(()->{error=MainActivity.friendly(e);if(Vault.load(this).isEmpty())pair();else home();});}});
    }

    private void installSubscription(String subscription,boolean connectAfter){
        // The new catalog is fetched before anything is replaced, so a failed fetch keeps the old
        // subscription; only on success are the VPN stopped and the stored state swapped.
        try{SubscriptionClient.Result fetched=Catalog.fetch(this,subscription);ui.post(()->{if(!alive)return;try{WeldaZaService.disconnect(this);Vault.save(this,subscription);Catalog.save(this,fetched);RoutePrefs.reset(this);error="";home();if(connectAfter)connect();}catch(Exception e){error=MainActivity.friendly(e);home();}});}
        catch(Exception e){ui.post(()->{error=MainActivity.friendly(e);if(Vault.load(this).isEmpty())pair();else home();});}
    }

    private void consumeImport(Intent intent){
        if(TileRequest.consume(this,intent.getStringExtra("tileRequest"))){intent.removeExtra("tileRequest");connect();}
        // Data is removed from the intent so the same link is not imported twice when the intent
        // is reused.
        Uri data=intent.getData();String link=data==null?null:data.toString();intent.setData(null);
        // Shared text is used only when there is no data URI; its extra and action are removed for
        // the same reason.
        if(link==null&&Intent.ACTION_SEND.equals(intent.getAction())){CharSequence shared=intent.getCharSequenceExtra(Intent.EXTRA_TEXT);link=shared==null?null:shared.toString();intent.removeExtra(Intent.EXTRA_TEXT);intent.setAction(null);}
        // The link itself decides whether to connect after installing.
        if(link!=null)acceptSubscription(link,SubscriptionLink.connectRequested(link));
    }

    /**
     * setIntent keeps getIntent in step with the newest intent before it is consumed.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if("ru.weldaza.OPEN_UPDATES".equals(intent.getAction()))updatesScreen();consumeImport(intent);}

    private void tick(){
        // Update views refresh on every screen; the rest runs only when status exists, which is on
        // home.
        if(!alive)return;updateTick();
        if(status!=null){
            // Text and colour follow three states: connected, wanted but not yet connected, and
            // idle.
            if(primary!=null){TextView action=(TextView)primary.getTag();action.setText(WeldaZaService.status.equals("connected")?"Отключить":(WeldaZaService.wanted()?"Отменить":"Подключить"));action.setTextColor(Color.parseColor(WeldaZaService.status.equals("connected")?"#ff7889":(WeldaZaService.wanted()?"#ffd08a":"#6ff1ad")));}
            // A pending error takes precedence over the connection text.
            status.setText(!error.isEmpty()?error:WeldaZaService.status.equals("connected")?"VPN включён · нажми, чтобы отключить":WeldaZaService.wanted()?"Подключаемся · нажми, чтобы отменить":"Нажми, чтобы подключиться");
            // Without a catalog a generic account label is shown.
            SubscriptionClient.Result r=Catalog.current;if(account!=null)account.setText(r==null?"Подписка сохранена":r.account.optString("name","WR VPN"));
            // Prefers the service's active profile index, falling back to the saved choice;
            // automatic modes show the mode name, and a connected manual session shows the
            // service's active name.
            if(route!=null&&r!=null&&r.profiles.length()>0){int index=WeldaZaService.active>=0?WeldaZaService.active:RoutePrefs.selected(this,r.profiles);route.setText(RoutePolicy.automatic(RoutePrefs.mode(this))?RoutePolicy.modeName(RoutePrefs.mode(this))+" · Подбор оптимального сервера":"connected".equals(WeldaZaService.status)?WeldaZaService.activeName:Catalog.name(r.profiles.optJSONObject(index),index));}
            // Elapsed seconds as hours, minutes and seconds: 3725 gives 01:02:05; ping is appended
            // only when non-negative.
            if(timer!=null){long sec=WeldaZaService.since>0?Math.max(0,(System.currentTimeMillis()-WeldaZaService.since)/1000):0;timer.setText(String.format(Locale.US,"%02d:%02d:%02d",sec/3600,sec/60%60,sec%60)+(WeldaZaService.ping>=0?"   ·   "+WeldaZaService.ping+" мс":""));}
        }
        // Counts down claim validity in whole seconds; at zero or below an expiry message replaces
        // it.
        if("pair".equals(screen)&&pairStatus!=null&&!proof.isEmpty()){long left=expires-System.currentTimeMillis()/1000L;pairStatus.setText(left>0?"QR действует ещё "+left+" сек.":"QR истёк · нажми «Обновить QR»");}
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event){
        // On the code screen, top-row and numpad digits map to 0..9 by their offset from KEYCODE_0
        // or KEYCODE_NUMPAD_0; any other key maps to -1.
        if("code".equals(screen)&&code!=null&&event.getAction()==KeyEvent.ACTION_DOWN){int k=event.getKeyCode();int d=k>=KeyEvent.KEYCODE_0&&k<=KeyEvent.KEYCODE_9?k-KeyEvent.KEYCODE_0:k>=KeyEvent.KEYCODE_NUMPAD_0&&k<=KeyEvent.KEYCODE_NUMPAD_9?k-KeyEvent.KEYCODE_NUMPAD_0:-1;
            // Digits append while under six, delete drops the last one, and Enter submits only
            // while the field has focus; handled keys are consumed.
            if(d>=0){String v=code.getText().toString();if(v.length()<6)code.setText(v+d);return true;}if(k==KeyEvent.KEYCODE_DEL){String v=code.getText().toString();code.setText(v.substring(0,Math.max(0,v.length()-1)));return true;}if((k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_NUMPAD_ENTER)&&code.hasFocus()){redeem();return true;}}
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back sends the task to the background from home, or from pairing with nothing stored;
     * elsewhere it returns home, or to pairing when no subscription exists.
     */
    @Override public void onBackPressed(){if("home".equals(screen)||("pair".equals(screen)&&Vault.load(this).isEmpty()))moveTaskToBack(true);else if(Vault.load(this).isEmpty())pair();else home();}
    /**
     * Marks the activity dead and bumps generation so pending callbacks ignore their results,
     * drops queued UI messages and interrupts background work.
     */
    @Override public void onDestroy(){alive=false;generation++;ui.removeCallbacksAndMessages(null);io.shutdownNow();super.onDestroy();}
    /**
     * Pauses update tracking and backdrop motion and stops the clock.
     */
    @Override public void onPause(){resumed=false;if(updates!=null)updates.pause();if(backdrop!=null)backdrop.motion(false);ui.removeCallbacks(clock);super.onPause();}
    /**
     * Restores motion from the saved preference, runs a connect deferred by importPair and
     * restarts the clock immediately.
     */
    @Override public void onResume(){super.onResume();resumed=true;updates.resume(this);backdrop.motion(getSharedPreferences("wr",MODE_PRIVATE).getBoolean("motion",true));scene.post(this::focusMotion);if(startOnResume){startOnResume=false;connect();}ui.post(clock);}

    static boolean isTv(Context context){return true;}
}
