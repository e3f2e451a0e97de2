// Stand-in for the Facebook Android SDK: a Graph API user, written for this project.
package com.facebook.model;

public interface GraphUser {

	Object getProperty(String propertyName);
}
