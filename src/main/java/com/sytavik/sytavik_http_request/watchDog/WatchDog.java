/*
 * Binds to the watchdog app's service and registers or deregisters this app with it through a
 * Messenger. bind_to_WatchDog only starts the binding; registration happens later, when the system
 * calls onServiceConnected, which wraps the binder in a Messenger and sends ANMELDEN at once.
 * abmelden sends ABMELDEN while that Messenger still exists, unbinds if bindService had returned
 * true, and then drops the Messenger. Both messages carry this app's package name and the
 * MainActivity class name in a Bundle.
 */
package com.sytavik.sytavik_http_request.watchDog;

import static com.sytavik.sytavik_http_request.MainApplication.Logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_http_request.MainActivity;

/**
 * Registers this app with the watchdog app, which starts MainActivity with the extra
 * Start=WatchDog and ends it with the extra Finish.
 */
public class WatchDog
{
    /**
     * Package and class of the remote service, named explicitly in the Intent that
     * bind_to_WatchDog builds.
     */
    static final String WATCHDOG_PACKAGE = "com.sytavik.sytavik_watchdog";
    static final String WATCHDOG_SERVICE = "com.sytavik.sytavik_watchdog.Service_WatchDog";
    /**
     * Sent as Message.what by send_to_WatchDog; ServiceFrameworkTest expects the first message to
     * the watchdog to be 1 and the one after StopService to be 2.
     */
    public static final int ANMELDEN = 1;
    public static final int ABMELDEN = 2;

    private final Context context;
    private Messenger messenger_WatchDog;
    /**
     * True only while bindService has returned true and abmelden has not yet unbound; it guards
     * unbindService, which is called only for a binding that was made.
     */
    private boolean gebunden = false;

    private final ServiceConnection connection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Registration is sent here rather than in bind_to_WatchDog because the Messenger
            // exists only once the binder arrives.
            messenger_WatchDog = new Messenger(service);
            Logger.info("WatchDog : verbunden");
            send_to_WatchDog(ANMELDEN);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect, send_to_WatchDog drops messages until the system connects again.
            messenger_WatchDog = null;
            Logger.info("WatchDog : getrennt");
        }
    };

    public WatchDog(Context context)
    {
        this.context = context;
    }

    public void bind_to_WatchDog()
    {
        Intent intent = new Intent();
        intent.setClassName(WATCHDOG_PACKAGE, WATCHDOG_SERVICE);
        try
        {
            // BIND_AUTO_CREATE lets the system create the watchdog service if it is not running; a
            // false result is only logged.
            gebunden = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!gebunden)
                Logger.error("WatchDog : konnte nicht an WatchDog gebunden werden (bindService=false)");
        }
        catch (Exception e)
        {
            // An exception from bindService is only logged, so gebunden keeps its earlier value.
            Logger.error("WatchDog : Fehler beim Binden: {}", String.valueOf(e));
        }
    }

    public void abmelden()
    {
        // Sent before unbinding, while the Messenger is still set; if the connection never came
        // up, nothing is sent.
        send_to_WatchDog(ABMELDEN);
        if (gebunden)
        {
            try
            {
                context.unbindService(connection);
            }
            catch (Exception e)
            {
                Logger.error("WatchDog : Fehler beim Trennen: {}", String.valueOf(e));
            }
            // Cleared even when unbindService threw, so a second abmelden does not unbind again.
            gebunden = false;
        }
        messenger_WatchDog = null;
    }

    private void send_to_WatchDog(int what)
    {
        // Without a live connection the message is dropped, not queued.
        if (messenger_WatchDog == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("Package_Name", context.getPackageName());
        bundle.putString("Activity_Name", MainActivity.class.getName());
        try
        {
            // The Bundle travels as Message.obj; a RemoteException, such as when the watchdog
            // process has died, is only logged.
            messenger_WatchDog.send(Message.obtain(null, what, bundle));
        }
        catch (RemoteException e)
        {
            Logger.error("WatchDog : Fehler beim Senden, what:{} e:{}", what, String.valueOf(e));
        }
    }
}
