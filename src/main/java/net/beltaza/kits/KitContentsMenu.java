package net.beltaza.kits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.beltaza.kits.lib.gui.ItemSpec;
import net.beltaza.kits.lib.gui.Menu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The kit editor's contents view: the complete inventory layout of the kit in
 * a 54-slot inventory.
 *
 * Slots 0 to 40 show the main inventory, hotbar, armour and offhand like on
 * the player; 41 to 44 are the frame with the info and back buttons. The lower
 * nine slots hold loose items that have no place of their own.
 *
 * The contents are collected from this inventory and handed to the plugin
 * when the menu closes.
 */
final class KitContentsMenu extends Menu {

    /** Rows of this menu. */
    static final int ROWS = 6;
    /** The first slot of the loose item line. */
    static final int FIRST_LOOSE = 45;
    /** How many loose items the menu can show. */
    static final int LOOSE_SLOTS = 9;
    /**
     * Both lie in the frame, slots 41 to 44. The filler drawn there is overwritten by these
     * buttons.
     */
    static final int INFO_SLOT = 43;
    static final int BACK_SLOT = 44;

    /**
     * One item of the kit file: its key, the raw entry, its comments, the stack
     * that is shown (null if it could not be read) and its slot as the kit file
     * addresses it.
     */
    record Original(String key, Map<String, Object> raw, List<String> comments,
                    ItemStack shown, int kitSlot) {
    }

    /** Where a collected item stood in the menu. */
    record Placed(int slot, ItemStack stack) {
    }

    private final KitsPlugin plugin;
    private final String kitId;
    private final String kitName;

    /** The item of the file standing behind the slot - empty slots have no entry. */
    private final Map<Integer, Original> originals = new HashMap<>();
    /** The stacks as they were put into the menu. */
    private final Map<Integer, ItemStack> baseline = new HashMap<>();
    /** Items whose stack could not be read. */
    private final List<Original> unreadable = new ArrayList<>();
    /** How many loose items the kit file defines. */
    private int looseCount;
    private boolean drawn;
    /** The close save runs at most once - even if the close fires twice. */
    private volatile boolean saved;

    KitContentsMenu(Player viewer, KitsPlugin plugin, Kit kit) {
        super(viewer);
        this.plugin = plugin;
        this.kitId = kit.id();
        this.kitName = kit.displayName();

        // In file order: the first item with a slot gets it, the rest become
        // loose items.
        List<Original> loose = new ArrayList<>();
        // File order decides which of two items with the same slot keeps it.
        for (Original o : plugin.readItems(kit.id())) {
            if (o.shown() == null) {
                unreadable.add(o);
                continue;
            }
            // -1 for items without a slot or with a slot outside 0 to 40.
            int slot = chestSlot(o.kitSlot());
            if (slot < 0 || originals.containsKey(slot)) {
                loose.add(o); // no place in the inventory, or one occupied before - loose item
            } else {
                originals.put(slot, o);
            }
        }

        // All loose items are counted; only the first nine are shown from
        // slot 45 on.
        this.looseCount = loose.size();
        int slot = FIRST_LOOSE;
        for (Original o : loose) {
            // 54 is six rows of nine. Loose items past the ninth are counted, but they get no slot
            // and are not shown.
            if (slot >= 54) {
                break;
            }
            originals.put(slot++, o);
        }
    }

    /** Whether there are more loose items than the menu can show. */
    boolean tooManyLoose() {
        return looseCount > LOOSE_SLOTS;
    }

    /** How many loose items the kit has in total. */
    int looseCount() {
        return looseCount;
    }

    String kitId() {
        return kitId;
    }

    String kitName() {
        return kitName;
    }

    Player viewer() {
        return viewer;
    }

    Original originalAt(int slot) {
        return originals.get(slot);
    }

    ItemStack baselineAt(int slot) {
        return baseline.get(slot);
    }

    /** A copy in slot order. */
    Map<Integer, Original> originalsBySlot() {
        return new TreeMap<>(originals);
    }

    /** Items whose stack could not be read. */
    List<Original> unreadable() {
        return unreadable;
    }

    /** Whether the menu is still open and the contents have therefore not yet been collected. */
    boolean stillOpen() {
        // Checks the holder, so another inventory open on top of this one counts as closed.
        return !saved && viewer.isOnline()
                && viewer.getOpenInventory().getTopInventory().getHolder() == this;
    }

    @Override
    protected String title() {
        return plugin.editorText("contents-title", "%kit%").replace("%kit%", kitName);
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    protected boolean cancelByDefault() {
        // The contents are meant to be edited: anything that is not the frame
        // is allowed to move.
        return false;
    }

    @Override
    protected void draw() {
        // Drawn only once. A redraw would refill the slots and wipe the player's edits and the
        // baseline.
        if (drawn) {
            return;
        }
        drawn = true;
        Inventory inv = getInventory();
        inv.clear();

        for (Map.Entry<Integer, Original> e : originals.entrySet()) {
            inv.setItem(e.getKey(), e.getValue().shown().clone());
        }
        // The snapshot is taken from the inventory as it was filled.
        for (int slot : originals.keySet()) {
            ItemStack stack = inv.getItem(slot);
            if (stack != null) {
                baseline.put(slot, stack.clone());
            }
        }

        ItemStack filler = plugin.filler();
        for (int slot = FIRST_LOOSE - 4; slot < FIRST_LOOSE; slot++) {
            if (filler != null) {
                inv.setItem(slot, displayOnly(filler.clone()));
            }
        }

        Map<String, String> values = Map.of("kit", kitName);
        ItemSpec info = plugin.editorItem("contents-info");
        if (info != null) {
            inv.setItem(INFO_SLOT, displayOnly(info.build(values)));
        }
        ItemSpec back = plugin.editorItem("back");
        if (back != null) {
            inv.setItem(BACK_SLOT, displayOnly(back.build(values)));
        }
    }

    /** Whether the slot is part of the frame, slots 41 to 44. */
    static boolean isFrame(int slot) {
        return slot >= FIRST_LOOSE - 4 && slot < FIRST_LOOSE;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        // Left uncancelled: with cancelByDefault false, items in these slots move freely.
        if (!isFrame(event.getSlot())) {
            return; // every other slot is an item holder
        }
        // Frame clicks are cancelled, so the filler and the buttons cannot be taken out.
        event.setCancelled(true);
        if (event.getSlot() == BACK_SLOT) {
            // Saves first, then opens the editor.
            spaeter(() -> {
                // Saves before openEditor. The close that follows then finds saved already set and
                // does nothing.
                save();
                plugin.openEditor(viewer, kitId);
            });
        }
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        save();
    }

    /**
     * Collects the contents from the inventory and hands them to the plugin.
     * Idempotent - the Back button saves, and closing the inventory shortly
     * afterwards must not collect a second time.
     */
    void save() {
        if (saved) {
            return;
        }
        // Set before collecting, so a close fired during the collection returns at once.
        saved = true;
        Inventory inv = getInventory();
        List<Placed> placed = new ArrayList<>();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (isFrame(slot)) {
                continue;
            }
            ItemStack stack = inv.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                placed.add(new Placed(slot, stack.clone()));
                // The collected item is taken out of the menu.
                inv.setItem(slot, null);
            }
        }
        // Called at most once per menu.
        plugin.contentsClosed(this, placed);
    }

    /** Menu slot to kit file slot. */
    static int kitSlot(int chest) {
        // Examples: menu 0 gives kit 9, menu 27 gives kit 0, menu 36 gives 39 (helmet). The armour
        // row runs helmet to boots from left to right.
        if (chest >= 0 && chest <= 26) {
            return chest + 9;   // main inventory
        }
        if (chest >= 27 && chest <= 35) {
            return chest - 27;  // hotbar
        }
        return switch (chest) {
            case 36 -> 39; case 37 -> 38; case 38 -> 37; case 39 -> 36; case 40 -> 40;
            default -> -1;
        };
    }

    /** Kit file slot to menu slot - the inverse of kitSlot. */
    static int chestSlot(int kit) {
        // Examples: kit 0 gives menu 27, kit 9 gives menu 0, kit 39 gives 36. Anything outside 0
        // to 40 gives -1.
        if (kit >= 0 && kit <= 8) {
            return kit + 27;
        }
        if (kit >= 9 && kit <= 35) {
            return kit - 9;
        }
        return switch (kit) {
            case 36 -> 39; case 37 -> 38; case 38 -> 37; case 39 -> 36; case 40 -> 40;
            default -> -1;
        };
    }

    /** How a kit slot is written in the kit file: armour and offhand by name, the rest as number. */
    static Object slotValue(int chest) {
        // 39 to 36 and 40 are the kit-file numbers that ARMOR_SLOTS reads back from these names.
        // Any other value is written unchanged.
        return switch (chest) {
            case 39 -> "helmet";
            case 38 -> "chestplate";
            case 37 -> "leggings";
            case 36 -> "boots";
            case 40 -> "offhand";
            default -> chest;
        };
    }
}
