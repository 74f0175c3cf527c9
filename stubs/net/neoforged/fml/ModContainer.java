// Stand-in for FML's ModContainer, written for this mod's calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final IEventBus modBus;
    private final Path configDir;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IEventBus modBus, Path configDir) {
        this.modBus = modBus;
        this.configDir = configDir;
    }

    /**
     * Ignores the type, then loads the file and posts Loading at once; FML loads each config at
     * the stage its type sets.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(spec, fileName);
        configs.add(config);
        load(config);
        modBus.post(new ModConfigEvent.Loading(config));
    }

    /** Rereads, corrects and rewrites every registered file, then posts Reloading for each. */
    public void reloadConfigs() {
        for (ModConfig config : configs) {
            load(config);
            modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    private void load(ModConfig config) {
        Path file = configDir.resolve(config.getFileName()).toAbsolutePath();
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedConfig read = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        TomlFormat.instance().createWriter().write(config.getSpec().correct(read), file, WritingMode.REPLACE);
    }
}
