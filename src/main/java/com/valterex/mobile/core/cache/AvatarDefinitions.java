/*
 * Decodes body-kit definitions eagerly and item definitions on demand from a config archive,
 * producing Part records of models, recolors, actions and icon view settings. The constructor
 * parses every kit from idk.dat and builds an offset and length table over obj.dat from obj.idx.
 * part() then maps an equipment value either to a kit or to one item record decoded from that
 * table. Items found in the bundled desktop catalog take precedence over the archive. An unknown
 * opcode or a truncated table fails with IOException.
 */
package com.valterex.mobile.core.cache;

import com.client.FileArchive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Decodes the IDK and OBJ definition tables. */
final class AvatarDefinitions {
    /**
     * One decoded kit or item: from and to are parallel recolor arrays, and the models are already
     * chosen for one gender.
     */
    static final class Part {
        String name = "Unknown item";
        String[] actions = new String[5];
        int[] models = new int[0];
        int inventoryModel = -1;
        int zoom, pitch, yaw, offset;
        int[] from = new int[0], to = new int[0];
    }

    final List<Part> kits = new ArrayList<>();
    final byte[] items;
    final int[] offsets;
    final int[] lengths;

    /**
     * Each kit is a run of opcodes ended by 0. Opcodes 40–45 and 50–55 fill slots 0–5 of the
     * six-entry recolor arrays, opcodes 1 and 60–69 are read past, and opcode 3 has no payload.
     */
    AvatarDefinitions(FileArchive config) throws IOException {
        AssetCursor cursor = new AssetCursor(config.readFile("idk.dat"));
        int count = cursor.u16();
        for (int kit = 0; kit < count; kit++) {
            Part part = new Part();
            part.from = new int[6];
            part.to = new int[6];
            for (int opcode; (opcode = cursor.u8()) != 0;) {
                if (opcode == 1) cursor.skip(1);
                else if (opcode == 2) {
                    part.models = new int[cursor.u8()];
                    for (int model = 0; model < part.models.length; model++) part.models[model] = cursor.u16();
                } else if (opcode != 3) {
                    if (opcode >= 40 && opcode < 46) part.from[opcode - 40] = cursor.u16();
                    else if (opcode >= 50 && opcode < 56) part.to[opcode - 50] = cursor.u16();
                    else if (opcode >= 60 && opcode < 70) cursor.skip(2);
                    else throw new IOException("Unsupported body-kit definition");
                }
            }
            kits.add(part);
        }

        items = config.readFile("obj.dat");
        cursor = new AssetCursor(config.readFile("obj.idx"));
        count = cursor.u16();
        offsets = new int[count];
        lengths = new int[count];
        // Record offsets begin at byte 2 of obj.dat and add up cumulatively: lengths 10 and 5 give
        // offsets 2 and 12, and obj.dat must then hold at least 17 bytes.
        int offset = 2;
        for (int item = 0; item < count; item++) {
            offsets[item] = offset;
            lengths[item] = cursor.u16();
            offset += lengths[item];
        }
        if (items == null || offset > items.length) throw new IOException("Truncated equipment definitions");
    }

    /**
     * Equipment values below 512 address kit value−256, so 260 gives kit 4 and anything below 256
     * fails. Other values address item value−512. Gender 1 picks the female models and any other
     * value the male ones.
     */
    Part part(int equipment, int gender) throws IOException {
        if (equipment < 512) {
            int kit = equipment - 256;
            if (kit < 0 || kit >= kits.size()) throw new IOException("Unknown body kit");
            return kits.get(kit);
        }

        int id = equipment - 512;
        // The desktop catalog is checked before the range check, so it also supplies ids beyond
        // obj.idx. The Part it returns is its shared cached instance.
        Part desktop = DesktopItems.get(id, gender);
        if (desktop != null) return desktop;
        if (id < 0 || id >= offsets.length) throw new IOException("Unknown equipment");
        AssetCursor cursor = new AssetCursor(Arrays.copyOfRange(items, offsets[id], offsets[id] + lengths[id]));
        Part part = new Part();
        int[] male = {-1, -1, -1}, female = {-1, -1, -1};
        int maleOffset = 0, femaleOffset = 0;
        for (int opcode; (opcode = cursor.u8()) != 0;) {
            switch (opcode) {
                case 1: case 5: cursor.skip(2); break;
                case 2: part.name = cursor.string(); break;
                case 4: case 6: case 7: case 8: case 10:
                case 75: case 90: case 91: case 92: case 93:
                case 94: case 95: case 97: case 98: case 110:
                case 111: case 112: case 139: case 140: case 148:
                case 149: cursor.skip(2); break;
                case 11: case 16: case 65: break;
                case 12: cursor.skip(4); break;
                case 13: case 14: case 27: case 42:
                case 113: case 114: case 115: cursor.skip(1); break;
                // The offset byte is reinterpreted as signed, so 0xFE becomes −2.
                case 23: male[0] = cursor.u16(); maleOffset = (byte) cursor.u8(); break;
                case 24: male[1] = cursor.u16(); break;
                case 25: female[0] = cursor.u16(); femaleOffset = (byte) cursor.u8(); break;
                case 26: female[1] = cursor.u16(); break;
                case 30: case 31: case 32: case 33: case 34:
                    cursor.string(); break;
                case 35: case 36: case 37: case 38: case 39:
                    part.actions[opcode - 35] = cursor.string(); break;
                case 40:
                    int colors = cursor.u8(); part.from = new int[colors]; part.to = new int[colors];
                    for (int color = 0; color < colors; color++) {
                        part.from[color] = cursor.u16();
                        part.to[color] = cursor.u16();
                    }
                    break;
                case 41: cursor.skip(cursor.u8() * 4); break;
                case 78: male[2] = cursor.u16(); break;
                case 79: female[2] = cursor.u16(); break;
                case 249:
                    int params = cursor.u8();
                    for (int param = 0; param < params; param++) {
                        boolean text = cursor.u8() == 1;
                        cursor.skip(3);
                        if (text) cursor.string(); else cursor.skip(4);
                    }
                    break;
                default:
                    if (opcode >= 100 && opcode < 110) cursor.skip(4);
                    else throw new IOException("Unsupported equipment definition");
            }
        }
        int[] models = gender == 1 ? female : male;
        part.offset = gender == 1 ? femaleOffset : maleOffset;
        // Models are replaced only when the first slot is set. Unset entries (−1 or 0xFFFF) are
        // then dropped, so {100, −1, 0xFFFF} becomes {100}. Otherwise models stays an empty array.
        if (models[0] >= 0 && models[0] != 0xFFFF) {
            part.models = Arrays.stream(models).filter(value -> value >= 0 && value != 0xFFFF).toArray();
        }
        return part;
    }
}
