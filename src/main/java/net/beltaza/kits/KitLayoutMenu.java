/*
 * Lets a player move the items of one kit between slots of a six-row chest and store the result as
 * their personal layout. The constructor keeps a display copy and the default kit slot of every
 * item. Then arrange maps the player's current layout through KitPlayerData.placement and
 * KitContentsMenu.chestSlot onto chest slots held in positions. A first click selects a filled
 * slot and a second click moves or swaps, checked against KitPlayerData.fits. Reset rebuilds from
 * the defaults without writing, while save turns chest slots back into kit slots and hands them to
 * the plugin's player data, or an empty layout when nothing differs from the defaults.
 */
package net.beltaza.kits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.beltaza.kits.lib.gui.ItemSpec;
import net.beltaza.kits.lib.gui.Menu;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Rearranging the own kit layout. Click an item, click the target slot, done.
 * Saving writes the new positions per player and kit, nothing else is
 * touched.
 */
final class KitLayoutMenu extends Menu {

    /**
     * Six rows give chest slots 0..53; 9 * ROWS is the upper bound used throughout.
     */
    static final int ROWS = 6;
    // First slot of the last row, where items without a kit slot are shown.
    static final int FIRST_LOOSE = 45;

    // The four action buttons sit right before the loose row.
    static final int INFO_SLOT = FIRST_LOOSE - 4;
    /**
     * With FIRST_LOOSE at 45 the buttons are info 41, reset 42, cancel 43 and save 44.
     */
    static final int RESET_SLOT = FIRST_LOOSE - 3;
    static final int CANCEL_SLOT = FIRST_LOOSE - 2;
    static final int SAVE_SLOT = FIRST_LOOSE - 1;

    private final KitsPlugin plugin;
    private final String kitId;
    private final String kitName;
    /**
     * Item key -> display copy of the kit item with attributes hidden. It is only ever drawn as a
     * clone, so highlighting never changes it.
     */
    private final Map<String, ItemStack> pictures = new LinkedHashMap<>();
    /**
     * Item key -> the item's configured kit slot, compared in save to decide whether the layout
     * differs from the default.
     */
    private final Map<String, Integer> defaults = new LinkedHashMap<>();
    /** Chest slot -> item key. */
    private final Map<Integer, String> positions = new HashMap<>();

    /**
     * Chest slot of the item picked by the first click, or -1 while nothing is selected.
     */
    private int selected = -1;
    /**
     * Set once cancel, save or a vanished kit ends the menu, so every later click is ignored and
     * no second save or message can follow.
     */
    private boolean done;

    KitLayoutMenu(Player viewer, KitsPlugin plugin, Kit kit, Map<String, Integer> current) {
        super(viewer);
        this.plugin = plugin;
        this.kitId = kit.id();
        this.kitName = kit.displayName();

        for (Kit.KitItem item : kit.items()) {
            ItemStack picture = item.stack();
            ItemMeta meta = picture.getItemMeta();
            if (meta != null) {
                meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                picture.setItemMeta(meta);
            }
            pictures.put(item.key(), displayOnly(picture));
            defaults.put(item.key(), item.slot());
        }
        arrange(kit.items(), current);
    }

    /**
     * True when the kit had no items at construction, so there is nothing to arrange.
     */
    boolean empty() {
        return pictures.isEmpty();
    }

    /**
     * Own positions first, as the placement resolves them. Whatever does not
     * get a free chest slot goes into the loose row, or else into the first
     * free player slot, so that nothing stays invisible, never in the button
     * row.
     */
    private void arrange(List<Kit.KitItem> items, Map<String, Integer> current) {
        positions.clear();
        // Parallel to items: placed[i] is the kit slot resolved for items.get(i), or ANYWHERE.
        int[] placed = KitPlayerData.placement(items, current);
        List<String> overflow = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            int position = KitContentsMenu.chestSlot(placed[i]);
            // Items without a chest slot of their own, or whose slot is
            // already taken, are shown elsewhere.
            if (placed[i] < 0 || position < 0 || positions.containsKey(position)) {
                overflow.add(items.get(i).key());
            } else {
                positions.put(position, items.get(i).key());
            }
        }

        // The counter only moves forward, so each overflow key gets a later loose slot than the
        // one before. Example: with 45 already taken, two overflow keys land on 46 and 47.
        int slot = FIRST_LOOSE;
        for (String key : overflow) {
            while (slot < 9 * ROWS && positions.containsKey(slot)) {
                slot++;
            }
            if (slot < 9 * ROWS) {
                positions.put(slot++, key);
            } else {
                // Used when the loose row is full: the first free slot among 0..35, which stays
                // below the button row 41..44.
                for (int s = 0; s <= 35; s++) {
                    if (!positions.containsKey(s)) {
                        positions.put(s, key);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String title() {
        // The kit name is fixed at construction, so a rename while the menu is open is not shown
        // here.
        return plugin.layoutText("title", "%kit%").replace("%kit%", kitName);
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        inventory.clear();

        // Slots without an entry in positions stay empty; apart from the items, only the four
        // buttons are filled.
        for (Map.Entry<Integer, String> entry : positions.entrySet()) {
            ItemStack picture = pictures.get(entry.getValue());
            if (picture == null) {
                continue;
            }
            // Cloned so the glint and note added for the selection never end up in pictures.
            ItemStack shown = picture.clone();
            if (entry.getKey() == selected) {
                shown = highlighted(shown);
            }
            inventory.setItem(entry.getKey(), shown);
        }

        ItemStack filler = plugin.filler();
        if (filler != null) {
            displayOnly(filler);
        }
        // All four buttons get the kit name as the placeholder kit.
        Map<String, String> placeholders = Map.of("kit", kitName);
        place(inventory, INFO_SLOT, "info", placeholders, filler);
        place(inventory, RESET_SLOT, "reset", placeholders, filler);
        place(inventory, CANCEL_SLOT, "cancel", placeholders, filler);
        place(inventory, SAVE_SLOT, "save", placeholders, filler);
    }

    private void place(Inventory inventory, int slot, String key,
                       Map<String, String> placeholders, ItemStack fallback) {
        ItemSpec spec = plugin.layoutItem(key);
        if (spec != null) {
            inventory.setItem(slot, displayOnly(spec.build(placeholders)));
        } else if (fallback != null) {
            inventory.setItem(slot, fallback.clone());
        }
    }

    private ItemStack highlighted(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        // The selection is marked by the enchantment glint. When configured, an extra lore line is
        // added as well, and an empty selected-lore text adds none.
        meta.setEnchantmentGlintOverride(true);
        List<String> lore = meta.hasLore()
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        String note = plugin.layoutText("selected-lore", "");
        if (!note.isEmpty()) {
            lore.add(Text.item(note));
        }
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    static boolean isButtonRow(int slot) {
        // Slots 41..44, the same slots as the four button constants.
        return slot >= FIRST_LOOSE - 4 && slot < FIRST_LOOSE;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (done || !clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();

        // Button slots are handled before the general slot logic, so they can never be selected or
        // used as a move target.
        switch (slot) {
            case INFO_SLOT -> {
                return;
            }
            case RESET_SLOT -> {
                Kit fresh = plugin.kit(kitId);
                if (fresh == null) {
                    gone();
                    return;
                }
                // Only shows the defaults, nothing is written until saving.
                selected = -1;
                // An empty layout makes placement fall back to each item's own slot.
                arrange(fresh.items(), Map.of());
                refresh();
                return;
            }
            case CANCEL_SLOT -> {
                done = true;
                plugin.tell(viewer, "layout-cancelled", Map.of("kit", kitName));
                spaeter(() -> KitsMenu.open(viewer, plugin));
                return;
            }
            case SAVE_SLOT -> {
                done = true;
                save();
                spaeter(() -> KitsMenu.open(viewer, plugin));
                return;
            }
            default -> { }
        }
        // Clicks outside 0..53 and on the button row are ignored.
        if (slot < 0 || slot >= 9 * ROWS || isButtonRow(slot)) {
            return;
        }

        // First click: only a filled slot can be selected, and clicking an empty slot does
        // nothing.
        if (selected < 0) {
            if (positions.containsKey(slot)) {
                selected = slot;
                refresh();
            }
            return;
        }
        // Clicking the selected slot again cancels the selection.
        if (selected == slot) {
            selected = -1;
            refresh();
            return;
        }

        // swapped is null when the target is empty, which turns the swap into a plain move.
        String carried = positions.get(selected);
        String swapped = positions.get(slot);
        // Both directions are checked: the carried item must fit the target, and an item already
        // there must fit the origin. For example, a helmet cannot be swapped into the boots slot.
        if (!allowed(carried, slot) || (swapped != null && !allowed(swapped, selected))) {
            plugin.tell(viewer, "layout-wrong-slot", Map.of());
            plugin.sound(viewer, "deny");
            selected = -1;
            refresh();
            return;
        }
        // Both entries are removed before putting, so a move to an empty slot leaves the origin
        // empty.
        positions.remove(selected);
        positions.remove(slot);
        positions.put(slot, carried);
        if (swapped != null) {
            positions.put(selected, swapped);
        }
        selected = -1;
        refresh();
    }

    private boolean allowed(String key, int chestSlot) {
        if (key == null) {
            return true;
        }
        int kitSlot = KitContentsMenu.kitSlot(chestSlot);
        // A chest slot without a kit slot, such as the loose row, accepts any item.
        return kitSlot < 0 || KitPlayerData.fits(pictures.get(key), kitSlot);
    }

    private void save() {
        // TreeMap keeps the stored layout ordered by item key.
        Map<String, Integer> layout = new TreeMap<>();
        boolean changed = false;
        for (Map.Entry<Integer, String> entry : positions.entrySet()) {
            // Items in the last row (45..53) are stored as anywhere.
            int kitSlot = entry.getKey() >= 9 * (ROWS - 1)
                    ? KitPlayerData.ANYWHERE : KitContentsMenu.kitSlot(entry.getKey());
            layout.put(entry.getValue(), kitSlot);
            Integer original = defaults.get(entry.getValue());
            // Example: sword defaults to kit slot 0. Left where kitSlot gives 0, it counts as
            // unchanged; moved into the loose row, it becomes ANYWHERE (-1) and marks the layout
            // changed.
            if (original == null || original != kitSlot) {
                changed = true;
            }
        }
        // Checked after building the layout, so nothing is stored for a kit removed while the menu
        // was open.
        if (plugin.kit(kitId) == null) {
            gone();
            return;
        }
        // Identical to the default counts as no preference at all, so a later
        // default change affects this player too.
        plugin.playerData().setLayout(viewer.getUniqueId(), kitId,
                changed ? layout : Map.of());
        plugin.tell(viewer,
                changed ? "layout-saved" : "layout-default",
                Map.of("kit", kitName));
        plugin.sound(viewer, "claimed");
    }

    /**
     * Ends like cancel, but closes the inventory instead of returning to the kit list.
     */
    private void gone() {
        done = true;
        plugin.tell(viewer, "editor-gone", Map.of());
        plugin.sound(viewer, "deny");
        spaeter(viewer::closeInventory);
    }
}
