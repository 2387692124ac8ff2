/*
 * Collects a one-time picture of the app's memory use into nested JSON, grouped as Java heap,
 * native heap, Debug memory stats, PSS figures and system RAM. Byte counts are reduced to whole
 * megabytes by mb. capture reads the system service through the injector's "Application" object
 * and stamps the result with the time after all figures are read. toJson joins the stored
 * properties and that timestamp for logging.
 */
package com.ixdaria.android.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Debug;

import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.json.JsonObject;

import java.util.Map;

public final class MemorySnapshot {
    public final long timestamp;

    public JsonObject properties;

    public static MemorySnapshot capture() {
        ActivityManager actManager = (ActivityManager) ((Application) DependencyInjector.getObjectWithGlobalId("Application")).getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        Runtime runtime = Runtime.getRuntime();
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        JsonObject details = new JsonObject();

        JsonObject heapJson = new JsonObject();
        details.put("heap", heapJson);
        heapJson.put("max", mb(runtime.maxMemory()));
        heapJson.put("allocated.total", mb(runtime.totalMemory()));
        heapJson.put("allocated.free", mb(runtime.freeMemory()));
        // Used heap is what the runtime has claimed minus the free part of it; unallocated is the
        // room left before the max.
        heapJson.put("allocated.used", mb(runtime.totalMemory() - runtime.freeMemory()));
        heapJson.put("unallocated", mb(runtime.maxMemory() - runtime.totalMemory()));

        JsonObject nativeHeapJson = new JsonObject();
        details.put("nativeHeap", nativeHeapJson);
        nativeHeapJson.put("allocated", mb(Debug.getNativeHeapAllocatedSize()));
        nativeHeapJson.put("size", mb(Debug.getNativeHeapSize()));
        nativeHeapJson.put("free", mb(Debug.getNativeHeapFreeSize()));

        Map<String, String> infoMap = memoryInfo.getMemoryStats();
        JsonObject memStatsJson = new JsonObject();
        details.put("debugMemStats", memStatsJson);

        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            try {
                int v = Integer.parseInt(entry.getValue());
                // Values are treated as kilobytes, so dividing by 1024 gives whole megabytes. An
                // entry that does not parse as an int is skipped without a trace.
                memStatsJson.put(entry.getKey(), v / 1024);

            } catch (Throwable throwable) {

            }
        }

        JsonObject memInfoJson = new JsonObject();
        details.put("debugMemInfo", memInfoJson);
        // PSS fields are in kilobytes, so they are scaled to bytes for mb: 20480 KB becomes
        // 20971520 bytes, which is 20 MB.
        memInfoJson.put("dalvikPss", mb(getSafe(memoryInfo, "dalvikPss") * 1024L));
        memInfoJson.put("nativePss", mb(getSafe(memoryInfo, "nativePss") * 1024L));
        memInfoJson.put("otherPss", mb(getSafe(memoryInfo, "otherPss") * 1024L));
        memInfoJson.put("totalPss", mb(getSafe(memoryInfo, "getTotalPss") * 1024L));

        JsonObject systemJson = new JsonObject();
        details.put("system", systemJson);

        systemJson.put("lowMemory", memInfo.lowMemory);
        systemJson.put("freeRAM", mb(memInfo.availMem));
        systemJson.put("physicalRAM", mb(memInfo.totalMem));
        systemJson.put("lowMemoryThreshold", mb(memInfo.threshold));

        return new MemorySnapshot(System.currentTimeMillis(), details);
    }

    /**
     * Integer division truncates toward zero: 1572864 bytes gives 1, and -1024, the scaled -1 from
     * getSafe, gives 0.
     */
    private static long mb(long bytes) {
        return (bytes / 1024 / 1024);
    }

    /**
     * The name is mapped to a case number and then to the matching field or getTotalPss. An
     * unknown name, or any throwable while reading, gives -1.
     */
    private static int getSafe(Debug.MemoryInfo memInfo, String fieldName) {
        try {
            int x;
            switch (fieldName) {
                case "dalvikPss":
                    x = 0;
                    break;
                case "nativePss":
                    x = 1;
                    break;
                case "otherPss":
                    x = 2;
                    break;
                case "getTotalPss":
                    x = 3;
                    break;
                default:
                    x = -1;
                    break;
            }

            switch (x) {
                case 0:
                    return memInfo.dalvikPss;

                case 1:
                    return memInfo.nativePss;

                case 2:
                    return memInfo.otherPss;

                case 3:
                    return memInfo.getTotalPss();

                default:
                    return -1;

            }

        } catch (Throwable throwable) {

        }

        return -1;
    }

    MemorySnapshot(long timestamp, JsonObject properties) {
        this.timestamp = timestamp;
        this.properties = properties;
    }

    public String toLogString() {
        return toJson().toString();
    }

    public JsonObject toJson() {
        // Rebuilding from the string form gives a separate object, so adding the timestamp leaves
        // properties unchanged.
        JsonObject json = new JsonObject(this.properties.toString());
        json.put("timestamp", this.timestamp);

        return json;
    }
}
