/*
 * For 590123412345 the weighted sum is 5+27+0+3+2+9+4+3+2+9+4+15 = 83, so the check digit is '7'.
 */
package com.starmicronics.starioextension;

class Ean13CheckDigit
{
    /**
     * The check digit over the first length ASCII digits, as an ASCII digit: weights 1, 3, 1, 3,
     * ... from the left, and (10 - sum mod 10) mod 10.
     */
    static byte calculate(byte[] data, int length)
    {
        int sum = 0;

        for (int i = 0; i < length; i++)
        {
            sum += (data[i] - '0') * (i % 2 == 0 ? 1 : 3);
        }

        return (byte)('0' + (10 - sum % 10) % 10);
    }
}
