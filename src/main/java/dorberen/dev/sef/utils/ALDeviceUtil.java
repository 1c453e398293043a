/*
 * Lazily caches OpenAL capture device names: a default label at index 0, then whatever enumeration
 * reports; callers map a selection index to a device specifier.
 */
package dorberen.dev.sef.utils;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

public class ALDeviceUtil {

    private static final List<String> cachedDevices = new ArrayList<>();

    public static void refresh() {
        cachedDevices.clear();
        // Index 0 is reserved for the system default device
        cachedDevices.add("Default System Device");
        // Without the enumeration extension, the list holds only the default label.
        if (ALC10.alcIsExtensionPresent(0L, "ALC_ENUMERATION_EXT")) {
            List<String> found = ALUtil.getStringList(0L, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            if (found != null) {
                cachedDevices.addAll(found);
            }
        }
    }

    public static List<String> getDeviceNames() {
        if (cachedDevices.isEmpty()) refresh();
        // Returns the live cached list, so a later refresh changes what callers hold.
        return cachedDevices;
    }

    public static String getDeviceSpecifier(int index) {
        if (cachedDevices.isEmpty()) refresh();
        // Index 0 returns null, not the label; e.g. two devices found gives size 3, and indexes 1
        // and 2 return names.
        if (index > 0 && index < cachedDevices.size()) {
            return cachedDevices.get(index);
        }
        return null;
    }

    public static boolean isValidIndex(int index) {
        if (cachedDevices.isEmpty()) refresh();
        // Unlike getDeviceSpecifier, this accepts 0.
        return index >= 0 && index < cachedDevices.size();
    }
}
