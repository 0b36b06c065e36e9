/*
 * The helpers that the jobs rest on are called directly, one group of rules per test. The groups
 * are durations, slot placement and fitting, the layout text format, kit slot names and config
 * text, reading kits and items back from YAML, money formatting, and colour codes. Each assertion
 * pins down one worked input and its expected output, so a failing value points to a single rule.
 * LOG is only passed along to the readers that take a logger.
 */
package net.beltaza.kits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.kits.lib.economy.EconomyHook;
import net.beltaza.kits.lib.item.Items;
import net.beltaza.kits.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {

    private static final Logger LOG = Logger.getLogger("RulesTest");

    @Test
    void durationsAreParsedAndPrinted() {
        // Bare numbers are seconds. Units may be upper or lower case, and spaces inside and around
        // the text don't count. So "1h 30m" is 3600 + 1800 = 5400, and "2d" is 2 × 86400 = 172800.
        assertEquals(90, KitsPlugin.parseDuration("90"));
        assertEquals(5400, KitsPlugin.parseDuration("1h 30m"));
        assertEquals(5400, KitsPlugin.parseDuration(" 1 H30m "));
        assertEquals(172_800, KitsPlugin.parseDuration("2d"));
        for (String bad : new String[] {"", "1hm", "1h30", "abc", "1234567890123", "h1"}) {
            // The empty text, a unit with no number, a number left without a unit, letters, a
            // thirteen-digit number and a leading unit all give -1.
            assertEquals(-1, KitsPlugin.parseDuration(bad), bad);
        }
        // shortDuration keeps at most the two largest units. 3661 is 1h 1m 1s, giving "1h 1m", and
        // 90061 is 1d 1h 1m 1s, giving "1d 1h". 120 becomes "2m" and 0 becomes "0s".
        assertEquals("1h 1m", KitsPlugin.shortDuration(3661));
        assertEquals("1d 1h", KitsPlugin.shortDuration(90_061));
        assertEquals("2m", KitsPlugin.shortDuration(120));
        assertEquals("0s", KitsPlugin.shortDuration(0));
        KitsPlugin plugin = new KitsPlugin();
        // formatDuration also gives two units but keeps a zero second one, as in "1h 0m" and "1m
        // 0s". Yet 172800 comes out as "2d" alone.
        assertEquals("1d 1h", plugin.formatDuration(90_061));
        assertEquals("2d", plugin.formatDuration(172_800));
        assertEquals("1h 0m", plugin.formatDuration(3600));
        assertEquals("1m 0s", plugin.formatDuration(60));
        assertEquals("59s", plugin.formatDuration(59));
    }

    /**
     * Slot -1 means the item has no slot of its own, like the bread below.
     */
    private static Kit.KitItem item(Material type, int slot, String key) {
        return new Kit.KitItem(new ItemStack(type), slot, key);
    }

    @Test
    void placementTakesTheLayoutThenTheOwnSlotThenAnywhere() {
        List<Kit.KitItem> items = List.of(item(Material.IRON_SWORD, 0, "sword"), item(Material.IRON_HELMET, 39, "helmet"),
            item(Material.BREAD, -1, "bread"), item(Material.BOW, 0, "bow"));
        // With no layout, each item takes its own slot. The bow also asks for 0, which the sword
        // already holds, so it gets -1.
        assertArrayEquals(new int[] {0, 39, -1, -1}, KitPlayerData.placement(items, Map.of()));
        // Layout entries come before an item's own slot. A layout value of -1 sends the sword
        // anywhere, and that frees its slot 0 for the helmet.
        assertArrayEquals(new int[] {-1, 0, 5, 1},
            KitPlayerData.placement(items, Map.of("helmet", 0, "bread", 5, "sword", -1, "bow", 1)));
        // A sword does not fit the boots slot, a taken slot is not given twice.
        assertArrayEquals(new int[] {0, 39, -1, -1}, KitPlayerData.placement(items, Map.of("sword", 36, "bow", 39)));

        assertTrue(KitPlayerData.fits(new ItemStack(Material.IRON_HELMET), 39));
        assertFalse(KitPlayerData.fits(new ItemStack(Material.IRON_HELMET), 36));
        assertTrue(KitPlayerData.fits(new ItemStack(Material.IRON_BOOTS), 36));
        assertFalse(KitPlayerData.fits(null, 38));
        assertTrue(KitPlayerData.fits(new ItemStack(Material.SHIELD), 40));
        // Slot 36 takes boots, 39 a helmet and 40 a shield. 41 is past the last slot, and a null
        // item fits nowhere.
        assertFalse(KitPlayerData.fits(new ItemStack(Material.DIRT), 41));
    }

    @Test
    void layoutsAreEncodedAndDecoded() {
        Map<String, Integer> layout = Map.of("custom:bow", 4, "a=b;c", 7, "axe", -1);
        String text = KitPlayerData.encode(layout);
        // Entries come out sorted by key. The characters %, =, ; and : in a key are
        // percent-encoded so they can't split an entry, which turns "a=b;c" into "a%3Db%3Bc".
        assertEquals("a%3Db%3Bc=7;axe=-1;custom%3Abow=4", text);
        assertEquals(layout, KitPlayerData.decode(text));
        // decode skips 41, an empty key, a part with no "=", a value that is not a number and -2.
        // Only ok=40 remains.
        assertEquals(Map.of("ok", 40), KitPlayerData.decode("x=41;=3;y;z=abc;w=-2;ok=40"));
        assertTrue(KitPlayerData.decode(" ").isEmpty());
    }

    @Test
    void kitSlotsAndTheirConfigText() {
        // Slot names are trimmed and read in any case. Helmet is 39 and shield 40, hotbar-1 to
        // hotbar-9 give 0 to 8, and plain numbers up to 40 pass as they are.
        assertEquals(39, Kit.slotOf(" Helmet ", "k", "i", LOG));
        assertEquals(40, Kit.slotOf("shield", "k", "i", LOG));
        assertEquals(0, Kit.slotOf("hotbar-1", "k", "i", LOG));
        assertEquals(8, Kit.slotOf("hotbar-9", "k", "i", LOG));
        assertEquals(40, Kit.slotOf("40", "k", "i", LOG));
        for (String bad : new String[] {null, " ", "hotbar-0", "hotbar-10", "41", "-1", "abc"}) {
            assertEquals(-1, Kit.slotOf(bad, "k", "i", LOG), bad);
        }
        // toConfig turns § codes back into &, drops a leading §r, and folds a §x run into an
        // uppercase &#RRGGBB. A null gives the empty text.
        assertEquals("&#FF0000Hi &cRed", Kit.toConfig("§r§x§f§f§0§0§0§0Hi §cRed"));
        assertEquals("&rX", Kit.toConfig("§r§rX"));
        assertEquals("", Kit.toConfig(null));

        // chestSlot and kitSlot undo each other for kit slots 0 to 40. Hotbar 0 maps to chest 27,
        // storage 9 to chest 0 and helmet 39 to chest 36, while 41 and chest 45 have no partner.
        for (int kit = 0; kit <= 40; kit++) assertEquals(kit, KitContentsMenu.kitSlot(KitContentsMenu.chestSlot(kit)));
        assertEquals(27, KitContentsMenu.chestSlot(0));
        assertEquals(0, KitContentsMenu.chestSlot(9));
        assertEquals(36, KitContentsMenu.chestSlot(39));
        assertEquals(-1, KitContentsMenu.chestSlot(41));
        assertEquals(-1, KitContentsMenu.kitSlot(45));
        assertEquals("helmet", KitContentsMenu.slotValue(39));
        assertEquals(5, KitContentsMenu.slotValue(5));
    }

    @Test
    void kitsAreReadWithTheirPriceKeysAndIcon() throws Exception {
        YamlConfiguration file = new YamlConfiguration();
        // "Big" carries bad values in every field, while the other sections check how price, free
        // and a NaN price decide a sale.
        file.loadFromString("Big:\n  price: -5\n  icon: no_such\n  cooldown-seconds: -3\n  keys: {vote: 2, none: 0, bad: x}\n"
            + "  items:\n    a: {material: DIRT, slot: nowhere}\n    b: {material: NOPE}\n"
            + "sale:\n  price: 10\n  free: false\n  display-name: '&aSale'\nfree:\n  price: 10\n  free: true\n"
            + "nan:\n  price: .nan\n");
        // The id is lowercased, and with no display-name the name is the id in upper case. An
        // unknown icon becomes CHEST and a negative cooldown 0. Only keys with a positive count
        // survive. The item with an unknown material is dropped, and the unknown slot name becomes
        // -1.
        Kit big = Kit.read(file, "Big", LOG);
        assertEquals("big", big.id());
        assertEquals("BIG", big.displayName());
        assertEquals(Material.CHEST, big.icon());
        assertEquals(0, big.cooldownSeconds());
        assertFalse(big.forSale());
        assertEquals(Map.of("vote", 2), big.keys());
        assertEquals(1, big.items().size());
        assertEquals(-1, big.items().get(0).slot());
        // A price of 10 puts a kit on sale unless free is true. A NaN price reads as 0, and a
        // missing section gives null.
        assertTrue(Kit.read(file, "sale", LOG).forSale());
        assertFalse(Kit.read(file, "free", LOG).forSale());
        assertEquals(0, Kit.read(file, "nan", LOG).price());
        assertNull(Kit.read(file, "missing", LOG));
    }

    @Test
    void aDescribedItemReadsBackTheSame() throws Exception {
        ItemStack sword = new ItemStack(Material.IRON_SWORD, 1);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName(Text.item("&#12AB34Blade &lX"));
        meta.setLore(List.of(Text.item("&7Sharp")));
        meta.addEnchant(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness")), 3, true);
        meta.setUnbreakable(true);
        sword.setItemMeta(meta);

        // describe writes the name back in & form with its hex colour, and each enchantment as
        // "name:level".
        Map<String, Object> described = Kit.describe(sword, 38);
        assertEquals("&#12AB34Blade &lX", described.get("name"));
        assertEquals(List.of("sharpness:3"), described.get("enchantments"));
        YamlConfiguration file = new YamlConfiguration();
        assertEquals(sword, Items.read(file.createSection("exact", described), LOG, Map.of()));
        described.put("base64", "not base64");
        // When base64 can't be read, the plain fields alone still rebuild an equal sword. An
        // unknown material gives null.
        assertEquals(sword, Items.read(file.createSection("plain", described), LOG, Map.of()));
        assertNull(Items.read(file.createSection("bad", Map.of("material", "NOPE")), LOG, Map.of()));
    }

    @Test
    void moneyIsFormattedAndParsed() {
        // format groups thousands and prints two decimals only when there is a fraction, so 12.5
        // becomes "12.50" and 1234567.891 is rounded to ".89". formatExact prints without grouping
        // and with only the decimals needed.
        assertEquals("1,500", EconomyHook.format(1500));
        assertEquals("12.50", EconomyHook.format(12.5));
        assertEquals("1,234,567.89", EconomyHook.format(1_234_567.891));
        assertEquals("1500", EconomyHook.formatExact(1500));
        assertEquals("12.5", EconomyHook.formatExact(12.5));
        // Thousands commas and surrounding spaces are accepted.
        assertEquals(1500, EconomyHook.parseAmount("1,500"));
        assertEquals(12.5, EconomyHook.parseAmount(" 12.50 "));
        assertEquals(1500.5, EconomyHook.parseAmount("1500.5"));
        // A comma group with too few digits, a negative number, the empty text, a trailing dot,
        // letters and null each give NaN.
        for (String bad : new String[] {"abc", "1,50", "-5", "", "1.", null}) {
            assertTrue(Double.isNaN(EconomyHook.parseAmount(bad)), bad);
        }
    }

    @Test
    void textGetsColoursHexAndPlaceholders() {
        // & codes work in either case, so &L becomes §l. &#RRGGBB becomes §x with each digit in
        // lower case behind its own §. An unknown code and a five-digit hex are left as typed.
        assertEquals("§cRed §x§f§f§8§8§0§0Orange §lB", Text.chat("&cRed &#FF8800Orange &LB"));
        assertEquals("&zNo &#12345", Text.chat("&zNo &#12345"));
        // Every occurrence of a known %key% is replaced, and an unknown one is left as it is.
        assertEquals("A x A %none%", Text.apply("%kit% x %kit% %none%", Map.of("kit", "A")));
        assertEquals("§r§aX", Text.item("&aX"));
        // Item text leads with §r, and the round trip back through toConfig turns lowercase hex
        // into uppercase.
        assertEquals("&#12AB34Hi &lB", Kit.toConfig(Text.item("&#12ab34Hi &lB")));
    }
}
