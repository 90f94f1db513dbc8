/*
 * Writes a snapshot of memory use to the debug log: the native heap's allocated, total and free
 * sizes from Debug, then the Java heap's total, max and free sizes from Runtime. Each byte count
 * is divided by 1048576 (1024 × 1024) to give megabytes, and each is printed with exactly two
 * decimals.
 */
package com.mivotor.assist.sdk.memory;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

public class MemoryAnalyser {

    private static final String TAG = MemoryAnalyser.class.getName();

    public static void printMemoryUsage() {
        Double allocNativeHeap = new Double(Debug.getNativeHeapAllocatedSize())
                / 1048576;
        Double nativeHeapSize = new Double(Debug.getNativeHeapSize())
                / 1048576;
        Double nativeHeapFree = new Double(Debug.getNativeHeapFreeSize())
                / 1048576;
        // With both the minimum and maximum fraction digits set to 2, 3 MiB prints as 3.00 and
        // 2.345678 prints as 2.35.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("tag", "Memory debug. =================================");
        Log.d("tag",
                "Memory debug.heap native: allocated "
                        + df.format(allocNativeHeap) + "MB of "
                        + df.format(nativeHeapSize) + "MB ("
                        + df.format(nativeHeapFree) + "MB free)");
        Log.d("tag",
                "Memory debug.memory: allocated: "
                        + df.format(new Double(
                                Runtime.getRuntime().totalMemory() / ((double) (1048576))))
                        + "MB of "
                        + df.format(new Double(Runtime.getRuntime()
                                .maxMemory() / ((double) (1048576))))
                        + "MB ("
                        + df.format(new Double(Runtime.getRuntime().freeMemory()
                                / ((double) (1048576))))
                        + "MB free)");
    }
}
