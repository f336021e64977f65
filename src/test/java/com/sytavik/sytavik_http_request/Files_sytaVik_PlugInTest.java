/*
 * Robolectric tests for copyLoggerFiles writing into Download/_sytaVik/Logger/. One test checks
 * that an older copy is overwritten and that a missing source file does not stop the files after
 * it; the other checks that a null array returns before the folder is created.
 */
package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Files_sytaVik_PlugInTest
{
    /**
     * The same destination that the plug-in builds, so the test reads the copies where the code
     * wrote them.
     */
    private final File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger/");

    @Test
    public void copiesLogFilesReplacingOlderCopies() throws Exception
    {
        File folder = Files.createTempDirectory("log").toFile();
        File first = new File(folder, "a.log");
        File second = new File(folder, "b.log");
        Files.write(first.toPath(), "neu".getBytes());
        Files.write(second.toPath(), "zwei".getBytes());
        target.mkdirs();
        // An older, longer a.log is planted so that reading exactly "neu" proves REPLACE_EXISTING
        // overwrote the whole file.
        Files.write(new File(target, "a.log").toPath(), "alt und lang".getBytes());

        // fehlt.log does not exist; its failed copy is only logged, and b.log after it must still
        // arrive.
        new Files_sytaVik_PlugIn(RuntimeEnvironment.getApplication()).copyLoggerFiles(new File[]{first, new File(folder, "fehlt.log"), second});
        assertEquals("neu", new String(Files.readAllBytes(new File(target, "a.log").toPath())));
        assertEquals("zwei", new String(Files.readAllBytes(new File(target, "b.log").toPath())));
    }

    @Test
    public void noLogFolderCopiesNothing()
    {
        new Files_sytaVik_PlugIn(RuntimeEnvironment.getApplication()).copyLoggerFiles(null);
        // The null check comes before mkdirs, so the folder is never created.
        assertFalse(target.exists());
    }
}
