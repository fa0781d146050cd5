// Stand-in for ActionBarSherlock's SherlockFragment: a plain support-v4 Fragment.
package com.actionbarsherlock.app;

import android.support.v4.app.Fragment;

public class SherlockFragment extends Fragment {
}
