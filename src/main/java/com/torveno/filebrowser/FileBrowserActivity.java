/*
 * Keeps one piece of state, the shown folder in directory and its listed subfolders in folders,
 * and every move goes through showDirectory, which rewrites both and then tells the adapter to
 * redraw. onCreate builds the label and the adapter before the first showDirectory call, because
 * that call writes to both. A row tap hands the tapped folder back to showDirectory, and the save
 * button returns whatever folder is shown at that moment.
 */
package com.torveno.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torveno.mymemory.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Directory picker that answers FileBrowserIntents.ACTION_PICK_DIRECTORY. It opens at
 * EXTRA_INITIAL_DIRECTORY, lists the folders there with a ".." row for the parent, steps into a
 * tapped folder or back up, and returns the shown folder as the result's data Uri.
 */
public class FileBrowserActivity extends Activity {
    private File directory;
    /**
     * Holds the parent folder first when there is one, then the sorted subfolders; the adapter
     * reads this list directly, so each change here is followed by notifyDataSetChanged.
     */
    private final List<File> folders = new ArrayList<File>();
    private TextView currentDirectory;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        currentDirectory = (TextView) findViewById(R.id.textView);
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(directory)));
                finish();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return folders.size();
            }

            @Override
            public Object getItem(int position) {
                return folders.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row can be cast to FileListView because this adapter creates no other
                // row type.
                FileListView row = convertView != null ? (FileListView) convertView : new FileListView(FileBrowserActivity.this);
                File file = folders.get(position);
                // The ".." label is chosen by comparing the row's file with the shown folder's
                // parent, not by position.
                row.setFile(file, file.equals(directory.getParentFile()));
                return row;
            }
        };
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDirectory(folders.get(position));
            }
        });
        String initial = getIntent().getStringExtra(FileBrowserIntents.EXTRA_INITIAL_DIRECTORY);
        // Without the extra, browsing starts at the file system root.
        File start = new File(initial != null ? initial : "/");
        // An initial folder that doesn't exist yet opens at its nearest existing parent
        while (!start.isDirectory() && start.getParentFile() != null) {
            // If /a exists but /a/b does not, "/a/b/c" climbs to /a; the root has no parent, so
            // the loop ends there.
            start = start.getParentFile();
        }
        showDirectory(start);
    }

    private void showDirectory(File dir) {
        directory = dir;
        currentDirectory.setText(getString(R.string.currentDirectory) + ": " + dir.getAbsolutePath());
        folders.clear();
        if (dir.getParentFile() != null) {
            folders.add(dir.getParentFile());
        }
        // listFiles returns null when the folder can't be read, which leaves only the parent row.
        File[] children = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (children != null) {
            // Files sharing one parent compare by their path strings, which orders them by name.
            Arrays.sort(children);
            folders.addAll(Arrays.asList(children));
        }
        adapter.notifyDataSetChanged();
    }
}
