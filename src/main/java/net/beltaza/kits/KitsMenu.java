package net.beltaza.kits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.kits.lib.gui.Menu;
import net.beltaza.kits.lib.platform.Scheduler;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The kit overview.
 *
 * Every kit sits on its own slot. Its icon tells the player whether the kit
 * can be bought, is locked, is on cooldown or is ready.
 *
 * Right-clicking an icon opens the {@link PreviewMenu}, shift-clicking opens
 * the layout editor, and any other click is handed to the plugin.
 */
final class KitsMenu extends Menu {

    private final KitsPlugin plugin;

    KitsMenu(Player viewer, KitsPlugin plugin) {

        super(viewer);
        this.plugin = plugin;
    }

    @Override protected String title() { return plugin.menuTitle(); }

    @Override protected int rows() { return plugin.menuRows(); }

    @Override
    protected void draw() {

        Inventory inv = getInventory();
        // Cleared first so a kit that was removed or moved to another slot leaves no old icon
        // behind.
        inv.clear();

        ItemStack filler = plugin.filler();

        if (filler != null)
            for (int slot = 0; slot < inv.getSize(); slot++)
                inv.setItem(slot, filler.clone());

        for (Kit kit : plugin.kits()) {

            // A slot outside 0 to getSize() - 1 is skipped without a warning. In a 27-slot menu,
            // slot 27 is never drawn.
            if (kit.slot() < 0 || kit.slot() >= inv.getSize())
                continue;

            // Kit icons go in after the filler, so they replace it on their own slots.
            inv.setItem(kit.slot(), icon(kit));
        }
    }

    private ItemStack icon(Kit kit) {

        ItemStack item = new ItemStack(kit.icon());
        ItemMeta meta = item.getItemMeta();

        // Without meta the icon stays a bare item with no name or lore.
        if (meta == null)
            return item;

        meta.setDisplayName(Text.item(kit.displayName()));

        String price = plugin.formatMoney(kit.price());
        boolean mayBuy = plugin.canBuy(viewer, kit);

        // One of four states: can be bought, locked, on cooldown or ready.
        String status;

        // The order decides the state. Buyable wins over locked, and locked wins over cooldown, so
        // the cooldown is only looked up for a kit the player may use.
        if (mayBuy)
            status = plugin.text("status-buy", Map.of("price", price, "rank", kit.rankLabel()));
        else if (!plugin.mayUse(viewer, kit))
            status = plugin.text("status-locked", Map.of("rank", kit.rankLabel()));
        else {

            long left = plugin.remaining(viewer, kit);

            status = left > 0
                ? plugin.text("status-cooldown", Map.of("time", plugin.formatDuration(left)))
                : plugin.text("status-ready", Map.of());
        }

        Map<String, String> placeholders = Map.of(
            "category", kit.category(),
            "colour", kit.colour(),
            "cooldown", kit.cooldownText(),
            "status", status,
            "kit", kit.displayName(),
            "price", price
        );

        // A %description% line expands into the kit's description lines.
        List<String> lore = new ArrayList<>();

        for (String line : plugin.iconLore()) {

            // The whole template line is replaced, so any other text on a %description% line is
            // dropped. Each description line still gets the placeholders.
            if (line.contains("%description%")) {

                for (String desc : kit.description())
                    lore.add(Text.item(Text.apply(desc, placeholders)));

                continue;
            }

            lore.add(Text.item(Text.apply(line, placeholders)));
        }

        // Extra lines for buying and for the layout editor, only where they apply.
        if (mayBuy)
            for (String line : plugin.extraLore("buy-lore"))
                lore.add(Text.item(Text.apply(line, placeholders)));

        // The same check guards the layout item in PreviewMenu.
        if (plugin.layoutsEnabled() && !kit.items().isEmpty())
            for (String line : plugin.extraLore("layout-lore"))
                lore.add(Text.item(Text.apply(line, placeholders)));

        meta.setLore(lore);

        // Hide the attribute lines of the icon.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);

        return item;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {

        // Clicks in the player's own inventory are ignored, so event.getSlot() can be matched
        // against kit slots.
        if (!clickedTopInventory(event))
            return;

        Kit kit = plugin.kitAtSlot(event.getSlot());

        if (kit == null)
            return;

        // Shift-click goes straight into the layout editor.
        if (event.isShiftClick() && plugin.layoutsEnabled()) {

            plugin.openLayout(viewer, kit);
            return;
        }

        if (event.isRightClick()) {

            Scheduler.atEntity(plugin, viewer, () -> new PreviewMenu(viewer, plugin, kit).open());
            return;
        }

        // Any other click is handed to the plugin to claim or buy the kit.
        plugin.claimFromMenu(viewer, kit);
    }

    /** Open the overview on the player's own scheduler. */
    static void open(Player viewer, KitsPlugin plugin) {

        Scheduler.atEntity(plugin, viewer, () -> new KitsMenu(viewer, plugin).open());
    }
}
