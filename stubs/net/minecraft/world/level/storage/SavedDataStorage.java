// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage: one NBT file per type under data/.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class SavedDataStorage {
    private final Path folder;
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    public SavedDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(Identifier id) {
        return folder.resolve(id.namespace()).resolve(id.path() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        types.putIfAbsent(type.id(), type);
        return (T) cache.computeIfAbsent(type.id(), id -> {
            try {
                if (!Files.exists(file(id))) return type.constructor().get();
                return type.codec().decode(NbtIo.readCompressed(file(id)).get("data")).orElseGet(type.constructor());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every dirty entry through its type's codec. */
    public void saveAll() throws IOException {
        for (Map.Entry<Identifier, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            // The root holds only the data tag; Minecraft's saved data files also record a
            // DataVersion beside it.
            CompoundTag root = new CompoundTag();
            root.put("data", encode(types.get(entry.getKey()), entry.getValue()));
            Files.createDirectories(file(entry.getKey()).getParent());
            NbtIo.writeCompressed(root, file(entry.getKey()));
            entry.getValue().setDirty(false);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> net.minecraft.nbt.Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encode((T) data);
    }
}
