// Stand-in for the Vault plugin with an economy provider (not the real Vault): balances held in memory,
// starting at 0, registered in the services manager.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultEconomy extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override public void onEnable() { ((StandInServer) getServer()).register(Economy.class, this, this); }

    /**
     * set has no counterpart in Vault's Economy interface: it overwrites a balance directly, with
     * no check on the amount and no EconomyResponse returned.
     */
    public void set(UUID player, double amount) { balances.put(player, amount); }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0D); }

    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return failure(balance, "Cannot withdraw negative funds");
        if (balance < amount) return failure(balance, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return failure(balance, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    private static EconomyResponse failure(double balance, String reason) {
        return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, reason);
    }
}
