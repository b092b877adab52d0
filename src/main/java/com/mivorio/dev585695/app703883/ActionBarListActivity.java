/*
 * Abstract activity base combining the app activity with list item click handling.
 */
package com.mivorio.dev585695.app703883;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
