/*
 * Scales the source to the given width and reduces each pixel to a grey level blended onto white.
 * It then thresholds the pixels row by row into a row-major grid that getBit reads. With
 * diffusion, each dot's rounding error is carried forward only into pixels not yet visited, which
 * is why the loops must run left to right and top to bottom.
 */
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into dots, dark where the pixel's grey is below mid-grey. A transparent pixel
 * reads as white. With diffusion, each dot's error is spread to its neighbours (Floyd-Steinberg).
 */
class BitmapBitConverter
{
    private final int width;
    private final boolean[] bits;

    BitmapBitConverter(Bitmap source, boolean diffusion, int width, boolean scaleHeightToo, ICommandBuilder.BitmapConverterRotation rotation)
    {
        if (source.getWidth() != width)
        {
            // When asked, the height keeps the aspect ratio, so an 80 x 20 bitmap scaled to width
            // 160 becomes 160 x 40. Math.max stops a very wide source from rounding down to zero
            // rows.
            int height = scaleHeightToo ? Math.max(1, source.getHeight() * width / source.getWidth()) : source.getHeight();

            source = Bitmap.createScaledBitmap(source, width, height, false);
        }

        int height = source.getHeight();

        int[] pixels = new int[width * height];

        source.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] grey = new float[pixels.length];

        for (int i = 0; i < pixels.length; i++)
        {
            int pixel = pixels[i];

            float luminance = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
            float alpha = Color.alpha(pixel) / 255f;

            // Blends onto white: alpha 0 gives 255 whatever the colour, and opaque black gives 0.
            grey[i] = 255 - alpha * (255 - luminance);
        }

        this.width = width;
        this.bits = new boolean[pixels.length];

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int i = y * width + x;

                bits[i] = grey[i] < 128;

                if (diffusion)
                {
                    // The error is the grey minus the printed level: a 128 grey printed light
                    // gives -127, so its right neighbour gets about -55.6, drops to about 72 and
                    // prints dark.
                    float error = grey[i] - (bits[i] ? 0 : 255);

                    if (x + 1 < width)
                    {
                        grey[i + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height)
                    {
                        if (x > 0)
                        {
                            grey[i + width - 1] += error * 3 / 16;
                        }
                        grey[i + width] += error * 5 / 16;
                        if (x + 1 < width)
                        {
                            grey[i + width + 1] += error * 1 / 16;
                        }
                    }
                }
            }
        }
    }

    boolean getBit(int x, int y)
    {
        return bits[y * width + x];
    }
}
