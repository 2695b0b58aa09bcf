/*
 * Reads a byte as unsigned, so (byte) -1 gives 255.
 */
package com.starmicronics.starioextension;

class ByteUtils {
    static int toUnsignedInt(byte value) {
        return value & 0xff;
    }
}
