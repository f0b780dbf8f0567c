/*
 * Lists every row of the template table, sorted by name, showing each one's icon from the app's
 * assets and its name. Tapping a row, or Add with a new empty template, opens EditTemplate for a
 * result. The database opened in onCreate feeds createCursor, and the adapter holds the cursor it
 * returns. Each return from EditTemplate swaps in a fresh cursor, and onDestroy drops the cursor
 * before it closes the database.
 */
package com.draravel.safe;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.draravel.safe.Constants.TemplateColumns;
import com.draravel.safe.bean.Template;
import com.draravel.safe.db.SafeDBHelper;
import com.draravel.safe.db.TemplateDAO;

import java.io.IOException;
import java.io.InputStream;

/**
 * Template list; a tapped row, or Add, opens EditTemplate, and the list reloads when it returns.
 */
public class ManageTemplate extends BaseActivity {

	/**
	 * The only request code sent; onActivityResult reloads the list when it sees it.
	 */
	private static final int TEMPLATE_CODE = 0;

	/**
	 * Opened writable in onCreate and closed in onDestroy; every cursor the list shows is queried
	 * from it.
	 */
	private SQLiteDatabase db;
	private ResourceCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_template);

		db = new SafeDBHelper(this).getWritableDatabase();

		ListView list = (ListView) findViewById(R.id.templateList);
		// Each row turns the cursor's current row into a Template and binds its icon and name. The
		// adapter owns the cursor, and changeCursor closes the one it replaces.
		adapter = new ResourceCursorAdapter(this, R.layout.item_nospan, createCursor()) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				Template template = TemplateDAO.createTemplate(cursor);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				try {
					// template.icon is a path inside the assets folder. A file that cannot be
					// opened falls back to the generic template icon instead of leaving the row
					// without one.
					InputStream is = getAssets().open(template.icon);
					icon.setImageDrawable(new BitmapDrawable(is));
					is.close();
				} catch (IOException e) {
					Log.w(Constants.TAG, "Can not find icon resource from path: " + template.icon);
					icon.setImageResource(R.drawable.x_template);
				}

				TextView text = (TextView) view.findViewById(R.id.titleTextView);
				text.setText(template.name);
			}
		};
		list.setAdapter(adapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item at a position is the adapter's cursor moved to that row, so it is
				// turned into a Template at once, before anything moves it again.
				editTemplate(TemplateDAO.createTemplate((Cursor) parent.getItemAtPosition(position)));
			}
		});

		Button addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Template template = new Template();
				// A new template starts with an empty name rather than a null one.
				template.name = "";
				editTemplate(template);
			}
		});

		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void editTemplate(Template template) {
		Intent intent = new Intent();
		intent.setClass(this, EditTemplate.class);
		intent.putExtra("Template", template);
		startActivityForResult(intent, TEMPLATE_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// EditTemplate sets no result, so the list is reloaded whatever it returns.
		if (requestCode == TEMPLATE_CODE) {
			// The old cursor is closed by changeCursor, so repeated edits do not pile up open
			// cursors.
			adapter.changeCursor(createCursor());
		}
	}

	protected Cursor createCursor() {
		return db.query(Constants.TABLE_TEMPLATE, null, null, null, null, null, TemplateColumns.NAME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null closes the current cursor before db is closed, so no cursor outlives its
		// database.
		adapter.changeCursor(null);
		if (db != null) {
			db.close();
		}
	}
}
