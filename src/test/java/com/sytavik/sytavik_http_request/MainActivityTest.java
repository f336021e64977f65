package com.sytavik.sytavik_http_request;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startScreenShowsWaitingTextAndVersion()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik),
                ((TextView) activity.findViewById(R.id.textViewStartScreen)).getText().toString());
        assertEquals("V1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
    }
}
