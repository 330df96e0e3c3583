/*
 * Stand-in for the Facebook SDK's com.facebook.model.GraphUser: a Facebook user as the app reads
 * it (getProperty comes from the SDK's GraphObject).
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();

	String getBirthday();

	Object getProperty(String propertyName);
}
