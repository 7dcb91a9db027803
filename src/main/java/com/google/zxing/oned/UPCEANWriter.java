package com.google.zxing.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public abstract class UPCEANWriter implements Writer {

    public UPCEANWriter() {
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int i, int j)
    {
        return encode(contents, format, i, j, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int i, int j,
        Hashtable hashtable)
    {
        if(contents == null || contents.length() == 0)
            throw new IllegalArgumentException("Found empty contents");
        if(i < 0 || j < 0)
            throw new IllegalArgumentException((new StringBuffer()).append("Requested dimensions are too small: ").append(i).append('x').append(j).toString());
        byte code[] = ar(contents);
        return d(code, i, j);
    }

    // Scales the module row to the requested size, centred with a quiet zone on both sides.
    private static BitMatrix d(byte code[], int width, int height)
    {
        int inputWidth = code.length;
        int fullWidth = UPCEANReader.START_END_PATTERN.length * 2 + inputWidth;
        int outputWidth = Math.max(width, fullWidth);
        int outputHeight = Math.max(1, height);
        int multiple = outputWidth / fullWidth;
        int leftPadding = (outputWidth - inputWidth * multiple) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        for(int i = 0; i < inputWidth; i++)
        {
            if(code[i] == 1)
                output.setRegion(leftPadding, 0, multiple, outputHeight);
            leftPadding += multiple;
        }

        return output;
    }

    // Writes the run lengths of pattern into target from pos with alternating colours; returns the modules written.
    protected static int a(byte target[], int pos, int pattern[], int startColor)
    {
        if(startColor != 0 && startColor != 1)
            throw new IllegalArgumentException((new StringBuffer()).append("startColor must be either 0 or 1, but got: ").append(startColor).toString());
        int sum = 0;
        byte color = (byte)startColor;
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
    public abstract byte[] ar(String s);
}
