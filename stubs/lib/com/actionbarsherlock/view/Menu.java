// Stand-in for ActionBarSherlock's Menu: wraps the framework menu.
package com.actionbarsherlock.view;

/**
 * A wrapping class in this stub; in ActionBarSherlock, Menu is an interface.
 */
public class Menu {
	public static final int NONE = android.view.Menu.NONE;

	final android.view.Menu mMenu;

	public Menu(android.view.Menu menu) {
		mMenu = menu;
	}

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return new MenuItem(mMenu.add(groupId, itemId, order, title));
	}

	public MenuItem findItem(int id) {
		android.view.MenuItem item = mMenu.findItem(id);
		return (null == item) ? null : new MenuItem(item);
	}

	public MenuItem getItem(int index) {
		return new MenuItem(mMenu.getItem(index));
	}
}
