// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Meta;

/** A stack: type, amount and meta. Stacks compare by all three. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta, to change and set back; null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta().clone(); }

    /**
     * This always returns true, unlike Bukkit, which returns false when the meta does not suit the
     * type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        return true;
    }

    private Meta meta() { return meta == null ? Meta.forType(type) : meta; }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.meta().equals(meta());
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && other.amount == amount;
    }

    @Override public int hashCode() { return Objects.hash(type, amount, meta()); }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** The whole stack as bytes, which deserializeBytes reads back equal. */
    public byte[] serializeAsBytes() {
        // The bytes are this stub's own layout of type name, amount and meta, not the game's item
        // data that Paper writes, so bytes from a real server do not read back here.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            meta().write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            stack.meta = Meta.read(stack.type, in);
            if (in.read() != -1) throw new IllegalArgumentException("trailing bytes");
            return stack;
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not an item stack: " + e, e);
        }
    }

    @Override public String toString() {
        return type + " x" + amount + (meta == null ? "" : meta.toString());
    }
}
