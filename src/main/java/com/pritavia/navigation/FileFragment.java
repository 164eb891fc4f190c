/*
 * Lists the files in the "pritavia" folder on external storage whose names contain "txt" or "csv".
 * Each row can be opened in a text viewer or deleted after confirmation. onCreateView binds the
 * ListView, and onActivityCreated then scans the folder and attaches the adapter, so that order is
 * required.
 */
package com.pritavia.navigation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavia.w340d.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Holds the current file list and folder, which the adapter and the delete dialog read and
 * replace.
 */
public class FileFragment extends Fragment {

	String[] files;
	File f;

	public DrawerLayout layout;
	public View view;

	public void setDrawerLayout(DrawerLayout layout, View view) {
		this.layout = layout;
		this.view = view;
	}

	ListView li;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/pritavia");
			// The match is a substring test anywhere in the name, so "log_csv_old.dat" is listed
			// too. The order is whatever File.list returns.
			files = f.list(new FilenameFilter() {
				public boolean accept(File dir, String str) {
					return str.contains("txt") || str.contains("csv");

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		BaseAdapter ad = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.delete_file,
						null);
				TextView tv = (TextView) convertView.findViewById(R.id.textViewfile);

				tv.setText(files[position]);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v2) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The path is rebuilt from the external storage root and the row's name,
						// then handed to any app that views plain text.
						File file = new File(Environment.getExternalStorageDirectory().getPath()
								+ "/pritavia/" + files[position]);
						intent.setDataAndType(Uri.fromFile(file), "text/plain");

						startActivity(intent);
					}
				});

				ImageButton ib = (ImageButton) convertView.findViewById(R.id.imageButtondel);

				ib.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v2) {
						// Deletion happens only after the positive button. The negative button
						// just closes the dialog.
						new AlertDialog.Builder(getActivity()).setTitle(files[position])
								.setMessage(R.string.dia_file).setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(R.string.dia_positive, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										File del = new File(Environment
												.getExternalStorageDirectory().getAbsolutePath()
												+ "/pritavia/" + files[position]);
										// After a successful check, the folder is scanned again
										// with the same filter, and MainActivity.updatefile is
										// notified.
										if (del.exists()) {
											del.delete();
											files = f.list(new FilenameFilter() {
												public boolean accept(File dir, String str) {
													return str.contains("txt")
															|| str.contains("csv");

												}
											});
											((MainActivity) getActivity()).updatefile();

										}

									}

								}).setNegativeButton(R.string.dia_nega, null).show();
					}
				});

				return convertView;

			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return files[position];
			}

			@Override
			public int getCount() {
				// list() returns null when the folder does not exist yet
				return files == null ? 0 : files.length;
			}
		};
		li.setAdapter(ad);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_list, container, false);

		// li must be set here before onActivityCreated runs, because that method calls setAdapter
		// on it.
		li = (ListView) view.findViewById(R.id.listView_file);
		return view;
	}

}
