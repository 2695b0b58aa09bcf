/*
 * Builds a byte command stream for a display by keeping one byte array per call in a list and
 * joining them when asked. Each append method emits a fixed control sequence, with enum choices
 * turned into parameter bytes and positions or images packed into raw bytes. getCommands returns
 * the joined bytes as they are, while getPassThroughCommands puts a six-byte header holding the
 * total length in front. Entries stay in call order and nothing is ever removed, so both getters
 * reflect everything appended so far.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

class ByteListDisplayCommandBuilder implements IDisplayCommandBuilder
{
    private static final int BITMAP_WIDTH  = 20 * 8;    // Bitmap width: 160dot
    private static final int BITMAP_HEIGHT = 5  * 8;    // Bitmap height: 5byte(40dot)

    /**
     * BITMAP_HEIGHT must stay equal to BYTES_PER_COLUMN times 8, because appendBitmap reads
     * exactly that many rows in each column.
     */
    private static final int BYTES_PER_COLUMN = 5;

    /**
     * Holds each appended array itself rather than a copy, so changing an array after appending it
     * also changes the output.
     */
    private List<byte[]> commands = new ArrayList<byte[]>();

    public byte[] getCommands()
    {
        return CommandBytes.concat(commands);
    }

    public byte[] getPassThroughCommands()
    {
        // The total length is split into a low byte and then a high byte, so 300 bytes gives 44
        // and 1, and the pair covers lengths up to 65535.
        int commandsByteLength = CommandBytes.getLength(commands);
        byte parameter01 = (byte)(commandsByteLength % 256);
        byte parameter02 = (byte)(commandsByteLength / 256);

        // The header goes into a copy of the list so the builder's own list stays unchanged:
        // getCommands still has no header, and repeated calls never stack headers.
        List<byte[]> commands = new ArrayList<byte[]>(this.commands);

        byte[] header = new byte[] { 0x1B, 0x1D, 0x42, 0x40, parameter01, parameter02 };

        commands.add(0, header);

        return CommandBytes.concat(commands);
    }

    public void append(byte value)
    {
        append(new byte[] { value });
    }

    public void append(byte[] value)
    {
        commands.add(value);
    }

    public void appendBackSpace()
    {
        append((byte)0x08);
    }

    public void appendHorizontalTab()
    {
        append((byte)0x09);
    }

    public void appendLineFeed()
    {
        append((byte)0x0A);
    }

    public void appendCarriageReturn()
    {
        append((byte)0x0D);
    }

    public void appendBitmap(Bitmap source, boolean diffusion)
    {
        byte[] commandPrefix = new byte[] { 0x1B, 0x20 };

        // 160 columns times 5 bytes gives 800 bytes.
        byte[] bitmapdata = new byte[BITMAP_WIDTH * BYTES_PER_COLUMN];

        // Any other size is stretched to exactly 160 by 40 with filtering off and without keeping
        // the aspect ratio, so the loops below never read outside the image.
        if (source.getWidth() != BITMAP_WIDTH || source.getHeight() != BITMAP_HEIGHT)
        {
            source = Bitmap.createScaledBitmap(source, BITMAP_WIDTH, BITMAP_HEIGHT, false);
        }

        BitmapBitConverter converterBitmap = new BitmapBitConverter(source, diffusion, BITMAP_WIDTH, false, ICommandBuilder.BitmapConverterRotation.Normal);

        for (int x = 0; x < BITMAP_WIDTH; x++)
        {
            for (int blockY = 0; blockY < BYTES_PER_COLUMN; blockY++)
            {
                byte blockData = 0;

                for (int bit = 0; bit < 8; bit++)
                {
                    int y = blockY * 8 + bit;

                    // Shifting before OR-ing puts the first row of each block in the most
                    // significant bit; for blockY 1, row 8 lands in bit 7 of byte x*5+1.
                    blockData <<= 1;

                    // A dot becomes 1 when getBit returns false, so the converter's result is
                    // inverted here.
                    blockData |= converterBitmap.getBit(x, y) ? 0 : 1;
                }

                // Bytes are stored column by column, five per column from top to bottom, so column
                // x starts at offset x*5.
                bitmapdata[x * BYTES_PER_COLUMN + blockY] = blockData;
            }
        }

        append(commandPrefix);

        append(bitmapdata);
    }

    /**
     * Enum values without a case here send code 0, and this uses the same two-byte prefix as
     * appendCodePage.
     */
    public void appendInternational(InternationalType value)
    {
        int code;

        switch (value)
        {
            case UK:
                code = 3;
                break;

            case Japan:
                code = 8;
                break;

            case France:
                code = 1;
                break;

            case Germany:
                code = 2;
                break;

            case Denmark:
                code = 4;
                break;

            case Sweden:
                code = 5;
                break;

            case Italy:
                code = 6;
                break;

            case Spain:
                code = 7;
                break;

            case Norway:
                code = 9;
                break;

            case Denmark2:
                code = 10;
                break;

            case Spain2:
                code = 11;
                break;

            case LatinAmerica:
                code = 12;
                break;

            case Korea:
                code = 13;
                break;

            default:
                code = 0;
                break;
        }

        append(new byte[] { 0x1B, 0x52, (byte)code });
    }

    /**
     * Sends values 48 to 61 under the same prefix as appendInternational, with 48 for any type
     * without a case; the two value ranges do not overlap.
     */
    public void appendCodePage(CodePageType value)
    {
        int code;

        switch (value)
        {
            case Katakana:
                code = 49;
                break;

            case CP850:
                code = 50;
                break;

            case CP860:
                code = 51;
                break;

            case CP863:
                code = 52;
                break;

            case CP865:
                code = 53;
                break;

            case CP1252:
                code = 54;
                break;

            case CP866:
                code = 55;
                break;

            case CP852:
                code = 56;
                break;

            case CP858:
                code = 57;
                break;

            case Japanese:
                code = 58;
                break;

            case SimplifiedChinese:
                code = 59;
                break;

            case TraditionalChinese:
                code = 60;
                break;

            case Hangul:
                code = 61;
                break;

            default:
                code = 48;
                break;
        }

        append(new byte[] { 0x1B, 0x52, (byte)code });
    }

    public void appendDeleteToEndOfLine()
    {
        byte[] command = new byte[] { 0x1B, 0x5B, 0x30, 0x4B };

        append(command);
    }

    public void appendClearScreen()
    {
        byte[] command = new byte[] { 0x1B, 0x5B, 0x32, 0x4A };

        append(command);
    }

    public void appendHomePosition()
    {
        byte[] command = new byte[] { 0x1B, 0x5B, 0x48 };

        append(command);
    }

    public void appendTurnOn(boolean value)
    {
        byte[] command = new byte[] { 0x1B, 0x5C, 0x3F, 0x4C, 0x50, (byte)(value ? 1 : 0) };

        append(command);
    }

    public void appendSpecifiedPosition(int column, int row)
    {
        // Out-of-range values are reset to 1 rather than clamped, so column 25 becomes column 1,
        // not 20.
        if (1 > column || column > 20)
        {
            column = 1;
        }

        if (1 > row || row > 2)
        {
            row = 1;
        }

        // Row comes before column, and both go out as raw byte values, not as ASCII digits.
        byte[] command = new byte[] { 0x1B, 0x5B, (byte)row, 0x3B, (byte)column, 0x48 };

        append(command);
    }

    public void appendCursorMode(CursorMode value)
    {
        int type;

        switch (value)
        {
            case Blink:
                type = 1;
                break;

            case On:
                type = 2;
                break;

            default:
                type = 0;
                break;
        }

        byte[] command = new byte[] { 0x1B, 0x5C, 0x3F, 0x4C, 0x43, (byte)type };

        append(command);
    }

    public void appendContrastMode(ContrastMode value)
    {
        int type;

        // Values run from 0 to 6, and the default case sends 3 for every mode not listed, which
        // sits between Minus1 and Plus1.
        switch (value)
        {
            case Minus3:
                type = 0;
                break;

            case Minus2:
                type = 1;
                break;

            case Minus1:
                type = 2;
                break;

            case Plus1:
                type = 4;
                break;

            case Plus2:
                type = 5;
                break;

            case Plus3:
                type = 6;
                break;

            default:
                type = 3;
                break;
        }

        byte[] command = new byte[] { 0x1B, 0x5C, 0x3F, 0x4C, 0x44, (byte)type };

        append(command);
    }

    public void appendUserDefinedCharacter(int row, int size, byte[] data)
    {
        // row and size are cast straight to one byte each, so values above 255 keep only their low
        // 8 bits.
        byte[] commandPrefix = new byte[] { 0x1B, 0x5C, 0x3F, 0x4C, 0x57, 0x01, 0x3B, (byte)row, 0x3B, (byte)size, 0x3B };

        append(commandPrefix);

        // Exactly 16 bytes always follow: longer data is cut to its first 16, shorter data is
        // padded with zeros (10 bytes in gives 6 zeros at the end), and null sends 16 zeros.
        byte[] d = new byte[1 * 16];

        if (data != null)
        {
            if (d.length <= data.length)
            {
                System.arraycopy(data, 0, d, 0, d.length);
            }
            else
            {
                System.arraycopy(data, 0, d, 0, data.length);
            }
        }

        append(d);
    }

    public void appendUserDefinedDbcsCharacter(int index, int jisCode, byte[] data)
    {
        // jisCode is split high byte first, the opposite of the pass-through header's order;
        // 0x2422 becomes 0x24 then 0x22.
        byte[] commandPrefix = new byte[] { 0x1B, 0x5C, 0x3F, 0x4C, 0x57, 0x02, 0x3B, (byte)index, 0x3B, (byte)(jisCode / 256), (byte)(jisCode % 256), 0x3B };

        append(commandPrefix);

        // Uses the same fill rule as appendUserDefinedCharacter but with 32 bytes, so null data
        // sends 32 zeros.
        byte[] d = new byte[2 * 16];

        if (data != null)
        {
            if (d.length <= data.length)
            {
                System.arraycopy(data, 0, d, 0, d.length);
            }
            else
            {
                System.arraycopy(data, 0, d, 0, data.length);
            }
        }

        append(d);
    }
}
