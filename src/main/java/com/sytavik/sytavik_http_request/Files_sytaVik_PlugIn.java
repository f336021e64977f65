package com.sytavik.sytavik_http_request;

import static com.sytavik.sytavik_http_request.MainApplication.Logger;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the log files from the app's own folder into the public Download folder, where a user
 * can reach them from API 30 on. Below Android 10 the app logs into _sytaVik/Logger/ directly.
 */
public class Files_sytaVik_PlugIn
{
    private final Context context;

    public Files_sytaVik_PlugIn(Context context)
    {
        this.context = context;
    }

    public void copyLoggerFiles(File[] files)
    {
        if (files == null) return;
        File ziel = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger/");
        if (!ziel.isDirectory() && !ziel.mkdirs())
            Logger.error("Files_sytaVik_PlugIn : {} kann nicht angelegt werden", ziel);
        for (File file : files)
        {
            try
            {
                Files.copy(file.toPath(), new File(ziel, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Logger.info("Files_sytaVik_PlugIn : {} von {} kopiert", file.getName(), context.getPackageName());
            }
            catch (Exception e)
            {
                Logger.error("Files_sytaVik_PlugIn : {} nicht kopiert e:{}", file.getName(), String.valueOf(e));
            }
        }
    }
}
