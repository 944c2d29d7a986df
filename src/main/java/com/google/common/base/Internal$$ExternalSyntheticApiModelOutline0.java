/*
 * Static pass-through helpers wrap single calls on Android media and graphics types, so callers
 * reach each API through one plain static method.
 */
package com.google.common.base;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import java.io.IOException;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws IOException {
        // Returns the reader's result unchanged, and any IOException reaches the caller.
        return reader.read(buffer, offset, length);
    }

    public static void m() {
    }

    public static long m(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    public static void m$1() {
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static MediaParser.InputReader m(Object object) {
        // Unchecked cast, so an object of another type throws ClassCastException here.
        return (MediaParser.InputReader) object;
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        // Only sets the field, which takes effect once the options are given to a decode call.
        options.inPreferredColorSpace = colorSpace;
    }
}
