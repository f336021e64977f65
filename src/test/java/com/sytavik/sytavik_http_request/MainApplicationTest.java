/*
 * Checks that MainApplication's Logger writes to a file whose folder and base name come from the
 * system properties named by key_LogHome and key_Filneme_Log, and that it starts at level INFO:
 * the info line reaches the file and the debug line does not.
 */
package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest
{
    @Test
    public void logsToFileNamedByTheSystemPropertiesAtInfo() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(System.getProperty(context.getString(R.string.key_LogHome)),
                System.getProperty(context.getString(R.string.key_Filneme_Log)) + ".log");
        MainApplication.Logger.info("info-zeile");
        MainApplication.Logger.debug("debug-zeile");
        // Read at once after logging, so the test relies on the file appender writing without
        // delay.
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("info-zeile"));
        assertFalse(text.contains("debug-zeile"));
    }
}
