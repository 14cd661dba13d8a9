package app.base.helper;

/**
 * Same as {@link app.core.common.ColorUtils}.
 */
public class ColorUtils extends app.core.common.ColorUtils {
}
