/*
 * Start screen that shows the service state, asks for runtime permissions and starts the
 * foreground ServiceFramework once the permission answer arrives, unless the launch intent cleared
 * serviceStarten. Launch extras steer the flow: "Finish" stops the service and ends the process
 * after 500 ms, "beenden" closes the task at once, and every other launch schedules the screen to
 * close after 33 seconds. The static handlerTimer, closeTask and isDialog are shared across
 * instances, so a later launch can cancel or run the close that an earlier one scheduled. On a
 * device with a battery that is not exempt from battery optimization, a dialog offers the
 * exemption settings screen.
 */
package com.sytavik.sytavik_http_request;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches before it acts on a result.
     */
    public final int MY_PERMISSIONS_REQUEST                     = 201;

    /**
     * Set only by the permission callback, whatever the user granted, so a fresh instance does not
     * start the service from onCreate.
     */
    private boolean isPermissionsOK                             = false;
    /**
     * This is cleared when a user launch finds the service stopped, or when sytaVik is reported
     * missing. After that, neither onCreate nor the permission callback starts the service.
     */
    private boolean serviceStarten                              = true;
    /**
     * Static so that a later instance launched with "beenden" can see a dialog that an earlier
     * instance is still showing.
     */
    private static boolean isDialog                             = false;
    /**
     * Handler and runnable for the most recently scheduled close, kept static so that a later
     * "beenden" launch can cancel the pending delay and run the close at once.
     */
    private static Handler  handlerTimer                        = null;
    private static Runnable closeTask                           = null;
    /** The battery dialog this instance shows. It is dismissed when the instance is destroyed. */
    private AlertDialog batteryDialog                           = null;

    /**
     * Both values are compared against the string extra stored under BundleServiceFramework.
     */
    static final String Start_durch_kein_sytaVik_vorhanden    = "kein_sytavik";
    static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";
    public static final String BundleServiceFramework           = "Framework";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog also fires its dismiss listener, which resets isDialog for later
        // launches.
        if (batteryDialog != null) batteryDialog.dismiss();
        MainApplication.Logger.info("onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.Logger.info("onCreate isRun:{}", ServiceFramework.isRunning);

        setContentView(R.layout.activity_main);
        setFullScreen(this);

        TextView screenText = findViewById(R.id.textViewStartScreen);
        // Permissions are requested only while the service is not yet running, and the service is
        // started from that request's callback.
        if (ServiceFramework.isRunning){
            if (screenText!= null) { screenText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft); }
        } else {
            if (screenText!= null) { screenText.setText(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik); }
            if (shouldAskPermissions()) {
                askPermissions();
            }
        }

        // The returned package info is not used here; the call fills the version label and logs
        // the version.
        getInfo(this);

        Intent intent = getIntent();
        if (intent != null) {

            // App user wert auslesen
            if (intent.hasExtra("profile")){
                UserHandle userHandle;
                // From API 33 the typed overload is used, on API 23 to 32 the untyped one, and
                // below API 23 the launch is never treated as user-started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    userHandle = intent.getParcelableExtra("profile", UserHandle.class);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    userHandle = getUserHandle(intent);
                } else { userHandle = null; }
                // A launch counts as user-started only when the "profile" UserHandle equals this
                // process's own user.
                if (userHandle != null && userHandle.equals(android.os.Process.myUserHandle()) ) {
                    MainApplication.Logger.error("von User gestartet");

                    if (ServiceFramework.isRunning){
                        if (screenText!= null) { screenText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft); }
                    } else {
                        if (screenText!= null) { screenText.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht); }
                        serviceStarten = false;
                    }
                    // The second label is written only when the service is not running.
                    if (!ServiceFramework.isRunning) {
                        screenText = findViewById(R.id.textViewStartNurSytavik);
                        screenText.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                    }
                }
            }

            // Any non-null "Finish" value triggers the shutdown, and the value itself is only
            // logged.
            String extra = intent.getStringExtra("Finish");
            if (extra != null){
                MainApplication.Logger.warn("WatchDog APP soll beendet werden von:{}", extra);
                // The stop request goes to ServiceFramework as an ordinary start intent carrying
                // the action "StopService".
                Intent stopIntent = new Intent(MainActivity.this, ServiceFramework.class);
                stopIntent.setAction("StopService");
                startService(stopIntent);
                finishAndRemoveTask();
                // in 500ms Watchdog beenden
                handlerTimer = new Handler(Looper.getMainLooper());
                closeTask = () -> System.exit(0);
                handlerTimer.postDelayed(closeTask, 500);

            } else {
                extra = intent.getStringExtra("Start");
                // A "Start" value of "WatchDog" is only logged and falls through to the 33-second
                // close.
                if (extra != null && extra.equals("WatchDog")) {
                    MainApplication.Logger.warn("WatchDog APP soll gestartet werden");
                } else {
                    extra = intent.getStringExtra(BundleServiceFramework);
                    if (extra != null && extra.equals(Start_durch_kein_sytaVik_vorhanden)) {
                        MainApplication.Logger.info("Activity sytaVik nicht vorhanden");
                        screenText = findViewById(R.id.textViewStartScreen);
                        if (screenText != null) {
                            screenText.setText(getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));
                        }
                        screenText = findViewById(R.id.textViewStartNurSytavik);
                        screenText.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                        serviceStarten = false;
                    } else if (extra != null && extra.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden)) {
                        MainApplication.Logger.info("Activity beenden");
                        // Runs the earlier instance's pending close immediately instead of after
                        // its delay, unless a dialog is open. Either way the reference is dropped
                        // so the close cannot run a second time.
                        if (closeTask != null && handlerTimer != null) {
                            handlerTimer.removeCallbacks(closeTask);
                            if (!isDialog) {
                                closeTask.run(); //closeTask ausführen nur wenn kein Dialog
                            }
                            closeTask = null;
                        }

                        // While the battery dialog is shown, only this new instance finishes, and
                        // the task holding the dialog stays open.
                        if (!isDialog) {
                            finishAffinity();
                            finishAndRemoveTask();
                            return;
                        } else {
                            finish();
                            return;
                        }
                    }
                }
            }
            // Every launch reaches this point except "beenden", which returned above, and that
            // includes "Finish". The postDelayed value of 33000 ms closes the whole task after 33
            // seconds.
            MainApplication.Logger.info("Activity nach zeit beenden");
            handlerTimer = new Handler(Looper.getMainLooper());
            closeTask = () -> {
                finishAffinity();
                finishAndRemoveTask();
            };
            // in 33 Sekunden Activity beenden
            handlerTimer.postDelayed(closeTask, 33000);
        }

        // Both flags must be set, and isPermissionsOK is only set by the permission callback.
        if (serviceStarten && isPermissionsOK) {
            starteService();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nur wenn auf eine Batterie überwacht werden soll.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isWhiteListing = powerManager.isIgnoringBatteryOptimizations(getPackageName());
            // On API 23 and above, the dialog is shown only if the app is not yet exempt from
            // battery optimization and the device reports a battery.
            if (!isWhiteListing && hasDeviceBattery()) {
                // This stays true until the dialog is dismissed by Ok, Back, an outside tap or the
                // end of this instance. While it is set, a "beenden" launch does not close the task.
                isDialog = true;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
                        .setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
                        .setPositiveButton("Ok", (dialogInterface, i) -> {
                            // Ok opens the system request to exempt this package, clears isDialog
                            // and then closes the whole task.
                            Intent settingsIntent = new Intent();
                            settingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                            settingsIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            startActivity(settingsIntent);
                            isDialog = false;
                            finishAffinity();
                            finishAndRemoveTask();
                        })
                        .setOnDismissListener(dialogInterface -> isDialog = false);
                batteryDialog = dialogBuilder.show();
                TextView textView = batteryDialog.findViewById(android.R.id.message);
                // The cast applies before the multiplication, so a message text size of 42.5 px
                // gives 42 and an icon of 84 by 84 px. The measurement is taken before
                // setTextSize(15) sets the text to 15 sp.
                int size = (int) textView.getTextSize() * 2;
                textView.setTextSize(15);
                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
                // Scaling with filter false uses nearest-neighbour sampling.
                b = Bitmap.createScaledBitmap(b, size, size, false);
                batteryDialog.setIcon(new BitmapDrawable(getResources(), b));
            }
        }
    }

    /**
     * Looks up this app's own package info with no flags, using the flags-object overload from API
     * 33 onward. It writes "V" plus versionName to the version label when that view exists and
     * logs the app name and version. It returns null when the lookup throws NameNotFoundException.
     */
    static PackageInfo getInfo(@NonNull MainActivity mainActivity) {
        PackageInfo packageInfo = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            }else {
                packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            }
            TextView textViewVersion = mainActivity.findViewById(R.id.textViewVersion);
            if (textViewVersion!= null){
                textViewVersion.setText("V" + packageInfo.versionName);
            }

            MainApplication.Logger.info("Vorlauf Start {} V{}", mainActivity.getResources().getString(R.string.app_name), packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("onCreatePermissions -------------    ", e);
        }
        return packageInfo;
    }

    /**
     * Lets content draw edge to edge, hides the status and navigation bars so that a swipe only
     * shows them briefly, and hides whichever kind of action bar the activity has.
     */
    public static void setFullScreen(@NonNull Activity activity) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        // Block screenshots and display on non-secure screens
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Untyped getParcelableExtra, used on API 23 to 32 where the typed overload does not exist.
     */
    private UserHandle getUserHandle(@NonNull Intent intent) {
        return intent.getParcelableExtra("profile");
    }

    /**
     * Does nothing while the service reports that it is running. Otherwise it sends an explicit
     * intent for ServiceFramework with the startforeground action and the app version under
     * "VERSION". From API 26 onward it starts a foreground service, which the service must promote
     * with startForeground shortly after starting. Any exception raised while building or sending
     * the intent is logged and not rethrown.
     */
    private void starteService() {
        if (ServiceFramework.isRunning) {
            return;
        }
        PackageInfo packageInfo = getInfo(this);

        try {
            Intent intent = new Intent(this, ServiceFramework.class);
            intent.setPackage(this.getPackageName());
            intent.putExtra("VERSION", packageInfo.versionName);
            intent.setAction("com.sytavik.sytavik_framework.action.startforeground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("starteService Error e:", e);
        }
    }

    /**
     * Registering a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent. If there
     * is no such intent, or it lacks EXTRA_PRESENT, a battery is assumed to be present.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean hasDeviceBattery() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) return  true;
        return batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }

    /**
     * True from API 23, the level where runtime permission requests exist.
     */
    protected boolean shouldAskPermissions() {
        return ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * API 33 and above ask for notification posting, API 30 to 32 pass one empty name, and older
     * versions ask for external storage read and write. The result callback fires in every case
     * and skips logging empty names.
     */
    protected void askPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT   >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        } else if (Build.VERSION.SDK_INT   > Build.VERSION_CODES.Q) {
            permissions = new String[]{""};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
    }

    /**
     * Only MY_PERMISSIONS_REQUEST is handled. Denied permissions are logged by name, but
     * isPermissionsOK is set and the service is started when serviceStarten allows, whether or not
     * anything was granted. An empty result, as delivered when the request is interrupted, takes
     * the same path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // Check if request code is received.
        if (MY_PERMISSIONS_REQUEST == requestCode) {
            if (grantResults.length == 0) {
                MainApplication.Logger.warn("Permission nOK");
            } else {
                for (int i = 0; i < permission.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (!permission[i].isEmpty()) {
                            MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permission[i]);
                        }
                    }
                }
            }
            isPermissionsOK = true;
            if (serviceStarten) {
                starteService();
            }
        }
    }
}
