package com.sytavik.sytavik_http_request.watchDog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sytavik.sytavik_http_request.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent watchDogApp = new Intent().setClassName(WatchDog.WATCHDOG_PACKAGE, WatchDog.WATCHDOG_SERVICE);

    @Test
    public void registersOnConnectionAndDeregistersAndUnbinds()
    {
        List<Message> received = new ArrayList<>();
        // Each message is copied with Message.obtain because the looper recycles the original once
        // the handler returns.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
        // Binding the watchdog intent now connects to this Messenger's binder, so whatever
        // WatchDog sends lands in received.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(watchDogApp, watchDogApp.getComponent(), messenger.getBinder());

        WatchDog watchDog = new WatchDog(app);
        watchDog.bind_to_WatchDog();
        // Robolectric delivers the connection and the messages only while the main looper runs, so
        // it is idled before each check.
        shadowMainLooper().idle();
        assertEquals(WatchDog.ANMELDEN, received.get(0).what);
        Bundle registration = (Bundle) received.get(0).obj;
        assertEquals(app.getPackageName(), registration.getString("Package_Name"));
        assertEquals(MainActivity.class.getName(), registration.getString("Activity_Name"));

        watchDog.abmelden();
        shadowMainLooper().idle();
        assertEquals(WatchDog.ABMELDEN, received.get(1).what);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void failedBindDoesNotThrow()
    {
        // The first bind is refused as unbindable and the second throws SecurityException from
        // bindService; neither may escape.
        shadowOf(app).declareComponentUnbindable(watchDogApp.getComponent());
        WatchDog watchDog = new WatchDog(app);
        watchDog.bind_to_WatchDog();
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        watchDog.bind_to_WatchDog();
        watchDog.abmelden();
        // With no bind succeeding, abmelden must not call unbindService.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }
}
