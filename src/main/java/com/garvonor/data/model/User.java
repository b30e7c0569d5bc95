/*
 * Holds only a user's id.
 */
package com.garvonor.data.model;

public class User {

	private String id;

	public String getId() {
		return id;
	}
}
