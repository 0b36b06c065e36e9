/*
 * Runs the kits plugin: on start it reads the settings and kits.yml into memory, registers the
 * listeners and wires /kit and /skkits to this one executor and tab completer. Player commands and
 * menu clicks pass through mayUse, remaining and claim, and claim hands out money, items and crate
 * keys through hand. Every admin change (save, create, icon, the prompts and the contents editor)
 * re-reads kits.yml from disk, changes one kit section, writes the file and calls loadKits, so the
 * kits map follows the file. A reload runs applySettings again, which clears and rebuilds every
 * cached section, button map and the kits themselves.
 */
package net.beltaza.kits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.kits.lib.config.ConfigFile;
import net.beltaza.kits.lib.gui.ItemSpec;
import net.beltaza.kits.lib.gui.Menu;
import net.beltaza.kits.lib.gui.MenuListener;
import net.beltaza.kits.lib.gui.Menus;
import net.beltaza.kits.lib.item.Items;
import net.beltaza.kits.lib.platform.Scheduler;
import net.beltaza.kits.lib.sound.Sounds;
import net.beltaza.kits.lib.storage.StorageFactory;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Serves as executor and tab completer for both commands and as the join listener, and hands its
 * state to the menu, prompt and placeholder classes through package-private accessors.
 */
public final class KitsPlugin extends KitsBase implements CommandExecutor, TabCompleter, Listener {

    /**
     * Replaced on every loadKits; its file() is the path that every read-modify-write of kits.yml
     * loads from and saves to.
     */
    private ConfigFile kitsFile;
    /**
     * Keyed by kit id and kept in kits.yml order, so the menu slot lookup, tab completion and the
     * unknown-kit list all follow the file; kit() lower-cases the id with Locale.ROOT before the
     * lookup.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    /**
     * Created in start; stop checks it for null so a stop that runs without a finished start does
     * not fail.
     */
    private CooldownStore cooldowns;
    private Sounds sounds;

    /**
     * Any of these sections is null when settings.yml lacks it, and each accessor below then falls
     * back to a fixed default.
     */
    private ConfigurationSection menu;
    private ConfigurationSection preview;
    private ConfigurationSection rewards;
    private final Map<String, ItemSpec> previewItems = new LinkedHashMap<>();

    /**
     * An empty value turns first-join delivery off, since onJoin returns at once.
     */
    private String firstJoinKit;
    /**
     * Clamped to zero or more in applySettings and turned into ticks (seconds times 20) in onJoin.
     */
    private int firstJoinDelaySeconds;
    /**
     * Template for crate keys; hand replaces %player%, %crate% and %amount% once for each key
     * entry of a kit.
     */
    private String keyCommand;

    /** The editor buttons, checked in this order when a slot is looked up. */
    static final List<String> EDITOR_BUTTONS =
        List.of("icon", "name", "cooldown", "permission", "price", "contents", "close");

    // What players own: purchases and kit layouts.
    private KitPlayerData playerData;
    /**
     * Null when settings.yml has no layouts section; layoutsEnabled then reports layouts as on.
     */
    private ConfigurationSection layouts;
    private final Map<String, ItemSpec> layoutItems = new LinkedHashMap<>();

    // The buy menu: its texts, buttons and the slot of each button.
    private ConfigurationSection buying;
    private final Map<String, ItemSpec> buyItems = new LinkedHashMap<>();
    private final Map<String, Integer> buySlots = new LinkedHashMap<>();

    // The in-game editor: its items, the quick settings and the slot of each button.
    private ConfigurationSection editor;
    private final Map<String, ItemSpec> editorItems = new LinkedHashMap<>();
    private final Map<String, Integer> editorSlots = new LinkedHashMap<>();
    /**
     * Created in start before applySettings, because applySettings sets its timeout.
     */
    private KitPrompt prompt;

    /** The live editors, one per kit, so two admins never overwrite each other. */
    private final Map<String, KitContentsMenu> openEditors = new ConcurrentHashMap<>();

    /**
     * Holders make remaining() report zero, so the cooldown never blocks them; the cooldown is
     * still started on claim.
     */
    static final String BYPASS_COOLDOWN = "skkits.bypass.cooldown";

    @Override
    protected void start() {
        // Storage comes from the storage section of settings.yml, and the cooldowns load before
        // the player data because KitPlayerData is given this store.
        cooldowns = new CooldownStore(this, StorageFactory.baue(this, config().yaml()
                .getConfigurationSection("storage")));
        cooldowns.load();
        playerData = new KitPlayerData(this, cooldowns);
        playerData.load();
        prompt = new KitPrompt(this);
        // Fills every cached section and loads the kits; it has to come after the prompt exists
        // and before the commands can be used.
        applySettings();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(prompt, this);

        // Both commands share this executor; onCommand tells them apart by command.getName(), not
        // by the alias typed.
        for (String name : new String[] {"kit", "skkits"}) {
            PluginCommand command = getCommand(name);
            if (command == null) {
                getLogger().warning("Command /" + name + " is missing from plugin.yml.");
                continue;
            }
            command.setExecutor(this);
            command.setTabCompleter(this);
        }

        // The placeholder expansion is only registered when PlaceholderAPI is installed, so the
        // plugin runs without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (KitsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skkits_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getLogger().info("SKKits ready - " + kits.size() + " kits"
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Save the open content editors, then close the menus and shut the cooldown store down.
        for (KitContentsMenu editor : new ArrayList<>(openEditors.values())) editor.save();
        // The open content editors are saved first, so their work is written before closeOurMenus
        // closes their inventories.
        closeOurMenus();
        if (cooldowns != null) cooldowns.shutdown();
    }

    /** Close any open menu of ours - and only ours. */
    private void closeOurMenus() {
        // The predicate matches only Menu holders that report this plugin as owner, so menus of
        // other plugins stay open.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    }

    /**
     * Rebuilds every cached setting from the current settings.yml; each map is cleared before
     * refilling so keys removed from the file disappear on reload.
     */
    private void applySettings() {
        YamlConfiguration settings = config().yaml();

        sounds = new Sounds(settings.getConfigurationSection("sounds"));
        net.beltaza.kits.lib.gui.MenuListener.useSounds(this, sounds);

        menu = settings.getConfigurationSection("menu");
        preview = settings.getConfigurationSection("preview");
        rewards = settings.getConfigurationSection("reward-items");

        firstJoinKit = settings.getString("first-join.kit", "");
        // A negative delay becomes 0; a missing key gives 5 seconds.
        firstJoinDelaySeconds = Math.max(0, settings.getInt("first-join.delay-seconds", 5));
        keyCommand = settings.getString("key-command", "keys give %player% %crate% %amount%");

        previewItems.clear();
        if (preview != null) {
            ConfigurationSection items = preview.getConfigurationSection("items");
            if (items != null) {
                for (String key : items.getKeys(false)) {
                    ConfigurationSection section = items.getConfigurationSection(key);
                    // Keys whose value is not a section are skipped rather than turned into items.
                    if (section != null) previewItems.put(key, ItemSpec.from(section, key, getLogger()));
                }
            }
        }

        editor = settings.getConfigurationSection("editor");
        editorItems.clear();
        editorSlots.clear();
        ConfigurationSection editorSection = editor == null
            ? null : editor.getConfigurationSection("items");
        if (editorSection != null) {
            for (String key : editorSection.getKeys(false)) {
                ConfigurationSection section = editorSection.getConfigurationSection(key);
                if (section == null) continue;
                editorItems.put(key, ItemSpec.from(section, key, getLogger()));
                // A button without a slot gets -1, the same value editorSlot returns for an
                // unknown button.
                editorSlots.put(key, section.getInt("slot", -1));
            }
        }
        // With no editor section, or no prompt-seconds in it, the prompt waits 60 seconds.
        prompt.timeoutSeconds(editor == null ? 60 : editor.getInt("prompt-seconds", 60));

        layouts = settings.getConfigurationSection("layouts");
        layoutItems.clear();
        // Layout buttons are read without slots, so only their item specs are kept.
        readButtons(layouts, layoutItems, null);

        buying = settings.getConfigurationSection("buying");
        buyItems.clear();
        buySlots.clear();
        readButtons(buying, buyItems, buySlots);

        loadKits();
    }

    /**
     * Reads the items subsection of a button group into the given maps; a null section or a
     * missing items subsection leaves them empty, and a null slots map skips the slot read.
     */
    private void readButtons(ConfigurationSection section, Map<String, ItemSpec> items, Map<String, Integer> slots) {
        ConfigurationSection group = section == null ? null : section.getConfigurationSection("items");
        if (group == null) return;
        for (String key : group.getKeys(false)) {
            ConfigurationSection one = group.getConfigurationSection(key);
            if (one == null) continue;
            items.put(key, ItemSpec.from(one, key, getLogger()));
            if (slots != null) slots.put(key, one.getInt("slot", -1));
        }
    }

    private void loadKits() {
        // Each top-level key of kits.yml is a kit; entries for which Kit.read returns null are
        // left out of the map.
        kitsFile = ConfigFile.shared(this, "kits.yml").load(false);
        kits.clear();
        for (String id : kitsFile.yaml().getKeys(false)) {
            Kit kit = Kit.read(kitsFile.yaml(), id, getLogger());
            if (kit != null) kits.put(kit.id(), kit);
        }
    }

    List<Kit> kits() {
        // Returns a copy, so callers can keep or change the list without touching the map.
        return new ArrayList<>(kits.values());
    }

    Kit kit(String id) {
        return id == null ? null : kits.get(id.toLowerCase(java.util.Locale.ROOT));
    }

    Kit kitAtSlot(int slot) {
        // When two kits share a slot, the first in file order wins.
        for (Kit kit : kits.values()) if (kit.slot() == slot) return kit;
        return null;
    }

    CooldownStore cooldowns() {
        return cooldowns;
    }

    long remaining(Player player, Kit kit) {
        // The bypass check comes first, so bypassing players never reach the cooldown store.
        if (player.hasPermission(BYPASS_COOLDOWN)) return 0L;
        return cooldowns.remaining(kit.id(), player.getUniqueId());
    }

    // ---------- configuration access ----------

    String menuTitle() {
        return menu == null ? "Kits" : menu.getString("title", "Kits");
    }

    int menuRows() {
        // The row count is clamped to 1..6: rows 9 gives 6, rows 0 gives 1, no section gives 3.
        return menu == null ? 3 : Math.min(6, Math.max(1, menu.getInt("rows", 3)));
    }

    List<String> iconLore() {
        return menu == null ? List.of() : menu.getStringList("icon-lore");
    }

    String previewTitle() {
        return preview == null ? "%kit%" : preview.getString("title", "%kit%");
    }

    int previewRows() {
        return preview == null ? 4 : Math.min(6, Math.max(1, preview.getInt("rows", 4)));
    }

    /** First slot for kit items in the preview. */
    int previewFirstSlot() {
        return preview == null ? 10 : preview.getInt("first-slot", 10);
    }

    List<Integer> previewSkipSlots() {
        // The default [17] applies only without a preview section; a section without wrap-at
        // yields an empty list from getIntegerList.
        return preview == null ? List.of(17) : preview.getIntegerList("wrap-at");
    }

    int previewWrapTo() {
        return preview == null ? 19 : preview.getInt("wrap-to", 19);
    }

    int previewBackSlot() {
        return preview == null ? 27 : preview.getInt("back-slot", 27);
    }

    ItemSpec previewItem(String key) {
        return previewItems.get(key);
    }

    /** A reward item from reward-items, with its placeholders filled in. */
    ItemStack rewardItem(String key, Map<String, String> values) {
        // The spec is parsed from the section on each call rather than cached, and a key that is
        // not a section gives null.
        if (rewards == null || !rewards.isConfigurationSection(key)) return null;
        ItemSpec spec = ItemSpec.from(rewards.getConfigurationSection(key), key, getLogger());
        return spec == null ? null : spec.build(values);
    }

    ItemStack filler() {
        // Built fresh on each call; null means no filler is configured.
        if (menu == null || !menu.isConfigurationSection("filler")) return null;
        ItemSpec spec = ItemSpec.from(menu.getConfigurationSection("filler"), "filler", getLogger());
        return spec == null ? null : spec.build();
    }

    void sound(Player player, String key) {
        sounds.play(player, key);
    }

    String text(String key, Map<String, String> placeholders) {
        String raw = config().yaml().getString("messages." + key, "");
        // A missing message resolves to an empty string, so callers never get null.
        return raw == null ? "" : Text.apply(raw, placeholders);
    }

    /** Money as the economy hook formats it. */
    String formatMoney(double amount) {
        return net.beltaza.kits.lib.economy.EconomyHook.format(amount);
    }

    /** "1h 23m", not "3600s". */
    String formatDuration(long seconds) {
        // Worked examples: 90061 gives "1d 1h" (minutes and seconds dropped), 86400 gives "1d",
        // 3600 gives "1h 0m", 90 gives "1m 30s" and 45 gives "45s".
        if (seconds >= 86400) {
            long hours = seconds % 86400 / 3600;
            return seconds / 86400 + "d" + (hours == 0 ? "" : " " + hours + "h");
        }
        if (seconds >= 3600) return seconds / 3600 + "h " + (seconds % 3600 / 60) + "m";
        if (seconds >= 60) return seconds / 60 + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    // ---------- ownership ----------

    /** Paid, or a permission node. A kit with neither is free for everyone. */
    boolean mayUse(Player player, Kit kit) {
        // A purchase counts before anything else. With no permission node the kit is open only
        // when it is not for sale; otherwise the permission decides.
        if (playerData.owns(player.getUniqueId(), kit.id())) return true;
        if (kit.permission().isEmpty()) return !kit.forSale();
        return player.hasPermission(kit.permission());
    }

    /** For sale and not yet usable by the player. */
    boolean canBuy(Player player, Kit kit) {
        // A kit the player already may use is never offered for sale, even when it has a price.
        return kit.forSale() && !mayUse(player, kit);
    }

    KitPlayerData playerData() {
        return playerData;
    }

    boolean layoutsEnabled() {
        // Layouts are on when the section is missing or has no enabled key.
        return layouts == null || layouts.getBoolean("enabled", true);
    }

    String layoutText(String key, String fallback) {
        return layouts == null ? fallback : layouts.getString(key, fallback);
    }

    ItemSpec layoutItem(String key) {
        return layoutItems.get(key);
    }

    String buyText(String key, String fallback) {
        return buying == null ? fallback : buying.getString(key, fallback);
    }

    ItemSpec buyItem(String key) {
        return buyItems.get(key);
    }

    int buySlot(String key) {
        Integer slot = buySlots.get(key);
        // -1 stands for a buy button with no configured slot.
        return slot == null ? -1 : slot;
    }

    List<String> extraLore(String key) {
        return menu == null ? List.of() : menu.getStringList(key);
    }

    int previewLayoutSlot() {
        return preview == null ? 35 : preview.getInt("layout-slot", 35);
    }

    Map<String, String> buyValues(Player player, Kit kit) {
        // A mutable map, so buy() can add the reason placeholder for a refused booking.
        Map<String, String> values = new HashMap<>();
        values.put("kit", kit.displayName());
        values.put("price", formatMoney(kit.price()));
        values.put("balance", formatMoney(economy().balance(player)));
        values.put("cooldown", kit.cooldownText());
        return values;
    }

    void openLayout(Player player, Kit kit) {
        // Refusals play the deny sound and message here, so callers only need to call this.
        if (!layoutsEnabled()) {
            message(player, "layout-disabled");
            sounds.play(player, "deny");
            return;
        }
        // The menu starts from the player's stored layout for this kit; when empty() reports
        // nothing to arrange, it is never opened.
        KitLayoutMenu menu = new KitLayoutMenu(player, this, kit,
                playerData.layout(player.getUniqueId(), kit.id()));
        if (menu.empty()) {
            message(player, "layout-empty", Map.of("kit", kit.displayName()));
            sounds.play(player, "deny");
            return;
        }
        sounds.play(player, "menu-open");
        // The open is scheduled on the player's own entity scheduler instead of running inline.
        Scheduler.atEntity(this, player, menu::open);
    }

    void openBuy(Player player, Kit kit) {
        // Ownership is checked before the for-sale flag, so an owned kit always gives
        // already-owned, never the locked message.
        if (mayUse(player, kit)) {
            message(player, "already-owned", Map.of("kit", kit.displayName()));
            sounds.play(player, "deny");
            return;
        }
        if (!kit.forSale()) {
            locked(player, kit);
            return;
        }
        sounds.play(player, "menu-open");
        Scheduler.atEntity(this, player, () -> new KitBuyMenu(player, this, kit).open());
    }

    // ---------- buying ----------

    void buy(Player player, String kitId) {
        // A kit that vanished, for example through a reload while the buy menu was open, reuses
        // the editor-gone message.
        Kit kit = kit(kitId);
        if (kit == null) {
            message(player, "editor-gone");
            sounds.play(player, "deny");
            return;
        }
        if (mayUse(player, kit)) {
            message(player, "already-owned", Map.of("kit", kit.displayName()));
            sounds.play(player, "deny");
            return;
        }
        if (!kit.forSale()) {
            message(player, "not-for-sale", Map.of("kit", kit.displayName()));
            sounds.play(player, "deny");
            return;
        }

        // Reserve first: two fast clicks must not take the money twice.
        if (!playerData.reserve(player.getUniqueId(), kit.id())) {
            message(player, "already-owned", Map.of("kit", kit.displayName()));
            return;
        }

        net.beltaza.kits.lib.economy.EconomyHook.Booking booking =
            economy().debit(player, kit.price());
        // A failed debit releases the reservation, so the player can try again.
        if (!booking.done()) {
            playerData.release(player.getUniqueId(), kit.id());
            Map<String, String> values = buyValues(player, kit);
            // NOT_ENOUGH and NO_ECONOMY have their own messages; any other outcome shows the
            // booking's reason, an empty string when it has none.
            switch (booking.outcome()) {
                case NOT_ENOUGH -> message(player, "buy-not-enough", values);
                case NO_ECONOMY -> message(player, "buy-no-economy", values);
                default -> {
                    values.put("reason", booking.reason() == null ? "" : booking.reason());
                    message(player, "buy-refused", values);
                }
            }
            sounds.play(player, "deny");
            return;
        }

        // Ownership is saved before anything else happens.
        playerData.savePurchases(player.getUniqueId());
        // The purchase is logged only after the debit succeeded and the purchases were saved.
        getLogger().info(player.getName() + " bought kit '" + kit.id()
                + "' for " + formatMoney(kit.price()) + ".");

        message(player, "bought", buyValues(player, kit));
        sounds.play(player, "claimed");
    }

    /** Click in a menu: buy what is for sale, claim what is ready. */
    void claimFromMenu(Player player, Kit kit) {
        // Order matters: a buyable kit opens the buy menu, a locked one closes the menu and runs
        // locked(), a cooling-down one keeps the menu open with a message, and only a ready one
        // closes the menu and claims.
        if (canBuy(player, kit)) {
            openBuy(player, kit);
            return;
        }
        if (!mayUse(player, kit)) {
            // The inventory closes before locked() sends its message and may dispatch the kit's
            // locked command.
            player.closeInventory();
            locked(player, kit);
            return;
        }
        long remaining = remaining(player, kit);
        if (remaining > 0) {
            message(player, "on-cooldown", Map.of("time", formatDuration(remaining)));
            sounds.play(player, "deny");
            return;
        }
        player.closeInventory();
        claim(player, kit);
    }

    // ---------- delivery ----------

    /** Claim a kit and start its cooldown, telling the player when the economy refused. */
    private void claim(Player player, Kit kit) {
        // A null refusal means the kit was handed over; any text is the economy's reason, and then
        // nothing was given and no cooldown started.
        String refusal = hand(player, kit, "claimed", true);
        if (refusal != null) {
            message(player, "economy-refused", Map.of("kit", kit.displayName(), "reason", refusal));
            sounds.play(player, "deny");
        }
    }

    /**
     * Hand over money, items and keys. Returns the refusal reason when the
     * economy refused the payment - in that case nothing was handed over.
     */
    private String hand(Player player, Kit kit, String messageKey, boolean startCooldown) {
        // Money is handled first, so a refused credit returns before the cooldown, the items or
        // the keys are touched. Only a refusal aborts; a missing economy or an outcome that is
        // neither done nor refused is logged and the rest of the kit is still delivered.
        boolean paid = false;
        if (kit.money() > 0) {
            net.beltaza.kits.lib.economy.EconomyHook.Booking booking =
                economy().credit(player, kit.money());
            if (booking.refused()) return booking.reason();
            paid = booking.done();
            if (!paid) {
                getLogger().warning("Kit '" + kit.id() + "' pays "
                        + formatMoney(kit.money()) + " but "
                        + (booking.outcome() == net.beltaza.kits.lib.economy.EconomyHook.Outcome.NO_ECONOMY
                            ? "no Vault economy is installed" : "that is not an amount") + " - nothing was paid.");
            }
        }
        // The cooldown starts before the items are placed; give passes false here, so it never
        // starts one.
        if (startCooldown) cooldowns.start(kit.id(), player.getUniqueId(), kit.cooldownSeconds());

        // Items with a slot go there and whatever was in it is given back;
        // items without a slot are added to the inventory afterwards.
        List<Kit.KitItem> items = kit.items();
        // placement returns one inventory slot per kit item, where a negative value means the item
        // has no slot; with layouts off the player's stored layout is ignored.
        int[] slots = KitPlayerData.placement(items,
            layoutsEnabled() ? playerData.layout(player.getUniqueId(), kit.id()) : Map.of());

        // First pass: each slotted item replaces what is in its slot, and the replaced stack is
        // given back through spendieren. A given-back stack may fill an empty slot that a later
        // kit item then claims; it is displaced again and given back again.
        for (int i = 0; i < items.size(); i++) {
            int slot = slots[i];
            if (slot < 0) continue;

            ItemStack displaced = player.getInventory().getItem(slot);
            player.getInventory().setItem(slot, items.get(i).stack());
            if (displaced != null && !displaced.getType().isAir()) spendieren(player, displaced);
        }
        // Second pass: slotless items are added only after all slotted ones are placed, so they
        // fill the space that is left and overflow drops at the player's feet.
        for (int i = 0; i < items.size(); i++) {
            if (slots[i] < 0) spendieren(player, items.get(i).stack());
        }

        message(player, messageKey, Map.of("kit", kit.displayName()));
        player.updateInventory();

        // The money line is only sent when the credit actually went through.
        if (paid) message(player, "claimed-money", Map.of("money", formatMoney(kit.money())));

        // The key commands run on the global scheduler on Folia.
        List<String> commands = new ArrayList<>();
        // One command per key entry; for a player named p, the default template, crate vote and
        // amount 2 give "keys give p vote 2".
        for (Map.Entry<String, Integer> key : kit.keys().entrySet()) {
            commands.add(keyCommand
                .replace("%player%", player.getName())
                .replace("%crate%", key.getKey())
                .replace("%amount%", String.valueOf(key.getValue())));

            // The key message goes out as the command is built, before giveKeys dispatches
            // anything.
            message(player, "claimed-key", Map.of("amount", String.valueOf(key.getValue()), "crate", key.getKey()));
        }
        giveKeys(kit, commands);

        sounds.play(player, "claimed");

        // Reaching this point means the economy did not refuse, so the caller treats the kit as
        // delivered.
        return null;
    }

    /**
     * Runs the key commands as the console, one by one: a false return is logged as an unknown
     * command and an exception is caught per command, so one bad command does not stop the rest.
     * On Folia they go to the global scheduler, elsewhere they run at once on the calling thread.
     */
    private void giveKeys(Kit kit, List<String> commands) {
        if (commands.isEmpty()) return;
        Runnable run = () -> {
            for (String command : commands) {
                try {
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        getLogger().warning("Kit '" + kit.id() + "': the server did not know the key command "
                                + "/" + command + " - check key-command in settings.yml.");
                    }
                } catch (RuntimeException ex) {
                    getLogger().log(Level.WARNING, "Kit '" + kit.id() + "': the key command /"
                            + command + " failed", ex);
                }
            }
        };
        if (Scheduler.folia()) Scheduler.global(this, run);
        else run.run();
    }

    /** Give an item - overflow drops at the feet instead of vanishing. */
    private void spendieren(Player player, ItemStack stack) {
        // addItem returns the stacks that did not fit, and each of them is dropped at the player's
        // location.
        for (ItemStack left : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    /**
     * The locked message is sent only when configured, with the plugin prefix and the rank and kit
     * placeholders; the locked command, when set, is dispatched as the player, not the console.
     */
    private void locked(Player player, Kit kit) {
        if (!kit.lockedMessage().isEmpty()) {
            player.sendMessage(Text.chat(Text.apply(prefix() + kit.lockedMessage(),
                    Map.of("rank", kit.rankLabel(), "kit", kit.displayName()))));
        }
        sounds.play(player, "deny");
        if (!kit.lockedCommand().isEmpty()) {
            Bukkit.dispatchCommand(player, kit.lockedCommand());
        }
    }

    // ---------- events ----------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only a player's first join on this server counts, and only when a first-join kit is
        // configured.
        if (firstJoinKit.isEmpty() || event.getPlayer().hasPlayedBefore()) return;

        Kit kit = kits.get(firstJoinKit.toLowerCase(java.util.Locale.ROOT));
        if (kit == null) return;

        Player player = event.getPlayer();
        // Waits firstJoinDelaySeconds (5 seconds is 100 ticks), then moves to the player's entity
        // scheduler. There it skips players who left or ever claimed the kit; claim itself checks
        // neither permission nor cooldown.
        Scheduler.later(this,
                () -> Scheduler.atEntity(this, player, () -> {
                    if (!player.isOnline() || cooldowns.everClaimed(kit.id(), player.getUniqueId())) return;
                    claim(player, kit);
                }), firstJoinDelaySeconds * 20L);
    }

    // ---------- commands ----------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // give is handled before the admin check, so the skkits.give permission alone is enough
        // for it. Any other first argument, none included, falls through to the subcommands and,
        // when none matches, to a reload.
        if (command.getName().equalsIgnoreCase("skkits")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("give")) {
                give(sender, args);
                return true;
            }
            if (!sender.hasPermission("skkits.admin")) {
                message(sender, "no-permission");
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("save")) {
                saveKit(sender, args.length > 1 ? args[1] : "", false);
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("create")) {
                saveKit(sender, args.length > 1 ? args[1] : "", true);
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("edit")) {
                edit(sender, args.length > 1 ? args[1] : "");
                return true;
            }
            // The config file is reloaded before applySettings reads it, and the count in the
            // message is the size after loadKits.
            reloadConfigFile();
            applySettings();
            message(sender, "reloaded", Map.of("count", String.valueOf(kits.size())));
            return true;
        }

        // Every /kit path opens menus or changes an inventory, so the console is turned away here.
        if (!(sender instanceof Player player)) {
            message(sender, "players-only");
            return true;
        }

        if (!player.hasPermission("skkits.use")) {
            message(player, "no-permission");
            return true;
        }

        if (args.length == 0) {
            sounds.play(player, "menu-open");
            new KitsMenu(player, this).open();
            return true;
        }

        // "/kit layout <id>" and "/kit buy <id>".
        if (args.length == 2 && (args[0].equalsIgnoreCase("layout") || args[0].equalsIgnoreCase("buy"))) {
            Kit kit = kits.get(args[1].toLowerCase(java.util.Locale.ROOT));
            if (kit == null) {
                message(player, "unknown-kit", Map.of("kits", String.join(", ", kits.keySet())));
                sounds.play(player, "deny");
                return true;
            }
            if (args[0].equalsIgnoreCase("layout")) openLayout(player, kit);
            else openBuy(player, kit);
            return true;
        }

        Kit kit = kits.get(args[0].toLowerCase(java.util.Locale.ROOT));
        if (kit == null) {
            message(player, "unknown-kit", Map.of("kits", String.join(", ", kits.keySet())));
            sounds.play(player, "deny");
            return true;
        }

        // The same order as claimFromMenu, but a kit that is for sale and not owned gives the
        // locked path here instead of the buy menu.
        if (!mayUse(player, kit)) {
            locked(player, kit);
            return true;
        }

        long remaining = remaining(player, kit);
        if (remaining > 0) {
            message(player, "on-cooldown", Map.of("time", formatDuration(remaining)));
            sounds.play(player, "deny");
            return true;
        }

        claim(player, kit);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions depend on the sender's permissions, so nobody sees subcommands they could
        // not run.
        if (command.getName().equalsIgnoreCase("skkits")) {
            boolean admin = sender.hasPermission("skkits.admin");
            // give has its own permission, so it can be granted without
            // reload/save/create/edit.
            boolean canGive = sender.hasPermission("skkits.give");

            if (args.length == 1) {
                List<String> shown = new ArrayList<>();
                if (admin) {
                    shown.add("reload");
                    shown.add("save");
                    shown.add("create");
                    shown.add("edit");
                }
                if (canGive) shown.add("give");
                return beginnendMit(shown, args[0]);
            }

            // Kit ids for save and edit.
            if (args.length == 2 && admin && (args[0].equalsIgnoreCase("save")
                    || args[0].equalsIgnoreCase("edit"))) {
                return beginnendMit(kits.keySet(), args[1]);
            }

            // give suggests visible online player names at the second argument and kit ids at the
            // third.
            if (canGive && args[0].equalsIgnoreCase("give")) {
                if (args.length == 2) return spielerNamen(sender, args[1]);
                if (args.length == 3) return beginnendMit(kits.keySet(), args[2]);
            }
            return List.of();
        }

        if (!(sender instanceof Player player)) return List.of();

        // layout lists every kit id that matches; buy lists only kits the player can buy right
        // now.
        if (args.length == 2 && (args[0].equalsIgnoreCase("layout") || args[0].equalsIgnoreCase("buy"))) {
            List<String> ids = new ArrayList<>();
            boolean forSale = args[0].equalsIgnoreCase("buy");
            for (Kit kit : kits.values()) {
                if (kit.id().startsWith(args[1].toLowerCase(java.util.Locale.ROOT))
                    && (!forSale || canBuy(player, kit))) ids.add(kit.id());
            }
            return ids;
        }

        if (args.length != 1) return List.of();

        String typed = args[0].toLowerCase(java.util.Locale.ROOT);
        // The local list shadows the field, so the kit map is reached through this.kits here.
        List<String> kits = new ArrayList<>();
        for (Kit kit : this.kits.values()) {
            if (kit.id().startsWith(typed) && mayUse(player, kit)) kits.add(kit.id());
        }
        // The words layout and buy are offered next to kit ids, buy only when at least one kit can
        // be bought.
        if (layoutsEnabled() && "layout".startsWith(typed)) kits.add("layout");
        if (this.kits.values().stream().anyMatch(kit -> canBuy(player, kit))
                && "buy".startsWith(typed)) kits.add("buy");
        return kits;
    }

    /**
     * Only the typed text is lower-cased, so options must already be lower-case to match, as kit
     * ids are.
     */
    private static List<String> beginnendMit(Collection<String> options, String typed) {
        String lower = typed.toLowerCase(java.util.Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) if (option.startsWith(lower)) matches.add(option);
        return matches;
    }

    /**
     * A player sender only gets names they can see; the console gets every online player.
     */
    private static List<String> spielerNamen(CommandSender sender, String typed) {
        String lower = typed.toLowerCase(java.util.Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(lower)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    /**
     * "/skkits give <player> <kit>" - hand a kit to anyone, skipping the
     * permission and cooldown checks and without starting the cooldown.
     */
    private void give(CommandSender sender, String[] args) {
        if (!sender.hasPermission("skkits.give")) { message(sender, "no-permission"); return; }
        if (args.length < 3) { message(sender, "give-usage"); return; }

        Kit kit = kits.get(args[2].toLowerCase(java.util.Locale.ROOT));
        if (kit == null) {
            message(sender, "unknown-kit", Map.of("kits", String.join(", ", kits.keySet())));
            return;
        }

        // The name must match exactly; a partial name is reported as offline.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            message(sender, "give-offline", Map.of("player", args[1]));
            return;
        }

        // On Folia the player's inventory is changed on their own region thread.
        Runnable run = () -> {
            if (!player.isOnline()) {
                message(sender, "give-offline", Map.of("player", player.getName()));
                return;
            }
            // hand with false as the last argument skips the cooldown, and the player gets the
            // give-received message instead of claimed.
            String refusal = hand(player, kit, "give-received", false);
            if (refusal != null) {
                message(sender, "give-refused", Map.of("player", player.getName(),
                        "kit", kit.displayName(), "reason", refusal));
                return;
            }
            // When admins give a kit to themselves, only the received message is sent.
            if (!sender.equals(player)) message(sender, "given",
                    Map.of("player", player.getName(), "kit", kit.displayName()));
        };
        if (Scheduler.folia()) Scheduler.atEntity(this, player, run);
        else run.run();
    }

    /**
     * "/skkits create <name>" and "/skkits save <name>" - turn what is in your
     * inventory into the kit's items, so they do not have to be typed by hand.
     * create refuses an existing kit, may save an empty inventory and opens
     * the new kit in the editor.
     */
    private void saveKit(CommandSender sender, String name, boolean create) {
        // Turns the sender's inventory into the kit's items; the id must be lower-case letters,
        // digits, underscore or dash after lower-casing, so "VIP" becomes "vip" while "vip kit"
        // and an empty name get the usage message.
        if (!(sender instanceof Player player)) {
            message(sender, "players-only");
            return;
        }

        String id = name.toLowerCase(java.util.Locale.ROOT);
        if (!id.matches("[a-z0-9_-]+")) {
            message(player, create ? "create-usage" : "save-usage");
            return;
        }

        // Every slot up to 40, armour and off hand included.
        ItemStack[] items = player.getInventory().getContents();
        Map<Integer, ItemStack> mirrored = new LinkedHashMap<>();
        // Inventory indexes 0 to 40 are read and empty or air slots skipped; each kept stack is
        // stored under its index.
        for (int slot = 0; slot < items.length && slot <= 40; slot++) {
            ItemStack stack = items[slot];
            if (stack == null || stack.getType().isAir()) continue;
            mirrored.put(slot, stack);
        }

        // An empty inventory is refused for save but allowed for create, which then makes a kit
        // with no items.
        if (mirrored.isEmpty() && !create) {
            message(player, "save-empty");
            return;
        }

        // Re-read from disk rather than using the copy loaded at reload time.
        YamlConfiguration file = new YamlConfiguration();
        try {
            file.load(kitsFile.file());
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException ex) {
            getLogger().severe("Could not read kits.yml, nothing was saved: " + ex.getMessage());
            message(player, "save-failed");
            return;
        }

        // The existing key is matched case-insensitively, so a "Knight:" section is found for the
        // id knight and updated in place.
        String key = eigenerSchluessel(file, id);
        boolean isNew = !file.isConfigurationSection(key);
        if (create && !isNew) {
            message(player, "create-exists", Map.of("kit", id));
            sounds.play(player, "deny");
            return;
        }

        // A new kit is created under the lower-case id.
        ConfigurationSection kit = isNew ? file.createSection(id) : file.getConfigurationSection(key);

        // Defaults only for a new kit, so a save keeps what was configured by hand.
        if (isNew) vorgaben(kit, id, file);

        // The old items are removed completely first, so items no longer in the inventory do not
        // survive.
        kit.set("items", null);
        ConfigurationSection itemSection = kit.createSection("items");
        for (Map.Entry<Integer, ItemStack> entry : mirrored.entrySet()) {
            // Sections are named after the inventory index, for example index 40 becomes "slot40".
            itemSection.createSection("slot" + entry.getKey(), Kit.describe(entry.getValue(), entry.getKey()));
        }

        try {
            file.save(kitsFile.file());
        } catch (IOException ex) {
            getLogger().severe("Could not write kits.yml: " + ex.getMessage());
            message(player, "save-failed");
            return;
        }

        // Reloads the kits so the new items take effect before the editor opens or the message is
        // sent.
        loadKits();

        if (create) {
            message(player, "created", Map.of("count", String.valueOf(mirrored.size()), "kit", id));

            // Open the new kit in the editor.
            Kit ready = kit(id);
            // The editor opens on the player's entity scheduler and only when the reloaded kit is
            // found.
            if (ready != null) Scheduler.atEntity(this, player, () -> new KitEditMenu(player, this, ready).open());
            return;
        }

        message(player, "saved",
            Map.of("count", String.valueOf(mirrored.size()), "kit", id));

        // A save that created a kit adds a second message about the new kit.
        if (isNew) message(player, "saved-new", Map.of("kit", id));
    }

    /** Defaults for a new kit. */
    private void vorgaben(ConfigurationSection kit, String id, ConfigurationSection file) {
        String rank = id.toUpperCase(java.util.Locale.ROOT);

        kit.set("display-name", "&f&l" + rank + " KIT");
        kit.set("category", "&7Kit");
        kit.set("description", List.of("&fSaved with /skkits save -", "&fdescribe it in kits.yml."));
        kit.set("colour", "&f");
        kit.set("rank-label", rank);
        kit.set("slot", freierMenueplatz(file));
        kit.set("icon", "CHEST");
        kit.set("cooldown-seconds", 3600);
        kit.set("cooldown-text", "1h");
        kit.set("free", false);
        kit.set("permission", "skkits.kit." + id);

        kit.set("money", 0);
        kit.set("price", 0);
        kit.set("locked-message", "&#FF2121This kit requires the &f" + rank + "&#FF2121 rank!");
        kit.set("locked-command", "");
    }

    /** A menu slot no kit uses, so a new kit never lands on another one. */
    private int freierMenueplatz(ConfigurationSection kits) {
        Set<Integer> used = new HashSet<>();
        for (String key : kits.getKeys(false)) used.add(kits.getInt(key + ".slot", -1));
        int total = menuRows() * 9;
        for (int slot = 0; slot < total; slot++) {
            // Start at slot 10 and wrap around the menu.
            int candidate = (slot + 10) % total;
            if (!used.contains(candidate)) return candidate;
        }
        return -1;
    }

    /** Send a configured message. */
    void tell(CommandSender sender, String key, Map<String, String> placeholders) {
        // Gives the menu and prompt classes access to message sending.
        message(sender, key, placeholders);
    }

    // ---------- editor ----------

    String editorText(String key, String fallback) {
        return editor == null ? fallback : editor.getString(key, fallback);
    }

    ItemSpec editorItem(String key) {
        return editorItems.get(key);
    }

    int editorSlot(String key) {
        Integer slot = editorSlots.get(key);
        return slot == null ? -1 : slot;
    }

    /** The editor button on a slot, if it is one of the buttons. */
    String editorButtonAt(int slot) {
        for (String button : EDITOR_BUTTONS) {
            // Buttons are tried in EDITOR_BUTTONS order, and one counts only when it has both a
            // slot and an item, so an unconfigured button never claims a slot.
            if (editorSlot(button) == slot && editorItems.containsKey(button)) return button;
        }
        return null;
    }

    /** Placeholders for the editor's buttons and messages. */
    Map<String, String> editorValues(Kit kit) {
        Map<String, String> values = new HashMap<>();
        values.put("kit", kit.displayName());
        values.put("id", kit.id());
        values.put("icon", kit.icon().name());
        values.put("name", kit.displayName());
        values.put("cooldown", shortDuration(kit.cooldownSeconds()));
        values.put("seconds", String.valueOf(kit.cooldownSeconds()));
        values.put("permission", kit.permission().isEmpty()
            ? text("editor-everyone", Map.of()) : kit.permission());
        values.put("items", String.valueOf(kit.items().size()));
        // The dollar sign is written in front of whatever formatMoney returns.
        values.put("price", kit.forSale()
            ? "$" + formatMoney(kit.price()) : text("editor-not-for-sale", Map.of()));
        return values;
    }

    /** "/skkits edit <id>" - build or change a kit without leaving the game. */
    private void edit(CommandSender sender, String id) {
        if (!(sender instanceof Player player)) {
            message(sender, "players-only");
            return;
        }
        if (id.isEmpty()) {
            message(player, "edit-usage");
            return;
        }

        Kit kit = kit(id);
        if (kit == null) {
            message(player, "unknown-kit", Map.of("kits", String.join(", ", kits.keySet())));
            sounds.play(player, "deny");
            return;
        }
        sounds.play(player, "menu-open");
        new KitEditMenu(player, this, kit).open();
    }

    /** Open the editor again - used after a prompt finished or was thrown away. */
    void openEditor(Player player, String kitId) {
        // A player who left during a prompt gets nothing reopened.
        if (!player.isOnline()) return;
        Kit kit = kit(kitId);
        if (kit == null) {
            message(player, "editor-gone");
            return;
        }
        new KitEditMenu(player, this, kit).open();
    }

    // ---------- applying changes ----------

    /**
     * Change a kit on disk, then reload the kits. Returns the message key of
     * the failure, or null on success.
     */
    private String updateKit(String id, java.util.function.Consumer<ConfigurationSection> change) {
        YamlConfiguration file = new YamlConfiguration();
        try {
            file.load(kitsFile.file());
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException ex) {
            getLogger().severe("Could not read kits.yml, nothing was changed: " + ex.getMessage());
            return "save-failed";
        }

        ConfigurationSection kit = file.getConfigurationSection(eigenerSchluessel(file, id));
        if (kit == null) return "editor-gone";

        change.accept(kit);
        try {
            file.save(kitsFile.file());
        } catch (IOException ex) {
            getLogger().severe("Could not write kits.yml: " + ex.getMessage());
            return "save-failed";
        }
        loadKits();
        return null;
    }

    /** The file's own top-level key for a kit id, which Kit.read lower-cased: Knight: is the kit knight. */
    private static String eigenerSchluessel(ConfigurationSection file, String id) {
        for (String key : file.getKeys(false)) if (key.equalsIgnoreCase(id)) return key;
        return id;
    }

    /** Replace the icon with the material of the given item. */
    void setIcon(Player player, String kitId, ItemStack held) {
        // Empty hands, air and materials that are not items are refused before the file is
        // touched.
        if (held == null || held.getType().isAir() || !held.getType().isItem()) {
            message(player, "editor-icon-empty");
            sounds.play(player, "deny");
            return;
        }
        String icon = held.getType().name();

        String failure = updateKit(kitId, kit -> kit.set("icon", icon));
        if (failure != null) {
            message(player, failure);
            sounds.play(player, "deny");
            return;
        }
        // kitName reads the reloaded kit, so the message shows the display name as it is now.
        message(player, "editor-icon-set", Map.of("kit", kitName(kitId), "icon", icon));
    }

    private String kitName(String id) {
        Kit kit = kit(id);
        return kit == null ? id : kit.displayName();
    }

    // ---------- prompts ----------

    /** Start a prompt for one of the simple settings, then reopen the editor. */
    void ask(Player player, String kitId, String mode) {
        Kit kit = kit(kitId);
        if (kit == null) {
            message(player, "editor-gone");
            return;
        }
        message(player, "editor-ask-" + mode, editorValues(kit));
        prompt.ask(player, (String input) -> {
            if (input == null) {
                // No answer: the prompt was cancelled and nothing changes.
                message(player, "editor-cancelled");
                openEditor(player, kitId);
                return;
            }

            String failure;
            switch (mode) {
                // The name is stored exactly as typed, colour codes included.
                case "name" -> failure = updateKit(kitId, section -> section.set("display-name", input));

                case "cooldown" -> {
                    // -1 from parseDuration means the text was not a duration, so nothing is
                    // written.
                    long seconds = parseDuration(input);
                    if (seconds < 0) {
                        message(player, "editor-cooldown-invalid", Map.of("input", input));
                        sounds.play(player, "deny");
                        openEditor(player, kitId);
                        return;
                    }
                    failure = updateKit(kitId, section -> {
                        section.set("cooldown-seconds", seconds);
                        // The seconds and the matching short text are written together, so the
                        // cooldown text always shows the stored value.
                        section.set("cooldown-text", shortDuration(seconds));
                    });
                }

                case "permission" -> {
                    String node = input.trim();
                    // These words, in any case, clear the node, which makes the kit open to
                    // everyone unless it is for sale.
                    if (List.of("none", "-", "everyone", "keins", "alle").contains(node.toLowerCase(java.util.Locale.ROOT))) {
                        node = "";
                    } else if (node.chars().anyMatch(Character::isWhitespace)) {
                        // A permission node has no spaces in it.
                        message(player, "editor-permission-invalid", Map.of("input", input));
                        sounds.play(player, "deny");
                        openEditor(player, kitId);
                        return;
                    }
                    // Copied into a variable that is never reassigned, since node changes above
                    // and the lambda needs a final value.
                    String permission = node;
                    failure = updateKit(kitId, section -> section.set("permission", permission));
                }

                case "price" -> {
                    String typed = input.trim().toLowerCase(java.util.Locale.ROOT);
                    double price;
                    // "0" and these words remove the price. Otherwise the amount must be greater
                    // than zero; the negated test also rejects NaN, because NaN > 0 is false.
                    if (List.of("0", "none", "-", "off", "keins", "aus").contains(typed)) {
                        price = 0D;
                    } else {
                        price = net.beltaza.kits.lib.economy.EconomyHook.parseAmount(typed);
                        if (!(price > 0D)) {
                            message(player, "editor-price-invalid", Map.of("input", input));
                            sounds.play(player, "deny");
                            openEditor(player, kitId);
                            return;
                        }
                    }
                    // A kit with a price is no longer marked free.
                    failure = updateKit(kitId, section -> {
                        section.set("price", price);
                        if (price > 0D && section.getBoolean("free", false)) section.set("free", false);
                    });
                }

                // An unknown mode counts as a failure and only plays deny, without reopening the
                // editor.
                default -> failure = "editor-gone";
            }

            if (failure != null) {
                message(player, failure);
                sounds.play(player, "deny");
            } else {
                Kit updated = kit(kitId);
                // The success message uses the reloaded kit, so its placeholders show the new
                // value.
                if (updated != null) message(player, "editor-" + mode + "-set", editorValues(updated));
                openEditor(player, kitId);
            }
        });
    }

    /**
     * "90", "1h 30m", "2d" - seconds when it is only a number. Anything else
     * is parsed as days, hours, minutes and seconds; -1 means it was not a
     * duration at all.
     */
    static long parseDuration(String input) {
        String cleaned = input.trim().toLowerCase(java.util.Locale.ROOT).replace(" ", "");
        if (cleaned.isEmpty()) return -1;
        if (cleaned.chars().allMatch(Character::isDigit)) return cleaned.length() > 12
            ? -1 : Long.parseLong(cleaned);

        // The pattern is compiled on every call.
        Matcher parts = Pattern.compile("(\\d{1,9})([dhms])").matcher(cleaned);
        long seconds = 0;
        int end = 0;
        while (parts.find()) {
            // "1hm" must not parse as 1h - everything between the units has to
            // be a unit too.
            if (parts.start() != end) return -1;
            long amount = Long.parseLong(parts.group(1));
            seconds += switch (parts.group(2)) {
                case "d" -> amount * 86_400;
                case "h" -> amount * 3_600;
                case "m" -> amount * 60;
                default -> amount;
            };
            end = parts.end();
        }
        // Text left after the last unit, as in "1h30", gives -1.
        return end == cleaned.length() ? seconds : -1;
    }

    /** The cooldown in the editor - the same shape the prompt accepts back. */
    static String shortDuration(long seconds) {
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long rest = seconds % 60;
        if (days > 0) return days + "d" + (hours > 0 ? " " + hours + "h" : "");
        if (hours > 0) return hours + "h" + (minutes > 0 ? " " + minutes + "m" : "");
        if (minutes > 0) return minutes + "m" + (rest > 0 ? " " + rest + "s" : "");
        return rest + "s";
    }

    // ---------- the contents editor ----------

    /**
     * Open the contents builder. Unlike the simple settings, this edits a live
     * menu, so only one admin works on a kit at a time - a second session would
     * silently replace the first one's work when it saves.
     */
    void openContents(Player player, String kitId) {
        Kit kit = kit(kitId);
        if (kit == null) {
            message(player, "editor-gone");
            sounds.play(player, "deny");
            return;
        }

        KitContentsMenu existing = openEditors.get(kit.id());
        // A second request from the same player is ignored silently; a stale entry whose menu is
        // no longer open is replaced below.
        if (existing != null && existing.stillOpen()) {
            if (!existing.viewer().equals(player)) {
                message(player, "editor-busy", Map.of("player", existing.viewer().getName()));
                sounds.play(player, "deny");
            }
            return;
        }

        // Refuse a kit with more slotless items than the editor can show.
        KitContentsMenu contents = new KitContentsMenu(player, this, kit);
        // The menu is built before this check but only registered and opened when it passes.
        if (contents.tooManyLoose()) {
            message(player, "editor-too-many",
                Map.of("count", String.valueOf(contents.looseCount()), "max", String.valueOf(KitContentsMenu.LOOSE_SLOTS)));
            sounds.play(player, "deny");
            return;
        }

        // Registered before opening, so a second admin is refused while this one works.
        openEditors.put(kit.id(), contents);
        sounds.play(player, "menu-open");
        contents.open();
    }

    /** The items of a kit as they are on disk, for the contents editor. */
    List<KitContentsMenu.Original> readItems(String kitId) {
        List<KitContentsMenu.Original> items = new ArrayList<>();

        // Fresh from disk rather than kit.items(): the file may have changed
        // since the plugin last loaded it.
        YamlConfiguration file = new YamlConfiguration();
        try {
            file.load(kitsFile.file());
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException ex) {
            getLogger().warning("Could not read kits.yml for the editor: " + ex.getMessage());
            return items;
        }

        ConfigurationSection section = file.getConfigurationSection(eigenerSchluessel(file, kitId) + ".items");
        if (section == null) return items;

        for (String key : section.getKeys(false)) {
            ConfigurationSection one = section.getConfigurationSection(key);
            if (one == null) continue;

            ItemStack stack = Items.read(one, getLogger(), Map.of());
            items.add(new KitContentsMenu.Original(key, plain(one), section.getComments(key),
                stack, Kit.slotOf(one.getString("slot"), kitId, key, getLogger())));
        }
        return items;
    }

    /** A section as plain maps, so a save can write it back unchanged. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection sub ? plain(sub) : value);
        }
        return out;
    }

    /**
     * Take back what was in the editor, and rewrite the kit's items. An item
     * that is exactly as it was keeps its own section and comments; only an
     * item that changed is described from the stack instead.
     */
    void contentsClosed(KitContentsMenu editor, List<KitContentsMenu.Placed> placed) {
        openEditors.remove(editor.kitId(), editor);
        Player player = editor.viewer();

        // Which original each placed item came from. Items that stayed in
        // their slot are matched first, then moved items by equal stacks.
        Map<Integer, KitContentsMenu.Original> origins = new LinkedHashMap<>(editor.originalsBySlot());
        Map<Integer, KitContentsMenu.Original> owners = new HashMap<>();

        // First pass: an item still in its original slot and equal to that slot's starting stack
        // keeps its original.
        for (KitContentsMenu.Placed item : placed) {
            KitContentsMenu.Original original = origins.get(item.slot());
            ItemStack baseline = editor.baselineAt(item.slot());
            if (original != null && baseline != null && baseline.equals(item.stack())) {
                owners.put(item.slot(), original);
                origins.remove(item.slot());
            }
        }
        // Second pass: every other item takes the first unmatched original whose starting stack it
        // equals; the break right after the remove ends the loop before the iterator moves on.
        for (KitContentsMenu.Placed item : placed) {
            if (owners.containsKey(item.slot())) continue;

            for (Map.Entry<Integer, KitContentsMenu.Original> remaining : origins.entrySet()) {
                ItemStack was = editor.baselineAt(remaining.getKey());
                if (was != null && was.equals(item.stack())) {
                    owners.put(item.slot(), remaining.getValue());
                    origins.remove(remaining.getKey());
                    break;
                }
            }
        }

        // Unchanged only when every original is back in its own slot and
        // nothing was added.
        boolean untouched = origins.isEmpty()
            && owners.size() == placed.size()
            && owners.entrySet().stream()
                .allMatch(owner -> editor.originalAt(owner.getKey()) == owner.getValue());
        if (untouched) {
            message(player, "editor-unchanged", Map.of("kit", editor.kitName()));
            return;
        }

        // Kit slots in order, items without a kit slot after them.
        List<KitContentsMenu.Placed> writing = new ArrayList<>(placed);
        // Items with a kit slot sort by that slot; slotless items sort as 100 plus their menu
        // slot, after any kit slot below 100.
        writing.sort(Comparator.comparingInt(p -> {
            int slot = KitContentsMenu.kitSlot(p.slot());
            return slot >= 0 ? slot : 100 + p.slot();
        }));

        // The kit's items are rebuilt from scratch inside one updateKit call, so a read or write
        // failure leaves the file as it was.
        String failure = updateKit(editor.kitId(), kit -> {
            kit.set("items", null);
            ConfigurationSection items = kit.createSection("items");

            // Section names used so far, so that two items never share a name.
            Set<String> taken = new HashSet<>();
            for (KitContentsMenu.Placed item : writing) {
                int slot = KitContentsMenu.kitSlot(item.slot());
                KitContentsMenu.Original original = owners.get(item.slot());

                if (original != null) {
                    // Start from everything on disk, so unknown keys are kept.
                    Map<String, Object> values = new LinkedHashMap<>(original.raw());
                    // An item in its original slot keeps its slot entry as it was; a moved one
                    // gets the new slot or none.
                    if (editor.originalAt(item.slot()) != original) {
                        // The item moved: write its new slot.
                        values.remove("slot");
                        if (slot >= 0) values.put("slot", KitContentsMenu.slotValue(slot));
                    }

                    String key = unique(original.key(), taken);
                    items.createSection(key, values);
                    items.setComments(key, original.comments());
                    continue;
                }

                // A new or changed item is described from the stack.
                Map<String, Object> values = Kit.describe(item.stack(), Math.max(slot, 0));
                if (slot < 0) values.remove("slot");
                else values.put("slot", KitContentsMenu.slotValue(slot));
                // Such items are named slotN for their kit slot, or item1, item2 and so on without
                // one.
                items.createSection(unique(slot >= 0 ? "slot" + slot : "item", taken), values);
            }

            // Items that were on disk but could not be shown go back unchanged.
            for (KitContentsMenu.Original kept : editor.unreadable()) {
                String key = unique(kept.key(), taken);
                items.createSection(key, kept.raw());
                items.setComments(key, kept.comments());
            }
        });

        // On failure the placed items are given back to the admin; on success they stay in the kit
        // and are not returned.
        if (failure != null) {
            // Nothing was saved, so the items go back to the admin.
            for (KitContentsMenu.Placed item : placed) spendieren(player, item.stack());

            // A kit deleted while its menu was open gets its own message.
            message(player, failure.equals("editor-gone") ? "editor-returned" : failure);
            sounds.play(player, "deny");
            return;
        }

        message(player, "editor-saved", Map.of(
            "kit", editor.kitName(),
            "count", String.valueOf(placed.size())));

        if (!editor.unreadable().isEmpty()) {
            message(player, "editor-kept",
                Map.of("count", String.valueOf(editor.unreadable().size())));
        }
    }

    /** A section name that no other has. */
    private static String unique(String wanted, Set<String> taken) {
        // A missing or empty name becomes "item".
        String base = wanted == null || wanted.isEmpty() ? "item" : wanted;

        // A named item keeps its name while it is free; "item" is always numbered.
        if (!base.equals("item") && taken.add(base)) return base;

        int n = base.equals("item") ? 1 : 2;
        while (true) {
            String candidate = base.equals("item") ? base + n : base + "-" + n;
            if (taken.add(candidate)) return candidate;
            n++;
        }
    }
}
