package app.desktop;

/**
 * Same as {@link app.core.config.ChatConfig}.
 */
public class ChatConfig extends app.core.config.ChatConfig {
}
