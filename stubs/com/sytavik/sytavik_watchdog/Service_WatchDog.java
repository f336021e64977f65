package com.sytavik.sytavik_watchdog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sytavik.sytavik_http_request.watchDog.WatchDog;

/**
 * Stand-in for the watchdog app's service that WatchDog binds to, run by the phone stand-in
 * (phone.Phone). It prints each registration and deregistration, and starts or ends the
 * registered activity with the extras Start=WatchDog or Finish.
 */
public class Service_WatchDog
{
    private final Context context;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private Bundle registration;

    public Service_WatchDog(Context context)
    {
        this.context = context;
    }

    public IBinder getBinder()
    {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message msg)
    {
        Bundle bundle = (Bundle) msg.obj;
        if (msg.what == WatchDog.ANMELDEN) registration = bundle;
        else if (msg.what == WatchDog.ABMELDEN) registration = null;
        System.out.println("watchdog <- " + (msg.what == WatchDog.ANMELDEN ? "register " : msg.what == WatchDog.ABMELDEN ? "deregister " : "what=" + msg.what + " ") + bundle);
        return true;
    }

    /** Starts the registered activity with the extra name=value, as the watchdog does. */
    public void startRegistered(String name, String value)
    {
        if (registration == null)
        {
            System.out.println("watchdog: no app registered");
            return;
        }
        Intent intent = new Intent().setClassName(registration.getString("Package_Name"), registration.getString("Activity_Name"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(name, value);
        context.startActivity(intent);
    }
}
