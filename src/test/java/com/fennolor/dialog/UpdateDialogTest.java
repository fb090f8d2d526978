/*
 * Checks UpdateDialog's text setters and its forced and optional modes on a bare activity. Each
 * test shows the dialog first, then sets its fields and reads them back through its views,
 * clicking the update or cancel view to see whether it stays open.
 */
package com.fennolor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fennolor.musiclight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Config runs these tests under a plain Application instead of the app class in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateDialogTest {

    @Test
    public void promptShowsVersionAndContentAndForcedUpdateHidesCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateDialog dialog = new UpdateDialog(activity);
        dialog.show();
        // Setters are called after show, on views that are already shown.
        dialog.setVersionTV("V1.2");
        // Null update content is displayed as empty text.
        dialog.setUpdateContetTV(null);
        dialog.setProgressTV("50%");
        // Force flag 1 hides the cancel view.
        dialog.setForceUpdate(1);

        assertEquals("V1.2", ((android.widget.TextView) dialog.findViewById(R.id.version_id)).getText().toString());
        assertEquals("", dialog.getUpdateContetTV().getText().toString());
        assertEquals("50%", ((android.widget.TextView) dialog.findViewById(R.id.progress_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.cencel_tv).getVisibility());

        final boolean[] clicked = {false};
        dialog.setGeneraListener(() -> clicked[0] = true);
        // Clicking update runs the listener and leaves the dialog showing.
        dialog.getGeneralUpdateTV().performClick();
        assertTrue(clicked[0]);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void optionalUpdateShowsCancelWhichDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateDialog dialog = new UpdateDialog(activity);
        dialog.show();
        // Force flag 0 keeps cancel visible, and clicking it dismisses the dialog.
        dialog.setForceUpdate(0);

        View cancel = dialog.findViewById(R.id.cencel_tv);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertFalse(dialog.isShowing());
    }
}
