package com.evtetec.di.iap.network;

/**
 * The receipt server environments. The server's URL for each is the system property
 * iap.server.&lt;name&gt;.
 */
public enum Environment {
	/**
	 * name() forms the iap.server property key, so renaming a constant changes which URL is read.
	 */
	PROD, DEV
}
