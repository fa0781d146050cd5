// Stand-in for ActionBarSherlock's MenuItem: wraps the framework menu item.
package com.actionbarsherlock.view;

/**
 * A wrapping class in this stub; ActionBarSherlock's MenuItem is an interface.
 */
public class MenuItem {
	public static final int SHOW_AS_ACTION_IF_ROOM = android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;
	public static final int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;

	private final android.view.MenuItem mItem;

	public MenuItem(android.view.MenuItem item) {
		mItem = item;
	}

	public int getItemId() {
		return mItem.getItemId();
	}

	public MenuItem setEnabled(boolean enabled) {
		mItem.setEnabled(enabled);
		return this;
	}

	public boolean isEnabled() {
		return mItem.isEnabled();
	}

	public MenuItem setTitle(CharSequence title) {
		mItem.setTitle(title);
		return this;
	}

	public void setShowAsAction(int actionEnum) {
		mItem.setShowAsAction(actionEnum);
	}
}
