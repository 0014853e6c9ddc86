package com.fenrorel.mail.bedrock;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

///
/// Verifies the BedrockGUI API surface reflectively.
///
/// The probe validates reflection each time it runs. BedrockGUI may disable, reload, or
/// replace its plugin instance, so callers must refresh availability from plugin lifecycle events and
/// must not cache [ApiSurface] values beyond the returned [Result].
///
public final class MailBedrockGuiCompatibilityProbe {

    /**
     * Plugin events are matched against this exact, case-sensitive name.
     */
    static final String PLUGIN_NAME = "BedrockGUI";
    static final String API_CLASS = "it.pintux.life.common.api.BedrockGUIApi";
    static final String FORM_PLAYER_CLASS = "it.pintux.life.common.utils.FormPlayer";

    private MailBedrockGuiCompatibilityProbe() {}

    ///
    /// Probes the registered BedrockGUI plugin.
    ///
    /// @param integrationEnabled whether the integration is enabled by configuration
    /// @param pluginManager active Bukkit plugin manager
    /// @return immutable compatibility result
    ///
    public static Result probe(boolean integrationEnabled, PluginManager pluginManager) {
        Objects.requireNonNull(pluginManager, "pluginManager");
        if (!integrationEnabled) {
            return Result.unavailable(Status.DISABLED_BY_CONFIG,
                    "BedrockGUI integration is disabled by configuration.");
        }

        // The checks run from cheapest to most costly: configuration, then registration, then
        // enabled state, then reflection.
        Plugin plugin = pluginManager.getPlugin(PLUGIN_NAME);
        if (plugin == null) {
            return Result.unavailable(Status.PLUGIN_ABSENT, "BedrockGUI is not installed.");
        }
        if (!plugin.isEnabled()) {
            return Result.unavailable(Status.PLUGIN_DISABLED, "BedrockGUI is installed but not enabled.");
        }
        return probeEnabledPlugin(plugin, MailBedrockGuiCompatibilityProbe::resolveApiSurface);
    }

    ///
    /// Probes an already-enabled plugin with an injectable reflective resolver.
    ///
    /// @param plugin BedrockGUI plugin instance
    /// @param resolver reflective API-surface resolver
    /// @return immutable compatibility result
    ///
    static Result probeEnabledPlugin(Plugin plugin, ApiSurfaceResolver resolver) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(resolver, "resolver");
        // The enabled state is checked again here because this entry point can be called directly
        // with any plugin.
        if (!plugin.isEnabled()) {
            return Result.unavailable(Status.PLUGIN_DISABLED, "BedrockGUI is installed but not enabled.");
        }

        try {
            // Classes are resolved through the plugin's own class loader, so a reloaded plugin
            // gives new class objects.
            ApiSurface surface = resolver.resolve(plugin.getClass().getClassLoader());
            Object apiInstance = surface.getInstance().invoke(null);
            if (apiInstance == null) {
                return Result.unavailable(Status.INCOMPATIBLE,
                        "BedrockGUIApi.getInstance() returned null.");
            }

            validateBuilderSurface(surface, apiInstance);
            return Result.available(surface, apiInstance);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return Result.unavailable(Status.INCOMPATIBLE,
                    "BedrockGUI API is incompatible with Drataria Mail: " + exception.getClass().getSimpleName());
        }
    }

    private static ApiSurface resolveApiSurface(ClassLoader classLoader) throws ReflectiveOperationException {
        Objects.requireNonNull(classLoader, "classLoader");
        // Passing false loads the classes without initializing them, so probing runs no static
        // code of BedrockGUI here.
        Class<?> apiClass = Class.forName(API_CLASS, false, classLoader);
        Class<?> formPlayerClass = Class.forName(FORM_PLAYER_CLASS, false, classLoader);
        // Proxy creation needs an interface, and NoSuchMethodException sends this case into the
        // INCOMPATIBLE result.
        if (!formPlayerClass.isInterface()) {
            throw new NoSuchMethodException("BedrockGUI FormPlayer is not an interface.");
        }

        // getMethod finds public methods only, so a non-public accessor also counts as
        // incompatible.
        Method getInstance = apiClass.getMethod("getInstance");
        if (!Modifier.isStatic(getInstance.getModifiers())) {
            throw new NoSuchMethodException("BedrockGUIApi.getInstance() is not static.");
        }
        return new ApiSurface(
                apiClass,
                formPlayerClass,
                getInstance,
                apiClass.getMethod("createSimpleForm", String.class),
                apiClass.getMethod("createCustomForm", String.class),
                apiClass.getMethod("canReceiveForms", formPlayerClass));
    }

    /**
     * Creates a real builder of each kind and checks the methods the forms need, so a changed
     * builder API is caught at probe time rather than when a form opens.
     */
    private static void validateBuilderSurface(ApiSurface surface, Object apiInstance)
            throws ReflectiveOperationException {
        Object simpleBuilder = surface.createSimpleForm().invoke(apiInstance, PROBE_TITLE);
        Class<?> simpleClass = requireBuilder(simpleBuilder, "SimpleForm");
        simpleClass.getMethod("content", String.class);
        // Each lookup uses exact parameter types; a signature that differs only by parameter type
        // is treated as missing.
        simpleClass.getMethod("button", String.class, Consumer.class);
        simpleClass.getMethod("onClose", Consumer.class);
        requireCompletableFutureReturn(
                "SimpleForm.send",
                simpleClass.getMethod("send", surface.formPlayerClass()));

        Object customBuilder = surface.createCustomForm().invoke(apiInstance, PROBE_TITLE);
        Class<?> customClass = requireBuilder(customBuilder, "CustomForm");
        customClass.getMethod("namedInput", String.class, String.class, String.class, String.class);
        customClass.getMethod("onSubmit", Consumer.class);
        customClass.getMethod("onClose", Consumer.class);
        requireCompletableFutureReturn(
                "CustomForm.send",
                customClass.getMethod("send", surface.formPlayerClass()));
    }

    /**
     * A null builder is reported as NoSuchMethodException, so it lands in the same INCOMPATIBLE
     * path as a missing method.
     */
    private static Class<?> requireBuilder(Object builder, String label) throws NoSuchMethodException {
        if (builder == null) {
            throw new NoSuchMethodException("BedrockGUI " + label + " builder is null.");
        }
        return builder.getClass();
    }

    private static void requireCompletableFutureReturn(String label, Method method) throws NoSuchMethodException {
        // A return type that is CompletableFuture or a subtype of it is accepted.
        if (!CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
            throw new NoSuchMethodException(label + " must return CompletableFuture.");
        }
    }

    private static final String PROBE_TITLE = "DratariaMail Compatibility Probe";

    /// Probe outcomes.
    public enum Status {

        /// The integration is disabled by configuration.
        DISABLED_BY_CONFIG,

        /// BedrockGUI is not registered with Bukkit.
        PLUGIN_ABSENT,

        /// BedrockGUI is registered but not enabled.
        PLUGIN_DISABLED,

        /// BedrockGUI is enabled but does not match the expected API.
        INCOMPATIBLE,

        /// The required API and FormPlayer surfaces were validated.
        AVAILABLE
    }

    ///
    /// Immutable probe result.
    ///
    /// @param status outcome
    /// @param detail one-line diagnostic suitable for operators
    /// @param surface resolved reflective surface only when available
    /// @param apiInstance current BedrockGUIApi instance only when available
    ///
    public record Result(
            Status status,
            String detail,
            Optional<ApiSurface> surface,
            Optional<Object> apiInstance) {

        public Result {
            status = Objects.requireNonNull(status, "status");
            detail = Objects.requireNonNull(detail, "detail");
            surface = Objects.requireNonNull(surface, "surface");
            apiInstance = Objects.requireNonNull(apiInstance, "apiInstance");
            // These two checks tie the optional fields to the status: only an AVAILABLE result
            // holds live API objects, and any other result holds neither.
            if (status == Status.AVAILABLE && (surface.isEmpty() || apiInstance.isEmpty())) {
                throw new IllegalArgumentException("available probe requires API surface and instance");
            }
            if (status != Status.AVAILABLE && (surface.isPresent() || apiInstance.isPresent())) {
                throw new IllegalArgumentException("unavailable probe cannot expose live API state");
            }
        }

        /**
         * Refuses AVAILABLE because an available result needs both live objects.
         */
        static Result unavailable(Status status, String detail) {
            if (status == Status.AVAILABLE) {
                throw new IllegalArgumentException("AVAILABLE must use Result.available()");
            }
            return new Result(status, detail, Optional.empty(), Optional.empty());
        }

        static Result available(ApiSurface surface, Object apiInstance) {
            return new Result(Status.AVAILABLE, "BedrockGUI API is compatible.", Optional.of(surface),
                    Optional.of(apiInstance));
        }

        public boolean available() {
            return status == Status.AVAILABLE;
        }
    }

    ///
    /// Reflection handles resolved for the current BedrockGUI plugin instance.
    ///
    /// @param apiClass `BedrockGUIApi` class from the live class loader
    /// @param formPlayerClass `FormPlayer` class from the same class loader
    /// @param getInstance static singleton accessor
    /// @param createSimpleForm `createSimpleForm(String)` method
    /// @param createCustomForm `createCustomForm(String)` method
    /// @param canReceiveForms `canReceiveForms(FormPlayer)` method
    ///
    public record ApiSurface(
            Class<?> apiClass,
            Class<?> formPlayerClass,
            Method getInstance,
            Method createSimpleForm,
            Method createCustomForm,
            Method canReceiveForms) {

        /**
         * Every reflective handle must be present; a partial surface cannot be built.
         */
        public ApiSurface {
            Objects.requireNonNull(apiClass, "apiClass");
            Objects.requireNonNull(formPlayerClass, "formPlayerClass");
            Objects.requireNonNull(getInstance, "getInstance");
            Objects.requireNonNull(createSimpleForm, "createSimpleForm");
            Objects.requireNonNull(createCustomForm, "createCustomForm");
            Objects.requireNonNull(canReceiveForms, "canReceiveForms");
        }
    }

    /**
     * Lets tests pass in a resolver in place of the reflective lookup.
     */
    @FunctionalInterface
    interface ApiSurfaceResolver {

        /// Resolves and validates the BedrockGUI classes from the supplied plugin class loader.
        ApiSurface resolve(ClassLoader classLoader) throws ReflectiveOperationException;
    }
}
