package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.sytavik.sytavik.Service_externe_Apps;
import com.sytavik.sytavik_http_request.MainActivity;
import com.sytavik.sytavik_http_request.R;
import com.sytavik.sytavik_http_request.ServiceFramework;
import com.sytavik.sytavik_watchdog.Service_WatchDog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone: Robolectric runs the app from its own manifest, as the OS would, with
 * the host app (com.sytavik.sytavik.Service_externe_Apps) and the watchdog app
 * (com.sytavik.sytavik_watchdog.Service_WatchDog) as stand-ins. It runs the main looper along
 * with real time, hands every intent the app sends to the app's own classes, prints what a user
 * would see and reads typed commands (see "help") until "quit".
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
    private static final String HELP = "commands: tap (the notification), copy (its copy-logs action), ok (the dialog's Ok),"
            + " 108 VALUE..., 126 LEVEL, 105, 122, unbind (the host unbinds), wd-start, wd-finish (the watchdog starts / ends the app), quit";

    public static void main(String[] args)
    {
        System.setProperty("phone.args", String.join("\n", args));
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    private ServiceController<ServiceFramework> service;
    private Service_externe_Apps host;
    private Service_WatchDog watchDog;
    private String shown = "";
    private int toasts = 0;

    @Test
    public void run() throws Exception
    {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("phone.args", "").split("\n", -1)));
        boolean launcher = args.remove("--launcher");
        boolean noHost = args.remove("--no-host");
        boolean silent = args.remove("--silent-host");
        List<String[]> devices = new ArrayList<>();
        int element = 1;
        int nameElement = -1;
        String level = "INFO";
        for (int i = 0; i < args.size(); i++)
        {
            switch (args.get(i))
            {
                case "--element": element = Integer.parseInt(args.get(++i)); break;
                case "--name-element": nameElement = Integer.parseInt(args.get(++i)); break;
                case "--level": level = args.get(++i); break;
                case "--second": devices.add(args.get(++i).split(",", -1)); break;
                default: if (!args.get(i).isEmpty()) devices.add(0, args.get(i).split(",", -1));
            }
        }

        Intent hostIntent = new Intent().setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        if (noHost)
        {
            shadowOf(app).declareComponentUnbindable(hostIntent.getComponent());
        }
        else
        {
            host = new Service_externe_Apps(new Service_externe_Apps.Binding()
            {
                public IBinder bind(Intent intent)
                {
                    // A bind gives a null binder until ServiceFramework has been started through
                    // dispatch, whereas Android creates a service that is bound with
                    // BIND_AUTO_CREATE.
                    return service == null ? null : service.get().onBind(intent);
                }

                public void unbind(Intent intent)
                {
                    if (service != null) service.get().onUnbind(intent);
                }
            }, devices, element, nameElement, level, silent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(hostIntent, hostIntent.getComponent(), host.getBinder());
        }
        watchDog = new Service_WatchDog(app);
        Intent watchDogIntent = new Intent().setClassName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(watchDogIntent, watchDogIntent.getComponent(), watchDog.getBinder());

        Intent start = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (launcher) start.putExtra("profile", Process.myUserHandle());
        app.startActivity(start);

        ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
            {
                for (String line; (line = in.readLine()) != null; ) commands.add(line.trim());
            }
            catch (Exception ignored) {}
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        System.out.println("log: " + System.getProperty(app.getString(R.string.key_LogHome)) + System.getProperty(app.getString(R.string.key_Filneme_Log)) + ".log");

        long last = System.nanoTime();
        while (true)
        {
            String command = commands.poll();
            if (command != null && !command.isEmpty())
            {
                if (command.equals("quit")) break;
                try
                {
                    command(command.split("\\s+"));
                }
                catch (Exception e)
                {
                    System.out.println("command failed: " + e);
                }
            }
            long now = System.nanoTime();
            // The main looper advances only here, by the wall time since the last pass, unlike a
            // device looper that runs on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            dispatch();
            show();
            Thread.sleep(20);
        }
        if (service != null) service.get().finishService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void command(String[] words) throws Exception
    {
        Bundle bundle = new Bundle();
        switch (words[0])
        {
            case "help": System.out.println(HELP); break;
            case "tap": notification().contentIntent.send(); break;
            case "copy": notification().actions[0].actionIntent.send(); break;
            case "ok": ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
            case "108":
                String[] values = Arrays.copyOfRange(words, 1, words.length);
                boolean[] updates = new boolean[values.length];
                Arrays.fill(updates, true);
                bundle.putStringArray("Objekt_Wert_from_sytaVik", values);
                bundle.putBooleanArray("Objekt_update_from_sytaVik", updates);
                host.send(108, 0, bundle);
                break;
            case "126":
                bundle.putString("Logger_Level", words[1]);
                host.send(126, 0, bundle);
                break;
            case "105": case "122": host.send(Integer.parseInt(words[0]), 0, null); break;
            case "unbind": host.unbind(); break;
            case "wd-start": watchDog.startRegistered("Start", "WatchDog"); break;
            case "wd-finish": watchDog.startRegistered("Finish", "WatchDog"); break;
            default: System.out.println("unknown command; " + HELP);
        }
    }

    /** Hands the intents the app sent to its own classes, and ends what has finished or stopped. */
    private void dispatch()
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // Started services other than ServiceFramework are dropped rather than started.
            if (!ServiceFramework.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(ServiceFramework.class, intent).create();
            // startId is always 1 here, while Android gives each start of a running service a new,
            // higher startId.
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
        {
            if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName()))
            {
                ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
                activities.add(activity);
                ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
                if (request != null && !activity.get().isFinishing())
                {
                    // Requested permissions are granted at once with no prompt, and the
                    // zero-filled result array equals PERMISSION_GRANTED for each.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
            }
            else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            {
                System.out.println("phone: started " + intent);
                if (intent.getData() != null && android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction()))
                {
                    // The exemption is granted as soon as the settings request is seen, with no
                    // user confirmation as on a device.
                    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                }
            }
        }
        for (ActivityController<MainActivity> activity : new ArrayList<>(activities))
        {
            if (activity.get().isFinishing())
            {
                activity.pause().stop().destroy();
                activities.remove(activity);
                System.out.println("phone: activity finished");
            }
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf())
        {
            service.destroy();
            service = null;
            System.out.println("phone: service stopped");
        }
    }

    private Notification notification()
    {
        StatusBarNotification[] active = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        return active.length == 0 ? null : active[0].getNotification();
    }

    /** Prints the screen, the dialog, the notification and toasts when they change. */
    private void show()
    {
        StringBuilder screen = new StringBuilder();
        if (!activities.isEmpty())
        {
            MainActivity activity = activities.get(activities.size() - 1).get();
            screen.append("screen: ");
            for (int id : new int[]{R.id.textViewStartScreen, R.id.textViewStartNurSytavik, R.id.textViewVersion})
            {
                screen.append('[').append(((TextView) activity.findViewById(id)).getText()).append("] ");
            }
            screen.append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
        {
            screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage()).append(" [Ok]\n");
        }
        Notification notification = notification();
        if (notification != null)
        {
            screen.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" - ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
            {
                screen.append(" [").append(action.title).append(']');
            }
            screen.append('\n');
        }
        if (!screen.toString().equals(shown))
        {
            shown = screen.toString();
            System.out.print(shown);
        }
        if (ShadowToast.shownToastCount() > toasts)
        {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
