/*
 * Robolectric tests for ServiceFramework in which the test plays both the host app and the
 * watchdog app: each is a Messenger on the main looper, registered as the binder for that app's
 * service intent, and each message it gets is copied into a list. start runs the service and takes
 * the service's own Messenger from the replyTo of the first message to the host; parameters and
 * send then talk to the service through it, idling the looper after each send so the replies are
 * already in the lists. Message codes used here: 102 asks for parameters and 100 answers, 101
 * carries object values, 103 info texts, 107 object names and types, 119 is the keepalive with 120
 * as its answer, and 105 or the StopService action ends the service. Time is driven with idle, and
 * the web server is checked with real HTTP requests on a free local port.
 */
package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.CyclicBufferAppender;

import com.sytavik.sytavik_http_request.watchDog.WatchDog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

/** The test plays the host app and the watchdog app with its own Messengers. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest
{
    /**
     * The action the host uses to start the service in the foreground; MainActivityTest checks the
     * same string.
     */
    private static final String START = "com.sytavik.sytavik_framework.action.startforeground";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of each message the fake host and the fake watchdog received, in arrival order.
     */
    private final List<Message> host = new ArrayList<>();
    private final List<Message> watchDog = new ArrayList<>();
    private ServiceController<ServiceFramework> controller;
    /**
     * The service's Messenger, known only once a 102 has reached the host.
     */
    private Messenger service;

    @Before
    public void apps()
    {
        // Granted up front so the foreground notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        serve("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps", host);
        serve("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog", watchDog);
    }

    private void serve(String pkg, String cls, List<Message> received)
    {
        Intent intent = new Intent().setClassName(pkg, cls);
        // Message.obtain(msg) copies each message, because the looper recycles the original once
        // the handler returns.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
        // Any bindService call for this intent connects to the test's Messenger binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), messenger.getBinder());
    }

    private ServiceFramework start(String action)
    {
        Intent intent = new Intent(app, ServiceFramework.class).setAction(action).putExtra("VERSION", "1.0");
        // create, then startCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(ServiceFramework.class, intent).create().startCommand(0, 1);
        // Running the queued main-thread work delivers the binding and the service's first
        // messages.
        shadowMainLooper().idle();
        // If the host bind failed, no 102 arrived and service stays unset.
        if (!host.isEmpty()) service = host.get(0).replyTo;
        return controller.get();
    }

    /** Starts the service and answers its 102 with a 100 for one device. */
    private void connect(int element, String... parameter) throws Exception
    {
        start(START);
        // A nameElement of -1 asks for no name info; the parameter-exchange test passes 6 and gets
        // a second info for that element.
        parameters(element, -1, parameter);
    }

    private void parameters(int element, int nameElement, String... parameter) throws Exception
    {
        Bundle bundle = new Bundle();
        // The order the tests use: port, key, expected value, value to send, pass-through key.
        bundle.putStringArray("Parameter", parameter);
        bundle.putInt("Element_ID", element);
        bundle.putInt("Element_Name_ID", nameElement);
        bundle.putString("Logger_Level", "INFO");
        send(100, bundle);
    }

    private void send(int what, Object obj) throws Exception
    {
        // arg1 and arg2 are 0; obj carries the Bundle or map.
        service.send(Message.obtain(null, what, 0, 0, obj));
        shadowMainLooper().idle();
    }

    private List<Message> received(int what)
    {
        return host.stream().filter(m -> m.what == what).collect(Collectors.toList());
    }

    private List<String> infos(int element)
    {
        // Info texts (103) for one element, matched on arg1 and read from the Info string.
        return received(103).stream().filter(m -> m.arg1 == element).map(m -> ((Bundle) m.obj).getString("Info")).collect(Collectors.toList());
    }

    /** The values the host got for one device's object, in order. */
    private List<String> values(int element, int object)
    {
        // arg1 selects the element and arg2 the object index.
        return received(101).stream().filter(m -> m.arg1 == element && m.arg2 == object)
                .map(m -> ((Bundle) m.obj).getString("Objekt_Wert_to_sytaVik")).collect(Collectors.toList());
    }

    private boolean stopped()
    {
        // True once the service has called stopSelf.
        return shadowOf(controller.get()).isStoppedBySelf();
    }

    private Notification notification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first active notification is inspected; null when none is showing.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; the socket is closed before returning, so the
        // service can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static String get(String url) throws IOException
    {
        try (InputStream in = new URL(url).openStream())
        {
            return new String(in.readAllBytes());
        }
    }

    /** The notification is cancelled and the web server on the port is stopped. */
    private void assertReleased(int port) throws IOException
    {
        assertNull(notification());
        // Only a ConnectException passes, since it means nothing listens on the port any more; any
        // answer fails the test.
        try
        {
            get("http://127.0.0.1:" + port + "/");
            throw new AssertionError("web server still runs");
        }
        catch (ConnectException expected) {}
    }

    private void idle(long millis)
    {
        // Advances the paused main looper's clock and runs every task that falls due in that span.
        shadowMainLooper().idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void foregroundNotificationAndTapOpensStartScreen() throws Exception
    {
        // A single start posts the notification and exactly one parameter request (102).
        start(START);
        Notification notification = notification();
        assertEquals("sytaVik", notification.getChannelId());
        assertEquals("HTTP Request V1.0", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is "Webserver auf" followed by an optional IPv4 address, which the pattern
        // allows to be missing.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).matches("Webserver auf ((\\d+\\.){3}\\d+)?"));
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), notification.actions[0].title.toString());
        assertEquals(1, received(102).size());

        // Tapping the notification opens MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedHostBindOpensHostMissingAndEnds()
    {
        Intent hostIntent = new Intent().setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        // An unbindable host drives the failure path: MainActivity opens with
        // Framework=kein_sytavik, and the service has stopped itself within 300 ms.
        shadowOf(app).declareComponentUnbindable(hostIntent.getComponent());
        start(START);
        assertEquals("kein_sytavik", shadowOf(app).getNextStartedActivity().getStringExtra("Framework"));
        idle(300);
        assertTrue(stopped());
    }

    @Test
    public void parameterExchangeStartsWebServerAndNamesTheObjects() throws Exception
    {
        start(START);
        Bundle info = (Bundle) received(102).get(0).obj;
        assertEquals("HTTP Request", info.getString("APP_Name"));
        assertEquals(app.getPackageName(), info.getString("Package_Name"));
        assertEquals(ServiceFramework.class.getName(), info.getString("Service_Name"));

        int port = freePort();
        // Element 5 gets the port info and element 6 the name info "HTTP Request 1".
        parameters(5, 6, String.valueOf(port), "cmd", "on", "1", "level");
        assertEquals(List.of("Prot:" + port), infos(5));
        assertEquals(List.of("HTTP Request 1"), infos(6));
        Message names = received(107).get(0);
        assertEquals(5, names.arg1);
        // Eight objects: index 7 is the URI object, and the types for indices 0 to 7 are 1, 1, 5,
        // 9, 1, 5, 9, 16.
        assertEquals(app.getString(R.string.Object_INDEX_OBJECT_URI_DPT16), ((Bundle) names.obj).getStringArray("Objekt_NAME ")[7]);
        assertArrayEquals(new int[]{1, 1, 5, 9, 1, 5, 9, 16}, ((Bundle) names.obj).getIntArray("Objekt_Type"));
        assertEquals(8, ((Bundle) names.obj).getIntArray("Objekt_Flag").length);
    }

    @Test
    public void httpRequestBecomesObjectValues() throws Exception
    {
        int port = freePort();
        connect(5, String.valueOf(port), "cmd", "on", "1", "level");
        // A real HTTP GET over loopback; idling afterwards lets the resulting 101 messages reach
        // the host list.
        String page = get("http://127.0.0.1:" + port + "/licht?cmd=on&level=42");
        shadowMainLooper().idle();
        assertTrue(page.contains("Key = cmd&nbsp &nbsp   Value = on"));
        assertTrue(page.contains("We serve /licht !"));
        // Trace for /licht?cmd=on&level=42: object 0 gets 1 and object 7 the path without its
        // slash; objects 1 to 3 get the value to send, 1, because cmd matched on; objects 4 to 6
        // get the pass-through value 42.
        assertEquals(List.of("1"), values(5, 0));
        assertEquals(List.of("licht"), values(5, 7));
        for (int object = 1; object <= 3; object++) assertEquals(List.of("1"), values(5, object));
        for (int object = 4; object <= 6; object++) assertEquals(List.of("42"), values(5, object));
    }

    @Test
    public void emptyPortFallsBackTo8080() throws Exception
    {
        // An empty port parameter makes the service use 8080; 105 then ends the service again.
        connect(5, "", "cmd", "on", "1", "level");
        assertEquals(List.of("Prot:8080"), infos(5));
        send(105, null);
    }

    @Test
    public void nonNumericPortStartsNothing() throws Exception
    {
        // A port that is not a number starts nothing: ten seconds later there is no info, no names
        // and no keepalive.
        connect(5, "abc", "cmd", "on", "1", "level");
        idle(10000);
        assertTrue(received(103).isEmpty());
        assertTrue(received(107).isEmpty());
        assertTrue(received(119).isEmpty());
    }

    @Test
    public void secondDeviceSharesTheFirstPortOnly() throws Exception
    {
        int port = freePort();
        connect(5, String.valueOf(port), "cmd", "on", "1", "level");
        // Device 7 names the same port and joins the running server. Device 9 asks for another
        // port and only gets a text naming the first port, with no 107, which arrives only for 5
        // and 7.
        parameters(7, -1, String.valueOf(port), "cmd", "on", "2", "level");
        parameters(9, -1, String.valueOf(freePort()), "cmd", "on", "3", "level");
        assertEquals(List.of("Prot:" + port), infos(7));
        assertEquals(List.of(app.getString(R.string.nur_Prot_wie_erster_Web_Server) + port), infos(9));
        assertEquals(List.of(5, 7), received(107).stream().map(m -> m.arg1).collect(Collectors.toList()));

        get("http://127.0.0.1:" + port + "/?cmd=on");
        shadowMainLooper().idle();
        assertEquals(List.of("1"), values(5, 1));
        assertEquals(List.of("2"), values(7, 1));
    }

    @Test
    public void requestRules() throws Exception
    {
        // The value to send is empty; the request is injected as a 1003 map instead of over HTTP,
        // with the path under Uri_Uri.
        connect(5, String.valueOf(freePort()), "cmd", "on", "", "level");
        Map<String, String> parms = new HashMap<>();
        parms.put("cmd", "on");
        parms.put("Uri_Uri", "/");
        send(1003, parms);
        // an empty value to send sends the expected value
        for (int object = 1; object <= 3; object++) assertEquals(List.of("on"), values(5, object));
        // no pass-through key, no objects 4-6
        for (int object = 4; object <= 6; object++) assertTrue(values(5, object).isEmpty());
        // The path "/" gives object 7 an empty value.
        assertEquals(List.of(""), values(5, 7));

        // cmd=off does not match the expected value on, so object 1 gets no second value.
        parms.put("cmd", "off");
        send(1003, parms);
        assertEquals(1, values(5, 1).size());
    }

    @Test
    public void parameterRequestIsRetriedAndGivenUp()
    {
        // Trace: the first 102 goes out at start, the second at 20 s, and by 26 s there are five.
        // No sixth follows; a toast shows by 28 s, and the service has stopped 300 ms after that.
        start(START);
        idle(19999);
        assertEquals(1, received(102).size());
        idle(1);
        assertEquals(2, received(102).size());
        idle(6000);
        assertEquals(5, received(102).size());
        assertFalse(stopped());
        idle(2000);
        assertEquals(5, received(102).size());
        assertEquals(app.getString(R.string.TOAST_APP_Start), ShadowToast.getTextOfLatestToast());
        idle(300);
        assertTrue(stopped());
    }

    @Test
    public void parametersCancelTheRetries() throws Exception
    {
        connect(5, String.valueOf(freePort()), "cmd", "on", "1", "level");
        // The answer ends the retry chain: 30 s later there is still only the first 102.
        idle(30000);
        assertEquals(1, received(102).size());
    }

    @Test
    public void keepaliveWithoutAnswerEndsTheService() throws Exception
    {
        connect(5, String.valueOf(freePort()), "cmd", "on", "1", "level");
        // The first keepalive (119, arg1 = element 5) has arrived within 10 s of the parameters.
        idle(10000);
        assertEquals(5, received(119).get(0).arg1);
        // Without a 120 answer the service still runs at 31 999 ms and has stopped by 32 300 ms.
        idle(22000 - 1);
        assertFalse(stopped());
        idle(301);
        assertTrue(stopped());
    }

    @Test
    public void keepaliveAnsweredKeepsTheService() throws Exception
    {
        connect(5, String.valueOf(freePort()), "cmd", "on", "1", "level");
        // Each keepalive is answered with 120; one arrives per 10 s, and after four rounds and 20
        // s more the service still runs.
        for (int i = 1; i <= 4; i++)
        {
            idle(10000);
            assertEquals(i, received(119).size());
            send(120, null);
        }
        idle(20000);
        assertFalse(stopped());
    }

    @Test
    public void hostCommands() throws Exception
    {
        // A buffer appender on the root logger records the formatted log lines, so the test can
        // check which codes are logged as unknown.
        CyclicBufferAppender<ILoggingEvent> log = new CyclicBufferAppender<>();
        log.start();
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        root.addAppender(log);
        connect(5, String.valueOf(freePort()), "cmd", "on", "1", "level");

        Bundle objects = new Bundle();
        String[] values = {"", null, "7"};
        objects.putStringArray("Objekt_Wert_from_sytaVik", values);
        objects.putBooleanArray("Objekt_update_from_sytaVik", new boolean[]{true, true, true});
        // values is the array the Bundle holds; after the 108 its empty and null entries read 0
        // and "7" stays.
        send(108, objects);
        assertArrayEquals(new String[]{"0", "0", "7"}, values);

        Bundle level = new Bundle();
        level.putString("Logger_Level", "DEBUG");
        // 126 changes the logger level at run time.
        send(126, level);
        assertTrue(MainApplication.Logger.isDebugEnabled());

        send(122, null);
        // 122 is handled without the unknown-message log line, while 999 gets it.
        send(999, null);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < log.getLength(); i++) lines.add(log.get(i).getFormattedMessage());
        root.detachAppender(log);
        assertTrue(lines.contains("Service_Framework : unknown message, what:999"));
        assertFalse(lines.contains("Service_Framework : unknown message, what:122"));

        // 105 ends the service; it has stopped within 300 ms.
        send(105, null);
        idle(300);
        assertTrue(stopped());
    }

    @Test
    public void hostBindOpensStartScreenToCloseAndUnbindStops() throws Exception
    {
        int port = freePort();
        connect(5, String.valueOf(port), "cmd", "on", "1", "level");
        ServiceFramework framework = controller.get();
        shadowOf(app).clearNextStartedActivities();
        // The host's bind returns the binder the service already handed out and opens MainActivity
        // with Framework=beenden, which is opened again within 1 s.
        IBinder binder = framework.onBind(new Intent());
        assertSame(service.getBinder(), binder);
        assertEquals("beenden", shadowOf(app).getNextStartedActivity().getStringExtra("Framework"));
        idle(1000);
        assertEquals("beenden", shadowOf(app).getNextStartedActivity().getStringExtra("Framework"));
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Unbinding ends the service: one binding fewer, the notification gone, the port closed,
        // and stopped within 300 ms.
        framework.onUnbind(new Intent());
        shadowMainLooper().idle();
        // the web server, the host binding and the notification go with the service
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
        assertReleased(port);
        idle(300);
        assertTrue(stopped());
    }

    @Test
    public void stopServiceEndsEverything() throws Exception
    {
        int port = freePort();
        connect(5, String.valueOf(port), "cmd", "on", "1", "level");
        // By 25 s the watchdog has received ANMELDEN, so its binding is up.
        idle(25000);
        assertEquals(WatchDog.ANMELDEN, watchDog.get(0).what);
        int keepalives = received(119).size();
        int bound = shadowOf(app).getBoundServiceConnections().size();

        // StopService, given as a second start command, sends ABMELDEN and drops two bindings
        // (host and watchdog); the service stops itself at exactly 300 ms, and no keepalive
        // follows.
        controller.withIntent(new Intent(app, ServiceFramework.class).setAction("StopService")).startCommand(0, 2);
        shadowMainLooper().idle();
        assertEquals(WatchDog.ABMELDEN, watchDog.get(1).what);
        assertEquals(bound - 2, shadowOf(app).getBoundServiceConnections().size());
        assertReleased(port);
        idle(299);
        assertFalse(stopped());
        idle(1);
        assertTrue(stopped());
        // the handler is cleared: no keepalive after the end
        idle(60000);
        assertEquals(keepalives, received(119).size());
    }

    @Test
    public void timeoutKeepsTheWatchdogRegistration() throws Exception
    {
        connect(5, String.valueOf(freePort()), "cmd", "on", "1", "level");
        idle(25000);
        // A foreground-service timeout stops the service and removes the notification but sends no
        // ABMELDEN, so the watchdog holds only the first message.
        controller.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        idle(300);
        assertTrue(stopped());
        assertEquals(1, watchDog.size());
        assertNull(notification());
    }

    @Test
    public void copyLoggerFilesActionCopiesAndFlashesTheLabel() throws Exception
    {
        start(START);
        // Puts a file in the log folder so the notification action has something to copy.
        File log = new File(System.getProperty(app.getString(R.string.key_LogHome)), "kopie.log");
        Files.write(log.toPath(), "zeile".getBytes());
        // Takes the intent behind the first notification action and delivers it as a second start
        // command.
        Intent copy = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        controller.withIntent(copy).startCommand(0, 2);

        // The action label and the notification colour switch to the success state and revert
        // after 1 s.
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files_OK), notification().actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorFileTansferPush), notification().color);
        // The copy lands in Download/_sytaVik/Logger/, the folder Files_sytaVik_PlugInTest also
        // reads.
        File copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger/kopie.log");
        assertEquals("zeile", new String(Files.readAllBytes(copied.toPath())));
        idle(1000);
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), notification().actions[0].title.toString());
        assertEquals(app.getColor(R.color.colorknXpressoGruen), notification().color);
    }
}
