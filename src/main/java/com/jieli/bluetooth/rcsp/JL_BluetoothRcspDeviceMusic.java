/*
 * Sends music-mode control requests to a connected device and tracks a browsing position in the
 * device's file tree. Most controls build a short byte array laid out as [DATA_ASK, mode index,
 * op, argument] and pass it to sendCommandToDevice. Directory listing and file playback instead
 * run on the profile worker thread's handler and call native methods with arrays of cluster
 * indices taken from a JL_DevicePath. mModeIndex, set through setDeviceMusicModeIndex, is shared
 * by all of these; getDirFiles and both deviceMusicPlayFile overloads return 102 while it is still
 * -1. Incoming device commands update the play flag that isDeviceMusicPlay reports.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class JL_BluetoothRcspDeviceMusic extends JL_BluetoothUpdateMode {
    public final static byte JL_MUSIC_COMMAND_ID3V1 = (byte) 0x00;
    public final static byte JL_MUSIC_COMMAND_ID3V2 = (byte) 0x01;

    /**
     * Every request built in this class starts with DATA_ASK.
     */
    public final static byte JL_MUSIC_COMMAND_DATA_PUSH = (byte) 0x00;
    public final static byte JL_MUSIC_COMMAND_DATA_ASK = (byte) 0x01;

    /**
     * Argument bytes that follow JL_MUSIC_COMMAND_DEVICE_CONTROL at index 3 of a request.
     */
    public final static byte JL_MUSIC_COMMAND_DEVICE_PREV = (byte) 0x00;
    public final static byte JL_MUSIC_COMMAND_DEVICE_NEXT = (byte) 0x01;
    public final static byte JL_MUSIC_COMMAND_DEVICE_SET = (byte) 0x02;

    public final static byte JL_MUSIC_COMMAND_PLAY = (byte) 0x00;
    public final static byte JL_MUSIC_COMMAND_PAUSE = (byte) 0x01;
    public final static byte JL_MUSIC_COMMAND_FORWARD = (byte) 0x02;
    public final static byte JL_MUSIC_COMMAND_BACKWARD = (byte) 0x03;


    /**
     * Op bytes sit at index 2 of a request and argument bytes at index 3. Several constants share
     * a value, such as FILE_CONTROL, FILE_SELECT and DEVICE_SET, which are all 0x02, so a value's
     * meaning depends on where it is placed.
     */
    public final static byte JL_MUSIC_COMMAND_FILE_PREV = (byte) 0x00;
    public final static byte JL_MUSIC_COMMAND_FILE_NEXT = (byte) 0x01;
    public final static byte JL_MUSIC_COMMAND_FILE_SELECT = (byte) 0x02;
    public final static byte JL_MUSIC_COMMAND_FILE_REMOVE = (byte) 0x03;
    public final static byte JL_MUSIC_COMMAND_FILE_CONTROL = (byte) 0x02;

    public final static byte JL_MUSIC_COMMAND_FILE_TYPE_SET = (byte) 0xFF;
    public final static byte JL_MUSIC_COMMAND_PLAY_FILE = (byte) 0xFD;

    public final static byte JL_MUSIC_COMMAND_MUSIC_INFO_PUSH = (byte) 0x04;
    public final static byte JL_MUSIC_COMMAND_MUSIC_INFO_PULL = (byte) 0x05;

    public final static byte JL_MUSIC_COMMAND_DEVICE_CONTROL = (byte) 0x06;
    public final static byte JL_MUSIC_COMMAND_PLAY_MODE = (byte) 0x07;
    public final static byte JL_MUSIC_COMMAND_GET_ID3 = (byte) 0x08;
    public final static byte JL_MUSIC_COMMAND_PLAY_LOVE = (byte) 0x0A;
    public final static byte JL_MUSIC_COMMAND_PLAY_CONTROL = (byte) 0x03;

    /* Command Ops */
    public final static byte JL_MUSIC_COMMAND_DIR_LIST = (byte) 0xFE;

    /**
     * Values for the deviceIndex argument of deviceMusicSetDevice.
     */
    public final static int JL_MUSIC_DEVICE_SD1 = 0;
    public final static int JL_MUSIC_DEVICE_SD2 = 1;
    public final static int JL_MUSIC_DEVICE_USB = 2;

    /**
     * Play modes are distinct powers of two. JL_SET_NEXT_PLAY_MODE, 255, is sent as (byte) 255,
     * which is the byte 0xFF.
     */
    public final static int JL_PLAY_MODE_ALL_DEVICE = 1;
    public final static int JL_PLAY_MODE_SINGE_DEVICE = 2;
    public final static int JL_PLAY_MODE_SINGE_FILE = 4;
    public final static int JL_PLAY_MODE_SINGE_DEVICE_RANDOM = 8;
    public final static int JL_PLAY_MODE_FOLDER_RECYCLE = 16;
    public final static int JL_SET_NEXT_PLAY_MODE = 255;


    /**
     * One entry of a device path. Its cluster index is the number that goes into the int arrays
     * handed to the native listing and play calls.
     */
    public class JL_FileInfoItem {
        String mFileName;
        int mCusterIndex;
        boolean mIsRegFile;
        private boolean isLove;

        public void setLove(boolean love) {
            isLove = love;
        }

        public boolean isLove() {
            return isLove;
        }

        /**
         * Any nonzero isRegFile counts as true. For example, the ROOT item built with 0 is not a
         * regular file.
         */
        public JL_FileInfoItem(String name, int cluster_id, int isRegFile) {
            mFileName = name;
            mCusterIndex = cluster_id;
            mIsRegFile = isRegFile != 0;
        }

        void setFileName(String fileName) {
            mFileName = fileName;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getCusterIndex() {
            return mCusterIndex;
        }

        public boolean isRegFile() {
            return mIsRegFile;
        }


        @Override
        public String toString() {
            return "JL_FileInfoItem{" +
                    "mFileName='" + mFileName + '\'' +
                    ", mCusterIndex=" + mCusterIndex +
                    ", mIsRegFile=" + mIsRegFile +
                    ", isLove=" + isLove +
                    '}';
        }
    }

    /**
     * Path from the device root to the current entry. Element 0 is the ROOT item, and the last
     * element is the current directory or file. mStartIndex is the start position passed to the
     * native listing call.
     */
    public class JL_DevicePath {
        int mStartIndex;
        int mDeviceIndex;
        List<JL_FileInfoItem> mDirs;

        /**
         * The new ArrayList holds the same item objects, so renaming an item through a copy also
         * renames it in the source path.
         */
        JL_DevicePath(JL_DevicePath devicePath) {
            this.mDeviceIndex = devicePath.mDeviceIndex;
            this.mStartIndex = devicePath.mStartIndex;
            this.mDirs = new ArrayList<>(devicePath.mDirs);
        }

        /**
         * Keeps the caller's list itself, so append and back change that list.
         */
        JL_DevicePath(int mDeviceIndex, int mStartIndex, List<JL_FileInfoItem> dirs) {
            this.mDeviceIndex = mDeviceIndex;
            this.mStartIndex = mStartIndex;
            this.mDirs = dirs;
        }

        @Override
        public String toString() {
            return "JL_DevicePath{" +
                    "mDeviceIndex=" + mDeviceIndex +
                    ", mStartIndex=" + mStartIndex +
                    ", mDirs=" + mDirs +
                    '}';
        }

        /**
         * Returns null for an empty path rather than throwing.
         */
        public JL_FileInfoItem getFileItem() {
            return mDirs.size() == 0 ? null : mDirs.get(mDirs.size() - 1);
        }

        /**
         * Each name is followed by "/". For example, [ROOT, Music] gives "ROOT/Music/", and an
         * empty path gives "".
         */
        public String getPathString() {
            String rt = "";
            for (JL_FileInfoItem p : mDirs) {
                rt += p.getFileName();
                rt += "/";
            }
            return rt;
        }

        /**
         * An empty path counts as a regular file.
         */
        public boolean isRegFile() {
            return mDirs.size() > 0 ? mDirs.get(mDirs.size() - 1).isRegFile() : true;
        }

        public String getFileNameString() {
            return mDirs.size() > 0 ? mDirs.get(mDirs.size() - 1).getFileName() : "";
        }

        public int getCurrentPathLevel() {
            return mDirs.size();
        }

        /**
         * Throws IndexOutOfBoundsException on an empty path, because it reads index -1.
         */
        public int getCurrentDirIndex() {
            return this.mDirs.get(this.mDirs.size() - 1).getCusterIndex();
        }

        /**
         * A null or empty name is ignored. At level 1, only "ROOT" is accepted, so the root keeps
         * its name. At deeper levels, the last item is renamed whatever the name is.
         */
        public void setCurrentFileName(String fileName) {
            if (mDirs.size() > 0 && fileName != null && fileName.length() > 0) {
                if (mDirs.size() == 1) {
                    if (fileName.equals("ROOT")) {
                        mDirs.get(mDirs.size() - 1).setFileName(fileName);
                    }
                } else {
                    mDirs.get(mDirs.size() - 1).setFileName(fileName);
                }
            }

        }

        public JL_DevicePath copy() {
            return new JL_DevicePath(this);
        }

        /**
         * Always resets the start index to 1 and removes the last item only while more than one
         * remains. Going back from [ROOT] leaves [ROOT], so the root is never removed.
         */
        public void back() {
            this.mStartIndex = 1;
            if (1 < this.mDirs.size()) {
                this.mDirs.remove(this.mDirs.size() - 1);
            }
        }

        /**
         * Resets the start index to 1 so that listing the new directory begins from its first
         * entry.
         */
        public void append(JL_FileInfoItem dirItem) {
            this.mStartIndex = 1;
            this.mDirs.add(dirItem);
        }

        public void setStartIndex(int idx) {
            this.mStartIndex = idx;
        }

        public int getLevel() {
            return this.mDirs.size();
        }
    }

    /**
     * -1 means not set. isDeviceMusicMode and the file-play methods test for it.
     */
    private byte mModeIndex = -1;
    private byte mDeviceMusicDeviceIndex = -1;


    JL_BluetoothRcspDeviceMusic(final Context appContext) {
        super(appContext);
        jniModuleInitialize();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }


    /**
     * Builds a fresh one-item path: ROOT with cluster 0, not a regular file, start index 1.
     */
    public JL_DevicePath getDeviceRootPath(int deviceIndex) {
        JL_FileInfoItem rootFileItem = new JL_FileInfoItem("ROOT", 0, 0);
        List<JL_FileInfoItem> files = new ArrayList<>();
        files.add(rootFileItem);
        JL_DevicePath devicePath = new JL_DevicePath(deviceIndex, 1, files);
        return devicePath;
    }

    /**
     * Always returns 0. Nothing is sent to the device.
     */
    public int setDeviceMusicModeIndex(byte modeIndex) {
        mModeIndex = modeIndex;
        return 0;
    }

    @Override
    public byte getDeviceMusicModeIndex() {
        return mModeIndex;
    }

    public byte getDeviceMusicDeviceIndex() {
        return mDeviceMusicDeviceIndex;
    }

    /**
     * True only when the current device mode from the superclass equals the stored mode index and
     * that index has been set.
     */
    public boolean isDeviceMusicMode() {
        return this.getCurrentDeviceMode() == this.getDeviceMusicModeIndex() && this.getDeviceMusicModeIndex() != -1;
    }

    /**
     * Changed only by onDeviceCommand, and read together with isDeviceMusicMode.
     */
    private boolean play;

    public boolean isDeviceMusicPlay() {
        return this.isDeviceMusicMode() && play;
    }

    /**
     * Reads featureCode[1] as the mode, [2] as the op and [3] as the value, and does so only when
     * there are at least 4 bytes. It forwards to the superclass in every case.
     */
    @Override
    int onDeviceCommand(byte[] featureCode, byte[] cmdValues) {
        if (featureCode[1] == this.getDeviceMusicModeIndex()) {
            if (featureCode.length > 3) {
                int ops = featureCode[2] & 0xFF;
                switch (ops) {
                    case JL_MUSIC_COMMAND_PLAY_CONTROL:
                        // A value of 0 matches JL_MUSIC_COMMAND_PLAY and sets play to true. Any
                        // other value, including PAUSE (1), sets it to false.
                        int value = featureCode[3] & 0xFF;
                        play = value == 0;
                        break;
                }
            }
        }
        return super.onDeviceCommand(featureCode, cmdValues);
    }

    @Override
    public void setDeviceMusicDeviceIndex(byte deviceMusicDevice) {
        this.mDeviceMusicDeviceIndex = deviceMusicDevice;
    }

    /**
     * A 4-byte payload gives an empty list without calling native code. Any other length is
     * decoded natively, and the result is copied into a new ArrayList.
     */
    public List<JL_FileInfoItem> getFileItems(byte[] values) {
        List<JL_FileInfoItem> items;
        if (4 == values.length) {
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>(this.getFileInfoItems(values));
        }
        return items;
    }

    public JL_DevicePath copy(JL_DevicePath devicePath) {
        return new JL_DevicePath(devicePath);
    }

    /**
     * Returns 12 when mRcspState is false and 102 when the mode index is unset. Otherwise it
     * returns 0 once the work is queued, and the result arrives later through the callback.
     */
    @Deprecated
    public int getDirFiles(final JL_DevicePath path, final int count, final boolean hasCache, final JL_BluetoothRcspRespond callback) {
        if (!mRcspState) {
            return 12;
        }

        if (-1 == this.mModeIndex) {
            return 102;
        }
        this.mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // The path is read when the runnable runs, not when it is posted, so changes made
                // to it in between are sent. Clusters go root first; for example, [ROOT(0),
                // dir(17)] gives {0, 17}.
                int depth = path.mDirs.size();
                int[] array = new int[depth];
                for (int i = 0; i < depth; i++) {
                    array[i] = path.mDirs.get(i).mCusterIndex;
                }
                // hasCache becomes 1 or 0. A nonzero native result is reported as
                // callback.onRespond(1, 0) when a callback is given.
                if (0 != sendGetDirInfoCommand(callback, mModeIndex, path.mStartIndex, count, hasCache ? 1 : 0, array)) {
                    if (null != callback) {
                        callback.onRespond(1, 0);
                    }

                }

            }
        });
        return 0;
    }

    public int deviceMusicPlayFile(final JL_DevicePath path, final JL_BluetoothRcspRespond callback) {
        if (!mRcspState) {
            return 12;
        }

        if (-1 == this.mModeIndex) {
            return 102;
        }


        // Only the last item's cluster is sent, captured now on the calling thread. An empty path
        // throws here before anything is queued.
        final int clusters[] = new int[1];
        clusters[0] = path.mDirs.get(path.mDirs.size() - 1).mCusterIndex;

        this.mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback, mModeIndex, clusters);

            }
        });
        return 0;
    }

    /**
     * The caller's array is read later on the worker thread, so changing it before the runnable
     * runs changes what is sent.
     */
    public int deviceMusicPlayFile(final int[] fileIndex, final JL_BluetoothRcspRespond callback) {
        if (!mRcspState) {
            return 12;
        }

        if (-1 == this.mModeIndex) {
            return 102;
        }

        this.mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                sendPlayMusicFileRequest(callback, mModeIndex, fileIndex);

            }
        });
        return 0;
    }

    /**
     * The send methods below do not check mRcspState or the mode index. An unset index goes out as
     * the byte -1, and the return value is whatever sendCommandToDevice returns.
     */
    public int deviceMusicSetPrevDevice(JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL,
                JL_MUSIC_COMMAND_DEVICE_PREV
        };

        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }

    public int deviceMusicSetNextDevice(JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL,
                JL_MUSIC_COMMAND_DEVICE_NEXT
        };

        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }

    /**
     * deviceIndex is truncated to a byte. For example, JL_MUSIC_DEVICE_USB (2) becomes 0x02, and
     * 258 would also become 0x02.
     */
    public int deviceMusicSetDevice(int deviceIndex, JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_DEVICE_CONTROL,
                JL_MUSIC_COMMAND_DEVICE_SET,
                (byte) deviceIndex
        };

        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }


    /**
     * playMode is truncated to a byte; the JL_PLAY_MODE_* values all fit.
     */
    public int deviceMusicSetPlayMode(int playMode, JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_MODE,
                (byte) playMode
        };

        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }

    /**
     * Same request as deviceMusicSetPlayMode(JL_SET_NEXT_PLAY_MODE, respond), with 0xFF as the
     * argument.
     */
    public int deviceMusicSetNextPlayMode(JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_MODE,
                (byte) JL_SET_NEXT_PLAY_MODE
        };

        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }

    public int deviceMusicPlay(JL_BluetoothRcspRespond respond) {

        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL,
                JL_MUSIC_COMMAND_PLAY
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;

    }

    public int deviceMusicPause(JL_BluetoothRcspRespond respond) {

        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL,
                JL_MUSIC_COMMAND_PAUSE
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;

    }

    /**
     * Previous and next track use the FILE_CONTROL op, while play, pause and seek use
     * PLAY_CONTROL.
     */
    public int deviceMusicPlayPrev(JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_FILE_CONTROL,
                JL_MUSIC_COMMAND_FILE_PREV
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }

    public int deviceMusicPlayNext(JL_BluetoothRcspRespond respond) {
        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_FILE_CONTROL,
                JL_MUSIC_COMMAND_FILE_NEXT
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;
    }


    /**
     * Uses PLAY_CONTROL with argument FORWARD (0x02).
     */
    public int deviceMusicPlayForward(JL_BluetoothRcspRespond respond) {

        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL,
                JL_MUSIC_COMMAND_FORWARD
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;

    }

    public int deviceMusicPlayBackward(JL_BluetoothRcspRespond respond) {

        byte[] reqValues = new byte[]{
                JL_MUSIC_COMMAND_DATA_ASK,
                this.getDeviceMusicModeIndex(),
                JL_MUSIC_COMMAND_PLAY_CONTROL,
                JL_MUSIC_COMMAND_BACKWARD
        };


        int ret = this.sendCommandToDevice(reqValues, respond);
        return ret;

    }

    private native int jniModuleInitialize();

    private native void jniModuleFinalize();

    private native List<JL_FileInfoItem> getFileInfoItems(byte[] values);

    private native int sendGetDirInfoCommand(Object callback, int modeIndex, int fileIndex, int count, int bCache, int[] path);

    private native int sendPlayMusicFileRequest(Object callback, int modeIndex, int[] path);

    /**
     * Type 1 decodes as GBK and type 0 as UTF-16LE. Any other type gives the fixed text "unicode
     * name" without decoding. A decoding exception, such as an unsupported charset, gives "unknown
     * name".
     */
    String getJavaString(byte[] gbkString, int type) {
        String rt;

        try {
            if (1 == type) {
                rt = new String(gbkString, "gbk");
            } else if (0 == type) {
                rt = new String(gbkString, "utf-16le");
            } else {
                rt = "unicode name";
            }
        } catch (Exception e) {
            rt = "unknown name";
        }

        return rt;
    }

    /**
     * Copies the name's characters into a new String before building the item. A null fn throws
     * NullPointerException.
     */
    Object createFileInfoItem(String fn, int cluster_index, int isRegFile) {
        String name = String.copyValueOf(fn.toCharArray());
        JL_FileInfoItem item = new JL_FileInfoItem(name, cluster_index, isRegFile);
        return item;
    }

}
