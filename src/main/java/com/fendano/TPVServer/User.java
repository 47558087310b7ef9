/*
 * Holds the name, surname and type of the user behind one message.
 */
package com.fendano.TPVServer;

public class User {
	String username = "";
	String usersurname = "";
	String usertype = "";
	 
	/**
	 * The arguments are in the order name, type, surname.
	 */
	User (String username, String usertype, String usersurname) {
		this.username = username;
		this.usertype = usertype;
		this.usersurname = usersurname;
	}
}
