/*
 * Base for barcode renderers: a subclass's printEan13 fills bars through printPattern and text
 * through printBars. Both fields start empty, so a code that prints nothing leaves a zero-length
 * row and an empty line.
 */
package com.starmicronics.starioextension;

import com.starmicronics.starioextension.ICommandBuilder.BarcodeWidth;

/**
 * Lays a barcode down as one row of dots with its human-readable line, and keeps what it printed.
 */
abstract class BarcodeBase
{
    private final int narrowWidth;

    boolean[] bars = new boolean[0];    // One row of dots, true where dark.

    String text = "";                   // The human-readable line under the bars.

    BarcodeBase(int narrowWidth)
    {
        this.narrowWidth = narrowWidth;
    }

    public abstract void printEan13(byte[] code, BarcodeWidth barcodeWidth);

    /**
     * Each module of pattern ('1' dark, '0' light) becomes width x narrowWidth dots.
     */
    void printPattern(String pattern, int width)
    {
        // Dots per module: for "101" with width 2 and narrowWidth 1, each module takes 2 dots,
        // giving dark, dark, light, light, dark, dark. If this is 0, the array is empty and the
        // division below never runs.
        int moduleWidth = width * narrowWidth;

        bars = new boolean[pattern.length() * moduleWidth];

        for (int i = 0; i < bars.length; i++)
        {
            bars[i] = pattern.charAt(i / moduleWidth) == '1';
        }
    }

    void printBars(int[] records)
    {
        StringBuilder sb = new StringBuilder();

        for (int record : records)
        {
            sb.append((char) record);
        }

        text = sb.toString();
    }
}
