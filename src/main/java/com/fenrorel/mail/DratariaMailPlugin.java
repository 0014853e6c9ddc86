/*
 * Starts the mail system when the server enables this plugin, wires its parts together, and takes
 * them down on disable. onEnable loads settings, requires a Vault economy provider and loads the
 * YAML repository. It then runs three startup recoveries over the journals and builds the
 * services, GUIs and commands, all sharing that one repository and settings object. The compose
 * handlers are attached through setters afterwards, and several callbacks reopen the inbox at page
 * 1. Any RuntimeException or LinkageError during setup disables the plugin. Placeholders start
 * only after a clean enable, and onDisable stops them, unregisters services, clears Bedrock form
 * state and drops most references.
 */
package com.fenrorel.mail;

import com.fenrorel.mail.admin.MailAdminInspectionService;
import com.fenrorel.mail.admin.MailExpiryMaintenanceService;
import com.fenrorel.mail.admin.MailJournalCleanupService;
import com.fenrorel.mail.admin.MailOperatorRecoveryService;
import com.fenrorel.mail.api.MailDeliveryService;
import com.fenrorel.mail.bedrock.MailBedrockGuiBridge;
import com.fenrorel.mail.bedrock.MailBedrockItemSelectionFormService;
import com.fenrorel.mail.bedrock.MailBedrockMailboxFormService;
import com.fenrorel.mail.claim.AttachmentClaimAllService;
import com.fenrorel.mail.claim.AttachmentClaimService;
import com.fenrorel.mail.claim.AttachmentClaimStartupRecovery;
import com.fenrorel.mail.claim.DefaultAttachmentClaimAllService;
import com.fenrorel.mail.claim.DefaultAttachmentClaimService;
import com.fenrorel.mail.claim.PaperItemClaimInventoryGateway;
import com.fenrorel.mail.command.MailAdminCommand;
import com.fenrorel.mail.command.MailCommand;
import com.fenrorel.mail.compose.MailComposeMenuService;
import com.fenrorel.mail.compose.MailComposePromptController;
import com.fenrorel.mail.compose.MailItemComposePresenter;
import com.fenrorel.mail.compose.MailItemSelectionGuiService;
import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.economy.VaultCurrencyEconomyGateway;
import com.fenrorel.mail.gui.MailInboxPresenter;
import com.fenrorel.mail.gui.MailJavaGuiService;
import com.fenrorel.mail.mailbox.DefaultMailboxService;
import com.fenrorel.mail.mailbox.MailboxService;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.persistence.YamlMailRepository;
import com.fenrorel.mail.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.mail.player.DefaultPlayerMessageService;
import com.fenrorel.mail.player.MailNotificationListener;
import com.fenrorel.mail.player.PlayerMessageAccess;
import com.fenrorel.mail.player.PlayerMessageService;
import com.fenrorel.mail.send.currency.CurrencySendInspectionService;
import com.fenrorel.mail.send.currency.CurrencySendStartupRecovery;
import com.fenrorel.mail.send.currency.DefaultPlayerCurrencySendService;
import com.fenrorel.mail.send.currency.PlayerCurrencySendAccess;
import com.fenrorel.mail.send.currency.PlayerCurrencySendService;
import com.fenrorel.mail.send.item.DefaultPlayerItemSendService;
import com.fenrorel.mail.send.item.ItemSendInspectionService;
import com.fenrorel.mail.send.item.ItemSendStartupRecovery;
import com.fenrorel.mail.send.item.PaperItemRemovalGateway;
import com.fenrorel.mail.send.item.PlayerItemSendAccess;
import com.fenrorel.mail.send.item.PlayerItemSendService;
import com.fenrorel.mail.service.DefaultMailDeliveryService;
import com.fenrorel.mail.service.NotifyingMailDeliveryService;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point. It builds every mail service in onEnable and drops them in onDisable. The
 * accessors below return null before a successful enable and after a failed one; most of them
 * also return null after disable.
 */
public final class DratariaMailPlugin extends JavaPlugin {
    /**
     * Starts as a no-op so onDisable can always run it, even when enable failed before the
     * placeholder integration was started.
     */
    private Runnable placeholderShutdown = () -> {};
    private MailSettings settings;
    private Economy economy;
    /**
     * Single repository instance passed to every service built in onEnable, so all reads and
     * writes go through the same backing file and in-memory state.
     */
    private YamlMailRepository repository;
    private MailDeliveryService deliveryService;
    private PlayerMessageService playerMessageService;
    private PlayerMessageAccess playerMessageAccess;
    private PlayerItemSendService playerItemSendService;
    private PlayerItemSendAccess playerItemSendAccess;
    private ItemSendInspectionService itemSendInspectionService;
    private PlayerCurrencySendService playerCurrencySendService;
    private PlayerCurrencySendAccess playerCurrencySendAccess;
    private CurrencySendInspectionService currencySendInspectionService;
    private AttachmentClaimService attachmentClaimService;
    private AttachmentClaimAllService attachmentClaimAllService;
    private MailboxService mailboxService;
    private MailJavaGuiService mailJavaGuiService;
    private MailCommand mailCommand;
    private MailAdminInspectionService adminInspectionService;
    private MailExpiryMaintenanceService expiryMaintenanceService;
    private MailOperatorRecoveryService operatorRecoveryService;
    private MailJournalCleanupService journalCleanupService;
    private MailAdminCommand mailAdminCommand;
    private MailBedrockGuiBridge bedrockGuiBridge;
    private MailBedrockMailboxFormService bedrockMailboxFormService;
    private MailInboxPresenter inboxPresenter;
    private MailItemSelectionGuiService itemSelectionGuiService;
    private MailBedrockItemSelectionFormService bedrockItemSelectionFormService;
    private MailItemComposePresenter itemComposePresenter;
    private MailComposePromptController composePromptController;
    private MailComposeMenuService composeMenuService;
    private MailNotificationListener notificationListener;

    @Override
    public void onEnable() {
        // Runs outside the try so config.yml is written from the bundled default if absent before
        // MailSettings reads getConfig(); an existing file is left as is.
        saveDefaultConfig();

        try {
            // Loaded first because the repository's backup retention and later services depend on
            // these settings; a failure here goes straight to the catch block.
            settings = MailSettings.load(getConfig());

            RegisteredServiceProvider<Economy> registration = getServer()
                    .getServicesManager()
                    .getRegistration(Economy.class);
            // Both a missing registration and a registration with a null provider are treated
            // alike; the thrown exception is caught below, which logs it and disables the plugin.
            if (registration == null || registration.getProvider() == null) {
                throw new IllegalStateException(
                        "Vault is installed but no economy provider is registered. Install or enable a Vault-compatible economy provider."
                );
            }
            economy = registration.getProvider();

            // The data file is mail.yml inside the plugin's data folder;
            // settings.backupRetention() is passed so the repository knows how many backups to
            // keep.
            repository = new YamlMailRepository(
                    getDataFolder().toPath().resolve("mail.yml"),
                    settings.backupRetention()
            );
            // load() must run before the startup recoveries, which work on the journals now held
            // by the repository.
            MailSnapshot loaded = repository.load();
            getLogger().info("Loaded " + loaded.messages().size() + " mail message(s), "
                    + loaded.attachments().size() + " attachment(s), "
                    + loaded.itemSendJournals().size() + " item-send journal(s), "
                    + loaded.currencySendJournals().size() + " currency-send journal(s), and "
                    + loaded.attachmentClaimJournals().size() + " attachment-claim journal(s).");
            // Quarantined records do not stop startup; they are only reported so an operator can
            // inspect them.
            if (!loaded.recovery().isEmpty()) {
                getLogger().warning("Loaded Drataria Mail with " + loaded.recovery().size()
                        + " quarantined record(s). Review recovery state before removing data.");
            }
            // Each recovery runs before any command, listener or player-facing service exists, so
            // journals left unfinished by a previous run are settled before new sends or claims
            // can start. The order is item sends, then currency sends, then attachment claims.
            ItemSendStartupRecovery.RecoverySummary itemRecovery = new ItemSendStartupRecovery(repository).recover();
            if (itemRecovery.total() > 0) {
                getLogger().info("Item-send startup recovery: " + itemRecovery.completed() + " completed, "
                        + itemRecovery.aborted() + " safely aborted, " + itemRecovery.unchanged()
                        + " unchanged.");
            }
            // Journals counted as recoveryRequired get a separate warning, even when the info line
            // above was also logged.
            if (itemRecovery.recoveryRequired() > 0) {
                getLogger().warning("Item-send startup recovery found " + itemRecovery.recoveryRequired()
                        + " journal(s) requiring operator inspection.");
            }
            CurrencySendStartupRecovery.RecoverySummary currencyRecovery = new CurrencySendStartupRecovery(repository).recover();
            if (currencyRecovery.total() > 0) {
                getLogger().info("Currency-send startup recovery: " + currencyRecovery.completed() + " completed, "
                        + currencyRecovery.aborted() + " safely aborted, " + currencyRecovery.unchanged()
                        + " unchanged.");
            }
            if (currencyRecovery.recoveryRequired() > 0) {
                getLogger().warning("Currency-send startup recovery found " + currencyRecovery.recoveryRequired()
                        + " journal(s) requiring operator inspection.");
            }
            AttachmentClaimStartupRecovery.RecoverySummary claimRecovery = new AttachmentClaimStartupRecovery(repository).recover();
            if (claimRecovery.total() > 0) {
                getLogger().info("Attachment-claim startup recovery: " + claimRecovery.completed() + " completed, "
                        + claimRecovery.aborted() + " safely aborted, " + claimRecovery.unchanged()
                        + " unchanged.");
            }
            if (claimRecovery.recoveryRequired() > 0) {
                getLogger().warning("Attachment-claim startup recovery found " + claimRecovery.recoveryRequired()
                        + " journal(s) requiring operator inspection.");
            }
            // The default service is wrapped by NotifyingMailDeliveryService, which also receives
            // the server, and the wrapper is what gets published.
            deliveryService = new NotifyingMailDeliveryService(
                    new DefaultMailDeliveryService(repository, settings),
                    getServer()
            );
            // Published in Bukkit's ServicesManager at Normal priority so other plugins can look
            // up MailDeliveryService; onDisable removes it with unregisterAll.
            getServer().getServicesManager().register(
                    MailDeliveryService.class,
                    deliveryService,
                    this,
                    ServicePriority.Normal
            );
            playerMessageService = new DefaultPlayerMessageService(repository, settings);
            playerMessageAccess = new PlayerMessageAccess(getServer(), playerMessageService);
            playerItemSendService = new DefaultPlayerItemSendService(
                    repository,
                    settings,
                    new PaperItemRemovalGateway()
            );
            playerItemSendAccess = new PlayerItemSendAccess(getServer(), playerItemSendService);
            itemSendInspectionService = new ItemSendInspectionService(repository);
            // One gateway instance over the Vault economy is shared by currency sending and
            // attachment claiming.
            var economyGateway = new VaultCurrencyEconomyGateway(getServer(), economy);
            playerCurrencySendService = new DefaultPlayerCurrencySendService(repository, settings, economyGateway);
            playerCurrencySendAccess = new PlayerCurrencySendAccess(getServer(), playerCurrencySendService);
            currencySendInspectionService = new CurrencySendInspectionService(repository);
            attachmentClaimService = new DefaultAttachmentClaimService(
                    repository,
                    settings,
                    new PaperItemClaimInventoryGateway(this),
                    economyGateway
            );
            attachmentClaimAllService = new DefaultAttachmentClaimAllService(repository, attachmentClaimService);
            mailboxService = new DefaultMailboxService(repository);
            notificationListener = new MailNotificationListener(this, mailboxService);
            getServer().getPluginManager().registerEvents(notificationListener, this);
            mailJavaGuiService = new MailJavaGuiService(
                    this,
                    mailboxService,
                    attachmentClaimService,
                    attachmentClaimAllService
            );
            getServer().getPluginManager().registerEvents(mailJavaGuiService, this);
            // The Bedrock integration flag comes from integrations.bedrockgui.enabled and defaults
            // to true when the key is absent; refresh() is called only after the bridge is
            // registered as a listener.
            bedrockGuiBridge = new MailBedrockGuiBridge(
                    getConfig().getBoolean("integrations.bedrockgui.enabled", true),
                    getServer().getPluginManager(),
                    getLogger()
            );
            getServer().getPluginManager().registerEvents(bedrockGuiBridge, this);
            bedrockGuiBridge.refresh();
            bedrockMailboxFormService = new MailBedrockMailboxFormService(
                    this,
                    bedrockGuiBridge,
                    mailboxService,
                    attachmentClaimService,
                    attachmentClaimAllService
            );
            getServer().getPluginManager().registerEvents(bedrockMailboxFormService, this);
            // Built from both the Bedrock mailbox form service and the Java GUI service. The
            // lambdas below call inboxPresenter.open(player, 1) and read this field each time they
            // run, not when they are created.
            inboxPresenter = new MailInboxPresenter(bedrockMailboxFormService, mailJavaGuiService);
            itemSelectionGuiService = new MailItemSelectionGuiService(
                    this,
                    settings,
                    playerItemSendAccess,
                    player -> inboxPresenter.open(player, 1)
            );
            getServer().getPluginManager().registerEvents(itemSelectionGuiService, this);
            bedrockItemSelectionFormService = new MailBedrockItemSelectionFormService(
                    this,
                    bedrockGuiBridge,
                    settings,
                    playerItemSendAccess,
                    player -> inboxPresenter.open(player, 1)
            );
            getServer().getPluginManager().registerEvents(bedrockItemSelectionFormService, this);
            itemComposePresenter = new MailItemComposePresenter(
                    bedrockItemSelectionFormService,
                    itemSelectionGuiService
            );
            composePromptController = new MailComposePromptController(
                    this,
                    settings,
                    playerMessageAccess,
                    playerCurrencySendAccess,
                    itemComposePresenter::open,
                    player -> inboxPresenter.open(player, 1)
            );
            getServer().getPluginManager().registerEvents(composePromptController, this);
            // Set through a setter because composePromptController is built after
            // bedrockMailboxFormService and depends, through inboxPresenter, on it.
            bedrockMailboxFormService.setComposeHandler(composePromptController::start);
            composeMenuService = new MailComposeMenuService(this, composePromptController,
                    player -> inboxPresenter.open(player, 1));
            getServer().getPluginManager().registerEvents(composeMenuService, this);
            // Same pattern for the Java GUI: the compose menu needs the presenter chain that
            // already holds mailJavaGuiService, so the handler is attached afterwards.
            mailJavaGuiService.setComposeOpenHandler(composeMenuService::open);
            mailCommand = new MailCommand(
                    mailboxService,
                    attachmentClaimService,
                    attachmentClaimAllService,
                    player -> inboxPresenter.open(player, 1)
            );
            // getCommand returns null when plugin.yml does not declare the command; throwing sends
            // startup down the same disable path as any other failure.
            PluginCommand mailCommandRegistration = getCommand("mail");
            if (mailCommandRegistration == null) {
                throw new IllegalStateException("plugin.yml did not register the /mail command");
            }
            mailCommandRegistration.setExecutor(mailCommand);
            mailCommandRegistration.setTabCompleter(mailCommand);
            adminInspectionService = new MailAdminInspectionService(repository, settings);
            expiryMaintenanceService = new MailExpiryMaintenanceService(repository);
            operatorRecoveryService = new MailOperatorRecoveryService(repository);
            journalCleanupService = new MailJournalCleanupService(repository, settings);
            mailAdminCommand = new MailAdminCommand(
                    adminInspectionService,
                    expiryMaintenanceService,
                    operatorRecoveryService,
                    journalCleanupService,
                    getServer()
            );
            PluginCommand mailAdminCommandRegistration = getCommand("mailadmin");
            if (mailAdminCommandRegistration == null) {
                throw new IllegalStateException("plugin.yml did not register the /mailadmin command");
            }
            mailAdminCommandRegistration.setExecutor(mailAdminCommand);
            mailAdminCommandRegistration.setTabCompleter(mailAdminCommand);
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE, "DratariaMail could not start safely", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Logged only after the try succeeded, so economy and settings are known to be set here.
        getLogger().info("Using Vault economy provider: " + economy.getName());
        getLogger().info("Mailbox capacity: " + settings.playerMailboxCapacity()
                + " player / " + settings.protectedMailboxCapacity() + " protected.");
        getLogger().info("DratariaMail Free " + getPluginMeta().getVersion() + " enabled.");
        // Registers the keys unread, total and unclaimed under the dratariamail namespace, backed
        // by placeholderValues. The Runnable it returns is kept so onDisable can stop the
        // integration.
        placeholderShutdown = OptionalPlaceholderIntegration.start(
                this,
                this::placeholderValues,
                "dratariamail",
                Set.of("unread", "total", "unclaimed")
        );
    }

    @Override
    public void onDisable() {
        // Reset to a no-op after running so a second onDisable does not run the same shutdown
        // twice.
        placeholderShutdown.run();
        placeholderShutdown = () -> {};
        // Removes every service this plugin registered, including the MailDeliveryService
        // published in onEnable.
        getServer().getServicesManager().unregisterAll(this);
        notificationListener = null;
        composeMenuService = null;
        composePromptController = null;
        itemComposePresenter = null;
        // The null checks cover an enable that failed before these objects were built; the Bedrock
        // form services are cleared and the bridge shut down before their references are dropped.
        if (bedrockItemSelectionFormService != null) {
            bedrockItemSelectionFormService.clear();
        }
        bedrockItemSelectionFormService = null;
        itemSelectionGuiService = null;
        if (bedrockMailboxFormService != null) {
            bedrockMailboxFormService.clear();
        }
        bedrockMailboxFormService = null;
        inboxPresenter = null;
        if (bedrockGuiBridge != null) {
            bedrockGuiBridge.shutdown();
        }
        bedrockGuiBridge = null;
        mailAdminCommand = null;
        journalCleanupService = null;
        operatorRecoveryService = null;
        expiryMaintenanceService = null;
        adminInspectionService = null;
        mailCommand = null;
        mailJavaGuiService = null;
        mailboxService = null;
        attachmentClaimAllService = null;
        attachmentClaimService = null;
        currencySendInspectionService = null;
        playerCurrencySendAccess = null;
        playerCurrencySendService = null;
        itemSendInspectionService = null;
        playerItemSendAccess = null;
        playerItemSendService = null;
        playerMessageAccess = null;
        playerMessageService = null;
        deliveryService = null;
        getLogger().info("DratariaMail disabled.");
    }

    /**
     * settings, economy and repository are not cleared in onDisable, so these three accessors keep
     * returning their last values after disable.
     */
    public MailSettings settings() {
        return settings;
    }

    public Economy economy() {
        return economy;
    }

    public YamlMailRepository repository() {
        return repository;
    }

    public MailDeliveryService deliveryService() {
        return deliveryService;
    }

    public PlayerMessageService playerMessageService() {
        return playerMessageService;
    }

    public PlayerMessageAccess playerMessageAccess() {
        return playerMessageAccess;
    }

    public PlayerItemSendService playerItemSendService() {
        return playerItemSendService;
    }

    public PlayerItemSendAccess playerItemSendAccess() {
        return playerItemSendAccess;
    }

    public ItemSendInspectionService itemSendInspectionService() {
        return itemSendInspectionService;
    }

    public PlayerCurrencySendService playerCurrencySendService() {
        return playerCurrencySendService;
    }

    public PlayerCurrencySendAccess playerCurrencySendAccess() {
        return playerCurrencySendAccess;
    }

    public CurrencySendInspectionService currencySendInspectionService() {
        return currencySendInspectionService;
    }
    public AttachmentClaimService attachmentClaimService() {
        return attachmentClaimService;
    }

    public AttachmentClaimAllService attachmentClaimAllService() {
        return attachmentClaimAllService;
    }

    public MailboxService mailboxService() {
        return mailboxService;
    }

    public MailJavaGuiService mailJavaGuiService() {
        return mailJavaGuiService;
    }

    public MailBedrockGuiBridge bedrockGuiBridge() {
        return bedrockGuiBridge;
    }

    public MailBedrockMailboxFormService bedrockMailboxFormService() {
        return bedrockMailboxFormService;
    }

    public MailInboxPresenter inboxPresenter() {
        return inboxPresenter;
    }

    /**
     * Builds per-player placeholder values from one repository snapshot. A null player yields an
     * empty map, so every key is absent rather than zero. Only messages addressed to this player,
     * with status ACTIVE and not expired at one shared instant, are counted. Example: three such
     * messages, one of them unread, listing attachments where two are AVAILABLE and one is not,
     * give total 3, unread 1, unclaimed 2.
     */
    private Map<String, String> placeholderValues(Player player) {
        Map<String, String> values = new HashMap<>();
        if (player == null) {
            return values;
        }
        // Read once so all three counts come from the same snapshot object rather than separate
        // repository reads.
        var snapshot = repository.snapshot();
        // A single instant is used for every expiry check, so a message cannot pass the filter for
        // one count and fail it for another.
        var now = Instant.now();
        List<MailMessage> messages = snapshot.messages().values().stream()
                .filter(message -> message.recipientId().equals(player.getUniqueId()))
                .filter(message -> message.status() == MailStatus.ACTIVE)
                .filter(message -> !message.isExpiredAt(now))
                .toList();
        values.put("total", Integer.toString(messages.size()));
        values.put("unread", Long.toString(messages.stream().filter(message -> !message.read()).count()));
        // Each attachment id listed on a counted message is looked up in the snapshot. Ids with no
        // entry in the attachments map are skipped by the nonNull filter, and only those still in
        // the AVAILABLE claim state are counted.
        long unclaimed = messages.stream()
                .flatMap(message -> message.attachmentIds().stream())
                .map(snapshot.attachments()::get)
                .filter(Objects::nonNull)
                .filter(attachment -> attachment.claimState() == AttachmentClaimState.AVAILABLE)
                .count();
        // Values are stored as decimal strings because the placeholder integration takes a map of
        // String to String.
        values.put("unclaimed", Long.toString(unclaimed));
        return values;
    }
}
