/*
 * Downloads a list of materials one after another on a background AsyncTask into a materials
 * folder on external storage. Each file is named by getMaterialFile, so materialFileExists can
 * find it later. Progress reaches DownloadListener as the current file's percent with that
 * material's name, and onFinished reports whether every file arrived. startDownload must come
 * before cancelDownload, which cancels the task so that the file being written is removed.
 */
package pl.elnobex.mkonferencja.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pl.elnobex.mkonferencja.model.Material;
import pl.elnobex.mkonferencja.util.AppUtils;

public class MaterialDownloader {
    private Context context;
    private DownloadTask downloadTask;
    private DownloadListener listener;

    public MaterialDownloader(Context context) {
        this.context = context;
    }

    /**
     * materials must hold at least one item, because the first name is read for the initial 0%
     * report. Starting also writes firstTime as false into default preferences.
     */
    public void startDownload(DownloadListener listener, ArrayList<Material> materials) {
        this.listener = listener;
        downloadTask = new DownloadTask(materials);
        downloadTask.execute();

        SharedPreferences prefs = AppUtils.getDefaultPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstTime", false);
        editor.commit();
        listener.onProgress(0, materials.get(0).name);
    }

    public void cancelDownload() {
        AppUtils.logError("DownloadFileAsync cancel");
        downloadTask.cancel(true);
    }

    /**
     * currentIndex advances on the background thread and is read on the UI thread when progress is
     * shown. failed stays true once any file fails.
     */
    class DownloadTask extends AsyncTask<String, String, String> {
        int currentIndex = 0;
        boolean completed = false;
        boolean failed = false;
        ArrayList<Material> materials;
        private File outputFile;
        private int totalCount;

        public DownloadTask(ArrayList<Material> materials) {
            this.materials = materials;
            this.totalCount = materials.size();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A failing file doesn't stop the batch. Its partial file is deleted, failed is set, and
         * the index still moves to the next material.
         */
        protected String doInBackground(String... params) {
            while (currentIndex < totalCount && !isCancelled()) {
                outputFile = getMaterialFile(context, materials.get(currentIndex).url);
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(materials.get(currentIndex).url);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // getContentLength returns -1 when the server sends no length. The data itself
                    // is read from the stream that url.openStream returns.
                    int lengthOfFile = connection.getContentLength();

                    input = new BufferedInputStream(url.openStream(), 1024);
                    output = new FileOutputStream(outputFile);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count = 0;
                    while ((count = input.read(data)) != -1 && !isCancelled()) {
                        total += count;
                        // Percent of the current file. For example, 512 of 2048 bytes gives 25. With no
                        // length (-1) or 0 no percentage is known.
                        if (lengthOfFile > 0)
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));
                        output.write(data, 0, count);
                    }
                    completed = true;
                    output.flush();
                    output.close();
                    input.close();
                    currentIndex++;
                } catch (Exception e) {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException closeFailed) {
                        AppUtils.logException(closeFailed);
                    }
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    failed = true;
                    currentIndex++;
                }
            }
            // After a cancel the inner loop stops and the outer loop exits, so outputFile still
            // names the last file opened, which is deleted here.
            if (isCancelled() && outputFile.exists()) {
                outputFile.delete();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (listener != null) {
                // An update may reach the UI thread after currentIndex has passed the last item,
                // so the index is clamped. With 3 materials and index 3, the name at index 2 is
                // shown.
                listener.onProgress(Integer.parseInt(progress[0]), this.materials.get(currentIndex == materials.size() ? materials.size() - 1 : currentIndex).name);
            }
        }

        /**
         * AsyncTask calls this only when the task was not cancelled, so a cancelled download never
         * reaches onFinished.
         */
        @Override
        protected void onPostExecute(String unused) {
            // Success means every index was passed and no download failed.
            listener.onFinished(!failed && this.currentIndex == this.materials.size());
        }
    }

    public interface DownloadListener {
        void onProgress(int progress, String name);

        void onFinished(boolean success);
    }

    /**
     * The folder is created on first use. Its path depends only on external storage and the
     * package name.
     */
    public static File getMaterialsDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/materials");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file name is the SHA-1 of the URL plus the text after the last dot of the URL's last path
     * segment (no query or fragment). For example, ".../a.pdf?v=2" becomes "<sha1>.pdf", and
     * ".../a" just "<sha1>", so the same URL always maps to the same file.
     */
    public static File getMaterialFile(Context context, String url) {
        String fileName = AppUtils.sha1(url);
        String path = url.split("[?#]")[0];
        String[] parts = path.substring(path.lastIndexOf('/') + 1).split("\\.");
        File dir = getMaterialsDir(context);
        return new File(dir.getPath() + File.separator + fileName + (parts.length > 1 ? "." + parts[parts.length - 1] : ""));
    }

    /**
     * Uses the same URL-to-name mapping as the downloads, so it reports whether a file for that
     * URL is on disk.
     */
    public static boolean materialFileExists(Context context, String url) {
        File outputFile = getMaterialFile(context, url);
        return outputFile.exists();
    }

}
