package cn.pelvalor.bracelet.protocol;

import cn.pelvalor.bracelet.data.Temperature;
import cn.pelvalor.bracelet.data.TemperatureCycle;

import java.util.Calendar;

/**
 * The bracelet's frame format: 0xA5, command, payload length, payload, check (sum of all the
 * bytes before it, low 8 bits). A reading is whole and fraction bytes, a date is year-2000, month
 * 1-12, day, hour, minute, second. Payloads (requests from the phone, answers from the bracelet):
 * 1 measure: none / ack: ok (1 or 0); 2 reading: reading, date;
 * 3 history: none / record: index (2 bytes), total (2 bytes), reading, date, index == total ends;
 * 4 set time: date / ack: ok; 5 get time: none / device time: date;
 * 6 set cycle: cycle / ack: ok; 7 get cycle: none / cycle: cycle.
 * A cycle is week days (bit d-1 for day d, 1 Monday .. 7 Sunday), begin H, M, end H, M, interval.
 */
public class Protocol {

    public static final int HEADER = 0xA5;

    private static byte[] packet(int command, int... payload) {
        // Header, command, length and check add 4 bytes; set time's 6 payload bytes make a 10-byte
        // frame.
        byte[] data = new byte[payload.length + 4];
        data[0] = (byte) HEADER;
        data[1] = (byte) command;
        // One length byte, so a payload must stay under 256 bytes; the packets here carry at most
        // 6.
        data[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            // Each payload int is cut to its low 8 bits.
            data[3 + i] = (byte) payload[i];
        }
        // The check covers header, command, length and payload; packet(1) is A5 01 00 A6.
        data[data.length - 1] = sum(data, data.length - 1);
        return data;
    }

    private static byte sum(byte[] data, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += data[i] & 0xff;
        }
        // Only the low 8 bits of the sum are kept.
        return (byte) s;
    }

    private static int get(byte[] data, int i) {
        // Payload byte i as 0-255; frame index 3 + i skips header, command and length.
        return data[3 + i] & 0xff;
    }

    public static byte[] packetTemperature() {
        return packet(1);
    }

    public static byte[] packetHistory() {
        return packet(3);
    }

    /** Sets the bracelet's clock to the phone's current time. */
    public static byte[] packetSetTime() {
        Calendar c = Calendar.getInstance();
        // Year goes as year - 2000 in one byte; Calendar months are 0-based, the frame's run 1-12.
        return packet(4, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public static byte[] packetGetTime() {
        return packet(5);
    }

    public static byte[] packetSetCycle(TemperatureCycle cycle) {
        int days = 0;
        for (int d : cycle.arrayWeekDays) {
            // Day d sets bit d-1: days 1, 3, 7 give 0x45; a repeated day changes nothing.
            days |= 1 << (d - 1);
        }
        return packet(6, days, cycle.beginH, cycle.beginM, cycle.endH, cycle.endM, cycle.interval);
    }

    public static byte[] packetGetCycle() {
        return packet(7);
    }

    public static boolean checkCRC(byte[] data) {
        return data != null && data.length >= 4 && (data[0] & 0xff) == HEADER
                && data.length == (data[2] & 0xff) + 4 && data[data.length - 1] == sum(data, data.length - 1);
    }

    public static int getCommand(byte[] data) {
        return data[1] & 0xff;
    }

    public static boolean parseAck(byte[] data) {
        return data[2] > 0 && get(data, 0) == 1;
    }

    public static Temperature parseTemperatureValue(String MAC, byte[] data) {
        return reading(MAC, Temperature.TYPE_NEW_TEST, data, 0);
    }

    public static Temperature parseHistory(String MAC, byte[] data) {
        Temperature t = reading(MAC, Temperature.TYPE_HISTORY, data, 4);
        // Big-endian 16-bit: bytes 0x01 0x02 give 258. The reading starts after these four bytes.
        t.index = get(data, 0) << 8 | get(data, 1);
        t.total = get(data, 2) << 8 | get(data, 3);
        return t;
    }

    public static Calendar parseDevicesTime(byte[] data) {
        return date(data, 0);
    }

    public static TemperatureCycle parseCycle(byte[] data) {
        TemperatureCycle cycle = new TemperatureCycle();
        for (int d = 1; d <= 7; d++) {
            if ((get(data, 0) & 1 << (d - 1)) != 0) {
                cycle.arrayWeekDays.add(d);
            }
        }
        cycle.beginH = get(data, 1);
        cycle.beginM = get(data, 2);
        cycle.endH = get(data, 3);
        cycle.endM = get(data, 4);
        cycle.interval = get(data, 5);
        return cycle;
    }

    /** A reading at payload offset i and its date after it, marked invalid as search marks it. */
    private static Temperature reading(String MAC, int type, byte[] data, int i) {
        Temperature t = new Temperature();
        t.type = type;
        t.address = MAC;
        // Whole and fraction are joined as text: 36 and 5 give 36.5, 36 and 25 give 36.25.
        t.temperature = Float.valueOf(get(data, i) + "." + get(data, i + 1));
        t.calendar = date(data, i + 2);
        // && binds tighter than ||: invalid when the reading is 0, or when the date's year, month
        // and day bytes are all 0.
        if (t.temperature == 0 || get(data, i + 2) == 0 && get(data, i + 3) == 0 && get(data, i + 4) == 0) {
            t.setValid(false);
        }
        return t;
    }

    private static Calendar date(byte[] data, int i) {
        Calendar c = Calendar.getInstance();
        // Month byte 1 becomes Calendar's 0; a lenient Calendar rolls out-of-range values over
        // instead of throwing.
        c.set(2000 + get(data, i), get(data, i + 1) - 1, get(data, i + 2), get(data, i + 3), get(data, i + 4),
                get(data, i + 5));
        // getInstance leaves the current milliseconds in place; clearing them makes equal frames
        // give equal calendars.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
