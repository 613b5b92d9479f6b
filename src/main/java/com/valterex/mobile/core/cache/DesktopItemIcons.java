package com.valterex.mobile.core.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Loads the bundled desktop item icons, per item and stack amount. */
final class DesktopItemIcons {
    private static DesktopItemIcons loaded;
    /** Each item's icons by the stack amount they start at; "<id>.png" starts below every amount. */
    private final Map<Integer, TreeMap<Integer, byte[]>> icons = new HashMap<>();

    /** Loads the bundle once; a missing bundle means no desktop icons. */
    static synchronized DesktopItemIcons load() throws IOException {
        // The bundle is cached for the process, and synchronized keeps two callers from loading it
        // twice.
        if (loaded != null) return loaded;
        DesktopItemIcons value = new DesktopItemIcons();
        // A missing bundle still caches an empty set, so it is never looked up again.
        InputStream input = DesktopItemIcons.class.getResourceAsStream("/valterex-desktop-icons.zip");
        if (input != null) try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                for (int read; (read = zip.read(bytes)) != -1;) out.write(bytes, 0, read);
                // Entry names are "<id>.png" or "<id>_<amount>.png"; any other name throws
                // NumberFormatException.
                String[] name = entry.getName().replace(".png", "").split("_");
                // MIN_VALUE keys the plain icon so floorEntry finds it for any amount. A repeated
                // name replaces the earlier bytes.
                value.icons.computeIfAbsent(Integer.parseInt(name[0]), id -> new TreeMap<>())
                        .put(name.length > 1 ? Integer.parseInt(name[1]) : Integer.MIN_VALUE, out.toByteArray());
            }
        }
        // This is set only after the whole bundle reads, so a failed read caches nothing and the
        // next call retries.
        loaded = value;
        return loaded;
    }

    /** The icon of the largest stack amount not above amount, else the item's plain icon. */
    byte[] get(int id, int amount) {
        TreeMap<Integer, byte[]> variants = icons.get(id);
        // With icons at MIN_VALUE and 100, amount 999 gets the 100 icon and 5 the plain one. An
        // item without a plain icon gives null below its smallest amount.
        Map.Entry<Integer, byte[]> icon = variants == null ? null : variants.floorEntry(amount);
        return icon == null ? null : icon.getValue();
    }
}
