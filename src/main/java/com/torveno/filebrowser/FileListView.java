package com.torveno.filebrowser;

import android.content.Context;
import android.widget.TextView;

import java.io.File;

/**
 * One row of the file browser: shows a file's name and keeps the file it stands for. The row of
 * the parent folder shows "..".
 */
public class FileListView extends TextView {
    private File file;

    public FileListView(Context context) {
        super(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setTextSize(18);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file, boolean parent) {
        this.file = file;
        setText(parent ? ".." : file.getName() + "/");
    }
}
