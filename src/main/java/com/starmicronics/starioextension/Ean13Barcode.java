/*
 * Prints an EAN-13 barcode from 12 or 13 digit bytes, replacing any given 13th byte with a check
 * digit from Ean13CheckDigit. encodeEan13Pattern turns the 13 bytes into a 95-character string of
 * '1' and '0', and the first byte chooses the odd or even table for each of the next six.
 * printEan13 passes that string to printPattern with a number looked up from barcodeWidth, then
 * passes the 13 byte values to printBars. Null input, a wrong length or a failed table lookup
 * prints nothing.
 */
package com.starmicronics.starioextension;

import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import java.util.HashMap;

class Ean13Barcode extends BarcodeBase
{
    Ean13Barcode(int narrowWidth)
    {
        super(narrowWidth);
    }

    @Override
    public void printEan13(@NonNull byte[] code, BarcodeWidth barcodeWidth)
    {
        // @NonNull is only an annotation and is not enforced at run time, so null is still checked
        // here.
        if (code == null)
        {
            return;
        }

        if (code.length != 12 && code.length != 13)
        {
            return;
        }

        byte[] data = new byte[13];

        // Only the first 12 bytes are copied; a supplied 13th byte is overwritten by the computed
        // check digit, not compared with it.
        System.arraycopy(code, 0, data, 0, 12);

        data[12] = Ean13CheckDigit.calculate(code, 12);

        String pattern = encodeEan13Pattern(data);

        // null means some byte from index 1 on had no entry in the digit tables.
        if (pattern == null)
        {
            return;
        }

        // Mode6 to Mode9 all give 1, each ExtMode gives the same number as its plain Mode, and the
        // map is rebuilt on every call.
        HashMap<BarcodeWidth, Integer> barcodeWidthMapping = new HashMap<BarcodeWidth, Integer>()
        {
            {
                put(BarcodeWidth.Mode1, 2);
                put(BarcodeWidth.Mode2, 3);
                put(BarcodeWidth.Mode3, 4);
                put(BarcodeWidth.Mode4, 5);
                put(BarcodeWidth.Mode5, 6);

                put(BarcodeWidth.Mode6, 1);
                put(BarcodeWidth.Mode7, 1);
                put(BarcodeWidth.Mode8, 1);
                put(BarcodeWidth.Mode9, 1);

                put(BarcodeWidth.ExtMode1, 2);
                put(BarcodeWidth.ExtMode2, 3);
                put(BarcodeWidth.ExtMode3, 4);
                put(BarcodeWidth.ExtMode4, 5);
                put(BarcodeWidth.ExtMode5, 6);

                put(BarcodeWidth.ExtMode6, 1);
                put(BarcodeWidth.ExtMode7, 1);
                put(BarcodeWidth.ExtMode8, 1);
                put(BarcodeWidth.ExtMode9, 1);
            }
        };

        printPattern(pattern, barcodeWidthMapping.get(barcodeWidth));

        // These are the raw byte values, so digit '5' is passed as 53, not 5.
        int[] records = new int[13];

        for (int i = 0; i < records.length; i++)
        {
            records[i] = data[i];
        }

        printBars(records);
    }

    // <editor-fold defaultstate="collapsed" desc="private method">

    private static String encodeEan13Pattern(byte[] data)
    {
        // Each value is a six-bit mask with one bit per left-hand digit, where 0 picks the odd
        // table and 1 picks the even table.
        SparseIntArray arrPattern = new SparseIntArray() {
            {
                append(0x30, 0); //'0':READ=000000, MOD=0
                append(0x31, 0xB); //'1':READ=001011, MOD=11
                append(0x32, 0xD); //'2':READ=001101, MOD=13
                append(0x33, 0xE); //'3':READ=001110, MOD=14
                append(0x34, 0x13); //'4':READ=010011, MOD=19
                append(0x35, 0x19); //'5':READ=011001, MOD=25
                append(0x36, 0x1C); //'6':READ=011100, MOD=28
                append(0x37, 0x15); //'7':READ=010101, MOD=21
                append(0x38, 0x16); //'8':READ=010110, MOD=22
                append(0x39, 0x1A); //'9':READ=011010, MOD=26
            }
        };

        SparseArray<String> strEan13OddIntPtn = new SparseArray<String>() {
            {
                append(0x30, "0001101");
                append(0x31, "0011001");
                append(0x32, "0010011");
                append(0x33, "0111101");
                append(0x34, "0100011");
                append(0x35, "0110001");
                append(0x36, "0101111");
                append(0x37, "0111011");
                append(0x38, "0110111");
                append(0x39, "0001011");
            }
        };

        SparseArray<String> strEan13EvenIntPtn = new SparseArray<String>() {
            {
                append(0x30, "0100111");
                append(0x31, "0110011");
                append(0x32, "0011011");
                append(0x33, "0100001");
                append(0x34, "0011101");
                append(0x35, "0111001");
                append(0x36, "0000101");
                append(0x37, "0010001");
                append(0x38, "0001001");
                append(0x39, "0010111");
            }
        };

        // The right-side strings are bitwise complements of the odd ones, and the even ones are
        // the right-side ones reversed; for '0' these are 0001101, 1110010 and 0100111.
        SparseArray<String> strEan13RotIntPtn = new SparseArray<String>() {
            {
                append(0x30, "1110010");
                append(0x31, "1100110");
                append(0x32, "1101100");
                append(0x33, "1000010");
                append(0x34, "1011100");
                append(0x35, "1001110");
                append(0x36, "1010000");
                append(0x37, "1000100");
                append(0x38, "1001000");
                append(0x39, "1110100");
            }
        };

        StringBuilder sb = new StringBuilder();

        sb.append("101");

        // SparseIntArray.get returns 0 for a missing key, so a first byte outside '0' to '9'
        // selects all-odd encoding instead of failing.
        int readPtn = arrPattern.get(data[0]);  // flag Odd is 0  Even is 1
        int pos = 1;

        for (int i = pos ; i < 7; i++)
        {
            String posItem;

            // Testing bit 5 and then shifting left reads the mask from its top bit down; for '1'
            // (001011), digits 1 and 2 use odd, 3 uses even, 4 uses odd, and 5 and 6 use even.
            if ((readPtn & 0x20) == 0)  // flag Odd is 0  (0010 0000)b
            {
                posItem = strEan13OddIntPtn.get(data[i]);   // first left group Odd
            }
            else        // flag Even is 1
            {
                posItem = strEan13EvenIntPtn.get(data[i]);  // first left group Even
            }

            if (posItem == null)
            {
                return null;
            }

            sb.append(posItem);

            readPtn <<= 1;
        }

        sb.append("01010"); //center code
        // pos becomes 7, so the right-hand loop covers indices 7 to 12, which includes the check
        // digit.
        pos += 6;

        for (int i = pos ; i < 13; i++)
        {
            String posItem = strEan13RotIntPtn.get(data[i]);    // right group Rot

            if (posItem == null)
            {
                return null;
            }

            sb.append(posItem);
        }

        // The total is 3 + 6*7 + 5 + 6*7 + 3 = 95 modules.
        sb.append("101");

        return sb.toString();
    }

    // </editor-fold>
}
