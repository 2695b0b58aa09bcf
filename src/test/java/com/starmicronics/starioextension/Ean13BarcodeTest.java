/*
 * Checks EAN-13 rendering through BarcodeBase's fields. The bars, read back as modules, must match
 * the known pattern for 5901234123457, and the text must carry the computed check digit. Bad input
 * must leave both fields empty.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ean13BarcodeTest {
    // 5901234123457: guard, 9 0 1 2 3 4 in sets A B B A A B, centre, 1 2 3 4 5 7 in set C, guard.
    private static final String MODULES = "101"
            + "0001011" + "0100111" + "0110011" + "0010011" + "0111101" + "0011101"
            + "01010"
            + "1100110" + "1101100" + "1000010" + "1011100" + "1001110" + "1000100"
            + "101";

    /**
     * Reads one character per module of moduleWidth dots, failing if the dots inside a module
     * differ.
     */
    private static String modules(BarcodeBase barcode, int moduleWidth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < barcode.bars.length; i += moduleWidth) {
            for (int j = 0; j < moduleWidth; j++) {
                assertEquals(barcode.bars[i], barcode.bars[i + j]);
            }
            sb.append(barcode.bars[i] ? '1' : '0');
        }
        return sb.toString();
    }

    @Test
    public void printsBarsAndDigits() {
        Ean13Barcode barcode = new Ean13Barcode(2);
        barcode.printEan13("590123412345".getBytes(), BarcodeWidth.Mode2);
        // 95 modules at 3 x 2 = 6 dots each, so 570 dots.
        assertEquals(95 * 3 * 2, barcode.bars.length);
        assertEquals(MODULES, modules(barcode, 3 * 2));
        assertEquals("5901234123457", barcode.text);

        barcode = new Ean13Barcode(1);
        // A 13-digit code with a wrong last digit still prints 7, because the check digit is
        // computed, not taken from the input.
        barcode.printEan13("5901234123450".getBytes(), BarcodeWidth.Mode7);
        assertEquals(MODULES, modules(barcode, 1));
        assertEquals("5901234123457", barcode.text);
    }

    @Test
    public void printsNothingForBadCodes() {
        // Null, 11 digits, 14 digits, and a letter inside or at the end all print nothing.
        String[] codes = { null, "59012341234", "59012341234567", "5A0123412345", "59012341234X" };
        for (String code : codes) {
            Ean13Barcode barcode = new Ean13Barcode(1);
            barcode.printEan13(code == null ? null : code.getBytes(), BarcodeWidth.Mode1);
            assertEquals(code, 0, barcode.bars.length);
            assertEquals(code, "", barcode.text);
        }
    }
}
