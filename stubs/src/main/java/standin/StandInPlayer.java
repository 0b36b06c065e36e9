// Part of the stand-in server (not the real one): an online player with an inventory, an open view with a
// cursor, permissions and an entity scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player, EntityScheduler {
    private final class View implements InventoryView {
        final Inventory top;

        View(Inventory top) { this.top = top; }

        @Override public Inventory getTopInventory() { return top; }

        @Override public HumanEntity getPlayer() { return StandInPlayer.this; }

        @Override public String getTitle() { return ((StandInInventory) top).title; }
    }

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private final Location location;
    final Map<String, Boolean> granted = new HashMap<>();
    final StandInInventory inventory = new StandInInventory(this, 41, "Inventory");
    private final View crafting = new View(new StandInInventory(this, 5, "Crafting"));
    private View view = crafting;
    ItemStack cursor;
    boolean op;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, boolean op, boolean playedBefore, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.playedBefore = playedBefore;
        this.location = location;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    @Override public boolean hasPlayedBefore() { return playedBefore; }

    @Override public Player getPlayer() { return online ? this : null; }

    @Override public void sendMessage(String message) { server.out.accept("[" + name + "] " + message.replace('§', '&')); }

    @Override public boolean hasPermission(String node) { return server.permits(this, node); }

    @Override public Location getLocation() { return location; }

    @Override public World getWorld() { return server.world; }

    @Override public EntityScheduler getScheduler() { return this; }

    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * Does nothing here, while Bukkit resends the whole inventory to the client.
     */
    @Override public void updateInventory() { }

    /**
     * Always true here, while Bukkit gives false for a player hidden from this one with
     * hidePlayer.
     */
    @Override public boolean canSee(Player player) { return true; }

    @Override public void playSound(Location at, String sound, float volume, float pitch) {
        server.out.accept("[" + name + "] sound " + sound);
    }

    // ---------- the open view ----------

    @Override public InventoryView getOpenInventory() { return view; }

    /** Whether a chest or menu is open, not only the player's own inventory. */
    public boolean hasOpen() { return view != crafting; }

    /**
     * No InventoryOpenEvent is called here, so listeners can neither see nor cancel the opening.
     * Bukkit calls that event before the view is shown.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new View(inventory);
        server.out.accept("[" + name + "] opened \"" + view.getTitle().replace('§', '&') + "\" (" + inventory.getSize() + " slots)");
        return view;
    }

    @Override public void closeInventory() {
        if (view == crafting) return;
        View closing = view;
        view = crafting;
        server.callEvent(new InventoryCloseEvent(closing));
        if (cursor != null) {
            ItemStack back = cursor;
            cursor = null;
            inventory.addItem(back).values().forEach(left -> getWorld().dropItemNaturally(location, left));
        }
        server.out.accept("[" + name + "] closed \"" + closing.getTitle().replace('§', '&') + "\"");
    }

    /** A click on a slot of the open view: the top inventory's slots first, then the player's own 0-40. */
    void click(int raw, ClickType type) {
        View clickedView = view;
        boolean top = raw < view.top.getSize();
        Inventory clicked = top ? view.top : inventory;
        int slot = top ? raw : raw - view.top.getSize();
        if (raw < 0 || slot >= clicked.getSize()) {
            server.out.accept("[" + name + "] no slot " + raw + " in this view");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, type, cursor);
        server.callEvent(event);
        // A handler that cancelled the click, or opened or closed a view, leaves the items alone.
        if (event.isCancelled() || view != clickedView) return;
        ItemStack there = clicked.getItem(slot);
        if (type.isShiftClick()) {
            if (there == null) return;
            Inventory other = top ? inventory : view.top;
            clicked.setItem(slot, other.addItem(there).get(0));
        } else if (cursor == null || there == null || !there.isSimilar(cursor)) {
            clicked.setItem(slot, cursor);
            cursor = there;
        } else {
            int moved = Math.min(cursor.getAmount(), there.getMaxStackSize() - there.getAmount());
            there.setAmount(there.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            if (cursor.getAmount() == 0) cursor = null;
        }
    }

    // ---------- EntityScheduler ----------

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (!online) return null;
        ScheduledTask[] self = new ScheduledTask[1];
        self[0] = server.schedule(plugin, () -> task.accept(self[0]), delayTicks, this, retired);
        return self[0];
    }
}
