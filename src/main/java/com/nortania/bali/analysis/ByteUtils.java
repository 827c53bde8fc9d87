package com.nortania.bali.analysis;

public class ByteUtils {


    /**
     * Little-endian signed 16-bit value: the high byte b keeps its sign when shifted.
     */
    public static int combineBytes( byte a, byte b) {
        int i = a&0xFF;
        int j = b;
        j <<= 8;
        return (i |j );
    }

    public static short toShort(byte a, byte b) {
        short i = (short) (a&0xFF);
        short j = (short) (b&0xFF);
        j <<= 8;
        return (short) (i |j );
    }


}
