/*
 * Parses and builds sequences of frames, each a 4-byte ASCII id, a 4-byte length field and a
 * payload. getUserDefineData returns the payload of the first USER frame in a packet,
 * WrapUserDefineData builds a USER frame, and getFrameDatas maps each frame id in a plain frame
 * sequence to its payload.
 */
package com.jieli.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RCSPUtil {
    private final static byte[] USER_FRAME_ID = new byte[]{'U', 'S', 'E', 'R'};
    public static byte[] getUserDefineData(byte[] data) {
        byte[] frameData = null;
        if (data == null || data.length < 4) {
            return null;
        }
        // Bytes 2 and 3 give the limit for the scan, and frames start at offset 6; the loop stops
        // when fewer than 8 header bytes remain or a frame length exceeds what is left, and then
        // null is returned.
        int length = CHexConver.bytesToInt(data[2], data[3]);
        int index = 6;
        while (index < length) {
            if (index < 0 || data.length - index < 8) {
                break;
            }
            try {
                String strFrameId = new String(data, index, 4, "ascii");
                index += 4;
                // Only the last two bytes of the 4-byte length field are read.
                int frameLength = CHexConver.bytesToInt(data[index + 2], data[index + 3]);
                index += 4;
                if (frameLength < 0 || frameLength > data.length - index) {
                    break;
                }
                frameData = new byte[frameLength];
                System.arraycopy(data, index, frameData, 0, frameLength);
                index += frameLength;
                if ("USER".equals(strFrameId)) {
                    return frameData;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            }
        }

        return null;
    }

    public static byte[] WrapUserDefineData(byte[] data) {
        byte []_data_temp = new byte[8+data.length];
        System.arraycopy(USER_FRAME_ID,0,_data_temp,0,USER_FRAME_ID.length);
        // The stored length counts the 8-byte header too, so 3 data bytes give 11, stored as 00 00
        // 00 0B.
        int caledLength=8+data.length;
        byte[] _dataLength =new byte[4];
        _dataLength[0] = (byte)((caledLength>>24)&0xff);
        _dataLength[1] = (byte)((caledLength>>16)&0xff);
        _dataLength[2] = (byte)((caledLength>>8)&0xff);
        _dataLength[3] = (byte)((caledLength>>0)&0xff);
        System.arraycopy(_dataLength,0,_data_temp,4,_dataLength.length);
        System.arraycopy(data,0,_data_temp,8,data.length);
        return _data_temp;
    }

    public static Map<String, byte[]> getFrameDatas(byte[] data) {
        Map<String, byte[]> map = new HashMap<>();
        int index = 0;
        while (index < data.length) {
            if (data.length - index < 8) {
                break;
            }
            String frameId = new String(data, index, 4);
            index += 4;
            int frameLength = CHexConver.bytesToInt(data[index + 2], data[index + 3]);
            index += 4;
            if (frameLength < 0 || frameLength > data.length - index) {
                break;
            }
            byte[] frameValue = new byte[frameLength];
            System.arraycopy(data, index, frameValue, 0, frameLength);
            index += frameLength;
            // A repeated id overwrites the earlier payload, so the map keeps the last one.
            map.put(frameId, frameValue);
        }
        return  map;
    }

    public static String getDeviceNameByIndex(byte devIndex)
    {
        String devName;
        if (devIndex == 0)
        {
            devName = "SD Card 0";
        }
        else if (devIndex == 1)
        {
            devName = "SD Card 1";
        }
        else if (devIndex == 2)
        {
            devName = "USB";
        } else {
            // devIndex is a signed byte, so 3 gives "U盘 1" and -1 gives "U盘 -3".
            devName = "U盘 " + (devIndex - 2);
        }

        return devName;
    }

}
