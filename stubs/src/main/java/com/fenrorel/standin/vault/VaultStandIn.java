// Stand-in for the Vault plugin: registers an in-memory Economy with the services manager.
package com.fenrorel.standin.vault;

import com.fenrorel.standin.server.StandInPluginMeta;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named Vault. Without an economy it enables and registers nothing, as Vault alone does. */
public final class VaultStandIn extends JavaPlugin {
    public static final String NAME = "Vault";

    private final boolean withEconomy;
    private final StandInEconomy economy = new StandInEconomy();

    public VaultStandIn(boolean withEconomy) {
        this.withEconomy = withEconomy;
    }

    public static StandInPluginMeta meta() {
        return StandInPluginMeta.of(NAME, "1.7-standin", VaultStandIn.class.getName());
    }

    @Override
    public void onEnable() {
        if (withEconomy) {
            getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
            getLogger().info("Economy provider registered: " + economy.getName());
        } else {
            getLogger().info("No economy provider registered");
        }
    }

    /** The economy this plugin registers (also when it registered none). */
    public StandInEconomy economy() {
        return economy;
    }
}
