/*
 * Robolectric tests that drive MainActivity through its launch intents: no extras, a launcher
 * start with a profile extra, the Framework values kein_sytavik and beenden, and Finish=WatchDog.
 * Each launch sets up a fresh activity, and permission answers are fed back by hand so the service
 * starts they cause can be read from the shadow application. Later launches must see state the
 * earlier ones left behind: a pending close task, and whether the battery-optimisation dialog is
 * showing. The tests also cover the 33-second self-close timer, the dialog shown when the app is
 * not exempt, and the delayed exit after Finish.
 */
package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess()
    {
        // the close task and the dialog flag are static: each test starts as a new process
        ReflectionHelpers.setStaticField(MainActivity.class, "isDialog", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "closeTask", null);
    }

    /**
     * Adds a String or Parcelable extra under name, or no extra when value is null; setup() then
     * runs the activity through create, start, resume and visible.
     */
    private MainActivity launch(String name, Object value)
    {
        Intent intent = new Intent(app, MainActivity.class);
        if (value instanceof String) intent.putExtra(name, (String) value);
        else if (value != null) intent.putExtra(name, (android.os.Parcelable) value);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the permission request and returns the service start it caused, if any. */
    private Intent answerPermissions(MainActivity activity)
    {
        // Answers the last permission request with an all-zero result array; zero is
        // PERMISSION_GRANTED, so every requested permission counts as granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Null when the answer started no service, which the tests for the launcher start and the
        // missing host assert.
        return shadowOf(app).getNextStartedService();
    }

    private void exemptFromBatteryOptimisation()
    {
        // Tests that call this before launching see no battery dialog; the others see it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void startScreenShowsWaitingTextVersionAndAsksForPermission()
    {
        MainActivity activity = launch(null, null);
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(activity, R.id.textViewStartScreen));
        assertEquals("V1.0", text(activity, R.id.textViewVersion));
        // POST_NOTIFICATIONS is the first permission requested.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionAnswerStartsTheForegroundService()
    {
        Intent start = answerPermissions(launch(null, null));
        assertEquals(ServiceFramework.class.getName(), start.getComponent().getClassName());
        // The same start action that ServiceFrameworkTest uses; VERSION matches the "V1.0" shown
        // on the start screen.
        assertEquals("com.sytavik.sytavik_framework.action.startforeground", start.getAction());
        assertEquals("1.0", start.getStringExtra("VERSION"));
    }

    @Test
    public void userStartFromLauncherShowsServiceStoppedAndStartsNothing()
    {
        // A profile extra holding a UserHandle is the launcher start. The screen then says the
        // service is not running, and the permission answer starts nothing.
        MainActivity activity = launch("profile", Process.myUserHandle());
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht), text(activity, R.id.textViewStartScreen));
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        assertNull(answerPermissions(activity));
    }

    @Test
    public void hostMissingShowsTextAndStartsNothing()
    {
        // kein_sytavik is the value ServiceFramework sends when the host bind fails, as
        // ServiceFrameworkTest shows.
        MainActivity activity = launch("Framework", "kein_sytavik");
        assertEquals(app.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden), text(activity, R.id.textViewStartScreen));
        assertNull(answerPermissions(activity));
    }

    @Test
    public void closeRequestRunsTheCloseTaskAtOnce()
    {
        exemptFromBatteryOptimisation();
        MainActivity first = launch(null, null);
        // The beenden launch runs the close task left by the first activity; with no dialog in the
        // way, both finish.
        MainActivity second = launch("Framework", "beenden");
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void closeRequestWithBatteryDialogOpenFinishesOnlyItself()
    {
        MainActivity first = launch(null, null);
        // Without the exemption the first activity shows its dialog, so the close request finishes
        // only the new activity.
        MainActivity second = launch("Framework", "beenden");
        assertFalse(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void closeRequestAfterTheBatteryDialogIsGoneRunsTheCloseTask()
    {
        // the user dismisses the dialog with Back
        MainActivity first = launch(null, null);
        // Back dismisses the dialog, and idling delivers the dismissal before the close request
        // arrives.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowMainLooper().idle();
        launch("Framework", "beenden");
        assertTrue(first.isFinishing());

        // the 33 s timer closes the screen while the dialog shows
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // 33 s of looper time fires the self-close timer while the dialog is still shown.
        shadowMainLooper().idleFor(Duration.ofSeconds(33));
        // Destroying the activity with its dialog open must not block later closes: the third
        // launch, now exempt, is still finished by the next beenden.
        second.pause().stop().destroy();
        shadowMainLooper().idle();
        exemptFromBatteryOptimisation();
        MainActivity third = launch(null, null);
        launch("Framework", "beenden");
        assertTrue(third.isFinishing());
    }

    @Test
    public void startScreenClosesItselfAfter33Seconds()
    {
        exemptFromBatteryOptimisation();
        long launched = SystemClock.uptimeMillis();
        MainActivity activity = launch(null, null);
        // Measured from the uptime read before launch, so time spent in setup counts against the
        // 32 999 ms; the activity must still be open 1 ms before 33 s.
        shadowMainLooper().idleFor(Duration.ofMillis(launched + 32999 - SystemClock.uptimeMillis()));
        assertFalse(activity.isFinishing());
        // The last millisecond reaches the 33 s delay, and the timer finishes the activity.
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishStopsTheServiceAndPostsTheExit()
    {
        long now = SystemClock.uptimeMillis();
        // Finish=WatchDog is the extra the watchdog uses to end the app; the activity stops the
        // service with a StopService start and finishes.
        MainActivity activity = launch("Finish", "WatchDog");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ServiceFramework.class.getName(), stop.getComponent().getClassName());
        assertEquals("StopService", stop.getAction());
        assertTrue(activity.isFinishing());
        // The next main-thread task is due 500 ms after launch; it is the posted exit, so the
        // loopers are reset before it can run.
        assertEquals(now + 500, shadowMainLooper().getNextScheduledTaskTime().toMillis());
        // the exit must not run in the test's JVM
        ShadowPausedLooper.resetLoopers();
    }

    @Test
    public void batteryDialogOkAsksForTheExemptionAndCloses()
    {
        MainActivity activity = launch(null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.Meldung_Dialog_BatterieoptiemierungText), shadowOf(dialog).getMessage().toString());
        assertTrue(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable);
        // Clears earlier activity starts so the next read returns the settings request.
        shadowOf(app).clearNextStartedActivities();
        // The positive button opens the system request to ignore battery optimisations for this
        // package and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());
        assertTrue(activity.isFinishing());
    }
}
