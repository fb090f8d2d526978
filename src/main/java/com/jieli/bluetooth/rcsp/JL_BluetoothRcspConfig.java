/*
 * Asks a connected device for two configurations and passes the parsed results to callbacks
 * further up the class chain. A feature-enable bitmask is requested after the device's mode list
 * arrives. A feature-info record (platforms, TTS type, version name) is requested before the
 * license request. Each request is gated by a static switch shared by all instances. Replies are
 * split into named frames by RCSPUtil.getFrameDatas; a failed request reports fallback values
 * instead, and a ret of 5 resends it. Static predicates each read one bit of the bitmask.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.RCSPUtil;
import com.jieli.bluetooth.bean.ConfigInfo;

import java.util.List;
import java.util.Map;

/**
 * 获取设备功能配置
 */
class JL_BluetoothRcspConfig extends JL_BluetoothRcspPhoneMusic {
    private static String tag = JL_BluetoothRcspConfig.class.getSimpleName();

    /**
     * Fallback bitmask, published unchanged when the enable request fails and OR-ed into a device
     * value that shares none of its bits. It sets bits 5, 6 and 31, which isLocalMusicEnable,
     * isOnlineResEnable and versionIsBeforeV220 read.
     */
    private static int DEFAULT_CONFIG = 0X80000060;

    /**
     * Gates the feature-info request in requestDeviceLicense; it is static, so the setter affects
     * every instance from the next request on.
     */
    private static boolean enableFunInfo = true;


    /**
     * Gates the enable-bitmask request in onDeviceModeListCallback; like enableFunInfo it is
     * shared by all instances.
     */
    private static boolean enableFunEnable = true;



    JL_BluetoothRcspConfig(Context context) {
        super(context);
    }


    /**
     * 获取设备对命令厂商命令的使能配置
     */
    public void getFunEnableConfig(final JL_BluetoothRcspRespond respond) {

        // The caller's respond hears only failures: a nonzero send result here, or a nonzero ret
        // other than 5 from the device. Parsed data goes to onFunEnableConfigCallback instead, and
        // a null respond is allowed.
        int ret = sendCommandToDevice(new byte[]{
                JL_COMMAND_REQUEST_FUN_ENABLE_CONFIG}, new JL_BluetoothRcspRespond() {

            @Override
            public void onRespond(byte[] data) {
                super.onRespond(data);
                parsetFunEnableConfigData(data);
            }

            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                // A ret of 5 resends the request with the same respond each time it occurs. A ret
                // of 0 does nothing here because the data arrives through onRespond(byte[]).
                if (ret == 5) {
                    //重试
                    getFunEnableConfig(respond);
                } else if (ret != 0){
                    // Failure still publishes DEFAULT_CONFIG, so listeners always receive some
                    // bitmask.
                    onFunEnableConfigCallback(DEFAULT_CONFIG);

                    if (respond != null){
                        respond.onRespond(ret, -1);
                    }
                }
            }
        });

        if(ret != 0){
            if (respond != null) {
                respond.onRespond(ret, -1);
            }
        }

    }

    public static void setEnableFunEnable(boolean enableFunEnable) {
        JL_BluetoothRcspConfig.enableFunEnable = enableFunEnable;
    }

    public static void setEnableFunInfo(boolean enableFunInfo) {
        JL_BluetoothRcspConfig.enableFunInfo = enableFunInfo;
    }

    @Override
    int requestDeviceLicense() {
        // The info request goes out before the superclass license request, with options 6 and no
        // respond, and its outcome does not change the returned value.
        if (enableFunInfo) {
            getFunInfoConfig(6, null);
        }

        return super.requestDeviceLicense();
    }

    /**
     * 获取功能信息配置，options 为配置更新方式
     */
    private void getFunInfoConfig(final int options, final JL_BluetoothRcspRespond respond) {
        // Five-byte command: byte 0 holds the command code, and bytes 1 to 4 take the four bytes
        // CHexConver.intToBigBytes gives for options.
        byte[] cmd = new byte[5];
        System.arraycopy(CHexConver.intToBigBytes(options), 0, cmd, 1, 4);
        cmd[0] = JL_COMMAND_REQUEST_FUN_INFO_CONFIG;
        Log.e(tag,"getFunInfoConfig:   "+CHexConver.byte2HexStr(cmd,cmd.length));
        int ret = sendCommandToDevice(cmd, new JL_BluetoothRcspRespond() {

            @Override
            public void onRespond(byte[] data) {
                super.onRespond(data);
                parsetFunInfoConfigData(data);
            }

            @Override
            public void onRespond(int ret, int data) {
                Log.e(tag,"getFunInfoConfig: ret "+ret+"\tdata"+data);
                super.onRespond(ret, data);
                // Same retry rule as the enable request; on any other failure an empty ConfigInfo
                // is published as the fallback.
                if (ret == 5) {
                    //重试
                    getFunInfoConfig(options, respond);
                } else if (ret != 0) {
                    onConfigInfoCallback(new ConfigInfo());
                    if (respond != null){
                        respond.onRespond(ret, -1);
                    }
                }
            }
        });


        if(ret != 0){
            if (respond != null) {
                respond.onRespond(ret, -1);
            }
        }
    }

    @Override
    void onDeviceModeListCallback(List<String> modeLists) {
        super.onDeviceModeListCallback(modeLists);
        // The enable bitmask is requested only after the superclass has handled the device's mode
        // list.
        if (enableFunEnable) {
            getFunEnableConfig(null);
        }
    }

    private void parsetFunEnableConfigData(byte[] data){
        log(tag,"--------------parsetFunEnableConfigData------ ="+CHexConver.byte2HexStr(data,data.length));

        Map<String, byte[]> frameData = RCSPUtil.getFrameDatas(data);
        byte[] value = frameData.get("ALCF");


        // Only a four-byte ALCF value is used; a missing frame or any other length produces no
        // callback. Example: a device value of 0x00000003 shares no bit with DEFAULT_CONFIG, so it
        // becomes 0x80000063, while a value with bit 5 already set is kept as it is.
        if(value != null && value.length >= 1){
            if(value.length == 4) {
                int config = CHexConver.bytesToInt(value);
                if ((DEFAULT_CONFIG & config) == 0) config |= DEFAULT_CONFIG;

                log(tag,"--------------parsetFunEnableConfigData------isPhoneMicEnabel="+isPhoneMicEnabel(config));
                log(tag,"--------------parsetFunEnableConfigData------isAlarmEnable="+isAlarmEnable(config));
                log(tag,"--------------parsetFunEnableConfigData------isDeviceFileEnable="+isDeviceResEnable(config));
                log(tag,"--------------parsetFunEnableConfigData------isPhoneCallEnable="+isPhoneCallEnable(config));
                log(tag,"--------------parsetFunEnableConfigData------isMapEnable="+isMapEnable(config));
                log(tag,"--------------parsetFunEnableConfigData------isLocalEnable="+isLocalMusicEnable(config));
                log(tag,"--------------parsetFunEnableConfigData------isOnlineResEnable="+isOnlineResEnable(config));

                onFunEnableConfigCallback(config);
            }
        }

    }

    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        // On a disconnect the stored enable config is cleared before the superclass handles the
        // event.
        if(status == CONNECTION_DISCONNECT) {
            mStateInfos.enableConfig = 0X00;
        }

        super.onDeviceConnection(device, status);
    }

    private void parsetFunInfoConfigData(byte[] data) {

        Log.e(tag, "parsetFunInfoConfigData:" + CHexConver.byte2HexStr(data,data.length));
        Map<String, byte[]> frameData = RCSPUtil.getFrameDatas(data);
        byte[] pfctValue = frameData.get("PFCF");
        //功能信息(AI 支持的AISDK，平台 支持的功能 ,目前只涉及语音部分)配置
        Log.e(tag, "pfct frame data:" + (pfctValue != null ? CHexConver.byte2HexStr(pfctValue,pfctValue.length) : null));
        ConfigInfo configInfo = new ConfigInfo();
        // Byte 0 of the PFCF value is skipped and bytes 1 to 3 are read, so at least four bytes
        // are needed; otherwise the ConfigInfo keeps its defaults.
        if (pfctValue != null && pfctValue.length > 3) {
            configInfo.setAsrAndTtsPlatform(pfctValue[1]);
            configInfo.setNlpPlatform(pfctValue[2]);
            configInfo.setTtsType(pfctValue[3]);
        }
        byte[] versValue = frameData.get("VERS");
        // This fixed name is used when no VERS frame is present; a present frame is decoded with
        // the platform default charset.
        String versName = "AI_SoundBox_V2.2.0";
        if (versValue != null) {
            versName = new String(versValue);
            Log.i(tag, "vers frame data:" + CHexConver.byte2HexStr(versValue,versValue.length));
        }
        configInfo.setVersion(versName);
        Log.i(tag, "firmfare version:" + versName);
        // Fires for every parsed reply, even when neither frame was found.
        onConfigInfoCallback(configInfo);

    }

    /**
     * Each predicate shifts config down by its bit index and masks with 1; shift binds tighter
     * than &. For 0x80000063, bits 0 and 1 are set, so this method and isAlarmEnable return true,
     * while isDeviceResEnable, which reads bit 2, returns false.
     */
    public static boolean isPhoneMicEnabel(int config){
        int enable = config & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean isAlarmEnable(int config){
        int enable = config >> 1 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean isDeviceResEnable(int config){
        int enable = config >> 2 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean isPhoneCallEnable(int config){
        int enable = config >> 3 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean isMapEnable(int config){
        int enable = config >> 4 & 0X00000001;
        return false & enable == 0X01 ? true : false;
    }

    public static boolean isLocalMusicEnable(int config){
        int enable = config >> 5 & 0X00000001;
        return  enable == 0X01 ? true : false;
    }

    public static boolean isOnlineResEnable(int config){
        int enable = config >> 6 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean isTranslateEnable(int config){
        int enable = config >> 7 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    /**
     * Bit 8 is not part of DEFAULT_CONFIG, so it is set only when the device reports it.
     */
    public static boolean isSkillStoreEnable(int config){
        int enable = config >> 8 & 0X00000001;
        return enable == 0X01 ? true : false;
    }

    public static boolean versionIsBeforeV220(int config){
        // Bit 31 comes only from DEFAULT_CONFIG, added when a device reports none of its bits.
        int enable = config >>> 31 & 0X00000001;
        // The unsigned shift above brings bit 31 down to 0 or 1 even for a negative config; for
        // example, 0x80000063 >>> 31 is 1.
        return enable == 0X01 ? true : false;
    }
}
