package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the lamp side of the lamp speaker, behind its BLE UART and its SPP socket. It checks
 * each 55 AA frame as SmartBT.checkBytes does, keeps the last setting of each command (power,
 * mode, brightness, colour, flash, motor, rhythm, colour temperature, timers, sleep, name) and
 * answers in the same frame layout, including the media it holds on its USB disk and SD card.
 */
public final class LampUart {
    /** Folders of the USB disk and of the SD card: name, then its files. */
    static final String[][] USB_DISK = {{"Pop", "Sunny Day.mp3", "Night Drive.mp3"}, {"Jazz", "Blue Note.mp3"}};
    static final String[][] SD_CARD = {{"Rock", "Thunder.mp3"}, {"Folk", "River.mp3"}, {"Radio", "News.mp3", "Talk.mp3"}};
    /** Files of each category: movie, music, photo, ebook. */
    static final String[][] CATEGORIES = {
            {"Lamp Movie.mp4", "Ocean.mp4"},
            {"Sunny Day.mp3", "Night Drive.mp3", "Blue Note.mp3"},
            {"Beach.jpg", "Garden.jpg"},
            {"Manual.txt"}};

    private final Map<Integer, byte[]> settings = new HashMap<>();
    private int source;
    private String[][] folders = USB_DISK;
    private int playFolder = 1;
    private int playFile = 1;
    private int playStatus = 1;
    private int repeatMode;
    private int category = 1;
    private int categoryItem;
    private String name = LampSpeaker.NAME;

    /** The last arguments of a setting command, or null if it never came. */
    public synchronized byte[] setting(int command) {
        byte[] args = settings.get(command);
        return args == null ? null : args.clone();
    }

    public synchronized String getName() {
        return name;
    }

    /** The playing file: folder and number in it, then 0 playing or 1 paused, and the repeat mode. */
    public synchronized int[] playing() {
        return new int[]{playFolder, playFile, playStatus, repeatMode};
    }

    /** The chosen category and the number of the item played in it (0 for none). */
    public synchronized int[] categoryPlaying() {
        return new int[]{category, categoryItem};
    }

    /** The motor speed set at the lamp itself, and the frame that reports it. */
    synchronized byte[] motorSpeedChanged(int speed) {
        settings.put(0x0843, new byte[]{(byte) speed});
        return frame(0x0843, (byte) speed);
    }

    /**
     * Another disk in the chosen source: play starts over at its first file, and the frame that
     * reports the source ready to list.
     */
    synchronized byte[] diskIn(String[][] disk) {
        folders = disk;
        playFolder = 1;
        playFile = 1;
        return frame(0x0336, (byte) 1, (byte) source);
    }

    /** A frame as SmartBT.commandsendBytes builds it. */
    static byte[] frame(int command, byte... args) {
        byte[] f = new byte[args.length + 6];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) args.length;
        f[3] = (byte) (command >> 8);
        f[4] = (byte) command;
        System.arraycopy(args, 0, f, 5, args.length);
        int sum = 0;
        for (int i = 2; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) (256 - sum);
        return f;
    }

    static boolean valid(byte[] f) {
        if (f.length < 6 || f[0] != 0x55 || f[1] != (byte) 0xAA || (f[2] & 0xFF) != f.length - 6) {
            return false;
        }
        int sum = 0;
        for (int i = 2; i < f.length; i++) {
            sum += f[i];
        }
        return (sum & 0xFF) == 0;
    }

    /** The frames the lamp sends for one frame from the app. */
    synchronized void handle(byte[] f, List<byte[]> out) {
        if (!valid(f)) {
            return;
        }
        int command = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
        byte[] args = Arrays.copyOfRange(f, 5, f.length - 1);
        int arg = args.length > 0 ? args[0] & 0xFF : 0;
        switch (command) {
            case 0x0B03:
                name = new String(args, StandardCharsets.UTF_16BE);
                break;
            case 0x0843:
                byte[] before = settings.get(command);
                if (before == null || before[0] != args[0]) {
                    out.add(frame(0x0843, args[0]));
                }
                break;
            case 0x0535:
                byte[] sleep = settings.get(0x0534);
                out.add(frame(0x0535, sleep == null ? 0 : sleep[0]));
                return;
            case 0x0B06:
                source = arg;
                folders = source == 1 ? SD_CARD : USB_DISK;
                playFolder = 1;
                playFile = 1;
                out.add(frame(0x0B06, (byte) source));
                out.add(frame(0x0336, (byte) 0, (byte) source));
                return;
            case 0x0203:
                folderInfo(args[args.length - 1], out);
                return;
            case 0x0204:
                fileInfo(0x0204, args[1] & 0xFF, ((args[2] & 0xFF) << 8) | (args[3] & 0xFF), out);
                return;
            case 0x0202:
                out.add(frame(0x0202, (byte) 0, (byte) songs()));
                return;
            case 0x0335:
                songInfo(((args[0] & 0xFF) << 8) | (args[1] & 0xFF), out);
                return;
            case 0x0320:
                out.add(status());
                return;
            case 0x030D:
                playFolder = ((args[0] & 0xFF) << 8) | (args[1] & 0xFF);
                playFile = ((args[2] & 0xFF) << 8) | (args[3] & 0xFF);
                playStatus = 0;
                out.add(status());
                return;
            case 0x0301:
            case 0x0302:
                playStatus = command == 0x0301 ? 0 : 1;
                out.add(status());
                return;
            case 0x0304:
            case 0x0305:
                step(command == 0x0304 ? 1 : -1);
                out.add(status());
                return;
            case 0x0322:
                // Set as 0 cycle, 1 repeat one, 2 random; the status counts 0 cycle, 2 repeat one, 3 random.
                repeatMode = arg == 0 ? 0 : arg + 1;
                return;
            case 0x0D0D:
                category = arg;
                out.add(frame(0x0D03 + 3 * category, (byte) 0, (byte) CATEGORIES[category].length));
                return;
            case 0x0D06:
                out.add(frame(0x0D06, (byte) 0, (byte) CATEGORIES[1].length));
                return;
            case 0x0D02:
            case 0x0D05:
            case 0x0D08:
            case 0x0D0B:
                categoryItem(command, (command - 0x0D02) / 3, ((args[0] & 0xFF) << 8) | (args[1] & 0xFF), out);
                return;
            case 0x0D01:
            case 0x0D04:
            case 0x0D07:
            case 0x0D0A:
                category = (command - 0x0D01) / 3;
                categoryItem = ((args[2] & 0xFF) << 8) | (args[3] & 0xFF);
                return;
            default:
                break;
        }
        settings.put(command, args);
    }

    private int songs() {
        int n = 0;
        for (String[] folder : folders) {
            n += folder.length - 1;
        }
        return n;
    }

    private void step(int by) {
        int index = globalIndex(playFolder, playFile) + by;
        index = (index - 1 + songs()) % songs() + 1;
        for (int folder = 1; folder <= folders.length; folder++) {
            if (index <= folders[folder - 1].length - 1) {
                playFolder = folder;
                playFile = index;
                return;
            }
            index -= folders[folder - 1].length - 1;
        }
    }

    private int globalIndex(int folder, int file) {
        int index = file;
        for (int i = 1; i < folder && i <= folders.length; i++) {
            index += folders[i - 1].length - 1;
        }
        return index;
    }

    private byte[] status() {
        byte[] args = new byte[15];
        args[1] = (byte) playStatus;
        args[2] = (byte) repeatMode;
        args[11] = (byte) (playFolder >> 8);
        args[12] = (byte) playFolder;
        args[13] = (byte) (playFile >> 8);
        args[14] = (byte) playFile;
        return frame(0x0320, args);
    }

    private void folderInfo(int folder, List<byte[]> out) {
        if (folder < 1 || folder > folders.length) {
            out.add(frame(0x0203, (byte) 0x7F));
            return;
        }
        int files = folders[folder - 1].length - 1;
        out.add(frame(0x0203, (byte) 0, (byte) folder, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) files));
    }

    private void fileInfo(int command, int folder, int file, List<byte[]> out) {
        if (folder < 1 || folder > folders.length || file < 1 || file >= folders[folder - 1].length) {
            out.add(frame(command, (byte) 0x7F));
            return;
        }
        out.add(info(command, globalIndex(folder, file), folder, file, folders[folder - 1][file]));
    }

    private void songInfo(int index, List<byte[]> out) {
        for (int folder = 1; folder <= folders.length; folder++) {
            if (index >= 1 && index <= folders[folder - 1].length - 1) {
                out.add(info(0x0335, globalIndex(folder, index), folder, index, folders[folder - 1][index]));
                return;
            }
            index -= folders[folder - 1].length - 1;
        }
        out.add(frame(0x0335, (byte) 0x7F));
    }

    private static void categoryItem(int command, int category, int item, List<byte[]> out) {
        if (item < 1 || item > CATEGORIES[category].length) {
            out.add(frame(command, (byte) 0x7F));
            return;
        }
        out.add(info(command, item, 1, item, CATEGORIES[category][item - 1]));
    }

    /**
     * A file's info: global index, folder, number in folder, an 11-byte short name, the length
     * of the UTF-16LE name, and the name.
     */
    private static byte[] info(int command, int index, int folder, int file, String fileName) {
        byte[] longName = fileName.getBytes(StandardCharsets.UTF_16LE);
        ByteArrayOutputStream args = new ByteArrayOutputStream();
        args.write(index >> 8);
        args.write(index);
        args.write(folder >> 8);
        args.write(folder);
        args.write(file >> 8);
        args.write(file);
        byte[] shortName = Arrays.copyOf(fileName.toUpperCase().replaceAll("[^A-Z0-9]", "").getBytes(StandardCharsets.US_ASCII), 11);
        args.write(shortName, 0, 11);
        args.write(longName.length);
        args.write(longName, 0, longName.length);
        return frame(command, args.toByteArray());
    }
}
