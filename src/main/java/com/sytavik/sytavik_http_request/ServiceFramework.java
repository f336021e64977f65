/*
 * Runs as an Android service that binds to the sytaVik app's service, receives per-device
 * parameters from it, runs one embedded web server and turns incoming HTTP request parameters into
 * object values sent back to sytaVik. All traffic goes through Messengers: sytaVik and this
 * service's own timers post numbered messages to one main-looper handler (IncomingHandler), and
 * every outgoing message carries that handler's messenger as replyTo. A start with the
 * startforeground action shows the notification, binds, and arms timers: parameter retries after
 * 20 s and watchdog registration after 25 s. Once parameters arrive, a 10 s keep-alive ping runs,
 * guarded by a 22 s timeout. Shutdown paths go through finishService, which posts the final 1007
 * teardown.
 */
package com.sytavik.sytavik_http_request;

import static com.sytavik.sytavik_http_request.MainApplication.Logger;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_http_request.watchDog.WatchDog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ServiceFramework extends Service
{
    /**
     * Set true in onCreate and false in onDestroy; volatile so other threads see the latest value
     * without locking.
     */
    public static volatile boolean isRunning;
    /**
     * Built by showNotification and then reused: setColorTextFromNotification edits its actions
     * and color and re-posts it under NotifyID, so both depend on a startforeground start having
     * run first.
     */
    private NotificationCompat.Builder builder;
    /**
     * Full class name of the runtime class, sent to sytaVik under Service_Name in every info
     * bundle.
     */
    private final String NameService = getClass().getName();
    /**
     * Created in onCreate. It is registered by message 1023, about 25 s after a foreground start,
     * and deregistered by finishService(true).
     */
    private WatchDog watchDog;
    /**
     * null whenever sytaVik is not connected. send_to_sytaVik checks it before every send.
     */
    private Messenger messenger_sytaVik;

    /**
     * Positions of the eight objects announced to sytaVik. Each value is sent as arg2 of message
     * 101 and indexes the parallel objectNames, objectTypes and objectFlags arrays below, so the
     * order of all four must stay in step.
     */
    private final int INDEX_OBJECT_HTT_Request_empfangen = 0;
    private final int INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT1 = 1;
    private final int INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT5 = 2;
    private final int INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT9 = 3;
    private final int INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT1 = 4;
    private final int INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT5 = 5;
    private final int INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT9 = 6;
    private final int INDEX_OBJECT_URI_DPT16 = 7;



    /**
     * String resources for the object names, resolved in case 100 and sent in the same order as
     * the INDEX constants.
     */
    private final int[] objectNames =
            {
                    R.string.Object_HTT_Request_empfangen,
                    R.string.Object_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT1,
                    R.string.Object_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT5,
                    R.string.Object_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT9,
                    R.string.Object_KEY_PAM5_SEND_VALUE_DPT1,
                    R.string.Object_KEY_PAM5_SEND_VALUE_DPT5,
                    R.string.Object_KEY_PAM5_SEND_VALUE_DPT9,
                    R.string.Object_INDEX_OBJECT_URI_DPT16,};

    // KNX datapoint main types of the objects
    private final int[] objectTypes =
            {
                    1,
                    1,
                    5,
                    9,
                    1,
                    5,
                    9,
                    16,
            };

    /**
     * One flag value per object, passed to sytaVik unchanged in message 107.
     */
    private final int[] objectFlags =
            {
                    11,
                    11,
                    11,
                    11,
                    11,
                    11,
                    11,
                    11,
            };

    private final String TAG = "Service_Framework : ";
    /**
     * Shown in the notification title. The constructor default is replaced on every non-null start
     * command by the VERSION extra or by "unknown".
     */
    private String version;
    /**
     * Handler and messenger are made here, before any lifecycle callback, because onBind returns
     * messenger's binder and onStartCommand posts timers on handler. Tying the handler to the main
     * looper makes all messages and timers run one after another on one thread.
     */
    public ServiceFramework() {
        version = "unbekannt";
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);
        connection = new RemoteServiceConnection();
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();

        Logger.info(TAG + "onCreate");
        watchDog = new WatchDog(getApplicationContext());
        isRunning = true;

        // The channel must exist before startForeground posts the notification on API 26 and
        // above.
        createNotificationChannel();
    }

    @Override
    public void onDestroy()
    {
        // Only clears the running flag. Servers, watchdog and binding are released by
        // finishService.
        isRunning = false;
        Logger.info(TAG + "onDestroy");
    }

    /**
     * Identifies this plugin to sytaVik by app name, package and service class. The same bundle
     * goes into the bind intent and into message 102.
     */
    private Bundle setBundelInfo()
    {
        Bundle mBundle   = new Bundle();
        mBundle.putString("APP_Name"  , getResources().getString(R.string.app_name));
        mBundle.putString("Package_Name"  , getPackageName());
        mBundle.putString("Service_Name"   , NameService);

        return mBundle;
    }

    /**
     * Message 102 asks sytaVik for the device parameters. The answer is handled as message 100,
     * and case 1000 repeats this request until that answer arrives.
     */
    private void sendGetParameter()
    {
        send_to_sytaVik(Message.obtain(null, 102, setBundelInfo()));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {


        // A null intent comes from the system restarting a sticky service; with nothing to act on,
        // the service stays sticky.
        if (intent == null) return START_STICKY;// nix weiter zum machen

        String action = intent.getAction();

        // Extras lesen
        Bundle mBundle   = intent.getExtras();
        // Every start replaces version, so the title uses the value from the latest start before
        // showNotification ran.
        if(mBundle == null)
        {
            version = "unknown";
        }
        else
        {
            version = mBundle.getString("VERSION", "unknown");
        }

        if(action != null)
       {
           // StopService is compared case-sensitively and returns NOT_STICKY, so the system does
           // not restart the finished service.
           if ("StopService".equals(intent.getAction()))
           {
               // Service stoppen
               finishService();
               return Service.START_NOT_STICKY;
           }

            if (action.equalsIgnoreCase("com.sytavik.sytavik_framework.action.startforeground"))
            {
                // erzwinge, dass die App immer als Forground läuft.
                Logger.info(TAG + "start service");
                // showNotification has to run first, because it creates builder, which
                // startForeground and every later notification update use.
                showNotification();
                startForeground(NotifyID,builder.build());

                // A failed bind opens MainActivity with "kein_sytavik" and ends the service
                // without a restart.
                if(!bind_to_Service())
                {

                    intentToActivty("kein_sytavik");

                    Logger.error(TAG + "sytaVik nicht vorhanden");
                    finishService();
                    return Service.START_NOT_STICKY;
                }

                // Two timers start here. 1000 after 20 s begins the parameter retries unless case
                // 100 has already removed it. 1023 after 25 s registers with the watchdog.
                handler.sendEmptyMessageDelayed(1000, 20000);
                handler.sendEmptyMessageDelayed(1023, 25000);

            }
            else if (action.equals("com.sytavik.sytavik_framework.action.stopforeground"))
            {

                Logger.info(TAG + "stop service.");

                // Below API 24 the boolean stopForeground also removes the notification. From API
                // 24 on, DETACH leaves it posted but detached from the service, and finishService
                // then cancels all notifications anyway.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){

                    stopForeground_KleinerSDK24();
                }
                else
                {
                    stopForeground(Service.STOP_FOREGROUND_DETACH);
                }
                finishService();
            }
            else if (action.equals("com.sytavik.sytavik_framework.action.copyLoggerFiles"))
            {
                // Relabels the notification action as done and recolors it. Message 1005, one
                // second later, restores the original label and color.
                setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
                String strHomedir=System.getProperty(getString(R.string.key_LogHome));
                File curdir = new File(strHomedir);
                Files_sytaVik_PlugIn copyfiles = new Files_sytaVik_PlugIn(getApplicationContext());
                // Files are copied only on API 30 and above; on older versions the label still
                // flips and is restored.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    copyfiles.copyLoggerFiles(curdir.listFiles());
                }
                handler.sendEmptyMessageDelayed(1005, 1000);
            }
        }
        return Service.START_STICKY;
    }

    private void stopForeground_KleinerSDK24()
    {

        stopForeground(true);
    }

    /**
     * Matching both labels lets the same action be renamed in either direction, from normal to
     * done and back. The change is re-posted under NotifyID, replacing the foreground
     * notification, only when POST_NOTIFICATIONS is granted; otherwise it stays in builder until
     * the next post.
     */
    private void setColorTextFromNotification(String text, int color)
    {

        builder.setColor(color);

        for (NotificationCompat.Action action : builder.mActions)
        {
            if (action.title.equals(getString(R.string.notification_text_copy_Logger_Files)) || action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK)))
            {
                action.title = text;
            }
        }



        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("keine Benachrichtigungen");
        }
        else {
            notificationManager.notify(NotifyID, builder.build());
        }

    }

    @Override
    public void onTimeout (int startId, int fgsType)
    {
        // Called by the system when a foreground service runs past its time limit.
        Logger.warn(TAG + "onTimeout: type={}   reason={}   (System-Timeout)", startId, fgsType);
        // false keeps the watchdog registration. The sytaVik binding is still released.
        finishService(false);
    }

    /**
     * Each bind reopens MainActivity with "beenden" twice, at once and again after 1 s, and
     * schedules a keep-alive ping after 10 s. Bound clients reach IncomingHandler through the
     * returned binder.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.info(TAG + "onBind");
        handler.sendEmptyMessageDelayed(1008, 1000);
        // 1002 does nothing while no device is known, and in that case it schedules no further
        // ping.
        handler.sendEmptyMessageDelayed(1002, 10000);

        intentToActivty("beenden");

        return messenger.getBinder();
    }
    /**
     * Runs once the last client has unbound, and the whole service is finished. Returning false
     * means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)  // kommt nicht vor wenn startet aber nicht Bound wird
    {
        Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (intent != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx",intent.getPackage(),intent.getDataString(),intent.getIdentifier());
            }
            else {
                Logger.info("Application onUnbind  Package: {}  data:{} xyyx",intent.getPackage(),intent.getDataString());
            }
        }
        else
        {
            Logger.info("Application onUnbind  ohne  Package xyyx");
        }
        finishService();
        return false; // Rebind nicht benutzen
    }
    /**
     * Only logs. It is reached only when onUnbind returns true, which this class never does.
     */
    @Override
    public void onRebind(Intent intent)
    {
        Logger.info("Application onRebind");
        if (intent != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            }
            else {
                Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
            }
        }
        else
        {
            Logger.info("Application onRebind  ohne  Package  xyyx");
        }
    }

    /**
     * Launches MainActivity at once through a PendingIntent that carries the caller's reason under
     * "Framework". Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot with its
     * extra replaced, so the latest reason is delivered. A cancelled intent is only logged.
     */
    private void intentToActivty(String nameFrom)
    {
        Intent windowIntend = new Intent(getApplicationContext(), MainActivity.class);
        windowIntend.putExtra("Framework", nameFrom);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, windowIntend,  PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        try
        {
            pendingIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            Logger.warn("PendingIntent.CanceledException {}", e.toString());
        }
    }
 
    /**
     * Binds explicitly by package and class name. A true result only means the bind was accepted;
     * the Messenger arrives later in onServiceConnected.
     */
    public boolean bind_to_Service()
    {   boolean exist_Service= false;

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        serviceIntent.putExtras(setBundelInfo());

        try 
        {
            // BIND_AUTO_CREATE starts sytaVik's service if it is not running. bindService
            // returns false when the component cannot be found or bound, and exceptions are logged
            // and also yield false.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;
            exist_Service = bindService(serviceIntent, connection, flags);
            if(exist_Service)
                Logger.info(" verbinde mit sytaVik xyyx"  );
            else
                Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");

        } catch (SecurityException se) {
                Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        } catch (IllegalArgumentException iae) {
                Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        } catch (Exception e) {
                Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }

        return exist_Service;
    }

    /**
     * Runs when the binding died or returned no binder. It shows a toast and unbinds after 1 s.
     * messenger_sytaVik is cleared at once, so any send in between is dropped and logged. Unbind
     * errors, such as an already released connection, are ignored.
     */
    private void wahrscheinlich_vom_Anwender_gestartet()
    {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
        if (connection != null)
        {
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                try
                {
                    unbindService(connection);
                }
                catch (Exception ignored) {}
            }, 1000);
        }
        messenger_sytaVik = null;
    }

    /**
     * Number of parameter re-requests made by case 1000; case 100 resets it.
     */
    private int countVersuche = 0;
    private Handler handler;
    private final ServiceConnection connection;

    /**
     * Android delivers these callbacks on the main thread, the same thread as IncomingHandler.
     */
    private class RemoteServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            //Gerade wo man die Services bindet erhält man einen Proxy zurück
            messenger_sytaVik = new Messenger(service);
            Logger.info("Service_Framework : connected to sytaVik");
            // Parameters are requested as soon as the messenger exists. The 20 s retry in case
            // 1000 therefore fires only when this request or its answer is lost.
            sendGetParameter();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the messenger is cleared; the binding itself stays, and sends are dropped until
            // onServiceConnected runs again.
            messenger_sytaVik = null;
            Logger.info("Disconnected to sytaVik");

        }
        @Override
        public void    onBindingDied(ComponentName name)
        {
            Logger.error("BindingDied to sytaVik");
            wahrscheinlich_vom_Anwender_gestartet();
        }

        @Override
        public void    onNullBinding(ComponentName name)
        {
            Logger.error("onNullBinding xyyx");
            wahrscheinlich_vom_Anwender_gestartet();
        }

    };



    /**
     * At most one web server is created, by the first case 100. Later devices share it and must
     * use its port.
     */
    private final List<WebServer> m_Web_Server_array = new ArrayList<>();
    /**
     * One entry per case 100, appended by set_Parameters, with the same index as deviceids and
     * devicenamesids when every parameter message carried a Parameter array. In each list, entry 0
     * is the port, 1 and 2 are a key and its expected value, 3 is an optional value to send
     * instead, and 4 is a key whose value is forwarded.
     */
    private final List<List<String>> parameters = new ArrayList<>();
    private final List<Integer> deviceids =new ArrayList<>();
    private final List<Integer> devicenamesids =new ArrayList<>();
    /**
     * Wraps handler. It is given to the web server and set as replyTo on every outgoing message,
     * and case 1007 clears it.
     */
    private Messenger messenger;

    /**
     * Codes below 1000 are exchanged with sytaVik; 1000 and above are this service's own timers
     * and events. Any exception is logged and true is still returned, so every message counts as
     * handled.
     */
    private class IncomingHandler implements Handler.Callback
    {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg)
        {

            try 
            {
                switch (msg.what)
                {
                    //########################von sytaVik empfangen start#########################
                    case 100:
                        Logger.info("got parameter.");
                        countVersuche=0;
                        handler.removeMessages(1000);
                        set_Parameters(msg);
                        // count is the index of the device just appended; for example, the third
                        // parameter message gives count 2.
                        int count = deviceids.size() - 1;
                        String Port =  parameters.get(count).get(0);
                        int Port_in_Integer;
                        // An empty port falls back to 8080. A non-numeric port throws in parseInt
                        // and ends in the outer catch, so that device gets no objects.
                        if(Port.isEmpty())
                            Port_in_Integer = 8080;
                        else
                            Port_in_Integer = Integer.parseInt(Port);
                        if(m_Web_Server_array.isEmpty())
                        {
                            WebServer new_Web_Server = new WebServer(messenger,Port_in_Integer, count);
                            // The only server gets the shared messenger and count, which is 0
                            // here.
                            m_Web_Server_array.add(new_Web_Server);
                        }
                        else
                        {

                            // Example: the first device runs on 8080 and the second asks for 8081.
                            // The second gets an info text naming 8080 and no objects, but the
                            // keep-alive is still armed.
                            if(Port_in_Integer != m_Web_Server_array.get(0).m_Port)
                            {
                                String str = getResources().getString(R.string.nur_Prot_wie_erster_Web_Server)+m_Web_Server_array.get(0).m_Port;
                                send_to_sytaVik_info(deviceids.get(count),str);
                                Logger.error("Service_Framework : {}", str);
                                handler.sendEmptyMessageDelayed(1002, 10000);
                                break;
                            }
                        }
                        // Reports the port back as an info text. When the name id is not -1 it
                        // also sends "HTTP Request N", with N the device count; set_Parameters
                        // stores 0, not -1, when that key is missing.
                        send_to_sytaVik_info(deviceids.get(count), "Prot:" + Port_in_Integer);
                        if(devicenamesids.get(count) != -1) send_to_sytaVik_info(devicenamesids.get(count), "HTTP Request " + deviceids.size());

                        // Resource ids become strings here, so sytaVik receives names in INDEX
                        // order.
                        String[] objectnames = new String[objectNames.length];
                        for (int i = 0; i < objectNames.length; i++)
                        {
                            objectnames[i] = getResources().getString(objectNames[i]);
                        }
                        send_to_sytaVik_set_Objectname(deviceids.get(count),objectnames, objectTypes,objectFlags);

                        // Starts the keep-alive: 1002 pings sytaVik after 10 s.
                        handler.sendEmptyMessageDelayed(1002, 10000);

                        break;


                    // sytaVik answered the keep-alive ping, so the next ping is scheduled in 10 s.
                    case 120:
                        handler.sendEmptyMessageDelayed(1002, 10000);
                        break;

                    case 108:

//Objekt bekommen
                        try
                        {
                            // Values and update flags arrive as parallel arrays. Entries are
                            // rewritten only when both arrays are present, and null or empty
                            // entries become "0".
                            Bundle WerteEmpfangen = (Bundle) msg.obj;

                            String[] objectvalue = WerteEmpfangen.getStringArray("Objekt_Wert_from_sytaVik");
                            boolean[] objectupdate = WerteEmpfangen.getBooleanArray("Objekt_update_from_sytaVik");
                            if(objectvalue != null && objectupdate != null)
                            {
                                Logger.error("Service_Framework : Es sollen Objekte gesetzt werden, aber dieses Programm reagiert nicht auf Objekte wenn doch muss an dieser Stelle was gemacht werden");
                                for(int i = 0 ; i < objectvalue.length; i++)
                                {
                                    String s = objectvalue[i];

                                    if(s != null)
                                    {
                                        if (s.isEmpty())objectvalue[i] = "0";
                                    }
                                    else objectvalue[i] = "0";

                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error("Service_Framework : WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}",String.valueOf(e));
                        }

                        break;

                    // Known codes that need no action; listing them keeps them out of the default
                    // branch's error log.
                    case 122:
                    case 123:
                        break;

                    // sytaVik requests shutdown.
                    case 105:
                        finishService();
                        break;
                    //########################von sytaVik empfangen segment#########################
                    case 1000:
                        // Post-increment: the check sees 0 to 3 on the first four runs, each
                        // resending 102 two seconds apart at 20, 22, 24 and 26 s. On the fifth
                        // run, at about 28 s, it sees 4 and finishes the service. Case 100 removes
                        // this timer and resets the counter.
                        if(countVersuche++ > 3)
                        {
                            Logger.error("Service_Framework : service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                            finishService();
                            break;
                        }
                        Logger.info("Service_Framework : load again Parameter.");
                        sendGetParameter();
                        handler.sendEmptyMessageDelayed(1000, 2000);
                        break;
                    case 126:
                        // Changes the log level at runtime; the same setting also comes with every
                        // parameter message.
                        Bundle WerteEmpfangen = (Bundle) msg.obj;
                        String level = WerteEmpfangen.getString("Logger_Level");
                        Logger.error("Service_Framework : Logger Level to Level: {}", level);
                        MainApplication.setLoggerLevel(level);
                        break;
                    // Watchdog registration, 25 s after the foreground start.
                    case 1023:
                        watchDog.bind_to_WatchDog();
                        break;
                    case 1005:
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    // Last step of a finish. It removes all pending timers, including extra 1007
                    // posts from repeated finish calls, and nulls handler so finishService posts
                    // nothing more. It then stops the service and drops the messenger, so later
                    // outgoing messages carry no replyTo.
                    case 1007:

                      if(handler != null)
                      {
                          try
                          {
                              handler.removeCallbacksAndMessages(null);
                              handler = null;
                          }
                          catch (Exception e)
                          {
                              Logger.error("Service_Framework : error at finish, e:{}",String.valueOf(e));
                          }
                      }
                      stopSelf();
                      messenger = null;
                      Logger.info("Service_Framework : is finish");
                      break;
                    // Second open of MainActivity, one second after onBind.
                    case 1008:
                        intentToActivty("beenden");
                        break;
                    // obj maps request parameter names to values. Every configured device, in list
                    // order, evaluates the same request against its own parameters.
                    case 1003:
                        try
                        {
                            StringBuilder zeile = new StringBuilder(TAG + getResources().getString(R.string.HTTP_Request_empfangen) + "     ");
                            Map<String, String> parms = (Map<String, String>) msg.obj;



                            for (String key : parms.keySet())
                            {
                                zeile.append("  ").append(getResources().getString(R.string.Key)).append(key).append(getResources().getString(R.string.Wert)).append(parms.get(key));
                            }
                            Logger.info(zeile.toString());
                            for (int i = 0; i < parameters.size(); i++)
                            {
                                List<String> parameter_To_Compare = parameters.get(i);
                                // Every device first gets "1" on object 0 for each request,
                                // whatever its parameters.
                                int deviceid = deviceids.get(i);
                                //HTTP Request empfangen
                                sendValue_sytaVik(deviceid,INDEX_OBJECT_HTT_Request_empfangen, "1");

                                String value = null;
                                //Uri
                                {
                                    // The Uri_Uri value loses its first character before going to
                                    // the text object: "/lamp/on" becomes "lamp/on", and "/"
                                    // becomes an empty string.
                                    value = parms.get("Uri_Uri");
                                    if(value != null && !value.isEmpty())
                                    {
                                        String retString = "";
                                        if (value.length() > 1)
                                        {
                                           retString = value.substring(1);
                                        }
                                        sendValue_sytaVik(deviceid,INDEX_OBJECT_URI_DPT16, retString);
                                    }
                                }
//Key 2 und Value 2 empfangen
                                if(parameter_To_Compare.size() >= 4)
                                {

                                    // Example with parameters ["8080","cmd","on","1"]: a request
                                    // with cmd=on sends "1" to objects 1, 2 and 3. If entry 3 is
                                    // empty, it sends "on" instead. A request with cmd=off sends
                                    // nothing.
                                    value = parms.get(parameter_To_Compare.get(1));
                                    if (value != null && value.equals(parameter_To_Compare.get(2)))
                                    {
                                        if (!parameter_To_Compare.get(3).isEmpty())
                                        {
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT1,parameter_To_Compare.get(3));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT5,parameter_To_Compare.get(3));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT9,parameter_To_Compare.get(3));
                                        }
                                        else
                                        {
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT1,parameter_To_Compare.get(2));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT5,parameter_To_Compare.get(2));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM2_AND_VALUE_PARAM_3_SEND_PARAM_4_DPT9,parameter_To_Compare.get(2));
                                        }
                                    }
                                }
                                //Key 5 empfangen
                                if(parameter_To_Compare.size() >= 5)
                                {
                                    // Entry 4 names a key whose received value goes unchanged to
                                    // objects 4, 5 and 6; for example, key "level" with level=42
                                    // sends "42" three times. Lists shorter than 5 skip this step.
                                    value = parms.get(parameter_To_Compare.get(4));
                                    if (value != null)
                                    {

                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT1,parms.get(parameter_To_Compare.get(4)));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT5,parms.get(parameter_To_Compare.get(4)));
                                            sendValue_sytaVik(deviceid,INDEX_OBJECT_KEY_PAM5_SEND_VALUE_DPT9,parms.get(parameter_To_Compare.get(4)));
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error("Service_Framework : !!!!! Fehler bei empfang von Daten vom Werb Server e:{}", String.valueOf(e));
                        }
                        break;
                    case 1002:
                        // Pings carry the first device's id in arg1. With no devices the chain
                        // stops, and a later ping then comes only from case 100 or onBind.
                        if(!deviceids.isEmpty())
                        {
                            send_to_sytaVik(119, deviceids.get(0));
                            handler.removeMessages(1001);
                            // Removing first keeps at most one timeout pending. Case 120 posts the
                            // next 1002 after 10 s, which re-arms this timeout, so sytaVik must
                            // answer within about 12 s of each 1002 or 1001 ends the service.
                            handler.sendEmptyMessageDelayed(1001, 22 * 1000);
                        }
                        break;
                    // No keep-alive answer came within 22 s.
                    case 1001:
                        Logger.error("Service_Framework : sytaVik does not respond, finish service.");
                        finishService();
                        break;


                    default:
                        Logger.error("Service_Framework : unknown message, what:{}", msg.what);

                        break;
                }
            } catch (Exception e)
            {
                Logger.error("Service_Framework : fatal error, what:{}, e:{}", msg.what, e.toString());
            }

            return true;
        }


    }

//#######################Messages

    void set_Parameters(Message Msg_from_KNX)
    {
        // A message without a bundle appends nothing, so case 100 reads the last existing device
        // again; with no devices yet, the read at index -1 throws and is logged.
        if(Msg_from_KNX.obj != null)
        {
            Bundle mBundle   = (Bundle) Msg_from_KNX.obj;
            // Defaults for missing keys: the level is WARN and both ids are 0 through getInt. The
            // Parameter array is kept as a fixed-size Arrays.asList view.
            String LOGGER_LEVEL = mBundle.getString("Logger_Level", "WARN");

            MainApplication.setLoggerLevel(LOGGER_LEVEL);

            String[] P_obj =  mBundle.getStringArray("Parameter");
            if(P_obj != null)
            {
                parameters.add(Arrays.asList(P_obj));
            }
            deviceids.add(mBundle.getInt("Element_ID"));
            devicenamesids.add(mBundle.getInt("Element_Name_ID"));
        }
    }

    /**
     * Announces one device's objects as message 107 with the device id in arg1. Bundle keys match
     * exactly, so the trailing space in the names key is part of the key. A null name array sends
     * nothing.
     */
    void  send_to_sytaVik_set_Objectname(int id_Device,String[] objectname,int[] objectType,int[] objektFlags)
    {
        Message message = null;

        try
        {

            if(objectname != null)
            {
                Bundle   meinBundle = new Bundle();
                meinBundle.putStringArray("Objekt_NAME " , objectname);
                meinBundle.putIntArray( "Objekt_Type" ,objectType);
                meinBundle.putIntArray( "Objekt_Flag" ,objektFlags);


                message = Message.obtain(null, 107, id_Device, 0, meinBundle);
            }

            if(message != null)
            {
                send_to_sytaVik(message);
            }
        }
        catch (Exception e)
        {

            Logger.error("Service_Framework : Fehler be end_to_sytaVik_get_Parameter e:{}",String.valueOf(e));
        }

    }

    /**
     * Message 103 with the device id in arg1 and the text under Info.
     */
    void  send_to_sytaVik_info(int id_Device,String inhalt)
    {

        //mache Bundle
        Bundle mBundle = new Bundle();
        mBundle.putString("Info",inhalt);

        //send
        send_to_sytaVik(Message.obtain(null, 103, id_Device,0, mBundle));

    }

    /**
     * The values of objects 1 to 3 and 4 to 6 are the same strings, sent once per index.
     */
    void sendValue_sytaVik(int id_Device,int index_Object,String wert1)
    {
        Bundle bundle_Object_Value = new Bundle();
        bundle_Object_Value.putString("Objekt_Wert_to_sytaVik", wert1);

        Logger.info("Service_Framework : sendValue_sytaVik: id={}, index={}, value={}", id_Device, index_Object, wert1);

        // The device id goes into arg1 and the object index into arg2. The message code is always
        // 101.
        send_to_sytaVik(Message.obtain(null, 101, id_Device, index_Object, bundle_Object_Value));
    }

    /**
     * A bare message with the code, and the device id in arg1; a null id fails on unboxing.
     */
    void  send_to_sytaVik(int what,Integer id_Device)
    {


        //send
        send_to_sytaVik(Message.obtain(null, what, id_Device,0));
    }

    void  send_to_sytaVik(Message sendedMessage)
    {

        // replyTo lets sytaVik answer into IncomingHandler. Without a connection the message is
        // only logged and dropped, never queued.
        sendedMessage.replyTo= messenger;
        if (messenger_sytaVik != null)
        {
            try
            {
                messenger_sytaVik.send(sendedMessage);
            }
            catch (RemoteException e)
            {

                Logger.error("Service_Framework : exception sending to sytaVik, what:{}  e:{}",sendedMessage.what,e.toString());
            }
        }
        else
        {
            Logger.error("Service_Framework : could not send to sytaVik, what:{} messenger_sytaVik == null",sendedMessage.what);

        }

    }

//#######################Messages



    public void finishService()
    {
        finishService(true);
    }

    /**
     * Each call stops every listed server and tries to unbind again, because the server list is
     * not cleared. The actual stop waits 300 ms for case 1007.
     */
    public void  finishService(boolean don_unbind)
    {
        Logger.error("Service_Framework : finish service");
        // Removes the foreground notification and any other notification this app posted.
        NotificationManagerCompat.from(this).cancelAll();

        for(int i = 0;i< m_Web_Server_array.size(); i++)
        {
            if(m_Web_Server_array.get(i) != null)
                m_Web_Server_array.get(i).stop();
        }
        // don_unbind only controls the watchdog. Web servers stop and sytaVik is unbound in both
        // cases.
        if (watchDog != null && don_unbind)
        {
            watchDog.abmelden();
        }

            try
            {
                if(connection != null)
                {
                    Logger.info("Service_Framework : unbind service");
                    // unbindService on a connection that is no longer bound throws
                    // IllegalArgumentException, which lands in this catch.
                    unbindService(connection);
                }
            } catch (Exception e)
            {
                Logger.error("Service_Framework : cannot unbind service, e:{}", String.valueOf(e));
            }

        // The handler is null once an earlier finish has run case 1007.
        if (handler != null) handler.sendEmptyMessageDelayed(1007, 300);
    }


    //region //Notification

    private static final String CHANNEL_ID = "sytaVik" ;
    /**
     * The same id is used for startForeground and every later notify, so updates replace the
     * foreground notification.
     */
    private static final int NotifyID = 201; // einfach irgend eine Zahl
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity in a fresh task, and the text includes this
     * device's IPv4 address. On API 26 and above, an action restarts this service with the
     * copyLoggerFiles action handled in onStartCommand. Failures in the icon or action part are
     * logged, and the basic builder stays usable.
     */
    private void showNotification()
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_framework.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setPackage(getPackageName());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);

                builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()))
                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(pendingIntent);

            try
            {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
                    builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    Intent copyIntent = new Intent(this, ServiceFramework.class);
                    copyIntent.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                    copyIntent.setPackage(getPackageName());

                    PendingIntent copyPendingIntent ;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        // From API 31 on, a PendingIntent needs an explicit mutability flag; below
                        // that, FLAG_UPDATE_CURRENT is used.
                        copyPendingIntent = PendingIntent.getService(this, 0, copyIntent, PendingIntent.FLAG_MUTABLE);
                    }
                    else
                    {
                        copyPendingIntent = PendingIntent.getService(this, 0, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationCompat.Action action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files),copyPendingIntent);
                    builder.addAction(action);
                }

            }
            catch (Exception e)
            {
                Logger.error("Service_Framework : bei setLageIcon beim Notification bilder  e:{}",String.valueOf(e));
            }

    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
     * string when there is none or the enumeration fails.
     */
    private String getLocalIpAddress()
    {

        try
        {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface netInterface : interfaces)
                {
                    for (InetAddress addr : Collections.list(netInterface.getInetAddresses()))
                    {
                        if(addr.isLoopbackAddress())
                            continue;

                        String hostaddress = Objects.requireNonNull(addr.getHostAddress()).toUpperCase();
                        boolean isIPv4 = !addr.isLoopbackAddress() && (addr instanceof Inet4Address);
                        if (isIPv4)
                        {
                            return hostaddress;
                        }
                    }
                }
        }
        catch (Exception e)
        {
            Logger.error("cannot determine local ip address: {}", String.valueOf(e));
        }
        return "";
    }

    //endregion

}
