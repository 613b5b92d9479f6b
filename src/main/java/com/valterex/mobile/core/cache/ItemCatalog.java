/*
 * Exposes item definitions from the client cache, along with item icon images. The constructor
 * reads archive 2 of the cache files into AvatarDefinitions. get() decodes male item parts into
 * Info snapshots held in a bounded map. customIcon() prefers desktop icons and falls back to PNG
 * bytes from a bundled zip that is loaded once.
 */
package com.valterex.mobile.core.cache;

import com.client.Decompressor;
import com.client.FileArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ItemCatalog {
    /**
     * Snapshot of an item's name, actions, icon view and recolors. The arrays are cloned and the
     * actions list is unmodifiable, so writes through it never reach the shared Part data.
     */
    public static final class Info {
        public final int id, model, pitch, yaw;
        public final String name;
        public final List<String> actions;
        public final int[] from, to;

        Info(int id, AvatarDefinitions.Part part) {
            this.id = id; this.name = part.name; this.actions = Collections.unmodifiableList(Arrays.asList(part.actions.clone()));
            model = part.inventoryModel; pitch = part.pitch; yaw = part.yaw;
            from = part.from.clone(); to = part.to.clone();
        }
    }

    private final AvatarDefinitions definitions;
    private final Map<Integer, Info> known = new HashMap<>();
    public byte[] customIcon(int id)throws IOException{return customIcon(id,1);}
    public byte[] customIcon(int id,int amount)throws IOException{
        // amount is passed only to the desktop icon set; the zip fallback ignores it.
        byte[]desktop=DesktopItemIcons.load().get(id,amount);
        if(desktop!=null)return desktop;
        if(customIcons==null){
        // Kept only once the whole zip is read, so a failed load fails again on the next call.
        Map<Integer,byte[]>icons=new HashMap<>();
        InputStream input=ItemCatalog.class.getResourceAsStream("/valterex-item-icons.zip");
        if(input!=null)try(ZipInputStream zip=new ZipInputStream(input)){
            ZipEntry entry;long total=0;
            while((entry=zip.getNextEntry())!=null){
                ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]bytes=new byte[8192];
                // Caps the total unpacked size of all icons.
                for(int read;(read=zip.read(bytes))!=-1;){total+=read;if(total>64L*1024*1024)throw new IOException("Oversized item icons");out.write(bytes,0,read);}
                // An entry named "123.png" maps to id 123, and a non-numeric name makes parseInt
                // throw and fails the load. If the resource is missing, the map stays empty, so
                // every fallback returns null.
                icons.put(Integer.parseInt(entry.getName().replace(".png","")),out.toByteArray());
            }
        }
        customIcons=icons;}
        return customIcons.get(id);}
    private Map<Integer,byte[]>customIcons;

    public ItemCatalog(Path directory) throws IOException {
        try (RandomAccessFile data = new RandomAccessFile(directory.resolve("main_file_cache.dat").toFile(), "r");
             RandomAccessFile indexes = new RandomAccessFile(directory.resolve("main_file_cache.idx0").toFile(), "r")) {
            // Both files are closed on return, and only the decoded definitions are kept.
            byte[] archive = new Decompressor(data, indexes, 1).read(2);
            if (archive == null) throw new IOException("Missing item definitions");
            definitions = new AvatarDefinitions(new FileArchive(archive, "items"));
        }
    }

    /**
     * Decodes with gender 0 at equipment value 512+id. Once 4096 entries are held, further ids are
     * decoded afresh on every call.
     */
    public Info get(int id) throws IOException {
        Info cached = known.get(id);
        if (cached == null) {
            cached = new Info(id, definitions.part(512 + id, 0));
            if (known.size() < 4096) known.put(id, cached);
        }
        return cached;
    }
}
