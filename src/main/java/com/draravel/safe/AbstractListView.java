package com.draravel.safe;

import android.os.Bundle;
import android.widget.ListView;

/**
 * Base for the screens that show one list: onCreate sets layout list, whose list view
 * getListView() hands out.
 */
public abstract class AbstractListView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
	}

	protected ListView getListView() {
		// android.R.id.list is the id the list layout must give its ListView; findViewById returns
		// null otherwise.
		return (ListView) findViewById(android.R.id.list);
	}
}
