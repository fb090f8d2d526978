/*
 * Drives the app as a person would, from the launcher activity down. The constructor turns
 * Bluetooth and BLE on before the activity is built, so the first screen starts with them
 * available. Each tap helper then runs the main looper through Await so that posted work and
 * device answers get handled before the caller continues.
 */
package testutil;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.fennolor.cloudcrafter.ActivityMainmenu1;
import com.fennolor.cloudcrafter.SmartBT;
import com.fennolor.musiclight.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.LampSpeaker;

/**
 * The app started as Android starts it, on a phone with Bluetooth on and BLE, the lamp speaker
 * stand-in nearby; and the taps a person makes.
 */
public final class App {
    public final SmartBT app;
    public final ActivityController<ActivityMainmenu1> launcher;
    public final ActivityMainmenu1 activity;

    public App() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = (SmartBT) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // setup() takes the activity through create, start and resume before get() hands it out.
        launcher = Robolectric.buildActivity(ActivityMainmenu1.class).setup();
        activity = launcher.get();
        Await.pass(100);
    }

    public ListView devices() {
        return (ListView) activity.findViewById(R.id.lv_devices);
    }

    /**
     * Waits until at least one device is listed, then lets a further 1.6 seconds of looper time
     * pass.
     */
    public void scan() {
        activity.findViewById(R.id.sib_search).performClick();
        Await.until("the lamp listed", () -> devices().getAdapter().getCount() > 0);
        Await.pass(1600);
    }

    public void tapDevice(int position) {
        ListView list = devices();
        // The row view comes from the adapter instead of from the list's children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public void connectLamp() {
        scan();
        tapDevice(0);
        Await.until("the lamp link", () -> app.gattDiscovered && app.bleService != null
                && LampSpeaker.get().lamp() != null);
        Await.pass(200);
    }

    public void tab(int index) {
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        Await.pass(50);
    }

    /** Starts the screen the last tap opened, as Android would. */
    public <T extends android.app.Activity> ActivityController<T> next(Class<T> type) {
        // Robolectric removes the intent from its queue when it is read, so a second call after
        // one tap gets null.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    public void click(View view) {
        view.performClick();
        Await.pass(20);
    }
}
