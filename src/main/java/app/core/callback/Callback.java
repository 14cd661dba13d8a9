package app.core.callback;

/**
 * Marks a screen as a callback target; no caller shows methods of its own.
 */
public interface Callback {
}
