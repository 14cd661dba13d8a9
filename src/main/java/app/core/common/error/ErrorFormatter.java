package app.core.common.error;

/**
 * Same as {@link app.common.ui.helper.ErrorFormatter}.
 */
public class ErrorFormatter extends app.common.ui.helper.ErrorFormatter {
}
