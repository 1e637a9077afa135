/*
 * Static helpers that pass straight through to Android media APIs: reading from and measuring a
 * MediaParser input reader, casting an object to one, and building a codec performance point, with
 * no checks of their own.
 */
package com.google.common.collect;

import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;

public final class Comparators$$ExternalSyntheticApiModelOutline0 {
    public static int readBytes(InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static long getReaderLength(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static InputReader asInputReader(Object obj) {
        // A non-null object of another type throws ClassCastException here; null is returned as
        // null.
        return (InputReader) obj;
    }

    /**
     * Both methods have empty bodies.
     */
    public static void noOp() {}

    public static void noOpSecondary() {}
}
