/*
 * Each call creates a new display command builder instance.
 */
package com.starmicronics.starioextension;

public class StarIoExt
{
    public static IDisplayCommandBuilder createDisplayCommandBuilder()
    {
        return new ByteListDisplayCommandBuilder();
    }
}
