// Stand-in for the QQ sign-in SDK (can't be had here): receives the outcome of a QQ request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
