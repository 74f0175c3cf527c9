/*
 * Holds the mod's tunable settings as static volatile fields that other code reads directly, with
 * built-in defaults that stay in effect until a config file is loaded. register builds a
 * ModConfigSpec through the Values constructor, subscribes load and reload listeners, and
 * registers the spec as a LOCAL config named fps-common.toml. When a loading or reloading event
 * carries this spec, apply copies each spec value into the static fields and replaces the per-type
 * map with a new immutable snapshot. isEnabled and hourly answer per-type questions from that
 * snapshot, keyed by the type's id.
 */
package de.lanlebex.fps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class FpsConfig {
    /**
     * Upper bound of the max_pages range, so maxPages never exceeds it once a config has been
     * applied.
     */
    public static final int HARD_MAX_PAGES = 100;
    /**
     * Each default below equals the default of the matching spec entry, so behaviour is the same
     * before and after the first load of an untouched file.
     */
    public static volatile int maxPages = 10;
    public static volatile int maxSpawnerStack = 500;
    public static volatile int displayRange = 8;
    public static volatile int displayRefreshTicks = 40;
    public static volatile int titleRefreshTicks = 10;
    public static volatile boolean displayEnabled = true;
    public static volatile boolean showStoredItems = true;
    public static volatile boolean showRedstoneState = true;
    public static volatile boolean productionEnabled = true;
    public static volatile boolean stackingEnabled = true;
    public static volatile boolean allowRedstoneToggle = true;
    public static volatile boolean defaultRedstoneEnabled = false;
    public static volatile boolean extractionEnabled = true;
    public static volatile int rotationTicks = 40;
    public static volatile int listPageSize = 8;
    public static volatile int protectionConfirmationSeconds = 60;
    public static volatile boolean protectFilledSpawners = true;
    public static volatile boolean ownerOnly = false;
    public static volatile boolean operatorBypass = true;
    public static volatile boolean protectFromExplosions = false;
    public static volatile boolean collectAllEnabled = true;

    /**
     * Each id defined in the spawners loop must have an entry here, since its value is unboxed as
     * the items_per_hour default and a missing key would fail there.
     */
    private static final Map<String, Integer> DEFAULT_RATES = Map.of(
            "coal", 256, "copper", 384, "iron", 96, "gold", 48, "diamond", 12);

    /**
     * Resolved settings for one spawner type, read by isEnabled and hourly.
     */
    private record TypeSettings(boolean enabled, int hourly) {}
    /**
     * Starts from the defaults so per-type lookups work before any config is loaded; apply
     * replaces the whole map and never mutates it.
     */
    private static volatile Map<String, TypeSettings> types = defaultTypes();
    /**
     * Spec handles for one type, resolved into a TypeSettings by apply.
     */
    private record TypeValues(ModConfigSpec.BooleanValue enabled, ModConfigSpec.IntValue hourly) {}
    /**
     * Spec handles, one per setting, kept so apply can read the current file values; a new
     * instance is created on each call to define.
     */
    private static final class Values {
        final ModConfigSpec.BooleanValue productionEnabled;
        final ModConfigSpec.IntValue maxPages;
        final ModConfigSpec.BooleanValue stackingEnabled;
        final ModConfigSpec.IntValue maxSpawnerStack;
        final ModConfigSpec.BooleanValue allowRedstoneToggle;
        final ModConfigSpec.BooleanValue defaultRedstoneEnabled;
        final ModConfigSpec.BooleanValue extractionEnabled;
        final ModConfigSpec.BooleanValue displayEnabled;
        final ModConfigSpec.IntValue range;
        final ModConfigSpec.IntValue refreshTicks;
        final ModConfigSpec.BooleanValue showStoredItems;
        final ModConfigSpec.BooleanValue showRedstoneState;
        final ModConfigSpec.IntValue titleRefreshTicks;
        final ModConfigSpec.IntValue rotationTicks;
        final ModConfigSpec.IntValue listPageSize;
        final ModConfigSpec.IntValue protectionConfirmationSeconds;
        final ModConfigSpec.BooleanValue protectFilledSpawners;
        final ModConfigSpec.BooleanValue ownerOnly;
        final ModConfigSpec.BooleanValue operatorBypass;
        final ModConfigSpec.BooleanValue protectFromExplosions;
        final ModConfigSpec.BooleanValue collectAllEnabled;
        /**
         * LinkedHashMap keeps the ids in the order they were defined, which is the order apply
         * walks them.
         */
        final Map<String, TypeValues> types = new LinkedHashMap<>();

        /**
         * Each push opens a nested TOML section and must be matched by a pop; the chained
         * pop().push(...) closes one section and opens its sibling, so the order of calls fixes
         * the file layout.
         */
        Values(ModConfigSpec.Builder builder) {
            builder.comment("Production settings are controlled by the server or singleplayer host.").push("production");
            productionEnabled = builder.comment("Pause all resource production without removing spawners or stored items.").define("enabled", true);
            builder.pop().push("storage");
            // Range 1 to HARD_MAX_PAGES; values outside it are handled by the spec's range
            // validation and never reach apply.
            maxPages = builder.comment("45 slots per page. Existing occupied pages remain accessible after reducing this limit. Production pauses until all slots beyond the limit are empty.").defineInRange("max_pages", 10, 1, HARD_MAX_PAGES);
            protectFilledSpawners = builder.comment("Warn before breaking a spawner with stored items, including in creative mode. Repeat within 10 seconds to break it and drop its contents.").define("prevent_breaking_when_not_empty", true);
            builder.pop().push("stacking");
            stackingEnabled = builder.define("enabled", true);
            // Bounded above by SpawnerData.MAX_STACK.
            maxSpawnerStack = builder.comment("Maximum active spawners per block. Excess from larger stacks is saved separately and can be collected using the Ender Chest button.").defineInRange("max_spawners", 500, 1, SpawnerData.MAX_STACK);
            builder.pop().push("redstone");
            allowRedstoneToggle = builder.comment("Allow right-clicking with a redstone torch to change control mode.").define("allow_toggle", true);
            defaultRedstoneEnabled = builder.comment("New spawners require a signal when true. Packed and existing spawners retain their saved mode.").define("enabled_by_default", false);
            builder.pop().push("automation");
            extractionEnabled = builder.comment("Allow item transport systems to extract stored resources. Manual collection remains available.").define("extraction_enabled", true);
            builder.pop().push("protection");
            ownerOnly = builder.comment("Default owner protection for new spawners. Owners can override it with /fps protect <name> on|off.").define("owner_only", false);
            operatorBypass = builder.comment("Operators with permission level 2 may bypass owner checks. Filled-storage protection still applies.").define("operators_bypass_owner_checks", true);
            protectFromExplosions = builder.comment("Protect FPS blocks from explosions that use the standard NeoForge explosion event, including TNT and creepers.").define("protect_from_explosions", false);
            // The comment is attached after pop, so it describes the display section opened by
            // push.
            builder.pop().comment("Nearby actionbar display settings.").push("display");
            displayEnabled = builder.define("enabled", true);
            range = builder.defineInRange("range", 8, 1, 64);
            refreshTicks = builder.defineInRange("refresh_ticks", 40, 20, 200);
            rotationTicks = builder.comment("Switch to the next nearby spawner after this many ticks. 40 ticks equals two seconds at 20 TPS.").defineInRange("rotation_ticks", 40, 20, 1200);
            showStoredItems = builder.define("show_stored_items", true);
            showRedstoneState = builder.define("show_redstone_state", true);
            builder.pop().push("interface");
            titleRefreshTicks = builder.comment("Title refresh interval in game ticks. Updates wait until no item is held on the cursor.").defineInRange("title_refresh_ticks", 10, 5, 200);
            collectAllEnabled = builder.define("collect_all_enabled", true);
            builder.pop().push("commands");
            listPageSize = builder.defineInRange("list_page_size", 8, 1, 30);
            protectionConfirmationSeconds = builder.comment("Time allowed to repeat a protection command with confirm. A confirmation is bound to the same owner, spawner, name and requested setting.").defineInRange("protection_confirmation_seconds", 60, 10, 300);
            builder.pop().comment("Disabled types cannot be given, placed or stacked. Existing storage remains accessible.").push("spawners");
            // Each id gets its own spawners.<id> subsection with enabled and items_per_hour keys;
            // for example iron becomes spawners.iron.items_per_hour with default 96.
            for (String id : new String[] {"coal", "copper", "iron", "gold", "diamond"}) {
                builder.push(id);
                ModConfigSpec.BooleanValue enabled = builder.define("enabled", true);
                ModConfigSpec.IntValue hourly = builder.comment("Items produced per hour by one spawner at 20 TPS. Zero pauses production.").defineInRange("items_per_hour", DEFAULT_RATES.get(id), 0, 1_000_000);
                types.put(id, new TypeValues(enabled, hourly));
                builder.pop();
            }
            // Closes the spawners section opened at the end of the loop's preceding chain, leaving
            // the builder at the root before build.
            builder.pop();
        }
    }
    /**
     * Null until define runs; apply depends on it being set.
     */
    private static Values values;
    /**
     * The same instance is registered with the container and compared by identity in the event
     * listeners.
     */
    static ModConfigSpec spec;
    private FpsConfig() {}
    /**
     * define must run before registerConfig, because spec is still null until then.
     */
    public static void register(IEventBus bus, ModContainer container) {
        define();
        bus.addListener(FpsConfig::onLoad);
        bus.addListener(FpsConfig::onReload);
        container.registerConfig(ModConfig.Type.LOCAL, spec, "fps-common.toml");
    }

    /**
     * Calling this again replaces both values and spec, and events carrying the old spec no longer
     * match the identity checks.
     */
    static void define() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        values = new Values(builder);
        spec = builder.build();
    }

    /**
     * Identity check ignores events for other mods' configs posted on the same bus.
     */
    private static void onLoad(ModConfigEvent.Loading event) { if (event.getConfig().getSpec() == spec) apply(); }
    private static void onReload(ModConfigEvent.Reloading event) { if (event.getConfig().getSpec() == spec) apply(); }
    /**
     * Each field is a separate volatile write, so a reader running during apply may see some new
     * and some old values together.
     */
    static void apply() {
        maxPages = values.maxPages.get();
        maxSpawnerStack = values.maxSpawnerStack.get();
        displayRange = values.range.get();
        displayRefreshTicks = values.refreshTicks.get();
        titleRefreshTicks = values.titleRefreshTicks.get();
        displayEnabled = values.displayEnabled.get();
        showStoredItems = values.showStoredItems.get();
        showRedstoneState = values.showRedstoneState.get();
        productionEnabled = values.productionEnabled.get();
        stackingEnabled = values.stackingEnabled.get();
        allowRedstoneToggle = values.allowRedstoneToggle.get();
        defaultRedstoneEnabled = values.defaultRedstoneEnabled.get();
        extractionEnabled = values.extractionEnabled.get();
        rotationTicks = values.rotationTicks.get();
        listPageSize = values.listPageSize.get();
        protectionConfirmationSeconds = values.protectionConfirmationSeconds.get();
        protectFilledSpawners = values.protectFilledSpawners.get();
        ownerOnly = values.ownerOnly.get();
        operatorBypass = values.operatorBypass.get();
        protectFromExplosions = values.protectFromExplosions.get();
        collectAllEnabled = values.collectAllEnabled.get();
        // The per-type map is built privately and then published with one volatile write, so
        // readers see either the whole old map or the whole new one.
        Map<String, TypeSettings> settings = new LinkedHashMap<>();
        values.types.forEach((id, type) -> settings.put(id, new TypeSettings(type.enabled.get(), type.hourly.get())));
        types = Map.copyOf(settings);
    }
    /**
     * Looks up the current snapshot by the type's id.
     */
    public static boolean isEnabled(SpawnerType type) { return types.get(type.id).enabled(); }
    /**
     * Returns zero when production is paused globally or the type is disabled; for example iron
     * with defaults yields 96, but with productionEnabled false it yields 0 whatever
     * items_per_hour says.
     */
    public static int hourly(SpawnerType type) { TypeSettings settings = types.get(type.id); return productionEnabled && settings.enabled() ? settings.hourly() : 0; }
    /**
     * Every type starts enabled with its DEFAULT_RATES value; Map.copyOf makes the result
     * immutable, and its iteration order is not guaranteed.
     */
    private static Map<String, TypeSettings> defaultTypes() { Map<String, TypeSettings> settings = new LinkedHashMap<>(); DEFAULT_RATES.forEach((id, rate) -> settings.put(id, new TypeSettings(true, rate))); return Map.copyOf(settings); }
}
