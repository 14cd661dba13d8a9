package app.common.core.listener;

/**
 * Marks the main screen as an action target; no caller shows methods of its own.
 */
public interface ActionListener {
}
