/*
 * Builds a small cache on disk once, then checks item definitions and avatar parts decoded from
 * it. The setup puts idk.dat, obj.dat and obj.idx into a hashed archive, bzip2-packs it, and
 * spreads it over 520-byte sectors as file 2 of index 0. ItemCatalog reads that directory, while
 * AvatarDefinitions reads the same archive bytes through FileArchive. Further tests expect bundled
 * definitions to replace the cache's and icons to come from bundles.
 */
package com.valterex.mobile.core.cache;

import com.client.FileArchive;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ItemCatalogTest {
    @TempDir
    static Path directory;
    static byte[] archive;
    static ItemCatalog catalog;

    /** Writes a cache whose file 2 is a bzip2-packed archive with idk.dat, obj.dat (packed on its own) and obj.idx. */
    @BeforeAll
    static void cache() throws IOException {
        // A count of 1, then one kit: opcode 2 lists one model, 0x0064 = 100; 40 and 50 set
        // from[0] = 5 and to[0] = 6; 0 ends it.
        byte[] kits = bytes(0, 1, 2, 1, 0, 100, 40, 0, 5, 50, 0, 6, 1, 9, 0);
        byte[][] items = {
                concat(bytes(2), text("Coins"), bytes(36), text("Drop"), bytes(40, 1, 0, 10, 0, 20, 23, 1, 244, 255,
                        24, 1, 245, 25, 2, 88, 3, 4, 0, 0, 0)),
                concat(bytes(2), text("Cache sword"), bytes(0)),
                bytes(200, 0),
                bytes(2, 'A', 'b', 'c')};
        ByteArrayOutputStream obj = new ByteArrayOutputStream(), idx = new ByteArrayOutputStream();
        // Both files start with the item count; each idx entry then gives one record's length as
        // two bytes.
        obj.write(bytes(0, items.length));
        idx.write(bytes(0, items.length));
        for (byte[] item : items) {
            obj.write(item);
            idx.write(bytes(0, item.length));
        }
        String[] names = {"idk.dat", "obj.dat", "obj.idx"};
        // Only obj.dat is packed on its own, so its two table sizes differ and
        // FileArchive.readFile unpacks just that file.
        byte[][] files = {kits, bzip2(obj.toByteArray()), idx.toByteArray()};
        int[] sizes = {kits.length, obj.size(), idx.size()};
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            int hash = 0;
            // The same name hash FileArchive.readFile computes, so lookups by name find these
            // entries.
            for (char c : names[i].toUpperCase().toCharArray()) hash = hash * 61 + c - 32;
            out.writeInt(hash);
            out.write(medium(sizes[i]));
            out.write(medium(files[i].length));
        }
        for (byte[] file : files) out.write(file);
        byte[] packed = bzip2(table.toByteArray());
        // Unpacked and packed sizes differ, which tells FileArchive to unpack the whole table
        // first.
        archive = concat(medium(table.size()), medium(packed.length), packed);

        // File 2 of store 1 from sector 1 on, 512 bytes a sector after an 8-byte header.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Sector 0 stays empty because the index points file 2 at sector 1.
        data.write(new byte[520]);
        for (int part = 0, sector = 1; part * 512 < archive.length; part++, sector++) {
            int size = Math.min(512, archive.length - part * 512);
            // Sector header: file 2, part number, next sector, and store 1, which Decompressor
            // checks against index 0 + 1.
            data.write(concat(bytes(0, 2, part >> 8, part), medium(sector + 1), bytes(1)));
            data.write(archive, part * 512, size);
            data.write(new byte[512 - size]);
        }
        Files.write(directory.resolve("main_file_cache.dat"), data.toByteArray());
        // Index 0 has six bytes per file, so file 2's length and start sector 1 sit at offset 12.
        Files.write(directory.resolve("main_file_cache.idx0"), concat(new byte[12], medium(archive.length), medium(1)));
        catalog = new ItemCatalog(directory);
    }

    @Test
    void definitionsFromTheCache() throws IOException {
        ItemCatalog.Info coins = catalog.get(0);
        assertEquals("Coins", coins.name);
        // Opcode 36 fills the second action slot; opcode 40 with one pair gives the recolor 10 to
        // 20.
        assertEquals(Arrays.asList(null, "Drop", null, null, null), coins.actions);
        assertArrayEquals(new int[] {10}, coins.from);
        assertArrayEquals(new int[] {20}, coins.to);

        AvatarDefinitions definitions = new AvatarDefinitions(new FileArchive(archive, "items"));
        AvatarDefinitions.Part kit = definitions.part(256, 0);
        assertArrayEquals(new int[] {100}, kit.models);
        assertArrayEquals(new int[] {5, 0, 0, 0, 0, 0}, kit.from);
        assertArrayEquals(new int[] {6, 0, 0, 0, 0, 0}, kit.to);
        // Part 512 with gender 0 or 1 reads item 0's models: 0x01F4 = 500 with offset byte 255
        // read as -1, then 501; female 0x0258 = 600 with offset 3.
        AvatarDefinitions.Part male = definitions.part(512, 0), female = definitions.part(512, 1);
        assertArrayEquals(new int[] {500, 501}, male.models);
        assertEquals(-1, male.offset);
        assertArrayEquals(new int[] {600}, female.models);
        assertEquals(3, female.offset);

        // Kit 1, item 9 past the index, unknown opcode 200 and the name "Abc" without its newline
        // each fail.
        assertThrows(IOException.class, () -> definitions.part(257, 0));
        assertThrows(IOException.class, () -> catalog.get(9));
        assertThrows(IOException.class, () -> catalog.get(2));
        assertThrows(IOException.class, () -> catalog.get(3));
    }

    @Test
    void bundledCatalogWins() throws IOException {
        // The cache names item 1 "Cache sword", but the bundled definition replaces it, including
        // the avatar models for part 513.
        ItemCatalog.Info sword = catalog.get(1);
        assertEquals("Desktop sword", sword.name);
        assertEquals(Arrays.asList("Wield", null, null, null, "Drop"), sword.actions);
        assertEquals(900, sword.model);
        assertArrayEquals(new int[] {800, 801}, new AvatarDefinitions(new FileArchive(archive, "items")).part(513, 1).models);
    }

    @Test
    void customIcons() throws IOException {
        assertEquals("desktop 7", new String(catalog.customIcon(7), StandardCharsets.UTF_8));
        // Amount 999 picks the largest bundled variant at or below it, here the x100 icon.
        assertEquals("desktop 7 x100", new String(catalog.customIcon(7, 999), StandardCharsets.UTF_8));
        assertEquals("custom 8", new String(catalog.customIcon(8), StandardCharsets.UTF_8));
        assertNull(catalog.customIcon(9));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] text(String value) {
        // ISO-8859-1 writes one byte per char, as AssetCursor.string reads them back up to the
        // newline.
        return (value + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] medium(int value) {
        return bytes(value >> 16, value >> 8, value);
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    /** Packs with bzip2 and drops the "BZh1" header, as the cache stores it. */
    private static byte[] bzip2(byte[] value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Block size 1 makes the stream start with "BZh1", the header FileArchive puts back before
        // unpacking.
        try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(out, 1)) {
            bzip2.write(value);
        }
        return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
    }
}
