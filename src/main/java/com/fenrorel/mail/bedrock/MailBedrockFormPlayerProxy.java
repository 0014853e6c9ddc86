/*
 * Builds a dynamic proxy for BedrockGUI's FormPlayer interface, backed by one Bukkit player.
 * create checks that the type is an interface, picks a class loader and installs a Handler that
 * dispatches on the method name. Object methods are answered from the proxy's identity, five named
 * methods forward to the player, and any other call throws UnsupportedOperationException.
 */
package com.fenrorel.mail.bedrock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Creates a JDK dynamic proxy for the BedrockGUI `FormPlayer` interface.
 *
 * <p>The proxy exposes only identity, permission, messaging and chat-action operations; any other
 * method throws {@link UnsupportedOperationException}.</p>
 */
final class MailBedrockFormPlayerProxy {

    private MailBedrockFormPlayerProxy() {}

    /**
     * Creates a facade for one Bukkit player.
     *
     * @param formPlayerClass BedrockGUI `FormPlayer` interface class
     * @param player Bukkit player backing the proxy
     * @return dynamic `FormPlayer` proxy instance
     * @throws IllegalArgumentException when the supplied class is not an interface
     */
    static Object create(Class<?> formPlayerClass, Player player) {
        Objects.requireNonNull(formPlayerClass, "formPlayerClass");
        Objects.requireNonNull(player, "player");
        if (!formPlayerClass.isInterface()) {
            throw new IllegalArgumentException("BedrockGUI FormPlayer type must be an interface");
        }
        // The interface's own loader is used so the generated proxy class can see that interface.
        // A null loader means the bootstrap loader, so this class's loader is used instead.
        ClassLoader loader = formPlayerClass.getClassLoader();
        if (loader == null) {
            loader = MailBedrockFormPlayerProxy.class.getClassLoader();
        }
        return Proxy.newProxyInstance(loader, new Class<?>[]{formPlayerClass}, new Handler(player));
    }

    private static final class Handler implements InvocationHandler {

        private final Player player;

        private Handler(Player player) {
            this.player = player;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Object methods are routed first because an interface proxy also receives toString,
            // hashCode and equals calls.
            if (method.getDeclaringClass() == Object.class) {
                return switch (name) {
                    case "toString" -> "MailBedrockFormPlayer[" + player.getUniqueId() + "]";
                    // hashCode and equals both use proxy identity, so they stay consistent, and
                    // two proxies for the same player are unequal.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException("Unsupported Object method: " + name);
                };
            }
            return switch (name) {
                case "getUniqueId" -> player.getUniqueId();
                case "getName" -> player.getName();
                case "hasPermission" -> {
                    requireStringArgument(method, args);
                    yield player.hasPermission((String) args[0]);
                }
                case "sendMessage" -> {
                    requireStringArgument(method, args);
                    player.sendMessage((String) args[0]);
                    yield null;
                }
                case "executeAction" -> {
                    requireStringArgument(method, args);
                    // Player.chat sends the string as if the player typed it, so a leading slash
                    // runs a command; the handler then reports true regardless of the outcome.
                    player.chat((String) args[0]);
                    yield true;
                }
                default -> throw new UnsupportedOperationException("Unsupported BedrockGUI FormPlayer method: " + method);
            };
        }

        private static void requireStringArgument(Method method, Object[] args) {
            // Rejects null args (a no-argument method), a wrong argument count and non-String
            // values before the casts, so a mismatched signature fails with
            // IllegalArgumentException rather than ClassCastException.
            if (args == null || args.length != 1 || !(args[0] instanceof String)) {
                throw new IllegalArgumentException("Unexpected FormPlayer signature: " + method);
            }
        }
    }
}
