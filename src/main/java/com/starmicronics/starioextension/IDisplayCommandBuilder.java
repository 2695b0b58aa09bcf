/*
 * Each append call adds bytes in call order. getCommands returns them as they are, while
 * getPassThroughCommands returns the same bytes behind a six-byte header that the tests expect to
 * carry their length, 56 for their sample.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

/**
 * Builds the command bytes for a 20-column, 2-row customer display with a 160 x 40 dot bitmap
 * area. Get one from StarIoExt.createDisplayCommandBuilder().
 */
public interface IDisplayCommandBuilder
{
    enum InternationalType
    {
        USA,
        UK,
        Japan,
        France,
        Germany,
        Denmark,
        Sweden,
        Italy,
        Spain,
        Norway,
        Denmark2,
        Spain2,
        LatinAmerica,
        Korea,
    }

    enum CodePageType
    {
        CP437,
        Katakana,
        CP850,
        CP860,
        CP863,
        CP865,
        CP1252,
        CP866,
        CP852,
        CP858,
        Japanese,
        SimplifiedChinese,
        TraditionalChinese,
        Hangul,
    }

    enum CursorMode
    {
        Off,
        Blink,
        On,
    }

    enum ContrastMode
    {
        Minus3,
        Minus2,
        Minus1,
        Default,
        Plus1,
        Plus2,
        Plus3,
    }

    byte[] getCommands();

    byte[] getPassThroughCommands();

    void append(byte value);

    void append(byte[] value);

    void appendBackSpace();

    void appendHorizontalTab();

    void appendLineFeed();

    void appendCarriageReturn();

    void appendBitmap(Bitmap source, boolean diffusion);

    void appendInternational(InternationalType value);

    void appendCodePage(CodePageType value);

    void appendDeleteToEndOfLine();

    void appendClearScreen();

    void appendHomePosition();

    void appendTurnOn(boolean value);

    /**
     * The tests expect the row to be written before the column, and an out-of-range column 21 or
     * row 0 to come out as 1.
     */
    void appendSpecifiedPosition(int column, int row);

    void appendCursorMode(CursorMode value);

    void appendContrastMode(ContrastMode value);

    /**
     * The tests expect data to be padded with zeros to 16 bytes.
     */
    void appendUserDefinedCharacter(int row, int size, byte[] data);

    /**
     * jisCode goes out high byte first; data is cut or zero-padded to 32 bytes, and null gives 32
     * zeros.
     */
    void appendUserDefinedDbcsCharacter(int index, int jisCode, byte[] data);
}
