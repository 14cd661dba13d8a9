/*
 * One-method callback; implementations act on the given menuId.
 */
package app.common.core.listener;

/**
 * Told which item of the side menu was chosen.
 */
public interface MenuActionListener {
	void onMenuAction(int menuId);
}
