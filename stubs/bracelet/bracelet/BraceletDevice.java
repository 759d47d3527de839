package bracelet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * One stand-in bracelet (the real temperature bracelets are a device that can't be had here): its
 * MAC, current reading, clock, stored history and measuring cycle, its advertisement, and its side
 * of the command frames: 0xA5, command, payload length, payload, sum of the bytes before (8 bits).
 * Readings are whole and tenth bytes, dates year-2000, month 1-12, day, hour, minute, second.
 * The clock runs on the JVM's real time; a measure command stores its reading in the history, and
 * the history is dropped once sent in full (each record goes out once). BraceletStandIn puts it on
 * Robolectric's Bluetooth shadows.
 */
public class BraceletDevice {

    /** One stored measurement: the value and the bracelet's clock (ms) when it was taken. */
    public static class Record {
        public final float value;
        public final long time;

        Record(float value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    public final String mac;
    /** What the bracelet measures now; it advertises it and answers a measure command with it. */
    public float reading;
    public final List<Record> history = new ArrayList<>();
    /** Every frame written to the bracelet, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** A failure switch for tests: the number of coming notification enables the bracelet refuses. */
    public int refuseNotify;
    /** The measuring cycle: week days 1 Monday .. 7 Sunday, begin H:M, end H:M, interval. */
    public final List<Integer> weekDays = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
    public int beginH = 0, beginM = 0, endH = 24, endM = 0, interval = 30;
    /** Bracelet clock minus the phone's; it powers on reading 2010-01-01 08:00:00 until set. */
    private long offset;

    public BraceletDevice(String mac, float reading) {
        this.mac = mac;
        this.reading = reading;
        Calendar c = Calendar.getInstance();
        c.set(2010, Calendar.JANUARY, 1, 8, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        offset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    public long clockMillis() {
        return System.currentTimeMillis() + offset;
    }

    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clockMillis());
        return c;
    }

    /** Stores a measurement taken minutesAgo minutes ago by the bracelet's clock. */
    public BraceletDevice record(float value, int minutesAgo) {
        history.add(new Record(value, clockMillis() - minutesAgo * 60000L));
        return this;
    }

    /** The cycle as the app's TemperatureCycle.toString writes it, e.g. "[1, 2] 8:5-24:0 30". */
    public String cycle() {
        return String.format("%s %d:%d-%d:%d %d", weekDays, beginH, beginM, endH, endM, interval);
    }

    /** Flags 0x06, tx power 0, manufacturer data "TJD", MAC, reading (bytes 9-10), date (11-16). */
    public byte[] advertisement() {
        int[] head = {2, 0x01, 0x06, 2, 0x0a, 0x00, 18, 0xff, 'T', 'J', 'D'};
        int[] macBytes = new int[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            macBytes[i] = Integer.parseInt(parts[i], 16);
        }
        return bytes(join(head, macBytes, value(reading), date(clockMillis())));
    }

    /** The answer frames to one written frame, in the order the bracelet sends them. */
    public List<byte[]> answer(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame == null) {
            return out;
        }
        received.add(frame.clone());
        if (frame.length < 4 || (frame[0] & 0xff) != 0xA5 || frame.length != (frame[2] & 0xff) + 4
                || frame[frame.length - 1] != sum(frame, frame.length - 1)) {
            return out;
        }
        int length = frame[2] & 0xff;
        switch (frame[1]) {
            case 1:
                out.add(frame(1, 1));
                record(reading, 0);
                Record r = history.get(history.size() - 1);
                out.add(frame(2, join(value(r.value), date(r.time))));
                break;
            case 3:
                int total = history.size();
                if (total == 0) {
                    out.add(frame(3, new int[12]));
                }
                for (int i = 1; i <= total; i++) {
                    Record h = history.get(i - 1);
                    out.add(frame(3, join(new int[]{i >> 8, i & 0xff, total >> 8, total & 0xff},
                            value(h.value), date(h.time))));
                }
                history.clear();
                break;
            case 4:
                if (length == 6) {
                    Calendar c = Calendar.getInstance();
                    c.set(2000 + u(frame, 3), u(frame, 4) - 1, u(frame, 5), u(frame, 6), u(frame, 7), u(frame, 8));
                    c.set(Calendar.MILLISECOND, 0);
                    offset = c.getTimeInMillis() - System.currentTimeMillis();
                }
                out.add(frame(4, length == 6 ? 1 : 0));
                break;
            case 5:
                out.add(frame(5, date(clockMillis())));
                break;
            case 6:
                if (length == 6) {
                    weekDays.clear();
                    for (int d = 1; d <= 7; d++) {
                        if ((u(frame, 3) & 1 << (d - 1)) != 0) {
                            weekDays.add(d);
                        }
                    }
                    beginH = u(frame, 4);
                    beginM = u(frame, 5);
                    endH = u(frame, 6);
                    endM = u(frame, 7);
                    interval = u(frame, 8);
                }
                out.add(frame(6, length == 6 ? 1 : 0));
                break;
            case 7:
                int days = 0;
                for (int d : weekDays) {
                    days |= 1 << (d - 1);
                }
                out.add(frame(7, days, beginH, beginM, endH, endM, interval));
                break;
            default:
                break;
        }
        return out;
    }

    private static int u(byte[] frame, int i) {
        return frame[i] & 0xff;
    }

    private static byte sum(byte[] b, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += b[i];
        }
        return (byte) s;
    }

    private static byte[] frame(int command, int... payload) {
        byte[] f = bytes(join(new int[]{0xA5, command, payload.length}, payload, new int[1]));
        f[f.length - 1] = sum(f, f.length - 1);
        return f;
    }

    private static int[] value(float v) {
        int whole = (int) v;
        int tenth = Math.round((v - whole) * 10);
        return tenth == 10 ? new int[]{whole + 1, 0} : new int[]{whole, tenth};
    }

    private static int[] date(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    private static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts) {
            n += p.length;
        }
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    private static byte[] bytes(int[] ints) {
        byte[] b = new byte[ints.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ints[i];
        }
        return b;
    }
}
