/*
 * Holds one side-menu row's text, type key, photo and ids.
 */
package com.quavoto.inhalerlite;

public class SideMenuItem {
	public String title, type, photo;
	public long id, userId;
}
