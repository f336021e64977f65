package com.sytavik.sytavik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the KNX host app's service com.sytavik.sytavik.Service_externe_Apps, run by the
 * phone stand-in (phone.Phone). It does the host's part of the protocol: on 102 it binds back to
 * the plug-in's service and answers 100 for each device, it answers 119 with 120 unless it is
 * silent, and it prints every message it receives.
 */
public class Service_externe_Apps
{
    /** The phone's part of binding: the host binds to the plug-in's service through it. */
    public interface Binding
    {
        IBinder bind(Intent intent);

        void unbind(Intent intent);
    }

    private final Binding binding;
    private final List<String[]> devices;
    private final int elementId;
    private final int elementNameId;
    private final String loggerLevel;
    private final boolean silent;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private Intent pluginIntent;
    private Messenger plugin;

    public Service_externe_Apps(Binding binding, List<String[]> devices, int elementId, int elementNameId, String loggerLevel, boolean silent)
    {
        this.binding = binding;
        this.devices = devices;
        this.elementId = elementId;
        this.elementNameId = elementNameId;
        this.loggerLevel = loggerLevel;
        this.silent = silent;
    }

    public IBinder getBinder()
    {
        return messenger.getBinder();
    }

    private boolean handleMessage(Message msg)
    {
        System.out.println("host <- what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " " + (msg.obj == null ? "" : msg.obj));
        if (msg.what == 102)
        {
            Bundle info = (Bundle) msg.obj;
            if (plugin == null)
            {
                pluginIntent = new Intent().setClassName(info.getString("Package_Name"), info.getString("Service_Name"));
                plugin = new Messenger(binding.bind(pluginIntent));
            }
            for (int i = 0; i < devices.size(); i++)
            {
                Bundle parameter = new Bundle();
                parameter.putStringArray("Parameter", devices.get(i));
                parameter.putInt("Element_ID", elementId + i);
                parameter.putInt("Element_Name_ID", i == 0 ? elementNameId : -1);
                parameter.putString("Logger_Level", loggerLevel);
                send(100, 0, parameter);
            }
        }
        else if (msg.what == 119 && !silent)
        {
            send(120, msg.arg1, null);
        }
        return true;
    }

    /** Sends a message with the given code to the plug-in's service. */
    public void send(int what, int arg1, Bundle bundle)
    {
        if (plugin == null)
        {
            System.out.println("host: not bound to the plug-in");
            return;
        }
        try
        {
            plugin.send(Message.obtain(null, what, arg1, 0, bundle));
        }
        catch (RemoteException e)
        {
            System.out.println("host: send failed " + e);
        }
    }

    public void unbind()
    {
        if (pluginIntent != null) binding.unbind(pluginIntent);
        plugin = null;
    }
}
