/*
 * Mutable holder for a room's subject and its list of users, which starts empty.
 */
package org.jivesoftware.smackx.muc;

import java.util.ArrayList;

public class RoomUsersInfo {

	public RoomUsersInfo() {
		super();
		users = new ArrayList<String>();
	}

	public ArrayList<String> users;
	public String subject;

}
