/*
 * Stand-in for the Facebook SDK's com.facebook.RequestAsyncTask: the app only receives it.
 */
package com.facebook;

public class RequestAsyncTask {

	RequestAsyncTask() {
	}
}
