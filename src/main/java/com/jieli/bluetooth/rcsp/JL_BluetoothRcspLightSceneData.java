package com.jieli.bluetooth.rcsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of one channel of a light scene.
 */
public class JL_BluetoothRcspLightSceneData {
    public List<JL_BluetoothRcspLightSceneValue> mSceneValue = new ArrayList<>();
}
