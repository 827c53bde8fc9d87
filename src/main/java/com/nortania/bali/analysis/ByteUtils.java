package com.nortania.bali.analysis;

public class ByteUtils {


    /**
     * Little-endian signed 16-bit value: the high byte keeps its sign when shifted.
     */
    public static int combineBytes(byte lowByte, byte highByte) {
        int low = lowByte & 0xFF;
        int high = highByte;
        high <<= 8;
        return (low | high);
    }

    public static short toShort(byte lowByte, byte highByte) {
        short low = (short) (lowByte & 0xFF);
        short high = (short) (highByte & 0xFF);
        high <<= 8;
        return (short) (low | high);
    }


}
