/*
 * Holds one friend's username, display name and number, set only through the constructor and read
 * by the list adapters.
 */
package com.example.mapstest;

public class Friend_profile {
	private String username;
	private String display_name;
	private String number;
	
	public Friend_profile(String username, String display_name, String number) {
		super();
		this.username = username;
		this.display_name = display_name;
		this.number = number;
	}
 
	public String getUsername() {
		return username;
	}
 
	public String getDisplay_name() {
		return display_name;
	}
 
	public String getNumber() {
		return number;
	}
}
