/*
 * Mutable holder that groups a file, a FileListView, a bitmap, and a width and height.
 */
package com.torveno.filebrowser;

import android.graphics.Bitmap;

import java.io.File;

public class ImageProcessingInfo {
    public File file;
    public FileListView fileListView;
    public Bitmap bitmap;
    public int width;
    public int height;
}
