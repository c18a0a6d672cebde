/*
 * Assembles the byte arrays that CommandSender queues. Command packets share one layout: code, a
 * length equal to the total byte count, a sequence number, a random byte, the parameters and a
 * trailing checksum. The checksum is computed over all earlier values by table lookup. Write
 * packets (0x35, 0x36) replace the length and sequence bytes with bit-packed fields built from
 * bitCounter or a mode, parityCounter and the caller's raw length. The counters, the shared header
 * array and the Random belong to this singleton, so every packet draws from the same sequence and
 * parity state.
 */
package app.device;

import android.os.Build;

import util.BitUtils;

import java.util.Random;

public class PacketBuilder {

    public static volatile PacketBuilder instance;

    public static PacketBuilder getInstance() {
        if (instance == null) {
            synchronized (PacketBuilder.class) {
                if (instance == null) {
                    instance = new PacketBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * Each of these fields holds the sequence number most recently used for one kind of packet.
     * CommandSender assigns them just before building those packets.
     */
    public int statusSequence;
    public int speedSequence;
    public int positionSequence;
    public int offsetSequence;
    public int tiltSequence;
    public int angleSequence;
    public Random random = new Random();
    public int sequence = 0;

    public final int[] header = new int[6];
    /**
     * Incremented once per write header, both in frameHeader and in the binary branch of
     * buildSendPacket, so the parity digit alternates across both header styles.
     */
    public int parityCounter = 0;
    /**
     * Counts down from 7 to 0 and then wraps; nextCounterField is the only method that changes it.
     */
    public int bitCounter = 8;

    /**
     * checksum indexes this table with the running value XORed with the next packet value.
     */
    public final int[] crcTable = {0, 121, 242, 139, 51, 74, 193, 184, 102, 31, 148, 237, 85, 44, 167, 222, 204, 181, 62,
            71, 255, 134, 13, 116, 170, 211, 88, 33, 153, 224, 107, 18, 79, 54, 189, 196, 124, 5,
            142, 247, 41, 80, 219, 162, 26, 99, 232, 145, 131, 250, 113, 8, 176, 201, 66, 59,
            229, 156, 23, 110, 214, 175, 36, 93, 158, 231, 108, 21, 173, 212, 95, 38, 248, 129, 10,
            115, 203, 178, 57, 64, 82, 43, 160, 217, 97, 24, 147, 234, 52, 77, 198, 191, 7, 126,
            245, 140, 209, 168, 35, 90, 226, 155, 16, 105, 183, 206, 69, 60, 132, 253, 118, 15, 29,
            100, 239, 150, 46, 87, 220, 165, 123, 2, 137, 240, 72, 49, 186, 195, 235, 146, 25, 96,
            216, 161, 42, 83, 141, 244, 127, 6, 190, 199, 76, 53, 39, 94, 213, 172, 20, 109, 230,
            159, 65, 56, 179, 202, 114, 11, 128, 249, 164, 221, 86, 47, 151, 238, 101, 28, 194,
            187, 48, 73, 241, 136, 3, 122, 104, 17, 154, 227, 91, 34, 169, 208, 14, 119, 252, 133,
            61, 68, 207, 182, 117, 12, 135, 254, 70, 63, 180, 205, 19, 106, 225, 152, 32, 89, 210,
            171, 185, 192, 75, 50, 138, 243, 120, 1, 223, 166, 45, 84, 236, 149, 30, 103, 58, 67,
            200, 177, 9, 112, 251, 130, 92, 37, 174, 215, 111, 22, 157, 228, 246, 143, 4, 125, 197,
            188, 55, 78, 144, 233, 98, 27, 163, 218, 81, 40};

    public final int[] paramTable = {51, 99, 157, 121, 242, 219, 162, 26, 170, 33, 139, 232, 116, 211, 88};

    public final int[] seedTable = {161, 82, 213, 163, 245, 137, 246, 143, 240, 157, 72, 147, 234, 52, 49, 186, 195, 77,
            198, 235, 73, 96, 216, 163, 218, 42, 83, 141, 244, 97, 24, 191, 174, 215, 111, 81, 228,
            160, 217, 146};

    // Returns -1 or -2 for brands whose mode parameters need adjusting, 0 otherwise
    public final int brandCode() {
        String brand = Build.BRAND;
        if ("vivo".equals(brand) || "OPPO".equals(brand)) {
            // SDK_INT above O_MR1 means API 28 or newer. The first brand pair gets -1 there and -2
            // on older releases.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                return -1;
            }
            return -2;
        }
        if ("Xiaomi".equals(brand)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                return 0;
            }
            return -1;
        }
        if ("Redmi".equals(brand)) {
            return -1;
        }
        if ("meizu".equals(brand) || "OASYS".equals(brand)) {
            return -2;
        }
        return 0;
    }

    /**
     * Starts at 0 and replaces the running value with crcTable[crc ^ value] for each element.
     * Every value must be between 0 and 255, since a negative value makes the index negative and
     * the lookup throws.
     */
    public int checksum(int[] paramArray) {
        int crc = 0;
        for (int data : paramArray) {
            crc = crcTable[crc ^ data];
        }
        return crc;
    }

    public final int frameHeader(String info) {

        // Increments parityCounter, then joins the new value's parity digit, info, and the value
        // modulo 8 in binary, and parses the result as base 2. For example, a counter that becomes
        // 3 yields a string that starts with 1 and ends with the binary digits of 3.
        return Integer.parseInt((++parityCounter % 2) + info + BitUtils.padLeft(Integer.toBinaryString(parityCounter %
                8), 3), 2);
    }

    /**
     * Counts the four fixed header values and the checksum plus one per parameter. Two parameters
     * give 7, and a null or empty array gives 5, which is always the packet's full size.
     */
    public final int lengthOf(int[] data) {
        if (data != null && data.length > 0) {
            return 5 + data.length;
        } else {
            return 5;
        }
    }

    /**
     * The array needs at least six elements. brandCode is evaluated again for the second test, and
     * a result of 0 leaves the array unchanged.
     */
    public final void adjustForBrand(int[] data) {
        if (brandCode() == -1) {
            data[4] = 0x0D;
            data[5] = 0x06;
        } else if (brandCode() == -2) {
            data[4] = 0x0A;
            data[5] = 0x06;
        }
    }

    /**
     * Puts bitCounter modulo 8 in the top three bits and 5 plus the payload length in the low
     * five. The first call with 3 bytes moves bitCounter from 8 to 7 and gives 111 01000, which is
     * 232.
     */
    public final int nextCounterField(int[] data) {
        if (data.length <= 0) {
            return 5;
        } else {
            if (this.bitCounter == 0) {
                this.bitCounter = 8;
            }
            this.bitCounter--;
            return Integer.parseInt(BitUtils.padLeft(Integer.toBinaryString(this.bitCounter % 8), 3) + BitUtils.padLeft(Integer.toBinaryString(5 + data.length), 5), 2);
        }
    }

    // Even sequence numbers carry the high bit
    public final synchronized int nextSequence() {
        // Sequence 1 gives 1, 2 gives 130, 3 gives 3 and 4 gives 132. Odd counts stay below 128
        // and even counts fall between 128 and 255. Both methods are synchronized on this
        // instance, so concurrent callers each get a distinct step.
        ++sequence;
        if (sequence % 2 == 0) {
            return 128 + sequence % 128;
        } else {
            return sequence % 128;
        }
    }

    public final synchronized int nextRandomByte() {

        return random.nextInt(256);
    }

    public final int[] appendChecksum(int[] packet) {
        int size = packet.length;
        int[] result = new int[size + 1];
        for (int i = 0; i < packet.length; i++) {
            result[i] = packet[i];
        }
        result[size] = checksum(packet);
        return result;
    }

    /**
     * The casts keep the low 8 bits, so 0xDF (223) becomes -33 as a signed byte while the
     * transmitted bits stay the same.
     */
    public final byte[] toBytes(int[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return bytes;
    }

    public byte[] buildHeartbeatPacket() {
        // This packet has no parameters, so its length and its size are both 5.
        int[] base = {0x91, lengthOf(null), nextSequence(), nextRandomByte()};
        return toBytes(appendChecksum(base));
    }

    /**
     * Action 0 and any unmatched value produce the same three-value packet. Action 4 is
     * brand-adjusted. Actions 6 and 7 end with the fixed pairs (2, 14) and (2, 12), the same pairs
     * as modes 1 and 2 of buildModePacket.
     */
    public byte[] buildQueryPacket(int action) {
        int[] header0 = { 0x02, 0xDF, 0xAB };
        if (action == 0) {
            int[] packet = {0x1D, lengthOf(header0), nextSequence(), nextRandomByte(), 0x02, 0xDF, 0xAB};
            return toBytes(appendChecksum(packet));
        }
        if (action == 4) {
            int[] header3 = {0x05, 0xDF, 0xAB, 0x00, 0x0A, 0x02};
            adjustForBrand(header3);
            int[] packet = {0x1D, lengthOf(header3), nextSequence(), nextRandomByte(), 0x05, 0xDF, 0xAB, 0x00, header3[4], header3[5]};
            return toBytes(appendChecksum(packet));
        }
        if (action == 6) {
            int[] packet = {0x1D, lengthOf(new int[]{5, 223, 171, 0, 2, 14}), nextSequence(), nextRandomByte(), 0x05, 0xDF, 0xAB, 0x00, 0x02, 14};
            return toBytes(appendChecksum(packet));
        }
        if (action == 7) {
            int[] packet = {0x1D, lengthOf(new int[]{5, 223, 171, 0, 2, 12}), nextSequence(), nextRandomByte(), 0x05, 0xDF, 0xAB, 0x00, 0x02, 12};
            return toBytes(appendChecksum(packet));
        }
        int[] packet = {0x1D, lengthOf(header0), nextSequence(), nextRandomByte(), 0x02, 0xDF, 0xAB};
        return toBytes(appendChecksum(packet));
    }

    /**
     * Rewrites the shared header array on every call. Modes 1 and 2 skip adjustForBrand. Mode 5
     * and any value outside 1 to 6 give 0x0A, 0x03 before adjustment. For example, mode 4 with
     * brandCode -1 ends with 0x0D, 0x06.
     */
    public byte[] buildModePacket(int mode) {
        header[0] = 0x05;
        header[1] = 0xDF;
        header[2] = 0xAB;
        header[3] = 0x00;
        header[4] = 0x00;
        header[5] = 0x00;
        if (mode == 1) {
            header[4] = 0x02;
            header[5] = 0x0E;
        } else if (mode == 2) {
            header[4] = 0x02;
            header[5] = 0x0C;
        } else if (mode == 3) {
            header[4] = 0x06;
            header[5] = 0x05;
        } else {
            if (mode == 4) {
                header[4] = 0x06;
                header[5] = 0x02;
            } else if (mode == 5) {
                header[4] = 0x0A;
                header[5] = 0x03;
            } else if (mode == 6) {
                header[4] = 0x0A;
                header[5] = 0x02;
            } else {
                header[4] = 0x0A;
                header[5] = 0x03;
            }
            adjustForBrand(header);
        }
        int[] packet = {0x1D, lengthOf(header), nextSequence(), nextRandomByte(), 0x05, 0xDF, 0xAB, 0x00, header[4], header[5]};
        return toBytes(appendChecksum(packet));
    }

    public byte[] buildSendPacket(int[] bytes, int rawLength, int mode) {
        String header = BitUtils.toBinary(rawLength, 4);
        int[] packet = new int[bytes.length + 4];
        packet[0] = 0x35;
        // Byte 1 puts mode in the top three bits and 5 plus the payload length in the low five, or
        // is just 5 for an empty payload.
        packet[1] = bytes.length > 0 ? Integer.parseInt(BitUtils.padLeft(Integer.toBinaryString(mode), 3) + BitUtils.padLeft(Integer.toBinaryString(5 + bytes.length), 5), 2) : 5;
        if (CommandSender.getInstance().useBinaryPayload) {
            String header2 = BitUtils.toBinary(rawLength).substring(1, 8);
            // Takes characters 1 to 7 of the binary raw length and moves the last four ahead of
            // the first three, after the parity digit, which gives an 8-digit field.
            packet[2] = Integer.parseInt((++parityCounter % 2) + header2.substring(3, 7) + header2.substring(0, 3), 2);
        } else {
            packet[2] = frameHeader(header);
        }
        packet[3] = nextRandomByte();

        for (int i = 0; i < bytes.length; i++) {
            packet[i + 4] = bytes[i];
        }
        return toBytes(appendChecksum(packet));
    }

    /**
     * Code 0xB5 with frame and macroIndex as its two parameters, so the length is 7.
     */
    public byte[] buildPairPacket(int frame,int macroIndex) {
        int[] params = {frame,macroIndex};
        int[] packet = {0xB5, lengthOf(params), nextSequence(), nextRandomByte(), frame, macroIndex};
        return toBytes(appendChecksum(packet));
    }

    /**
     * Works like buildSendPacket, but byte 1 comes from nextCounterField, so each call advances
     * bitCounter as well as parityCounter.
     */
    public byte[] buildWritePacket(int[] bytes, int rawLength) {
        String header = BitUtils.toBinary(rawLength, 4);
        int[] packet = new int[bytes.length + 4];
        packet[0] = 0x36;
        packet[1] = nextCounterField(bytes);
        packet[2] = frameHeader(header);
        packet[3] = nextRandomByte();
        for (int i = 0; i < bytes.length; i++) {
            packet[i + 4] = bytes[i];
        }
        return toBytes(appendChecksum(packet));
    }

}
