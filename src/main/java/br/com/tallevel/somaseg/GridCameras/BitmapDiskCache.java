package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps bitmaps as PNG files in the app's cache folder under generated keys. Reads and writes run
 * on one background thread; every callback arrives on the main thread.
 */
public class BitmapDiskCache {

    public interface Callback<T> {
        void onResult(T result);
    }

    private final File dir;
    /**
     * With one thread, reads and writes run one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapDiskCache(Context context) {
        // The folder lives in the cache directory, so the system may delete its files at any time.
        dir = new File(context.getCacheDir(), "thumbs_cameras");
        dir.mkdirs();
    }

    /**
     * Stores the bitmap and answers its key; the key is null when the file could not be written.
     */
    public void add(final Bitmap bitmap, final Callback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each key is a random UUID, so two adds never write the same file.
                String key = UUID.randomUUID().toString();
                try (OutputStream out = new FileOutputStream(new File(dir, key))) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    System.out.println("Erro ao salvar o thumb: " + e.getMessage());
                    key = null;
                }
                final String result = key;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Answers the bitmap stored under key, or null when it cannot be read.
     */
    public void get(final String key, final Callback<Bitmap> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null key answers null without touching the disk. A missing or undecodable file
                // also decodes to null.
                final Bitmap bitmap = key == null ? null : BitmapFactory.decodeFile(new File(dir, key).getPath());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Waits for pending writes and deletes the session's files; blocking, so call it off the main
     * thread.
     */
    public void close() throws InterruptedException {
        // Queued tasks still run, but any add or get after this is rejected by the executor.
        executor.shutdown();
        // The wait lasts at most 10 s. The files are deleted whether or not the queue has drained.
        executor.awaitTermination(10, TimeUnit.SECONDS);
        // listFiles returns null when the folder is missing or cannot be read.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
