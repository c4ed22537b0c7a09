/*
 * Shows the cameras passed as JSON in the launching intent, in a grid of 1, 4, 9 or 16 tiles laid
 * over a placeholder SurfaceView. Cameras whose class is exactly CameraRtsp play in a
 * PlaySurfaceView, and all others in a PlayImageView. Both kinds are held in static 16-slot arrays
 * indexed by camera position. Every layout switch first runs stopLayout to halt players, drop
 * views and rebuild the content view. A one-shot global layout listener then calls startView once
 * the fresh surface is measured, because tile sizes come from its width and height.
 */
package br.com.tallevel.somaseg.hikvision;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import br.com.tallevel.somaseg.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tapping a grid tile opens that camera alone. Orientation, held in paisagem, decides full-screen
 * mode and tile geometry, and onConfigurationChanged recomputes it and re-sizes existing tiles in
 * place.
 */
public class CameraLayoutActivity extends AppCompatActivity {
    /**
     * Surface players by camera index; static, so shared by every instance of this activity. Size
     * 16 matches the largest grid, and an index of 16 or more throws inside playVideo, which logs
     * it and returns false.
     */
    private static PlaySurfaceView[] playView = new PlaySurfaceView[16];
    /**
     * Image players by camera index, used for every camera that is not exactly a CameraRtsp;
     * stopSurfaces empties all slots on each layout change, so playVideoImagem recreates them.
     */
    private static PlayImageView[] playImageView = new PlayImageView[16];
    /**
     * Set to true by stopSurfaces once any image player has been released and never set back to
     * false here, so from then on every later stopSurfaces call removes all surface players too.
     */
    private boolean temCameraHttp = false;
    /**
     * Grid size of the current layout; startView sets it before building tiles because
     * getParameters and getParametersImageView read it.
     */
    private int numOfCams;
    private ArrayList<Camera> cameras = new ArrayList<>();
    /**
     * Camera index of the first tile; grid buttons reset it to 0, while a tapped tile sets it so
     * the single view shows that camera.
     */
    private int startIndex = 0;
    /**
     * Placeholder surface from the layout whose measured width and height drive every tile size;
     * it is re-found after each setContentView.
     */
    private SurfaceView m_surfaceView = null;
    private Button m_b1 = null;
    private Button m_b4 = null;
    private Button m_b9 = null;
    private Button m_b16 = null;
    private LinearLayout btn_panel_l1 = null;
    /**
     * True when the display is wider than it is tall; set in onCreate and onConfigurationChanged.
     */
    private boolean paisagem = false;
    private final String TAG = "CameraLayoutActivity";


    // indica o tipo de layout que será usado
    private int layoutE = 0;


    /**
     * Called by tile click listeners with the tapped view's tag before callLayout1E, which keeps
     * this index instead of resetting it.
     */
    public void setStartIndex(int iIndex) {
        startIndex = iIndex;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * qCams 0 makes stopSurfaces remove every surface player, and true is passed on to
     * stopPreviewVLC; the camera list is then emptied.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLayout(0, true);
        cameras.clear();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashUtil.getInstance().init(this);

        // The base layout must be set before initActivity, since findViews looks up the surface,
        // buttons and panel inside it.
        setContentView(R.layout.activity_camera_video_l1);

        // initActivity must run before setFullScreen, which needs btn_panel_l1 to be found.
        if (!initActivity()) {
            finish();
            return;
        }

        // Verifica se a tela está em paisagem ou retrato
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Landscape hides the system bars and the grid button panel; portrait shows them.
        if (width > height) {
            paisagem = true;
            setFullScreen(true);
        } else {
            paisagem = false;
            setFullScreen(false);
        }


        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Runs after the first layout pass so m_surfaceView already has a nonzero
                        // size when createCameras sizes the tiles.
                        Intent intent = getIntent();
                        // With the default 0 no camera is built; startView(1) then titles the
                        // screen Câmeras and adds no tile.
                        int sizeCameras = intent.getIntExtra("sizeCameras",0);

                        JSONArray camera = null;
                        // A malformed cameras extra leaves camera null, so createCameras is
                        // skipped and the screen stays empty.
                        try {
                            camera = new JSONArray(getIntent().getStringExtra("cameras"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(camera != null){
                            createCameras(camera,sizeCameras);
                        }


                        // Removing the listener makes this run once; another layout pass would
                        // otherwise append the same cameras again and add more views.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }


                    }
                });


    }

    /**
     * Builds Camera objects from the first sizeCameras entries, dispatching on tipo: hikvision and
     * intelbras read six fields, dguard adds server and receiver, and any other tipo becomes a
     * CameraRtsp built from nome and link. A missing key, or sizeCameras above the array length,
     * throws, and the catch finishes the activity; cameras added before the failure stay in the
     * list. On success the single-camera layout starts at startIndex.
     */
    public void createCameras(JSONArray objCamera, int sizeCameras){



        try {
            for(int i=0; i<sizeCameras; i++) {

                JSONObject cameraAndroidObj = objCamera.getJSONObject(i);

                String type = cameraAndroidObj.getString("tipo");

                if (type.equals("hikvision")) {
                    cameras.add(new CameraHikvision(
                            cameraAndroidObj.getString("nome"),
                            cameraAndroidObj.getString("ip"),
                            cameraAndroidObj.getInt("port"),
                            cameraAndroidObj.getString("username"),
                            cameraAndroidObj.getString("password"),
                            cameraAndroidObj.getString("channel")
                    ));
                } else if (type.equals("dguard")) {
                    cameras.add(new CameraDguard(
                            cameraAndroidObj.getString("nome"),
                            cameraAndroidObj.getString("ip"),
                            cameraAndroidObj.getInt("port"),
                            cameraAndroidObj.getString("username"),
                            cameraAndroidObj.getString("password"),
                            cameraAndroidObj.getString("channel"),
                            cameraAndroidObj.getString("server"),
                            cameraAndroidObj.getString("receiver")
                    ));
                } else if (type.equals("intelbras")) {
                    cameras.add(new CameraIntelbras(
                            cameraAndroidObj.getString("nome"),
                            cameraAndroidObj.getString("ip"),
                            cameraAndroidObj.getInt("port"),
                            cameraAndroidObj.getString("username"),
                            cameraAndroidObj.getString("password"),
                            cameraAndroidObj.getString("channel")
                    ));
                } else {
                    cameras.add(new CameraRtsp(
                            cameraAndroidObj.getString("nome"),
                            cameraAndroidObj.getString("link")
                    ));
                }
            }

            // inicia no layout de 1 canal
            startView(1);

            // The 1-tile button is disabled because that layout is now active, matching what
            // stopLayout does for the selected grid.
            m_b1.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }


    }

    /**
     * Shows up to NCams consecutive cameras from startIndex, skipping slots past the end of the
     * list: with 6 cameras, NCams 9 and startIndex 0, tiles 0 to 5 are built and 6 to 8 stay
     * empty. In the single view the title is that camera's name; otherwise it is a fixed title.
     */
    private void startView(int NCams) {

        numOfCams = NCams;

        if (numOfCams == 1 && cameras.size() >= 1) {
            setTitle(cameras.get(startIndex).getNome());
        } else {
            setTitle("Câmeras");
        }

        for (int i = startIndex; i < startIndex + NCams; i++) {
            if (i < cameras.size()) {
                // The class test is exact, so only CameraRtsp objects themselves go to the surface
                // player; every other type, Hikvision included, goes to the image player.
                if (cameras.get(i).getClass() == CameraRtsp.class) {
                    playVideo(cameras.get(i), i);
                } else {
                    playVideoImagem(cameras.get(i), i, NCams);
                }
            }
        }
    }


    /**
     * Reuses the surface player already in the slot, which stopSurfaces may have kept, or creates
     * one tagged with its index and given the hikvision or rtsp label. Either way it recomputes
     * layout params for the current grid and adds the view to the window. For non-Hikvision
     * cameras it then calls startPreviewVLC with the camera's URL. Any exception is logged and
     * reported as false.
     */
    private boolean playVideo(Camera camera, int index) {
        try {
            boolean isNew = false;
            if (playView[index] == null) {
                isNew = true;

                String classe;
                if (camera.getClass() == CameraHikvision.class) {
                    classe = "hikvision";
                } else {
                    classe = "rtsp";
                }

                playView[index] = new PlaySurfaceView(this, index, classe);
                playView[index].setTag(index);

            }
            // Params are recomputed even for a reused view, since the grid size or orientation may
            // differ from when it was created.
            FrameLayout.LayoutParams params = getParameters(playView[index], index);

            if (numOfCams > 1) {
                // adiciona click para ir para o layout de uma câmera
                playView[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        CameraLayoutActivity activity = (CameraLayoutActivity) arg0.getContext();
                        // The tag set at creation is the camera index, so it becomes the start
                        // index of the single-camera view.
                        activity.setStartIndex(Integer.parseInt(arg0.getTag().toString()));
                        activity.callLayout1E(arg0);
                    }
                });
            }

            System.out.println("nova " + index + " - " + isNew);
            System.out.println("params height " + index + " - " + params.height);
            System.out.println("params width " + index + " - " + params.width);


            // Adding is needed even for a reused view, because stopSurfaces replaced the whole
            // content view with setContentView.
            addContentView(playView[index], params);

            if (cameras.get(index).getClass() != CameraHikvision.class) {
                // The cast requires any non-Hikvision camera reaching here to be a CameraRtsp;
                // otherwise the exception is caught and false returned.
                playView[index].startPreviewVLC(((CameraRtsp) camera).getUrl());
            }


            return true;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.toString());
            return false;
        }
    }

    /**
     * Creates, sizes and adds the image player only when its slot is empty; a filled slot is
     * reused as is. In both cases startPreview is given the camera and the grid size. Errors are
     * logged and yield false.
     */
    private boolean playVideoImagem(Camera camera, int index, int NCams) {
        try {
            if (playImageView[index] == null) {
                playImageView[index] = new PlayImageView(this, index);
                playImageView[index].setTag(index);
                playImageView[index].setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams params = getParametersImageView(playImageView[index], index);

                if (NCams > 1) {
                    // adiciona click para ir para o layout de uma câmera
                    playImageView[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CameraLayoutActivity activity = (CameraLayoutActivity) arg0.getContext();
                            activity.setStartIndex(Integer.parseInt(arg0.getTag().toString()));
                            activity.callLayout1E(arg0);
                        }
                    });
                }

                addContentView(playImageView[index], params);
            }

            playImageView[index].startPreview(camera, NCams);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.toString());
            return false;
        }
    }

    /**
     * Sizes a surface tile for the grid in numOfCams. The single view passes the full surface size
     * to setParam in landscape, or a centered square one pixel wider than the surface width in
     * portrait. Grids in landscape pass the full surface. In portrait they use a width-by-width
     * square, and right-column tiles get 2, 3 or 4 extra pixels for 4, 9 and 16 tiles. Per-tile
     * offsets come from the player's margin getters.
     */
    private FrameLayout.LayoutParams getParameters(PlaySurfaceView Player, int index) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // Orientation is copied onto the player before setAspect and setParam are called on it.
        Player.paisagem = paisagem;
        Player.setAspect();

        if (numOfCams == 1) {

            if (paisagem) {
                Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
                params.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                Player.setParam(m_surfaceView.getWidth() + 1, m_surfaceView.getWidth() + 1, numOfCams);
                params.gravity = Gravity.CENTER;
            }

            params.topMargin = Player.getTopMargin(index);
            params.leftMargin = Player.getLeftMargin(index);

        } else {
            if (paisagem) {

                Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);

                params.topMargin = Player.getTopMargin(index);

            } else {
                // Indices are absolute: 1 and 3 are the right column of a 2x2 grid, 2, 5 and 8 of
                // 3x3, and 3, 7, 11 and 15 of 4x4, which lines up while startIndex is 0.
                if (numOfCams == 4 && (index == 1 || index == 3)) {
                    Player.setParam(m_surfaceView.getWidth() + 2, m_surfaceView.getWidth(), numOfCams);
                } else if (numOfCams == 9 && (index == 2 || index == 5 || index == 8)) {
                    Player.setParam(m_surfaceView.getWidth() + 3, m_surfaceView.getWidth(), numOfCams);
                } else if (numOfCams == 16 && (index == 3 || index == 7 || index == 11 || index == 15)) {
                    Player.setParam(m_surfaceView.getWidth() + 4, m_surfaceView.getWidth(), numOfCams);
                } else {
                    Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getWidth(), numOfCams);
                }

                // Centers the square grid vertically: on a 1080x1920 surface, 1920/2 - 1080/2 =
                // 420 pixels, plus the tile's own offset from getTopMargin.
                params.topMargin = m_surfaceView.getHeight() / 2 - m_surfaceView.getWidth() / 2 + Player.getTopMargin(index);
            }


            params.leftMargin = Player.getLeftMargin(index);
            params.gravity = Gravity.TOP | Gravity.LEFT;

        }
        return params;
    }

    /**
     * Same geometry as getParameters, for image tiles, without copying paisagem or calling
     * setAspect on the player.
     */
    private FrameLayout.LayoutParams getParametersImageView(PlayImageView Player, int index) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        if (numOfCams == 1) {

            if (paisagem) {
                Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
                params.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                Player.setParam(m_surfaceView.getWidth() + 1, m_surfaceView.getWidth() + 1, numOfCams);
                params.gravity = Gravity.CENTER;
            }

            params.topMargin = Player.getTopMargin(index);
            params.leftMargin = Player.getLeftMargin(index);

        } else {
            if (paisagem) {

                Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);

                params.topMargin = Player.getTopMargin(index);

            } else {
                if (numOfCams == 4 && (index == 1 || index == 3)) {
                    Player.setParam(m_surfaceView.getWidth() + 2, m_surfaceView.getWidth(), numOfCams);
                } else if (numOfCams == 9 && (index == 2 || index == 5 || index == 8)) {
                    Player.setParam(m_surfaceView.getWidth() + 3, m_surfaceView.getWidth(), numOfCams);
                } else if (numOfCams == 16 && (index == 3 || index == 7 || index == 11 || index == 15)) {
                    Player.setParam(m_surfaceView.getWidth() + 4, m_surfaceView.getWidth(), numOfCams);
                } else {
                    Player.setParam(m_surfaceView.getWidth(), m_surfaceView.getWidth(), numOfCams);
                }

                params.topMargin = m_surfaceView.getHeight() / 2 - m_surfaceView.getWidth() / 2 + Player.getTopMargin(index);
            }


            params.leftMargin = Player.getLeftMargin(index);
            params.gravity = Gravity.TOP | Gravity.LEFT;

        }
        return params;
    }

    // oculta/mostra as barras do sistema e o painel de botões
    public void setFullScreen(boolean full) {
        if (full) {
            // Between Honeycomb and KitKat a single raw flag value is applied. From KitKat on,
            // immersive sticky mode hides the status and navigation bars and lays content out
            // beneath them.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // lower api
                getWindow().getDecorView().setSystemUiVisibility(8);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }

            btn_panel_l1.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // lower api
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // for new api versions.
                View decorView = getWindow().getDecorView();
                // Leaving full screen on KitKat and later keeps only the layout-fullscreen flag,
                // so the bars reappear while content can still extend under the status bar.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
            btn_panel_l1.setVisibility(View.VISIBLE);
        }
    }

    // Chamado ao mudar para paisagem e retrato

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes orientation and full-screen state, then waits for a layout pass in which the
        // surface has taken the new display size. Only then is every existing tile re-sized in
        // place; tiles are not recreated and no preview is restarted here.
        super.onConfigurationChanged(newConfig);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int newHeight = displayMetrics.heightPixels;
        int newWidth = displayMetrics.widthPixels;

        if (newWidth > newHeight) {
            paisagem = true;
            setFullScreen(true);
        } else {
            paisagem = false;
            setFullScreen(false);
        }

        // quando for trocado de orientação
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // retira o listener quando a superfície já tem o novo tamanho
                        if ((paisagem && newHeight == m_surfaceView.getHeight()) || (!paisagem && newWidth == m_surfaceView.getWidth())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // troca os parametros de cada SurfaceView

                            FrameLayout.LayoutParams params;
                            // All 16 slots are walked, so any view still held from an earlier
                            // layout is re-sized too.
                            for (int i = 0; i < playView.length; i++)
                                if (playView[i] != null) {
                                    params = getParameters(playView[i], i);
                                    playView[i].setLayoutParams(params);
                                    playView[i].invalidate();
                                }

                            // troca os parametros de cada ImageView

                            FrameLayout.LayoutParams paramsImageView;
                            for (int i = 0; i < playImageView.length; i++)
                                if (playImageView[i] != null) {
                                    paramsImageView = getParametersImageView(playImageView[i], i);
                                    playImageView[i].setLayoutParams(paramsImageView);
                                    playImageView[i].invalidate();
                                }
                        }
                    }
                });

    }

    private boolean initActivity() {
        findViews();

        return true;
    }


    /**
     * Must be re-run after every setContentView, because the old views are gone from the window
     * and these fields would still point at them.
     */
    private void findViews() {
        m_surfaceView = findViewById(R.id.Sur_Player1);
        m_b1 = findViewById(R.id.b1);
        m_b4 = findViewById(R.id.b4);
        m_b9 = findViewById(R.id.b9);
        m_b16 = findViewById(R.id.b16);
        btn_panel_l1 = findViewById(R.id.btn_panel_l1);
    }

    // Para todos os players de câmera
    private void stopCameras(int qCams, boolean bReleased) {

        // loop para dar stop nos players de streaming http
        for (int i = 0; i < playImageView.length; i++)
            if (playImageView[i] != null) {
                // Every filled image slot is stopped, whatever grid comes next.
                playImageView[i].stopPreview();
            }

        // loop para dar stop nos players de streaming restante (hikvision, rtsp)
        for (int i = 0; i < playView.length; i++)
            if (playView[i] != null) {
                // bReleased is true only from onDestroy; layout switches pass false.
                playView[i].stopPreviewVLC(bReleased);

            }
    }

    // remove os ImageView e os SurfaceView de acordo com o layout
    private void stopSurfaces(int qCams) {
        // loop para remover da visão os ImageView terminados (http)
        for (int i = 0; i < playImageView.length; i++)
            if (playImageView[i] != null) {
                // Every image player is hidden, cleared of its drawable and dropped, so each
                // layout rebuilds them from scratch.
                playImageView[i].setVisibility(View.GONE);
                playImageView[i].setImageDrawable(null);
                playImageView[i] = null;

                //indica que tem câmera http
                temCameraHttp = true;
            }

        // loop para remover da visão os SurfaceView terminados ((hikvision, rtsp)
        for (int i = 0; i < playView.length; i++)
            if (playView[i] != null) {

                // remove da visão os players conforme o layout e a quantidade informada
                if (qCams == 0 || (layoutE == 0 && i > qCams - 1) || (layoutE == 1 && i != startIndex) || layoutE == 2 || temCameraHttp) {
                    // With layoutE 0, a surface player is removed on qCams 0, when its index is at
                    // or past qCams, or once temCameraHttp is true. Otherwise it stays in its slot
                    // for playVideo to reuse. Example: going from 9 tiles to 4 removes slots 4 to
                    // 8 and keeps 0 to 3.
                    playView[i].setVisibility(View.GONE);
                    playView[i] = null;
                }

            }
        // estado inicial do layout depois dos stops
        setContentView(R.layout.activity_camera_video_l1);
    }


    /**
     * Resets the screen for a new grid. It stops players, drops views and restores the base
     * layout, which discards every added tile. It then re-finds the widgets and re-enables all
     * grid buttons except the one for qCams. qCams 0, used by onDestroy, disables none.
     */
    private void stopLayout(int qCams, boolean bReleased) {

        stopCameras(qCams, bReleased);
        stopSurfaces(qCams);
        // setContentView inside stopSurfaces replaced the view hierarchy, so the fields must be
        // re-found before the buttons are touched.
        findViews();

        m_b1.setClickable(true);
        m_b4.setClickable(true);
        m_b9.setClickable(true);
        m_b16.setClickable(true);

        switch (qCams) {
            case 1:
                m_b1.setClickable(false);
                break;
            case 4:
                m_b4.setClickable(false);
                break;
            case 9:
                m_b9.setClickable(false);
                break;
            case 16:
                m_b16.setClickable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Single-camera view starting at camera 0; startView is deferred to a one-shot global layout
     * listener so it runs only after the rebuilt surface has been measured.
     */
    public void callLayout1(View view) {

        startIndex = 0;

        stopLayout(1, false);

        findViews();

        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Runs before the listener is removed; the removal keeps later layout
                        // passes from adding tiles again.
                        startView(1);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Like callLayout1 but keeps startIndex, which a tapped tile has just set to its own index.
     */
    public void callLayout1E(View view) {
        stopLayout(1, false);
        findViews();

        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        startView(1);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Four-tile grid from camera 0, built through the same deferred startView; with 3 cameras only
     * three tiles appear.
     */
    public void callLayout4(View view) {

        startIndex = 0;

        stopLayout(4, false);

        findViews();

        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        startView(4);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Nine-tile grid from camera 0; tiles past the end of the camera list are skipped.
     */
    public void callLayout9(View view) {

        startIndex = 0;

        stopLayout(9, false);

        findViews();

        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        startView(9);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Sixteen-tile grid from camera 0, using every slot of the player arrays.
     */
    public void callLayout16(View view) {

        startIndex = 0;

        stopLayout(16, false);

        findViews();

        // chamado quando o layout está pronto
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        startView(16);


                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }


}
