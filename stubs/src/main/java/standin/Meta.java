// Part of the stand-in server (not the real one): item meta that compares by value and writes itself as bytes.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;

public class Meta implements ItemMeta, PersistentDataContainer {
    String name;
    List<String> lore;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    boolean unbreakable;
    EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    Boolean glint;
    TreeMap<String, Byte> data = new TreeMap<>();

    /**
     * Only potions, splash potions and firework rockets get their own meta class here, and every
     * other material gets the plain one. Bukkit's item factory also gives typed meta to lingering
     * potions, books, banners, leather armour and more.
     */
    public static Meta forType(Material type) {
        return switch (type) {
            case POTION, SPLASH_POTION -> new Potion();
            case FIREWORK_ROCKET -> new Firework();
            default -> new Meta();
        };
    }

    @Override public boolean hasDisplayName() { return name != null; }

    @Override public String getDisplayName() { return name == null ? "" : name; }

    @Override public void setDisplayName(String name) { this.name = name; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level-restriction flag is ignored, so any level is stored. Bukkit's meta stores a
        // level outside the enchantment's range only when that flag is true, and otherwise returns
        // false without storing it.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override public boolean isUnbreakable() { return unbreakable; }

    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return this; }

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Only byte values can be kept: the value is cast to Byte, so any other type throws a
        // ClassCastException. Bukkit's container accepts every persistent data type.
        data.put(key.toString(), (Byte) value);
    }

    @Override public boolean has(NamespacedKey key) { return data.containsKey(key.toString()); }

    @Override public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new TreeMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The fields that decide equality, in writing order. */
    List<Object> fields() {
        List<String> shownLore = hasLore() ? lore : List.of();
        return List.of(Objects.toString(name, "\0"), shownLore, enchants, unbreakable, flags,
            Objects.toString(glint), data);
    }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Meta) o).fields().equals(fields());
    }

    @Override public int hashCode() { return fields().hashCode(); }

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(name != null);
        if (name != null) out.writeUTF(name);
        List<String> lines = lore == null ? List.of() : lore;
        out.writeInt(lines.size());
        for (String line : lines) out.writeUTF(line);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeBoolean(unbreakable);
        out.writeInt(flags.size());
        for (ItemFlag flag : flags) out.writeUTF(flag.name());
        out.writeUTF(Objects.toString(glint));
        out.writeInt(data.size());
        for (Map.Entry<String, Byte> e : data.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeByte(e.getValue());
        }
        out.writeUTF(this instanceof Potion p ? Objects.toString(p.type, "") : "");
        out.writeInt(this instanceof Firework f ? f.power : 0);
    }

    public static Meta read(Material type, DataInputStream in) throws IOException {
        Meta meta = forType(type);
        meta.name = in.readBoolean() ? in.readUTF() : null;
        int lines = in.readInt();
        meta.lore = lines == 0 ? null : new ArrayList<>();
        for (int i = 0; i < lines; i++) meta.lore.add(in.readUTF());
        for (int i = in.readInt(); i > 0; i--) {
            meta.enchants.put(Enchantment.byKey(NamespacedKey.fromString(in.readUTF())), in.readInt());
        }
        meta.unbreakable = in.readBoolean();
        for (int i = in.readInt(); i > 0; i--) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
        String glint = in.readUTF();
        meta.glint = glint.equals("null") ? null : Boolean.valueOf(glint);
        for (int i = in.readInt(); i > 0; i--) meta.data.put(in.readUTF(), in.readByte());
        String potion = in.readUTF();
        if (meta instanceof Potion p && !potion.isEmpty()) p.type = PotionType.valueOf(potion);
        int power = in.readInt();
        if (meta instanceof Firework f) f.power = power;
        return meta;
    }

    @Override public String toString() {
        StringBuilder text = new StringBuilder();
        if (name != null) text.append(" \"").append(name).append('"');
        if (hasLore()) text.append(" ").append(lore);
        enchants.forEach((e, level) -> text.append(" ").append(e.getKey().getKey()).append(':').append(level));
        if (unbreakable) text.append(" unbreakable");
        if (Boolean.TRUE.equals(glint)) text.append(" glowing");
        return text.toString();
    }

    static final class Potion extends Meta implements PotionMeta {
        PotionType type;

        @Override public PotionType getBasePotionType() { return type; }

        @Override public void setBasePotionType(PotionType type) { this.type = type; }

        @Override List<Object> fields() {
            List<Object> all = new ArrayList<>(super.fields());
            all.add(Objects.toString(type));
            return all;
        }

        @Override public String toString() { return super.toString() + (type == null ? "" : " potion:" + type); }
    }

    static final class Firework extends Meta implements FireworkMeta {
        int power;

        @Override public int getPower() { return power; }

        @Override public void setPower(int power) { this.power = power; }

        @Override List<Object> fields() {
            List<Object> all = new ArrayList<>(super.fields());
            all.add(power);
            return all;
        }

        @Override public String toString() { return super.toString() + " flight:" + power; }
    }
}
