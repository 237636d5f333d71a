/*
 * Runs as an AsyncTask. doInBackground streams the first URL into destPath in 8 KB chunks and
 * returns the file, or null after a failure or cancellation. onPostExecute passes only a non-null
 * file to downloadDone.
 */
package com.britetia.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file. Progress (percent, as a string) and the finished file reach the
 * PostDownload on the main thread; a failure reaches onError from the download thread. A
 * cancelled download leaves no file behind and reports no error.
 */
public class DownloadFileAsync extends AsyncTask<String, String, File> {

    public interface PostDownload {
        void progress(String... progress);
        void downloadDone(File fd);
        void onError(String error);
    }

    private final String destPath;
    private final PostDownload callback;

    public DownloadFileAsync(String destPath, Context context, PostDownload callback) {
        this.destPath = destPath;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = new File(destPath);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A non-200 reply, such as 404, reports its code through onError before any output
            // file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError("ダウンロードに失敗しました (" + conn.getResponseCode() + ")");
                return null;
            }
            // The length is -1 when the server sends none, and then no progress is published.
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Cancellation is seen between chunks, and the loop stops before writing the
                    // next one.
                    if (isCancelled()) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // done is a long, so done * 100 can't overflow. For example, 4096 of 8192
                    // bytes publishes "50".
                    if (total > 0) publishProgress(String.valueOf((int) (done * 100 / total)));
                }
            }
            if (isCancelled()) {
                file.delete();
                return null;
            }
            return file;
        } catch (Exception e) {
            file.delete();
            if (!isCancelled()) callback.onError(e.toString());
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        callback.progress(progress);
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) callback.downloadDone(file);
    }
}
