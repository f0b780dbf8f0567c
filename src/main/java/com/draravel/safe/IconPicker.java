/*
 * Shows the files in the ICON_BASE asset folder in a grid and returns the tapped file name. The
 * name goes out as FILE_PATH with RESULT_OK, on the same intent that started this screen.
 */
package com.draravel.safe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.IOException;

public class IconPicker extends BaseActivity {
	private String[] icons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.icon_grid);
		GridView iconGrid = (GridView) findViewById(R.id.iconGrid);

		try {
			// If listing fails, the error is logged, the grid gets no adapter and icons stays
			// null, so nothing can be picked.
			icons = getResources().getAssets().list(Constants.ICON_BASE);
			iconGrid.setAdapter(new IconGridAdapter(this, icons, Constants.ICON_BASE));
		} catch (IOException e) {
			Log.e(Constants.TAG, "Load Asset Icons Error!", e);
		}

		iconGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = IconPicker.this.getIntent();
				// Sends only the file name; the caller joins it with the base folder.
				intent.putExtra(Constants.FILE_PATH, icons[position]);
				IconPicker.this.setResult(RESULT_OK, intent);
				IconPicker.this.finish();
			}
		});
	}
}
