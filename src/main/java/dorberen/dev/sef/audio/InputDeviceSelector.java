package dorberen.dev.sef.audio;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

public class InputDeviceSelector {

    /**
     * Index 0 is always the default-device label, not a real specifier. Real capture devices start
     * at index 1.
     */
    private static final List<String> cachedDevices = new ArrayList<>();

    public static void refresh() {
        cachedDevices.clear();

        // Aggiungi il device predefinito sistema
        cachedDevices.add("Default System Device");

        // Verifica se le estensioni supportano l'enumerazione
        if (ALC10.alcIsExtensionPresent(0L, "ALC_ENUMERATION_EXT")) {
            // Usa ALUtil per ottenere la lista in formato stringhe (specifier dei device di cattura)
            List<String> found = ALUtil.getStringList(0L, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            if (found != null) {
                // Handle 0 queries the capture device list without an open device.
                cachedDevices.addAll(found);
            }
        }
    }

    public static List<String> getDeviceNames() {
        // The list is never empty after refresh, so it is filled once until refresh is called
        // again. Callers get the live list.
        if (cachedDevices.isEmpty()) refresh();

        return cachedDevices;
    }

    public static String getDeviceSpecifier(int index) {
        if (cachedDevices.isEmpty()) refresh();
        // Returns null for 0 so the caller opens the system default.
        if (index <= 0 || index >= cachedDevices.size()) return null; // 0 è il default, fuori range è invalido

        return cachedDevices.get(index);
    }

    // Verifica se un indice è valido per la lista
    public static boolean isValidIndex(int index) {
        if (cachedDevices.isEmpty()) refresh();

        // Unlike getDeviceSpecifier, 0 counts as valid because the default is a real choice.
        return index >= 0 && index < cachedDevices.size();
    }
}
