/*
 * Tests the main activity's tab screens and the irregular image button, driving views directly
 * through the App helper and checking both the screen and what the LampUart recorded. Slider and
 * button tests feed raw MotionEvents through touch, so the views' own touch handling decides the
 * result. The timer test also destroys the launcher and opens a fresh App to check what is kept
 * across a relaunch. The music-source and irregular-button tests run without connecting the lamp.
 */
package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fennolor.musiclight.R;
import com.fennolor.view.LadderView;
import com.fennolor.widget.button.CurlvedImageButton;
import com.fennolor.widget.seekbar.VerticalSeekBar2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.LampSpeaker;
import standin.LampUart;
import testutil.App;
import testutil.Await;

/** The tabs' screens and the irregular button, with the lamp connected. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private App phone;
    private LampUart lamp;

    @Before
    public void setUp() {
        phone = new App();
        lamp = LampSpeaker.get().lamp();
    }

    /**
     * Builds a single-pointer event stamped now, dispatches it to the view and recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theRhythmSliderFollowsTheFingerAndSendsOnRelease() {
        phone.connectLamp();
        phone.tab(2);
        VerticalSeekBar2 slider = (VerticalSeekBar2) phone.activity.findViewById(R.id.sb_speed);
        LadderView ladder = (LadderView) phone.activity.findViewById(R.id.ladder_view);
        // The ladder starts at 14, the step the first touch lands on.
        assertEquals(14, ladder.getCurrentProcess());
        // The slider leaves 50 px at each end and spreads 20 steps over the rest, so step n sits
        // at bottom − n·perStep; for a height of 500, perStep is 20 and step 10 is at y 250.
        float x = slider.getWidth() / 2f;
        float bottom = slider.getHeight() - 50;
        float perStep = (slider.getHeight() - 100) / 20f;
        touch(slider, MotionEvent.ACTION_DOWN, x, bottom - 14 * perStep);
        touch(slider, MotionEvent.ACTION_MOVE, x, bottom - 10 * perStep);
        assertEquals(10, ladder.getCurrentProcess());
        assertEquals("10", ((TextView) phone.activity.findViewById(R.id.current_sensitivity_tv)).getText().toString());
        // Moving only updates the ladder and label; nothing reaches the lamp until release.
        assertEquals(null, lamp.setting(0x0820));
        touch(slider, MotionEvent.ACTION_UP, x, bottom - 20 * perStep);
        Await.until("the rhythm", () -> lamp.setting(0x0820) != null);
        // Release at step 20 sends 140 and leaves the slider's progress at 20.
        assertArrayEquals(new byte[]{(byte) 140}, lamp.setting(0x0820));
        assertEquals(20, slider.getProgress());
    }

    @Test
    public void aScenePresetSendsItsNumberAndMovesTheBar() {
        phone.connectLamp();
        phone.tab(3);
        GridView warm = (GridView) phone.activity.findViewById(R.id.gv_color_temp2);
        // The first warm preset sends 4 and moves the warm bar to 0xAA, 170.
        warm.performItemClick(warm.getAdapter().getView(0, null, warm), 0, 0);
        Await.until("the preset", () -> lamp.setting(0x0809) != null);
        assertArrayEquals(new byte[]{4}, lamp.setting(0x0809));
        assertEquals(0xAA, ((SeekBar) phone.activity.findViewById(R.id.sb_warm)).getProgress());
    }

    @Test
    public void aTimerSwitchSendsItsCommandAndIsKeptAndAPickedTimeIsSentAndKept() {
        phone.connectLamp();
        // Sleep step 3 is set on the lamp before the tab opens, and the app reports it as 90.
        phone.app.commandsendBytes(new byte[]{0x05, 0x34, 3});
        phone.tab(4);
        Await.until("the lamp's sleep step", () -> phone.app.sleep == 90);
        // 1100 ms pass before the screen's text and bar are read.
        Await.pass(1100);
        assertEquals("90", ((TextView) phone.activity.findViewById(R.id.iv_vaule)).getText().toString());
        assertEquals(3, ((SeekBar) phone.activity.findViewById(R.id.sb_sleep)).getProgress());
        ListView rows = (ListView) phone.activity.findViewById(R.id.lv_list);
        // Row 8 is alarm 2; switching it on sends command 0x0509 and sets entry 8 of alarmOn.
        View alarm2 = rows.getAdapter().getView(8, null, rows);
        ((Switch) alarm2.findViewById(R.id.item_switch)).setChecked(true);
        Await.until("alarm 2 on", () -> lamp.setting(0x0509) != null);
        assertTrue(phone.app.alarmOn.get(8));

        // Row 1 opens a time picker; confirming 7:05 sends bytes 7 and 5 and stores "07:05" at
        // index 1.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the on time", () -> lamp.setting(0x0514) != null);
        assertArrayEquals(new byte[]{7, 5}, lamp.setting(0x0514));
        assertEquals("07:05", phone.app.alarmTimeStr.get(1));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Row 0 must not open a new dialog that is showing.
        assertFalse(ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing());

        // The app opened again: the new screen shows the step it holds.
        phone.launcher.pause().stop().destroy();
        App again = new App();
        again.tab(4);
        assertEquals(3, ((SeekBar) again.activity.findViewById(R.id.sb_sleep)).getProgress());
    }

    @Test
    public void aMusicSourceOpensItsPage() {
        phone.tab(1);
        GridView sources = (GridView) phone.activity.findViewById(R.id.gv_web);
        sources.performItemClick(sources.getAdapter().getView(3, null, sources), 3, 3);
        WebView web = (WebView) phone.activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, sources.getVisibility());
        // Tapping the fourth source hides the grid, shows the web view and loads that source's
        // page in it.
        assertEquals("http://m.kugou.com/", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theIrregularButtonTakesOnlyTouchesOnItsOpaquePixels() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/red_on").build();
        CurlvedImageButton button = new CurlvedImageButton(phone.activity, attrs);
        // The default ImageButton style, in a view wider and taller than the 64 px image it centres.
        ((ViewGroup) phone.activity.findViewById(android.R.id.content)).addView(button, 200, 120);
        // The pause lets layout run so the button has its 200 px width.
        Await.pass(50);
        assertEquals(200, button.getWidth());
        final int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // x and y are the centre of the padded content area; with 8 px padding each side, x is 8 +
        // 184/2 = 100.
        int x = button.getPaddingLeft() + (200 - button.getPaddingLeft() - button.getPaddingRight()) / 2;
        int y = button.getPaddingTop() + (120 - button.getPaddingTop() - button.getPaddingBottom()) / 2;
        // The points are inside the left padding, 29 px up and left of centre (still within the 64
        // px image's square), and the centre.
        int[][] points = {{4, y}, {x - 29, y - 29}, {x, y}};
        for (int[] point : points) {
            touch(button, MotionEvent.ACTION_DOWN, point[0], point[1]);
            touch(button, MotionEvent.ACTION_UP, point[0], point[1]);
            Await.pass(50);
        }
        // Only the last point, the image's centre, is on an opaque pixel.
        assertEquals(1, clicks[0]);
        // Without a bitmap the whole button takes touches.
        CurlvedImageButton plain = new CurlvedImageButton(phone.activity);
        ((ViewGroup) phone.activity.findViewById(android.R.id.content)).addView(plain, 100, 100);
        // The pause lets the plain button be laid out before it is touched.
        Await.pass(50);
        plain.setOnClickListener(v -> clicks[0]++);
        touch(plain, MotionEvent.ACTION_DOWN, 1, 1);
        touch(plain, MotionEvent.ACTION_UP, 1, 1);
        Await.pass(50);
        assertEquals(2, clicks[0]);
    }
}
