// Stand-in for the Facebook Android SDK 3 (com.facebook): the error a dialog the user cancelled
// completes with.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
