/*
 * Checks the bracelet frame format: 0xA5, a command byte, a payload length, the payload, then a
 * check byte that is the byte sum of everything before it. Requests are built by Protocol and
 * compared as hex, and answers are built by frame and decoded.
 */
package cn.pelvalor.bracelet.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

import cn.pelvalor.bracelet.data.TemperatureCycle;

public class ProtocolTest {

    @Test
    public void requestsAreFramedWithTheirCommandAndCheckSum() {
        // An empty request has a check byte of A5 + 01 + 00 = A6.
        assertEquals("A50100A6", hex(Protocol.packetTemperature()));
        assertEquals("A50300A8", hex(Protocol.packetHistory()));
        assertEquals("A50500AA", hex(Protocol.packetGetTime()));
        assertEquals("A50700AC", hex(Protocol.packetGetCycle()));
        TemperatureCycle cycle = new TemperatureCycle();
        cycle.arrayWeekDays.addAll(Arrays.asList(1, 7));
        cycle.beginH = 8;
        cycle.beginM = 5;
        cycle.endH = 17;
        cycle.endM = 30;
        // Weekdays 1 and 7 become bits 0 and 6, giving 0x41, followed by 08 05 and 11 1E for 8:05
        // and 17:30. The check byte is the low byte of the sum 0x14C, which is 4C.
        assertEquals("A50606410805111E1E4C", hex(Protocol.packetSetCycle(cycle)));
        byte[] setTime = Protocol.packetSetTime();
        assertEquals("A50406", hex(setTime).substring(0, 6));
        assertTrue(Protocol.checkCRC(setTime));
        // packetSetTime carries the current clock, so decoding its own payload must land within
        // two seconds of now.
        assertEquals(System.currentTimeMillis(), Protocol.parseDevicesTime(setTime).getTimeInMillis(), 2000);
    }

    @Test
    public void answersAreDecoded() {
        assertTrue(Protocol.parseAck(frame(1, 1)));
        assertFalse(Protocol.parseAck(frame(6, 0)));
        byte[] reading = frame(2, 36, 5, 10, 3, 5, 7, 8, 9);
        assertEquals(2, Protocol.getCommand(reading));
        // The payload 36, 5 reads as 36.5, and the six date bytes read as year 2000 + 10, month,
        // day, hour, minute and second.
        assertEquals("2010-03-05 07:08:09 M 0/0 36.5", Protocol.parseTemperatureValue("M", reading).toString());
        byte[] history = frame(3, 0, 2, 1, 4, 37, 8, 10, 12, 31, 23, 59, 0);
        // The asserted text shows that 0, 2 decodes to 2 and 1, 4 decodes to 1 * 256 + 4 = 260.
        assertEquals("2010-12-31 23:59:00 M 2/260 37.8", Protocol.parseHistory("M", history).toString());
        Calendar time = Protocol.parseDevicesTime(frame(5, 10, 1, 2, 3, 4, 5));
        assertEquals("2010-01-02 03:04:05", String.format("%tF %<tT", time));
        // A day mask of 0x45 sets bits 0, 2 and 6, which decode to days 1, 3 and 7.
        assertEquals("[1, 3, 7] 8:0-17:30 10", Protocol.parseCycle(frame(7, 0x45, 8, 0, 17, 30, 10)).toString());
    }

    @Test
    public void aBadCheckByteIsRefused() {
        byte[] f = frame(5, 10, 1, 2, 3, 4, 5);
        assertTrue(Protocol.checkCRC(f));
        // Any change to the last byte breaks the sum.
        f[f.length - 1]++;
        assertFalse(Protocol.checkCRC(f));
    }

    /** A bracelet's answer: 0xA5, command, length, payload, sum of the bytes before. */
    private static byte[] frame(int command, int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xA5;
        f[1] = (byte) command;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[3 + i] = (byte) payload[i];
        // The array starts zeroed and byte addition wraps, so the check byte ends up as the sum
        // modulo 256.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
        return f;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Formatting a byte with %X adds 256 to negative values, so 0xA5 prints as A5 rather than
        // with a sign.
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
