/*
 * Lazily loads a bundled binary item catalog into a static map of per-gender Part pairs and
 * returns one member of the pair for a requested item. Loading happens on the first call under the
 * class lock. The map is assigned only after the whole stream validates, so a failed load is
 * retried on the next call. Items absent from the catalog yield null.
 */
package com.valterex.mobile.core.cache;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Loads the bundled desktop item definitions catalog. */
final class DesktopItems {
    private static Map<Integer, AvatarDefinitions.Part[]> definitions;

    /**
     * Each record holds an id, a name and five actions (empty meaning none), then male and female
     * model triples with their offsets, shared recolor arrays, and finally the inventory model,
     * pitch, yaw and zoom.
     */
    static synchronized AvatarDefinitions.Part get(int item, int gender) throws IOException {
        if (definitions == null) {
            InputStream input = DesktopItems.class.getResourceAsStream("/valterex-items.bin");
            if (input == null) throw new IOException("Missing desktop item catalog");
            Map<Integer, AvatarDefinitions.Part[]> values = new HashMap<>();
            try (DataInputStream data = new DataInputStream(new BufferedInputStream(input))) {
                if (data.readInt() != 0x5A495432) throw new IOException("Invalid desktop item catalog");
                int count = data.readInt();
                if (count < 0 || count > 0xFFFF) throw new IOException("Invalid item count");
                for (int index = 0; index < count; index++) {
                    int id = data.readInt();
                    String name = data.readUTF();
                    String[] actions = new String[5];
                    for (int action = 0; action < actions.length; action++) {
                        String value = data.readUTF();
                        actions[action] = value.isEmpty() ? null : value;
                    }
                    AvatarDefinitions.Part[] pair = {new AvatarDefinitions.Part(), new AvatarDefinitions.Part()};
                    for (AvatarDefinitions.Part part : pair) {
                        // Strips angle-bracket tags and three-character @ codes, so
                        // "<col=ff0000>Axe@red@" becomes "Axe".
                        part.name = name.replaceAll("<[^>]*>", "").replaceAll("@[a-zA-Z0-9]{3}@", "");
                        // Both members of the pair share the same actions, from and to arrays.
                        part.actions = actions;
                        int[] models = {data.readInt(), data.readInt(), data.readInt()};
                        part.models = Arrays.stream(models).filter(value -> value >= 0 && value != 0xFFFF).toArray();
                        part.offset = data.readInt();
                    }
                    int[] from = array(data), to = array(data);
                    if (from.length != to.length) throw new IOException("Invalid item recolors");
                    for (AvatarDefinitions.Part part : pair) {
                        part.from = from;
                        part.to = to;
                    }
                    // A repeated id replaces the earlier entry.
                    values.put(id, pair);
                    int model = data.readInt(), pitch = data.readInt(), yaw = data.readInt(), zoom = data.readInt();
                    for (AvatarDefinitions.Part part : pair) {
                        part.inventoryModel = model;
                        part.pitch = pitch;
                        part.yaw = yaw;
                        part.zoom = zoom;
                    }
                }
                // Any byte left after the last record rejects the whole catalog.
                if (data.read() != -1) throw new IOException("Trailing item data");
            }
            definitions = values;
        }
        AvatarDefinitions.Part[] pair = definitions.get(item);
        // Gender 1 takes the female entry and any other value the male one.
        return pair == null ? null : pair[gender == 1 ? 1 : 0];
    }

    /**
     * Reads an int array prefixed by its length and rejects counts outside 0–1024.
     */
    private static int[] array(DataInputStream data) throws IOException {
        int count = data.readInt();
        if (count < 0 || count > 1024) throw new IOException("Invalid item color count");
        int[] values = new int[count];
        for (int index = 0; index < count; index++) values[index] = data.readInt();
        return values;
    }
}
