package net.beltaza.kits.lib.economy;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import net.beltaza.kits.lib.SKLookup;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The Vault economy, when one is installed. */
public final class EconomyHook {

    public enum Outcome { DONE, NOT_ENOUGH, NO_ECONOMY, REFUSED, NOT_AN_AMOUNT }

    /** What became of a payment; reason is the economy's own word on a refusal ("" when it gave none). */
    public record Booking(Outcome outcome, String reason) {

        public boolean done() {
            return outcome == Outcome.DONE;
        }

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }
    }

    /** 1,500 or 1,500.50 - and the plain 1500 or 1500.5. */
    private static final Pattern AMOUNT = Pattern.compile("\\d{1,3}(,\\d{3})+(\\.\\d+)?|\\d+(\\.\\d+)?");

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks the economy up through Vault. */
    public void hook() {
        economy = SKLookup.find("Vault") == null ? null : plugin.getServer().getServicesManager().load(Economy.class);
        if (economy != null) plugin.getLogger().info("Vault economy hooked.");
    }

    /** Looked up again while there was none, since an economy plugin may start after us. */
    private Economy economy() {
        if (economy == null) hook();
        return economy;
    }

    public double balance(Player player) {
        Economy found = economy();
        return found == null ? 0D : found.getBalance(player);
    }

    public Booking debit(Player player, double amount) {
        return book(player, amount, true);
    }

    public Booking credit(Player player, double amount) {
        return book(player, amount, false);
    }

    private Booking book(Player player, double amount, boolean debit) {
        if (!(amount > 0D) || Double.isInfinite(amount)) return new Booking(Outcome.NOT_AN_AMOUNT, null);
        Economy found = economy();
        if (found == null) return new Booking(Outcome.NO_ECONOMY, null);
        if (debit && !found.has(player, amount)) return new Booking(Outcome.NOT_ENOUGH, null);
        EconomyResponse response = debit ? found.withdrawPlayer(player, amount) : found.depositPlayer(player, amount);
        return response.transactionSuccess()
            ? new Booking(Outcome.DONE, null) : new Booking(Outcome.REFUSED,
                response.errorMessage == null ? "" : response.errorMessage);
    }

    /** For menus and messages: 1500 gives "1,500", 12.5 gives "12.50". */
    public static String format(double amount) {
        String pattern = amount == Math.rint(amount) ? "#,##0" : "#,##0.00";
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /** The plain exact number: 1500 gives "1500", 12.5 gives "12.5". */
    public static String formatExact(double amount) {
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    /** Reads both forms back; NaN for anything else. */
    public static double parseAmount(String text) {
        String plain = text == null ? "" : text.trim();
        return AMOUNT.matcher(plain).matches() ? Double.parseDouble(plain.replace(",", "")) : Double.NaN;
    }
}
