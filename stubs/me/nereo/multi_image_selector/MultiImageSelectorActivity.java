/*
 * Stand-in for the library me.nereo.multi_image_selector (not served by Maven Central), with only what this app uses:
 * it lists the pictures (.jpg, .jpeg, .png) in external storage's DCIM and Pictures folders, lets the user choose one
 * (select_count_mode 0) or up to max_select_count of them (mode 1), and its done button returns RESULT_OK with the
 * chosen absolute paths in select_result. Views are made in code: the list is android.R.id.list, the button
 * android.R.id.button1.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
	private final ArrayList<String> mImages = new ArrayList<String>();
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean multi = getIntent().getIntExtra("select_count_mode", 1) == 1;
		final int max = getIntent().getIntExtra("max_select_count", 9);
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

		Button done = new Button(this);
		done.setId(android.R.id.button1);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> result = new ArrayList<String>();
				SparseBooleanArray checked = mList.getCheckedItemPositions();
				for (int i = 0; i < mImages.size(); i++) {
					if (checked.get(i)) result.add(mImages.get(i));
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", result));
				finish();
			}
		});
		mList = new ListView(this);
		mList.setId(android.R.id.list);
		mList.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		mList.setAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, mImages));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.getCheckedItemCount() > max) mList.setItemChecked(position, false);
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(done);
		layout.addView(mList);
		setContentView(layout);
	}

	private void findImages(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) findImages(f);
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) mImages.add(f.getAbsolutePath());
		}
	}
}
