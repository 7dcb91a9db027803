/*
 * Provides the shared rendering for one-dimensional UPC/EAN writers. A subclass's encode(String)
 * produces one byte per module, and the Writer entry points validate the input and then scale that
 * row into a BitMatrix. appendPattern is the helper subclasses use to fill the module array from
 * run-length patterns, alternating colours as it goes.
 */
package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public abstract class UPCEANWriter implements Writer {

    public UPCEANWriter() {
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
    {
        // Delegates with null hints; the five-argument overload never reads hints, so both paths
        // behave the same.
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
        Hashtable hints)
    {
        if(contents == null || contents.length() == 0)
            throw new IllegalArgumentException("Found empty contents");
        // Zero is accepted for both dimensions, because renderResult raises the width to the full
        // minimum width and the height to 1.
        if(width < 0 || height < 0)
            throw new IllegalArgumentException((new StringBuffer()).append("Requested dimensions are too small: ").append(width).append('x').append(height).toString());
        // format is not checked here; the subclass's encode(String) alone decides the modules.
        return renderResult(encode(contents), width, height);
    }

    // Scales the module row to the requested size, centred with a quiet zone on both sides.
    private static BitMatrix renderResult(byte code[], int width, int height)
    {
        int inputWidth = code.length;
        int fullWidth = UPCEANReader.START_END_PATTERN.length * 2 + inputWidth;
        int outputWidth = Math.max(width, fullWidth);
        int outputHeight = Math.max(1, height);
        // Each module gets an integer scale, and any remainder becomes extra padding. For example,
        // with fullWidth 101 and width 300, multiple is 2, the bars take 190 pixels, and
        // leftPadding is (300 - 190) / 2 = 55.
        int multiple = outputWidth / fullWidth;
        int leftPadding = (outputWidth - inputWidth * multiple) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        for(int i = 0; i < inputWidth; i++)
        {
            // Only modules equal to 1 are painted; other values just advance the cursor and leave
            // the matrix bits unset.
            if(code[i] == 1)
                output.setRegion(leftPadding, 0, multiple, outputHeight);
            leftPadding += multiple;
        }

        return output;
    }

    // Writes the run lengths of pattern into target from pos with alternating colours; returns the modules written.
    protected static int appendPattern(byte target[], int pos, int pattern[], int startColor)
    {
        if(startColor != 0 && startColor != 1)
            throw new IllegalArgumentException((new StringBuffer()).append("startColor must be either 0 or 1, but got: ").append(startColor).toString());
        int sum = 0;
        byte color = (byte)startColor;
        // Example: pattern {3,1,2} with startColor 1 at pos 0 writes 1,1,1,0,1,1 and returns 6.
        // target must have room for the pattern's total.
        for(int j = 0; j < pattern.length; j++)
        {
            int end;
            for(end = pos + pattern[j]; pos < end; pos++)
            {
                target[pos] = color;
                sum++;
            }

            color ^= 1;
        }

        return sum;
    }

    // Turns the contents into one module value (0 or 1) per byte.
    public abstract byte[] encode(String contents);
}
