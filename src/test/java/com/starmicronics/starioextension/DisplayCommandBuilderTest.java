/*
 * Checks the bytes the display builder produces: control commands against a fixed byte list,
 * bitmaps against the expected dot layout, and user-defined characters for padding and cutting.
 * Each test takes a fresh builder from StarIoExt. bitmapCommand checks and strips the two-byte
 * bitmap prefix, so the bitmap tests compare only dot data.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DisplayCommandBuilderTest {
    /**
     * Lets expected bytes be written as ints; the cast keeps the low eight bits, so 0xFF becomes
     * -1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void buildsTextAndControlCommands() {
        IDisplayCommandBuilder builder = StarIoExt.createDisplayCommandBuilder();
        builder.appendClearScreen();
        builder.appendHomePosition();
        // Column 20 and row 2 are in range and appear as 2, 20. The next call's column 21 and row
        // 0 are out of range, and the expected bytes show 1, 1.
        builder.appendSpecifiedPosition(20, 2);
        builder.appendSpecifiedPosition(21, 0);
        builder.append("Hi".getBytes());
        builder.appendLineFeed();
        builder.appendDeleteToEndOfLine();
        builder.appendCursorMode(IDisplayCommandBuilder.CursorMode.Blink);
        builder.appendContrastMode(IDisplayCommandBuilder.ContrastMode.Plus2);
        builder.appendTurnOn(false);
        builder.appendTurnOn(true);
        builder.appendInternational(IDisplayCommandBuilder.InternationalType.UK);
        builder.appendCodePage(IDisplayCommandBuilder.CodePageType.CP1252);

        byte[] expected = bytes(
                0x1B, 0x5B, 0x32, 0x4A,
                0x1B, 0x5B, 0x48,
                0x1B, 0x5B, 2, 0x3B, 20, 0x48,
                0x1B, 0x5B, 1, 0x3B, 1, 0x48,
                'H', 'i', 0x0A,
                0x1B, 0x5B, 0x30, 0x4B,
                0x1B, 0x5C, 0x3F, 0x4C, 0x43, 1,
                0x1B, 0x5C, 0x3F, 0x4C, 0x44, 5,
                0x1B, 0x5C, 0x3F, 0x4C, 0x50, 0,
                0x1B, 0x5C, 0x3F, 0x4C, 0x50, 1,
                0x1B, 0x52, 3,
                0x1B, 0x52, 54);
        assertArrayEquals(expected, builder.getCommands());

        byte[] passThrough = builder.getPassThroughCommands();
        // The pass-through form is the same 56 command bytes after a six-byte header, whose fifth
        // and sixth bytes are that length and 0.
        assertArrayEquals(bytes(0x1B, 0x1D, 0x42, 0x40, expected.length, 0), Arrays.copyOf(passThrough, 6));
        assertArrayEquals(expected, Arrays.copyOfRange(passThrough, 6, passThrough.length));
    }

    /** Left half black, right half left transparent, which reads as white. */
    private static Bitmap halfBlack(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    private static byte[] bitmapCommand(Bitmap bitmap, boolean diffusion) {
        IDisplayCommandBuilder builder = StarIoExt.createDisplayCommandBuilder();
        builder.appendBitmap(bitmap, diffusion);
        byte[] command = builder.getCommands();
        // 160 x 40 dots packed eight per byte makes 800 bytes.
        assertEquals(2 + 800, command.length);
        assertArrayEquals(bytes(0x1B, 0x20), Arrays.copyOf(command, 2));
        return Arrays.copyOfRange(command, 2, command.length);
    }

    @Test
    public void buildsBitmapColumnByColumn() {
        // Bytes run column by column, five per 40-dot column. The first 80 columns (400 bytes) are
        // the dark left half with all bits clear, and the light rest is 0xFF.
        byte[] expected = new byte[800];
        Arrays.fill(expected, 80 * 5, 800, (byte) 0xFF);

        assertArrayEquals(expected, bitmapCommand(halfBlack(160, 40), false));
        // An 80 x 20 bitmap is expected to fill the full 160 x 40 area with the same bytes even
        // with diffusion, since pure black and white leave no error.
        assertArrayEquals(expected, bitmapCommand(halfBlack(80, 20), true));

        // A dark dot at (0, 8), the top of the first column's second byte, clears that byte's high bit.
        Bitmap white = Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        white.setPixel(0, 8, Color.BLACK);
        byte[] data = bitmapCommand(white, false);
        // Rows 0 to 7 of column 0 are all light, so the first byte stays 0xFF.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0x7F, data[1]);
    }

    @Test
    public void diffusionDithersGrey() {
        Bitmap grey = Bitmap.createBitmap(160, 40, Bitmap.Config.ARGB_8888);
        // Grey 128 sits on the threshold and counts as light, so without diffusion every bit is
        // set.
        grey.eraseColor(Color.rgb(128, 128, 128));

        byte[] plain = new byte[800];
        Arrays.fill(plain, (byte) 0xFF);
        assertArrayEquals(plain, bitmapCommand(grey, false));

        int dark = 0;
        for (byte value : bitmapCommand(grey, true)) {
            // Each clear bit is a dark dot.
            dark += 8 - Integer.bitCount(value & 0xFF);
        }
        // Diffusion should darken about half of the 6400 dots; the bounds are 2560 and 3840.
        assertTrue("dark dots: " + dark, dark > 160 * 40 * 2 / 5 && dark < 160 * 40 * 3 / 5);
    }

    @Test
    public void padsOrCutsUserDefinedCharacters() {
        IDisplayCommandBuilder builder = StarIoExt.createDisplayCommandBuilder();
        builder.appendUserDefinedCharacter(0x21, 1, new byte[] { 1, 2 });
        byte[] single = builder.getCommands();
        // 11 header bytes then 16 data bytes: the two given bytes followed by 14 zeros.
        byte[] expected = new byte[11 + 16];
        System.arraycopy(bytes(0x1B, 0x5C, 0x3F, 0x4C, 0x57, 0x01, 0x3B, 0x21, 0x3B, 1, 0x3B, 1, 2), 0, expected, 0, 13);
        assertArrayEquals(expected, single);

        builder = StarIoExt.createDisplayCommandBuilder();
        // Two DBCS characters of 12 + 32 bytes each. 0x7621 goes out as 0x76, 0x21, the 40-byte
        // pattern is cut to 32 sevens, and null gives 32 zeros.
        byte[] pattern = new byte[40];
        Arrays.fill(pattern, (byte) 7);
        builder.appendUserDefinedDbcsCharacter(1, 0x7621, pattern);
        builder.appendUserDefinedDbcsCharacter(2, 0x7622, null);
        byte[] dbcs = builder.getCommands();
        assertEquals(2 * (12 + 32), dbcs.length);
        assertArrayEquals(bytes(0x1B, 0x5C, 0x3F, 0x4C, 0x57, 0x02, 0x3B, 1, 0x3B, 0x76, 0x21, 0x3B), Arrays.copyOf(dbcs, 12));
        byte[] sevens = new byte[32];
        Arrays.fill(sevens, (byte) 7);
        assertArrayEquals(sevens, Arrays.copyOfRange(dbcs, 12, 44));
        assertArrayEquals(new byte[32], Arrays.copyOfRange(dbcs, 44 + 12, 88));
    }
}
