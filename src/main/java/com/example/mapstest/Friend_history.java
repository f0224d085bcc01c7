/*
 * Holds one username and a selected flag that toggleSelected flips; History_adapter reads both to
 * draw a checkbox row.
 */
package com.example.mapstest;

public class Friend_history {
	private String username;
	private boolean selected;

	public Friend_history(String username, boolean selected) {
		this.username = username;
		this.selected = selected;
	}

	public String getUsername() {
		return username;
	}

	public boolean getSelected() {
		return selected;
	}

	public void toggleSelected() {
		selected = !selected;
	}
}
