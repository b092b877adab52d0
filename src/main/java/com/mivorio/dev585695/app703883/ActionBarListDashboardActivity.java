/*
 * Abstract dashboard activity base that also handles list item clicks.
 */
package com.mivorio.dev585695.app703883;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
