/*
 * Accumulates the checksum one byte at a time: use one instance per message, call update for each
 * byte in order, then read getValue or getCrcBytes. The class has no reset, so a new message needs
 * a new instance.
 */
package com.example.soundproject.commons;

//CRC-16/MODBUS：初值0xFFFF，多项式0xA001(反射)，无结果异或，低字节在前
public class CRC16Modbus {
    private int crc = 0xFFFF;

    public void update(byte b) {
        // The byte is masked to 0..255 so sign extension of negative bytes does not touch the
        // upper bits.
        crc ^= (b & 0xFF);
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
    }

    public int getValue() {
        return crc;
    }

    public byte[] getCrcBytes() {
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >>> 8) & 0xFF)};
    }
}
