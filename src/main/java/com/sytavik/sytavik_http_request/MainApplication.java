/*
 * Sets up logging once per process. It first sets two system properties, whose keys come from
 * string resources, to the log directory and to the app name plus "_log". Only then does it call
 * LoggerFactory, because logback reads its configuration on that first call. It then publishes the
 * shared Logger that the activity writes to and sets the root level to INFO.
 */
package com.sytavik.sytavik_http_request;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication : ";
    public static Logger Logger = null;
    private static ch.qos.logback.classic.Logger rootLogger = null;

    public void onCreate() {
        super.onCreate();

        System.setProperty(getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) + "_log");

        Logger = LoggerFactory.getLogger("");
        // The cast assumes logback is the SLF4J binding in use.
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        setLoggerLevel("INFO");
    }

    /**
     * Does nothing before onCreate has stored the root logger. Level.toLevel turns an unknown name
     * into DEBUG.
     */
    static void setLoggerLevel(@NonNull String levelName) {
        if (rootLogger != null) {
            rootLogger.setLevel(Level.toLevel(levelName));
        }
    }

    @NonNull
    private String getPfadLogger() {
        String pfad;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pfad = Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/") + File.separator;
        } else {
            @Nullable File externalFilesDir = this.getExternalFilesDir("");
            pfad = (externalFilesDir != null) ? externalFilesDir + File.separator : "";
        }
        return pfad;
    }

}
