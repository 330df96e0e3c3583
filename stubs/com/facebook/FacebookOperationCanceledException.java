/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookOperationCanceledException: a login the
 * user cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
