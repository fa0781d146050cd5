// Stand-in for ActionBarSherlock's SherlockFragmentActivity, over support-v4 FragmentActivity and the framework action bar.
package com.actionbarsherlock.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	// The framework hooks hand the menu and the selected item (android.R.id.home included) to the
	// Sherlock-typed ones; FragmentActivity still dispatches to fragments around them.
	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new Menu(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
