/*
 * Feeds a two-column grid of camera cards, each showing a still thumbnail that is made once per
 * position and then read back from a disk cache. On the first getView for a position a loader is
 * started: a libVLC RTSP capture drawn on the card's texture view, or a web loader otherwise. Its
 * bitmap, or an error image, is written to the cache, and the key the cache returns goes into
 * mKeys before notifyDataSetChanged redraws the grid. Later getView calls find the key and load
 * the bitmap from the cache, and onDestroy closes the cache.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import java.util.ArrayList;
import java.util.HashMap;

public class GridCamerasAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Camera> mListCameras;
    private LayoutInflater mLayoutInflater;
    private String url;
    private int width;
    /**
     * "16x9" selects a 16:9 card height; any other value gives 4:3.
     */
    private String ASPECT;
    private BitmapDiskCache bitmapDiskCache;
    /**
     * Positions whose thumbnail load has started, so that redraws don't start a second load for
     * the same position.
     */
    private ArrayList<Integer> mViewsAttached;
    private HashMap<Integer,String> mKeys;
    /**
     * Lets the loader thread's callback reach the adapter, since inside that anonymous thread
     * "this" names the thread.
     */
    private GridCamerasAdapter mAdapter;

    public GridCamerasAdapter(Context context, ArrayList<Camera> listCameras, int width, String ASPECT, BitmapDiskCache bitmapDiskCache) {
        this.mContext = context;
        this.mListCameras = listCameras;
        this.width = width;
        this.ASPECT = ASPECT;
        this.bitmapDiskCache = bitmapDiskCache;

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapter = this;
        mViewsAttached = new ArrayList<>();
        mKeys = new HashMap<>(); //Maps position to its thumb key in the disk cache

    }

    //Returns the number of cameras in the grid

    @Override
    public int getCount() {
        return (mListCameras != null && mListCameras.size() > 0) ? mListCameras.size() : 0;
    }

    //Returns the data to be displayed as the itemView
    @Override
    public Camera getItem(int position) {
        return (mListCameras != null && mListCameras.size() > 0) ? mListCameras.get(position) : null;
    }

    //Items have no id
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds a card in three steps: pick the cached still or start a loader, size the frame from
     * the grid width and aspect, and set the camera name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        GridCameras_CameraViewHolder holder;
        if (convertView == null) { // If the view is being created for the first time create and cache it.
            view = mLayoutInflater.inflate(R.layout.card_view_row_camera, parent, false);
            holder = new GridCameras_CameraViewHolder(view);
            view.setTag(holder); // By calling setTag() we cache all the sub-views of each row.
        }
        else { // View is not null and has been cached before.
            view = convertView;
            holder = (GridCameras_CameraViewHolder) view.getTag();

        }
        holder.frameCamera.setScaleType(ImageView.ScaleType.FIT_XY);

        final Camera camera = getItem(position);
        // The card's texture shows this position now; a frame captured for another one is dropped
        holder.frameTexture.setTag(position);

            if (camera instanceof CameraRtsp) {
                //É RTSP

                if (mKeys.containsKey(position)) {
                    //Thumb já foi criado nesta sessão
                    String key = mKeys.get(position);

                    // The cache hands back the bitmap through a callback; a null result means the
                    // stored still couldn't be read, so the error image is stored under a new key
                    // that replaces the old one, and the grid is redrawn to show it.
                    bitmapDiskCache.get(key, bmp -> {
                        if (bmp == null) {
                            holder.frameCamera.setImageDrawable(null);
                            //ERROR
                            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
                            bitmapDiskCache.add(bitmap, s -> {
                                mKeys.put(position, s);
                                notifyDataSetChanged();
                            });
                        } else {
                            holder.frameCamera.setImageBitmap(bmp);
                            holder.frameProgress.setVisibility(View.GONE);
                            // With a cached still, the live texture and the spinner are hidden so
                            // that only the ImageView shows.
                            holder.frameTexture.setVisibility(View.GONE);
                        }

                    });

                } else {
                    //Thumb não foi criado
                    holder.frameCamera.setImageDrawable(null);
                    // Only the first getView for a position starts a load; later calls while it
                    // runs, including redraws caused by other positions finishing, just keep the
                    // spinner visible.
                    if (!mViewsAttached.contains(position)) {
                        mViewsAttached.add(position);
                        holder.frameTexture.setVisibility(View.VISIBLE);
                        holder.frameProgress.setVisibility(View.VISIBLE);
                        // Inside this anonymous thread, this::cacheBitmap names the thread's own
                        // cacheBitmap below, not the adapter's, so RTSP results pass the
                        // recycled-card check.
                        Thread t = new Thread(){
                            @Override
                            public void run() {
                                //Cria a View
                                new LoadThumbFromRTSP(mContext, holder.frameTexture, camera, position, this::cacheBitmap);
                            }

                            public void cacheBitmap(Bitmap bitmap, int mPosition) {
                                // The tag is compared as an Integer with equals; if the card now
                                // shows another position, the frame isn't cached and the position
                                // leaves mViewsAttached, so its next getView starts a fresh load.
                                if (!Integer.valueOf(mPosition).equals(holder.frameTexture.getTag())) {
                                    // The card was recycled: load this position again when shown
                                    mViewsAttached.remove(Integer.valueOf(mPosition));
                                    return;
                                }
                                Bitmap mBitmap = bitmap;
                                if (bitmap == null) {
                                    mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
                                }

                                // The key goes into mKeys before the redraw, so the getView it
                                // triggers takes the cached branch.
                                bitmapDiskCache.add(mBitmap, s -> {
                                    mKeys.put(mPosition, s);
                                    mAdapter.notifyDataSetChanged();
                                });
                            }

                        };
                        t.start();
                    } else {
                        holder.frameProgress.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                //WEB
                if (mKeys.containsKey(position)) {
                    //Thumb já foi criado nesta sessão
                    String key = mKeys.get(position);

                    bitmapDiskCache.get(key, bmp -> {
                        if (bmp == null) {
                            holder.frameCamera.setImageDrawable(null);
                            //ERROR
                            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
                            bitmapDiskCache.add(bitmap, s -> {
                                mKeys.put(position, s);
                                notifyDataSetChanged();
                            });

                        } else {
                            holder.frameCamera.setImageBitmap(bmp);
                            holder.frameProgress.setVisibility(View.GONE);
                        }

                    });
                } else {
                    //Thumb não foi criado
                    holder.frameCamera.setImageDrawable(null);
                    if (!mViewsAttached.contains(position)) {
                        mViewsAttached.add(position);
                        holder.frameProgress.setVisibility(View.VISIBLE);

                        //Cria o Thumb
                        LoadThumbFromWeb loadThumbFromWeb =
                                new LoadThumbFromWeb(mContext, camera, position, this::cacheBitmap);
                        // Here this::cacheBitmap is the adapter's method, which caches whatever
                        // arrives for the position the loader was given.
                        loadThumbFromWeb.startLoad();
                    } else {
                        holder.frameProgress.setVisibility(View.VISIBLE);
                    }
                }
            }

        double ratio;
        // this.width / 2 is integer division, so floor changes nothing; with a width of 1080, w is
        // 540 and a 16x9 card gets h = floor(540 / 1.777...) = 303, while 4:3 gives 405.
        int w = (int) Math.floor(this.width / 2);

        if (this.ASPECT.equals("16x9")) {
            ratio = 16.0 / 9.0;
        } else {
            ratio = 4.0 / 3.0;
        }
        int h = (int) Math.floor(w / ratio);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        holder.frameLayout.setLayoutParams(layoutParams);

        holder.nomeCamera.setText(camera.getNome());
        return view;
    }

    /**
     * Callback for web loads: a null bitmap is swapped for the error image, so the position still
     * gets a key and, after the redraw, shows the error still instead of loading again.
     */
    public void cacheBitmap(Bitmap bitmap, int mPosition) {
        Bitmap mBitmap = bitmap;
        if (bitmap == null) {
            mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
        }

        bitmapDiskCache.add(mBitmap, s -> {
            mKeys.put(mPosition, s);
            notifyDataSetChanged();
        });
    }

    /**
     * Closing runs on the AsyncTask thread pool so that the caller's thread doesn't wait on disk
     * work.
     */
    public void onDestroy() {
        new CloseBitmapDiskCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class CloseBitmapDiskCache extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * Any failure while closing is only printed; the result is always true.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                bitmapDiskCache.close();
            } catch (Exception e) {
                System.out.println((e.getMessage()));
            }
            return true;
        }
    }
}
