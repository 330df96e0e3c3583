/*
 * Stand-in for the Facebook SDK's com.facebook.Response: the app only passes it along.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
