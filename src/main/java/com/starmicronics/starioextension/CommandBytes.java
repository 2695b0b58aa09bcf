/*
 * Joins command arrays in list order into one array, sized first by getLength. An empty list gives
 * an empty array, and a null element throws NullPointerException.
 */
package com.starmicronics.starioextension;

import java.util.List;

class CommandBytes
{
    static byte[] concat(List<byte[]> commands)
    {
        byte[] result = new byte[getLength(commands)];

        int position = 0;

        for (byte[] command : commands)
        {
            System.arraycopy(command, 0, result, position, command.length);

            position += command.length;
        }

        return result;
    }

    static int getLength(List<byte[]> commands)
    {
        int length = 0;

        for (byte[] command : commands)
        {
            length += command.length;
        }

        return length;
    }
}
