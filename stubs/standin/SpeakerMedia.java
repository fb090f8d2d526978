package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the lamp speaker's player and light, part of LampSpeaker. It holds an SD card
 * (device 0) and a USB disk (device 2) that come online when inserted, a small folder tree on
 * each, the playback state it reports as attributes, and its light's state. Commands and replies
 * are in RcspWire's format; a directory reply is the directory's own entry and then its entries
 * from the start asked, each as: regular file (1), cluster (4), name type (1: 0 UTF-16LE),
 * name length (1), name; past the end only the directory's own entry comes back, and a directory
 * it does not hold is refused (1).
 */
public final class SpeakerMedia {
    /** One file or folder: cluster, name, parent cluster (-1 for the root), regular file. */
    static final class Entry {
        final int cluster;
        final String name;
        final int parent;
        final boolean file;

        Entry(int cluster, String name, int parent, boolean file) {
            this.cluster = cluster;
            this.name = name;
            this.parent = parent;
            this.file = file;
        }
    }

    private final List<List<Entry>> devices = new ArrayList<>();
    private int online;
    private int current = -1;

    // playback
    private int playDevice = -1;
    private Entry playing;
    private boolean paused = true;
    private int playMode = 1;
    private int seconds;

    // light
    private int lightMode;
    private int brightness = 255;
    private int white;
    private int red;
    private int green;
    private int blue;
    private int effect;
    private int scene = -1;
    private int sceneSteps;

    SpeakerMedia() {
        for (int i = 0; i < 8; i++) {
            devices.add(new ArrayList<Entry>());
        }
        List<Entry> usb = devices.get(2);
        usb.add(new Entry(0, "ROOT", -1, false));
        usb.add(new Entry(10, "Pop", 0, false));
        usb.add(new Entry(11, "Sunny Day.mp3", 10, true));
        usb.add(new Entry(12, "Night Drive.mp3", 10, true));
        usb.add(new Entry(20, "Jazz", 0, false));
        usb.add(new Entry(21, "Blue Note.mp3", 20, true));
        usb.add(new Entry(30, "Intro.mp3", 0, true));
        List<Entry> sd = devices.get(0);
        sd.add(new Entry(0, "ROOT", -1, false));
        sd.add(new Entry(40, "Rain.mp3", 0, true));
        sd.add(new Entry(50, "Podcasts", 0, false));
        sd.add(new Entry(51, "Episode 1.mp3", 50, true));
    }

    synchronized int getOnline() {
        return online;
    }

    /** The playing file's name, or null, and whether it is paused. */
    public synchronized String playingName() {
        return playing == null ? null : playing.name;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized int getPlayMode() {
        return playMode;
    }

    /** mode, brightness, white, red, green, blue, blink effect, scene, and the scene's channels. */
    public synchronized int[] light() {
        return new int[]{lightMode, brightness, white, red, green, blue, effect, scene, sceneSteps};
    }

    /** A storage device comes online (or goes); the device command that reports it. */
    synchronized byte[] setOnline(int device, boolean on) {
        online = on ? online | (1 << device) : online & ~(1 << device);
        return new byte[]{(byte) 0x98, 0, 1, (byte) (on ? 1 : 0), (byte) device};
    }

    private List<Entry> children(int device, int cluster) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : devices.get(device)) {
            if (e.parent == cluster) {
                list.add(e);
            }
        }
        return list;
    }

    private Entry find(int device, int cluster) {
        for (Entry e : devices.get(device)) {
            if (e.cluster == cluster) {
                return e;
            }
        }
        return null;
    }

    private List<Entry> files(int device) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : devices.get(device)) {
            if (e.file) {
                list.add(e);
            }
        }
        return list;
    }

    /** {status}, reply data, and optionally a device command to push; null if not a media command. */
    synchronized byte[][] handle(byte[] command, byte[] data) {
        int op = command[0] & 0xFF;
        if (op == 0x98 && command.length > 2) {
            if (command[2] == 4) {
                return new byte[][]{{0}, LampSpeaker.frame("ADEV", new byte[]{(byte) online})};
            } else if (command[2] == 5 && command.length > 3) {
                if ((online >> command[3] & 1) == 0) {
                    return new byte[][]{{1}, null};
                }
                current = command[3];
                return new byte[][]{{0}, null};
            } else if (command[2] == 0 && command.length >= 10) {
                return play(command[9], ((command[3] & 0xFF) << 24) | ((command[4] & 0xFF) << 16) | ((command[5] & 0xFF) << 8) | (command[6] & 0xFF));
            }
        } else if (op == 0xB0 && command.length >= 10) {
            return play(command[9], ((command[3] & 0xFF) << 24) | ((command[4] & 0xFF) << 16) | ((command[5] & 0xFF) << 8) | (command[6] & 0xFF));
        } else if (op == 0x01 && command.length > 2) {
            return music(command, data);
        } else if (op == 0x89 && command.length > 2) {
            return light(command, data);
        }
        return null;
    }

    private byte[][] play(int device, int cluster) {
        Entry e = device >= 0 && device < 8 && (online >> device & 1) == 1 ? find(device, cluster) : null;
        if (e == null || !e.file) {
            return new byte[][]{{1}, null};
        }
        playDevice = device;
        playing = e;
        paused = false;
        seconds = 0;
        return new byte[][]{{0}, null};
    }

    private byte[][] music(byte[] command, byte[] data) {
        int mode = command[1];
        int op = command[2] & 0xFF;
        int arg = command.length > 3 ? command[3] & 0xFF : 0;
        switch (op) {
            case 0xFE: {
                byte[] directory = directory(data);
                return new byte[][]{{(byte) (directory == null ? 1 : 0)}, directory};
            }
            case 0xFD: {
                int cluster = data.length >= 4 ? ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : -1;
                byte[][] answer = play(current, cluster);
                return answer[0][0] == 0 ? withPlayState(mode) : answer;
            }
            case 0x03:
                if (playing == null) {
                    return new byte[][]{{1}, null};
                }
                if (arg == 0 || arg == 1) {
                    paused = arg == 1;
                } else {
                    // The position changes only by these 10-second steps and never while playing,
                    // unlike a real player, whose position advances as it plays.
                    seconds = Math.max(0, seconds + (arg == 2 ? 10 : -10));
                }
                return withPlayState(mode);
            case 0x02: {
                List<Entry> files = files(playDevice < 0 ? current : playDevice);
                if (files.isEmpty()) {
                    return new byte[][]{{1}, null};
                }
                int at = Math.max(0, files.indexOf(playing));
                at = (at + (arg == 0 ? files.size() - 1 : 1)) % files.size();
                playing = files.get(at);
                playDevice = playDevice < 0 ? current : playDevice;
                paused = false;
                seconds = 0;
                return withPlayState(mode);
            }
            case 0x07:
                playMode = arg == 255 ? (playMode == 16 ? 1 : playMode << 1) : arg;
                return new byte[][]{{0}, null};
            case 0x06: {
                int next = arg == 2 && command.length > 4 ? command[4] : step(arg == 1 ? 1 : -1);
                if (next < 0 || (online >> next & 1) == 0) {
                    return new byte[][]{{1}, null};
                }
                current = next;
                return new byte[][]{{0}, null};
            }
            default:
                return new byte[][]{{1}, null};
        }
    }

    private int step(int by) {
        for (int i = 1; i <= 8; i++) {
            int d = ((current < 0 ? 0 : current) + by * i + 8) % 8;
            if ((online >> d & 1) == 1) {
                return d;
            }
        }
        return -1;
    }

    /** The reply, and the play state pushed after it: data push, mode, play control, 0 playing or 1 paused. */
    private byte[][] withPlayState(int mode) {
        return new byte[][]{{0}, null, {0, (byte) mode, 0x03, (byte) (paused ? 1 : 0)}};
    }

    /** start(2), count(2), cache(1), depth(1), then each cluster of the path from the root (4). */
    private byte[] directory(byte[] data) {
        int start = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int count = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int depth = data[5] & 0xFF;
        int at = 6 + 4 * (depth - 1);
        int cluster = ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Entry dir = current < 0 ? null : find(current, cluster);
        if (dir == null) {
            return null;
        }
        List<Entry> children = children(current, cluster);
        entry(out, dir);
        for (int i = start - 1; start >= 1 && i < children.size() && i < start - 1 + count; i++) {
            entry(out, children.get(i));
        }
        return out.toByteArray();
    }

    private static void entry(ByteArrayOutputStream out, Entry e) {
        byte[] name = e.name.getBytes(StandardCharsets.UTF_16LE);
        out.write(e.file ? 1 : 0);
        out.write(RcspWire.int4(e.cluster), 0, 4);
        out.write(0);
        out.write(name.length);
        out.write(name, 0, name.length);
    }

    /** Light command: 0x89, mode index, light mode (0 off, 1 white, 2 colour, 3 blink, 4 scene). */
    private byte[][] light(byte[] command, byte[] data) {
        int mode = command[2];
        if (mode == 4) {
            scene = command.length > 3 ? command[3] : 0;
            sceneSteps = 0;
            for (int i = 0; i + 1 < data.length; i += 2 + 4 * (data[i + 1] & 0xFF)) {
                sceneSteps++;
            }
            lightMode = 4;
            return new byte[][]{{0}, null};
        }
        lightMode = mode;
        for (int i = 0; i + 6 <= data.length; ) {
            String code = new String(data, i, 4);
            int len = ((data[i + 4] & 0xFF) << 8) | (data[i + 5] & 0xFF);
            int value = len >= 4 ? ((data[i + 6] & 0xFF) << 24) | ((data[i + 7] & 0xFF) << 16) | ((data[i + 8] & 0xFF) << 8) | (data[i + 9] & 0xFF) : 0;
            switch (code) {
                case "LBRI": brightness = value; break;
                case "LWHI": white = value; break;
                case "LRED": red = value; break;
                case "LGRR": green = value; break;
                case "LBLU": blue = value; break;
                case "LEFF": effect = value; break;
                default: break;
            }
            i += 6 + len;
        }
        return new byte[][]{{0}, null};
    }

    /** The player's and the light's state as attributes. */
    synchronized void attributes(ByteArrayOutputStream out) {
        if (playing != null) {
            List<Entry> files = files(playDevice);
            RcspWire.putAttr(out, "CDEV", RcspWire.int4(playDevice));
            RcspWire.putAttr(out, "CLUS", RcspWire.int4(playing.cluster));
            RcspWire.putAttr(out, "CURF", RcspWire.int4(files.indexOf(playing) + 1));
            RcspWire.putAttr(out, "TOTF", RcspWire.int4(files.size()));
            RcspWire.putAttr(out, "FILN", playing.name.getBytes());
            RcspWire.putAttr(out, "CURT", RcspWire.int4(seconds));
            RcspWire.putAttr(out, "SATT", RcspWire.int4(0));
            RcspWire.putAttr(out, "TOTT", RcspWire.int4(180));
        }
        RcspWire.putAttr(out, "PLMD", RcspWire.int4(playMode));
        RcspWire.putAttr(out, "PLCU", RcspWire.int4(paused ? 1 : 0));
        RcspWire.putAttr(out, "LMOD", RcspWire.int4(lightMode));
        RcspWire.putAttr(out, "LBRI", RcspWire.int4(brightness));
        RcspWire.putAttr(out, "LEFF", RcspWire.int4(effect));
        RcspWire.putAttr(out, "LRED", RcspWire.int4(red));
        RcspWire.putAttr(out, "LGRR", RcspWire.int4(green));
        RcspWire.putAttr(out, "LBLU", RcspWire.int4(blue));
    }
}
