package com.valterex.mobile.core.example;

import com.valterex.mobile.core.GameState;
import com.valterex.mobile.core.cache.ItemCatalog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

/** Shows an inventory packet decoded against a cache: arguments are a cache directory and item ids. */
public final class InventoryExample {
    public static void main(String[] args) {
        try {
            // args[0] is the cache directory. A missing argument throws outside the IOException
            // handler.
            ItemCatalog catalog = new ItemCatalog(Paths.get(args[0]));
            // Packet 53: container id, slot count, then per slot a one-byte amount and the item id
            // + 1 as a little-endian short whose low byte carries a 128 offset.
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // The container id goes high byte first. write keeps only the low 8 bits, so the slot
            // count wraps past 255 item ids.
            int[] header = {GameState.INVENTORY >> 8, GameState.INVENTORY, 0, args.length - 1};
            for (int value : header) packet.write(value);
            for (int i = 1; i < args.length; i++) {
                int item = Integer.parseInt(args[i]) + 1;
                packet.write(1);
                // The 128 offset wraps within the low byte: item 996 is 0x3E4 and goes out as
                // 0x64, then 0x03.
                packet.write(item + 128);
                packet.write(item >> 8);
            }
            GameState state = new GameState();
            state.accept(53, packet.toByteArray());
            int slot = 0;
            // The list runs in slot order, so the counter matches each slot's index.
            for (GameState.Item item : state.snapshot().items(GameState.INVENTORY)) {
                ItemCatalog.Info info = catalog.get(item.id);
                System.out.println("slot " + slot++ + ": " + info.name + " x" + item.amount + " " + info.actions);
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
