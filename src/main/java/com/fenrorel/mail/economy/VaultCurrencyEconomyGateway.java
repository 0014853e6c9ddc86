/*
 * Implements the currency contract on a Vault Economy provider, resolving each UUID to an
 * OfflinePlayer through the Bukkit server before every provider call. Balance lookups turn
 * provider exceptions and non-finite balances into unavailable results. Withdraw and deposit share
 * one mutate path that checks the amount, resolves the player, calls the provider, and maps its
 * response to a result. A failure before the provider call is reported as rejected, while a throw
 * or a null response from the provider is reported as ambiguous.
 */
package com.fenrorel.mail.economy;

import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

public final class VaultCurrencyEconomyGateway implements CurrencyEconomyGateway {

    private final Server server;
    private final Economy economy;

    public VaultCurrencyEconomyGateway(Server server, Economy economy) {
        this.server = Objects.requireNonNull(server, "server");
        this.economy = Objects.requireNonNull(economy, "economy");
    }

    @Override
    public BalanceResult balance(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        try {
            OfflinePlayer player = this.server.getOfflinePlayer(playerId);
            double balance = this.economy.getBalance(player);
            // A NaN or infinite provider balance becomes unavailable here, because passing it to
            // available(...) would make the BalanceResult constructor throw.
            return Double.isFinite(balance)
                    ? BalanceResult.available(balance)
                    : BalanceResult.unavailable("economy provider returned a non-finite balance");
        } catch (RuntimeException exception) {
            return BalanceResult.unavailable(
                    "economy balance lookup failed: " + exception.getClass().getSimpleName());
        }
    }

    @Override
    public MutationResult withdraw(UUID playerId, double amount) {
        // The flag passed here picks withdrawPlayer when true and depositPlayer when false.
        return mutate(playerId, amount, true);
    }

    @Override
    public MutationResult deposit(UUID playerId, double amount) {
        return mutate(playerId, amount, false);
    }

    private MutationResult mutate(UUID playerId, double amount, boolean withdrawal) {
        Objects.requireNonNull(playerId, "playerId");
        // Zero, negative, NaN and infinite amounts are rejected before the server is touched. For
        // example, an amount of 0 or -5 yields a rejected result with a NaN balance.
        if (!Double.isFinite(amount) || amount <= 0D) {
            return MutationResult.rejected(
                    Double.NaN,
                    "amount must be a finite value greater than 0");
        }

        // Player resolution has its own try block, so a failure here counts as rejected rather
        // than ambiguous, since the provider was never called.
        OfflinePlayer player;
        try {
            player = this.server.getOfflinePlayer(playerId);
        } catch (RuntimeException exception) {
            return MutationResult.rejected(
                    Double.NaN,
                    "player resolution failed before economy mutation");
        }

        EconomyResponse response;
        try {
            response = withdrawal
                    ? this.economy.withdrawPlayer(player, amount)
                    : this.economy.depositPlayer(player, amount);
        } catch (RuntimeException exception) {
            // The provider may have already changed the balance before the
            // exception escaped.
            return MutationResult.ambiguous(
                    "economy provider threw after mutation began: "
                            + exception.getClass().getSimpleName());
        }
        // With no response there is no way to know whether money moved.
        if (response == null) {
            return MutationResult.ambiguous(
                    "economy provider returned no mutation response");
        }

        // transactionSuccess() alone chooses between success and rejected, and both carry the
        // provider's reported balance. A null error message becomes an empty string.
        String message = response.errorMessage == null ? "" : response.errorMessage;
        if (response.transactionSuccess()) {
            return MutationResult.success(response.balance, message);
        }
        return MutationResult.rejected(response.balance, message);
    }
}
