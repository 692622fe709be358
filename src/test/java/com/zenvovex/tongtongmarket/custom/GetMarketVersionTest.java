/*
 * Tests the store-version check: a subclass supplies the version from doInBackground, and the
 * first test checks that this work runs off the main thread and that the update dialog opens the
 * store and finishes the activity. The second test calls onPostExecute directly to find which
 * version strings offer the update.
 */
package com.zenvovex.tongtongmarket.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GetMarketVersionTest {

    @Test
    public void newerStoreVersionOffersTheUpdateWhichOpensTheStoreAndCloses() throws Exception {
        MainActivity activity = Start.launchMain();
        // A one-slot array lets the override record the thread it ran on.
        Thread[] worker = {null};

        // the store page can't be reached here: this check reads its version from a page that says 44.0
        new GetMarketVersion(activity) {
            @Override
            protected String doInBackground(Void unused) {
                worker[0] = Thread.currentThread();
                return "44.0";
            }
        }.execute();
        // Waits up to 500 × 10 ms = 5 s, idling the main looper, for the dialog onPostExecute
        // shows.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(Looper.getMainLooper().getThread(), worker[0]);

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The update opens the store page of the app's own package, and the activity finishes.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyANewerMajorOrMinorVersionOffersTheUpdate() throws Exception {
        MainActivity activity = Start.launchMain();
        int shown = ShadowAlertDialog.getShownDialogs().size();

        // By these cases 43.2 is newer than the installed version, while 43.1, 42.5 and 43 aren't;
        // empty, "v44" and null show no dialog and throw nothing.
        new GetMarketVersion(activity).onPostExecute("43.2");
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());

        for (String version : new String[]{"43.1", "42.5", "43", "", "v44", null}) {
            new GetMarketVersion(activity).onPostExecute(version);
        }
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
    }
}
