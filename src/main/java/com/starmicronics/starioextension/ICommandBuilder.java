/*
 * Holds only option sets: the barcode width modes taken by BarcodeBase.printEan13, and a single
 * bitmap rotation, Normal, taken by BitmapBitConverter.
 */
package com.starmicronics.starioextension;

public interface ICommandBuilder
{
    enum BarcodeWidth
    {
        Mode1,
        Mode2,
        Mode3,
        Mode4,
        Mode5,
        Mode6,
        Mode7,
        Mode8,
        Mode9,
        ExtMode1,
        ExtMode2,
        ExtMode3,
        ExtMode4,
        ExtMode5,
        ExtMode6,
        ExtMode7,
        ExtMode8,
        ExtMode9,
    }

    enum BitmapConverterRotation
    {
        Normal,
    }
}
