package app.util;

import com.garrivik.utils.ValidateUtils;

public class PhoneUtils {

	/**
	 * Whether the text is a mobile number, as {@link ValidateUtils#validatePhoneNumber(String)}.
	 */
	public static boolean isMobileNumber(String mobile) {
		return ValidateUtils.validatePhoneNumber(mobile);
	}
}
