// Stand-in for the Facebook Android SDK 3 (com.facebook): the Graph request method.
package com.facebook;

public enum HttpMethod {
	GET
}
