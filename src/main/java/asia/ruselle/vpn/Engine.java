/*
 * Drives one WireGuard tunnel through GoBackend for the whole process. It loads a stored or
 * account-issued profile at start, activates new access codes, refreshes account status, starts
 * and stops the tunnel, and probes whether traffic really flows through it. Blocking work runs on
 * three single-thread executors: work for profile, account and tunnel calls, probes for
 * connectivity checks, and meter for latency. Their results are posted back to the main looper,
 * where fields change and the listener is run. A generation counter lets a reset, toggle or
 * network change discard probe results that were started before it.
 */
package asia.ruselle.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements Tunnel so the backend can identify the tunnel by this object and send its state
 * changes back through onStateChange.
 */
final class Engine implements Tunnel{

private static Engine instance;

/**
 * Keeps the application context, so no Activity is held by the shared instance.
 */
static Engine get(Context context){

 if(instance==null)instance=new Engine(context.getApplicationContext());

 return instance;

}

private final Context ctx;
private final ConnectivityManager cm;
private final ProfileStore vault;
private final Account account;
private final GoBackend backend;
private final AccessWatch access=new AccessWatch();

private final Handler main=new Handler(Looper.getMainLooper());
private final ExecutorService work=Executors.newSingleThreadExecutor();
/**
 * Probes get their own executor so a slow HTTPS check never waits behind a tunnel setState queued
 * on work.
 */
private final ExecutorService probes=Executors.newSingleThreadExecutor();

private Config config;
Account.Info info;
Runnable listener;

Session.Phase phase=Session.Phase.LOADING;
boolean up;
boolean activating;
boolean syncing;
boolean activatedNow;
long since;
String notice="";
private final Latency<Network>latency=new Latency<>();
private final ExecutorService meter=Executors.newSingleThreadExecutor();
/**
 * Probe results carry the value they started with and are dropped when it has changed since.
 */
private int generation;
/**
 * String resource id explaining a forced disconnect, shown by Reminder after the next reset; 0
 * means there is none.
 */
private int disconnectReason;
private Network last;
/**
 * Uptime in milliseconds before which tick starts no new probe; 0 lets the next tick probe at
 * once.
 */
private long nextProbe;
private boolean checking;
private boolean visible;

private Engine(Context ctx){

 this.ctx=ctx;
 cm=ctx.getSystemService(ConnectivityManager.class);
 vault=new ProfileStore(ctx);
 account=new Account(ctx,vault);
 backend=new GoBackend(ctx);

 work.execute(()->{

  try{

   Config config=vault.load();

   // A saved profile is used only when it is an owner profile; otherwise the account's profile is
   // loaded.
   if(config==null||!ProfileStore.owner(config)){

    config=account.load();

   }

   Account.Info info=account.info();
   Config loaded=config;

   main.post(()->{

    this.config=loaded;
    this.info=info;
    reset();

    // While phase is LOADING, busy() made any earlier sync return early, so a visible screen gets
    // its first status check here.
    if(visible)sync("status");

   });

  }catch(Exception e){

   main.post(()->fail("Не удалось открыть доступ. Перезапустите приложение."));

  }

 });

}

boolean allowed(){

 // An owner profile needs no account; any other profile also needs account info that allows
 // access.
 return config!=null&&(owner()||info!=null&&info.allowed());

}

String term(){

 if(owner())return"Без ограничения срока";

 return info==null?"Нет доступа":info.term();

}

String clientId(){

 return owner()?"RSL-OWNER-02":info==null?"—":info.id;

}

boolean hasProfile(){

 return config!=null;

}

boolean owner(){

 return config!=null&&ProfileStore.owner(config);

}

boolean busy(){

 return phase==Session.Phase.LOADING
 ||phase==Session.Phase.STARTING
 ||phase==Session.Phase.STOPPING;

}

@Override
public String getName(){

 return "RUSELLE-PL";

}

@Override
public void onStateChange(Tunnel.State state){

 if(state==Tunnel.State.DOWN){

  main.post(()->{

   // Checked again on the main looper, and only while up or stopping, so a DOWN report during
   // STARTING is left to toggle's own result handling.
   if(backend.getState(this)==Tunnel.State.DOWN&&(up||
    phase==Session.Phase.STOPPING))reset();

  });

 }

}

private final Runnable backgroundStatus=()->{

 // A delay of 0 means a status check is due now; otherwise the runnable is rescheduled.
 if(backgroundDelay()==0L)sync("status");

 else scheduleStatus();

};

private long backgroundDelay(){

 return access.backgroundDelay(SystemClock.elapsedRealtime(),visible,up,info!=null
 &&!owner(),busy(),syncing);

}

private void scheduleStatus(){

 // Removing the pending runnable first keeps at most one background check queued.
 main.removeCallbacks(backgroundStatus);

 long delay=backgroundDelay();

 // AccessWatch.OFF means no background check should be scheduled.
 if(delay!=AccessWatch.OFF)main.postDelayed(backgroundStatus,delay);

}

private final Runnable retryDisconnect=()->{

 // Retries a disconnect that failed, but only if the tunnel is still up, idle and still denied.
 if(up&&!busy()&&!allowed()&&disconnectReason!=0)toggle();

};

private void reset(){

 main.removeCallbacks(retryDisconnect);

 // The reason is read before it is cleared, so Reminder reports it once.
 int reason=disconnectReason;

 disconnectReason=0;
 generation++;
 up=false;
 since=0L;
 checking=false;
 last=null;
 nextProbe=0L;
 error="";
 set(Session.Phase.IDLE);

 if(reason!=0)Reminder.disconnected(ctx,reason);

}

private void set(Session.Phase phase){

 this.phase=phase;
 // The background delay depends on up, busy and syncing, so each phase change reschedules it
 // before the listener redraws.
 scheduleStatus();

 if(listener!=null)listener.run();

}

String error="";

private void fail(String text){

 error=text;
 set(Session.Phase.ERROR);

}

void activate(String code){

 // Activation runs only when there is no profile yet, nothing else is in progress and the code is
 // complete.
 if(activating||config!=null||busy()||!AccessCode.complete(code))return;

 activating=true;
 error="";
 set(Session.Phase.IDLE);

 work.execute(()->{

  try{

   Config config=account.activate(code);

   main.post(()->{

    activating=false;
    activatedNow=true;
    this.config=config;
    info=account.info();
    access.started(SystemClock.elapsedRealtime());
    reset();

   });

  }catch(Exception e){

   // Maps the error to a code: the server's Failure code, 0 for an unresolved host, -1 for
   // anything else. For example, 429 gives the "wait a minute" message, while -1 falls through to
   // "server unavailable".
   int failure=e instanceof Account.Failure?((Account.Failure)e).code:
    e instanceof UnknownHostException?0:-1;

   main.post(()->{

    activating=false;
    fail(failure==0?"Нет интернета. Проверьте сеть":failure==400||failure==403?
     "Неверный код. Проверьте символы":failure==423?"Доступ приостановлен":
     failure==429?"Много попыток. Подождите минуту":failure==409?"Этот код уже использован":
     failure==410?"Срок действия кода истёк":"Сервер временно недоступен. Повторите позже");

   });

  }

 });

}

void sync(String type){

 // Owner profiles and devices without account info have no status to refresh.
 if(info==null||syncing||activating||busy()||owner())return;

 syncing=true;
 access.started(SystemClock.elapsedRealtime());
 scheduleStatus();

 work.execute(()->{

  try{

   Account.Info info=account.update(type);

   main.post(()->updated(info,type));

  }catch(Exception e){

   // A 401 means the device was unlinked, so local account data is forgotten and handled as a
   // revocation.
   if(e instanceof Account.Failure&&((Account.Failure)e).code==401){

    account.forget();
    main.post(()->updated(null,"revoked"));

   }else main.post(()->{

    syncing=false;

    // Failed background status checks go to AccessWatch; a check the user asked for shows a notice
    // instead.
    if(type.equals("status"))access.failed(SystemClock.elapsedRealtime(),visible);

    else notice="Проверьте интернет и попробуйте снова";

    set(phase);

   });

  }

 });

}

private void updated(Account.Info info,String type){

 syncing=false;
 this.info=info;

 // Lost account info removes the profile and clears the "prefs" preferences.
 if(info==null){

  config=null;
  activatedNow=false;
  notice="Устройство отвязано";
  ctx.getSharedPreferences("prefs",0).edit().clear().apply();

 }

 // Access that has come back cancels any recorded disconnect reason.
 if(allowed())disconnectReason=0;

 if(type.equals("renew"))notice="Запрос на продление отправлен";
 if(!visible)Reminder.plan(ctx,info);

 if(!allowed()&&up&&!busy()){

  // An unlink stops the tunnel without a reason, so no reminder is shown; other losses of access
  // record why.
  if(!type.equals("unlink"))disconnectForAccess();

  else toggle();

 }else if(info==null&&!busy()) reset();

 else set(phase);

}

private void disconnectForAccess(){

 disconnectReason=info==null?R.string.i_device_revoked:info.expired()?
  R.string.i_ended:R.string.i_denied;

 toggle();

}

void toggle(){

 // Stopping is always possible when idle; starting needs access.
 if(busy()||!up&&!allowed())return;

 main.removeCallbacks(retryDisconnect);

 boolean start=!up;

 // Raising generation makes any probe still running be ignored.
 generation++;
 set(start?Session.Phase.STARTING:Session.Phase.STOPPING);

 work.execute(()->{

  try{

   Tunnel.State state=backend.setState(this,start?Tunnel.State.UP:Tunnel.State.DOWN,
    start?config:null);

   main.post(()->{

    if(state==Tunnel.State.DOWN)reset();

    else if(backend.getState(this)!=Tunnel.State.UP)reset();

    else{

     up=true;

     // Access may have lapsed during start-up, so the new tunnel is closed at once.
     if(!allowed()){

      set(Session.Phase.CHECKING);
      disconnectForAccess();

     }else{

      since=0L;
      nextProbe=0L;
      checking=false;
      last=null;
      set(Session.Phase.CHECKING);
      tick();

     }

    }

   });

  }catch(Exception e){

   main.post(()->{

    // After an error the real backend state decides the outcome. An up tunnel left over from an
    // access disconnect is retried after 8 seconds.
    up=backend.getState(this)==Tunnel.State.UP;
    checking=false;
    nextProbe=0L;

    if(up){

     set(Session.Phase.RETRY);
     if(disconnectReason!=0)main.postDelayed(retryDisconnect,8000L);

    }

    else if(disconnectReason!=0)reset();

    else fail("Подключение не удалось");

   });

  }

 });

}

void visible(boolean value){

 visible=value;
 scheduleStatus();

 if(!value){

  // With urgent false no route is passed, so no measurement runs over a network while hidden.
  pollLatency(false);
  return;

 }

 sync("status");

 if(!up)return;

 // An ONLINE result left over from while the screen was hidden is marked CHECKING if its recheck
 // is already due.
 if(phase==Session.Phase.ONLINE&&SystemClock.elapsedRealtime()>=nextProbe)
  set(Session.Phase.CHECKING);

 nextProbe=0L;
 tick();

}

private Network latencyRoute(){

 if(!visible||!hasProfile()||busy()||phase==Session.Phase.OFFLINE)return null;

 Network network=cm.getActiveNetwork();

 NetworkCapabilities caps=network==null?null:cm.getNetworkCapabilities(network);

 if(caps==null||!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))return null;
 // The active network must be a VPN exactly when the tunnel is up; otherwise routing is in
 // transition and no measurement is taken.
 if(up!=caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return null;

 // Non-owner measurements while up go over the physical network, outside the tunnel.
 return up&&!owner()?Account.physicalNetwork(cm):network;

}

int pollLatency(boolean urgent){

 Network route=urgent?latencyRoute():null;
 // A sequence of 0 means nothing is started. The cached value is returned at once, and the
 // listener runs later only if finish reports a change.
 long sequence=latency.begin(route,up,SystemClock.elapsedRealtime());

 if(sequence!=0L)meter.execute(()->{

  int value=latency.measure(sequence,route.getSocketFactory(),ProfileStore.HOST);

  main.post(()->{

   if(latency.finish(sequence,latencyRoute(),up,value)&&listener!=null)listener.run();

  });

 });

 return latency.value();

}

private boolean physical(){

 // True if any network has internet without being a VPN.
 for(Network network:cm.getAllNetworks()){

  NetworkCapabilities caps=cm.getNetworkCapabilities(network);

  if(caps!=null&&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  &&caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))return true;

 }

 return false;

}

private boolean routed(Network network){

 NetworkCapabilities caps=network==null?null:cm.getNetworkCapabilities(network);

 // The tunnel counts as routed only when a VPN network is also the active one.
 return caps!=null&&caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
 &&network.equals(cm.getActiveNetwork());

}

void tick(){

 if(!visible||busy())return;

 if(info!=null&&access.due(SystemClock.elapsedRealtime()))sync("status");
 if(!up)return;

 if(!allowed()){

  disconnectForAccess();
  return;

 }

 Network network=cm.getActiveNetwork();

 if(!physical()||!routed(network)){

  // Bumping generation discards a probe in flight for the lost route.
  if(last!=null||checking)generation++;

  last=null;
  checking=false;
  nextProbe=0L;
  since=0L;
  set(physical()?Session.Phase.CHECKING:Session.Phase.OFFLINE);
  return;

 }

 if(!network.equals(last)){

  generation++;
  checking=false;
  last=network;
  nextProbe=0L;
  since=0L;
  set(Session.Phase.CHECKING);

 }

 // Only one probe runs at a time, and none runs before nextProbe.
 if(checking||SystemClock.elapsedRealtime()<nextProbe)return;

 checking=true;
 int session=generation;

 probes.execute(()->{

  boolean rx=false,tx=false,api=false;

  try{

   // Byte counters read before and after the check show whether the tunnel actually sent and
   // received; any exception leaves all three flags false.
   Statistics before=backend.getStatistics(this);

   api=verify(network);

   Statistics after=backend.getStatistics(this);
   tx=after.totalTx()>before.totalTx();
   rx=after.totalRx()>before.totalRx();

  }catch(Exception ignored){}

  boolean apiResult=api,txResult=tx,rxResult=rx;

  main.post(()->{

   // Results from an older generation, or after the tunnel went down, are dropped.
   if(session!=generation||!up)return;

   checking=false;

   Session.Phase result=Session.result(routed(network),txResult,rxResult,apiResult,
    physical());

   long now=SystemClock.elapsedRealtime();

   // ONLINE is rechecked after 30 seconds and any other result after 5; a probe finishing at
   // 100000 ms gives 130000 or 105000.
   nextProbe=now+(result==Session.Phase.ONLINE?30_000:5_000);

   if(result==Session.Phase.ONLINE){

    // since marks the start of an unbroken ONLINE streak and is kept on later ONLINE results.
    if(since==0L)since=now;

   }

   else{

    // Leaving a streak triggers a status check, in case lost access caused the outage.
    if(since!=0L&&info!=null&&!syncing)sync("status");

    since=0L;

   }

   set(result);

  });

 });

}

// Checks that the public address seen over this network is the tunnel server's.
private boolean verify(Network network) throws Exception{

 // Opening the connection through this Network ties the request to that route.
 HttpsURLConnection https=(HttpsURLConnection)network.openConnection(
  new URL("https://api.ipify.org/"));

 // Redirects are not followed, so a redirecting response fails the 200 check.
 https.setInstanceFollowRedirects(false);
 https.setUseCaches(false);
 https.setConnectTimeout(4500);
 https.setReadTimeout(4500);
 https.setRequestProperty("Connection","close");

 try{

  if(https.getResponseCode()!=HttpsURLConnection.HTTP_OK)return false;

  try(InputStream input=https.getInputStream()){

   // A body that fills all 64 bytes is rejected by the count check below, so only short address
   // text can match.
   byte[]buffer=new byte[64];
   int count=0;

   while(count<buffer.length){

    int read=input.read(buffer,count,buffer.length-count);
    if(read<=0)break;
    count+=read;

   }

   return count<buffer.length&&ProfileStore.HOST.equals(new String(buffer,0,count,
    StandardCharsets.US_ASCII).trim());

  }

 }finally{

  // The connection is released on every exit path, including the early false return.
  https.disconnect();

 }

}

}
