/*
 * Splits the raw result on semicolons and keeps the text between the braces of the resultStatus
 * and memo parts; other parts are skipped, and an empty input leaves both values null.
 */
package app.crypto;

import android.text.TextUtils;

/**
 * Result string of an Alipay payment, "resultStatus={9000};memo={...};result={...}". The result
 * code is the resultStatus value (9000 paid, 8000 waiting), the result status its memo text.
 */
public class PayResult {

	private String resultCode;
	private String resultStatus;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus")) {
				resultCode = getValue(part, "resultStatus");
			} else if (part.startsWith("memo")) {
				resultStatus = getValue(part, "memo");
			}
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		// Takes the text from after "key={" up to the last "}": "memo={ok}" gives "ok".
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
