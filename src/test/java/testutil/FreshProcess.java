package testutil;

import com.fennolor.cloudcrafter.ActivityMainmenu1;
import com.fennolor.cloudcrafter.FragmentLamp;
import com.fennolor.cloudcrafter.JL_AlramManager;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.utils.JL_BletoothDBManager;
import com.jieli.jl_http.HttpClient;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import standin.LampSpeaker;

/**
 * Each test starts as a new app process with a lamp speaker just switched on: after every test,
 * before the next test's application is created, the app's singletons are cleared and the
 * speaker stand-in is replaced. Robolectric calls it as it calls its own shadows' resetters.
 */
public class FreshProcess implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ReflectionHelpers.setStaticField(HttpClient.class, "instance", null);
        ReflectionHelpers.setStaticField(JL_BluetoothRcsp.class, "mJLBluetoothRcsp", null);
        ReflectionHelpers.setStaticField(JL_AlramManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(JL_BletoothDBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FragmentLamp.class, "suduStatus", 0);
        ActivityMainmenu1.setMotorSpeedStatus(null);
        LampSpeaker.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
