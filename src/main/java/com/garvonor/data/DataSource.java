/*
 * Chooses whether a request reads the response cache or the network.
 */
package com.garvonor.data;

public enum DataSource {
	FROM_CACHE,
	FROM_NETWORK;
}
