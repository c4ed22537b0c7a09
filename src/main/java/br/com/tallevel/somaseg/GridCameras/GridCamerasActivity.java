/*
 * Shows one main camera stream above a grid of four mini streams, built from a JSON camera list
 * passed in the launching Intent. onCreate binds the views and one PlayerController per mini slot,
 * then preencheArrayCameras parses the Intent into Camera objects and iniciaCameras moves the
 * first camera into the main frame and starts up to four minis. The other cameras stay in
 * listaCameras and are paged four at a time. Tapping a mini card or the forward/back buttons swaps
 * that list entry with the main camera in place, and ajustaExibicaoMiniCameras repaints the
 * affected slot. Rotating to landscape, detected in calculaWidthHeight, makes the main frame fill
 * the screen and pauses the minis; onDestroy stops every player.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.tallevel.somaseg.DrawerActivity;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraIntelbras;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class GridCamerasActivity extends DrawerActivity {
    private final String ASPECT = "16x9";
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar, framePrincipalProgressBar, gridCamerasProgressBar;
    private Button framePrincipalbtnPlayPause, framePrincipalbtnAvancar, framePrincipalbtnVoltar, framePrincipalbtnFullScreen, btnProximoGridCameras, btnAnteriorGridCameras;
    private SurfaceView framePrincipalCamera;
    private FrameLayout framePrincipal;
    private LinearLayout framePrincipalLinearLayout, gridCameras;
    private LinearLayout grid;
    /**
     * Each per-slot list holds exactly four entries after onCreate, and index 0..3 is the mini
     * slot number used throughout the screen.
     */
    private ArrayList<CardView> cardViewCameras = new ArrayList<>();
    private ArrayList<ImageView> imageViewCameras = new ArrayList<>();
    private ArrayList<ProgressBar> progressBarCameras = new ArrayList<>();
    private ArrayList<SurfaceView> surfaceViewCameras = new ArrayList<>();
    private ArrayList<TextView> textViewCameras = new ArrayList<>();
    /**
     * One controller per mini slot, reused across pages: paging or swapping calls startPreview on
     * the same controller with another camera.
     */
    private ArrayList<PlayerController> playerControllers = new ArrayList<>();
    /**
     * After iniciaCameras this holds every camera except the main one, so its indices are
     * mini-list positions, and card tags point into it.
     */
    private ArrayList<Camera> listaCameras;
    private PlayerController playerControllerPrincipal;
    /**
     * Camera now playing in the main frame; swaps exchange it with a listaCameras entry, so no
     * camera is ever duplicated or lost.
     */
    private Camera cameraPrincipal;
    /**
     * posicaoCameraPrincipalAtual is the listaCameras index last swapped with the main camera, -1
     * before any swap. totalLayouts is the number of four-camera pages, and layoutAtualMiniCameras
     * is the page shown, from 0 to totalLayouts - 1.
     */
    private int width, height, posicaoCameraPrincipalAtual = -1, totalLayouts = 0, layoutAtualMiniCameras = 0;
    /**
     * executando mirrors the main player's play/pause state for the toggle button; paisagem is
     * true when the display is rotated 90 or 270 degrees.
     */
    private boolean executando = false, paisagem = false;

    /**
     * Starts with an empty list so onDestroy can clear it even when preencheArrayCameras finishes
     * the screen before replacing it.
     */
    public GridCamerasActivity() {
        listaCameras = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.activity_cameras_http_progress);
        framePrincipal = findViewById(R.id.activity_cameras_http_frame);
        framePrincipalCamera = findViewById(R.id.activity_cameras_http_surface);
        framePrincipalLinearLayout = findViewById(R.id.activity_cameras_http_linear_layout);
        framePrincipalbtnPlayPause = findViewById(R.id.activity_cameras_http_btn_play);
        framePrincipalbtnAvancar = findViewById(R.id.activity_cameras_http_btn_avancar);
        framePrincipalbtnVoltar = findViewById(R.id.activity_cameras_http_btn_voltar);
        framePrincipalbtnFullScreen = findViewById(R.id.activity_cameras_http_btn_full_screen);
        framePrincipalProgressBar = findViewById(R.id.activity_cameras_http_progress_frame);
        gridCameras = findViewById(R.id.activity_cameras_linear_layout_gridCameras);
        gridCamerasProgressBar = findViewById(R.id.activity_cameras_progress_bar_gridCameras);
        btnProximoGridCameras = findViewById(R.id.activity_cameras_btn_proximo_gridCameras);
        btnAnteriorGridCameras = findViewById(R.id.activity_cameras_btn_anterior_gridCameras);
        // The lists start empty here, so add(i, ...) in the loop below places each slot's view at
        // exactly index i.
        cardViewCameras.clear();
        imageViewCameras.clear();
        progressBarCameras.clear();
        surfaceViewCameras.clear();
        textViewCameras.clear();
        playerControllers.clear();

        // Mini camera views are looked up by name: *_0 .. *_3
        for (int i = 0; i < 4; i++) {
            // Ids are resolved from their resource names, so the layout must define all four
            // numbered variants of each view; the suffix i ties card, bar, surface and label to
            // the same slot.
            int resourceId = getResources().getIdentifier("activity_cameras_card_view_camera_".concat(String.valueOf(i)), "id", getPackageName());
            CardView card = findViewById(resourceId);
            cardViewCameras.add(i, card);

            resourceId = getResources().getIdentifier("activity_cameras_progress_bar_".concat(String.valueOf(i)), "id", getPackageName());
            ProgressBar bar = findViewById(resourceId);
            progressBarCameras.add(i, bar);

            resourceId = getResources().getIdentifier("activity_cameras_texture_".concat(String.valueOf(i)), "id", getPackageName());
            SurfaceView surface = findViewById(resourceId);
            surfaceViewCameras.add(i, surface);

            resourceId = getResources().getIdentifier("activity_cameras_label_".concat(String.valueOf(i)), "id", getPackageName());
            TextView text = findViewById(resourceId);
            textViewCameras.add(i, text);

            // Binds the slot's controller to that slot's surface and progress bar, so later
            // startPreview calls render into the right card.
            PlayerController playerController = new PlayerController(getApplicationContext(), surface, bar);
            playerControllers.add(i, playerController);
        }

        showProgress(true);
        // This must follow the slot loop: it calls setFullScreen, which pauses or resumes
        // playerControllers 0..3. It also sets width and height, which every startPreview call
        // below uses.
        calculaWidthHeight();
        configuraClickListener();
        showControls();
        // Created before preencheArrayCameras because iniciaCameras immediately starts a preview
        // on it.
        playerControllerPrincipal = new PlayerController(getApplicationContext(), framePrincipalCamera, framePrincipalProgressBar);
        // May call finish() when the Intent carries no cameras or malformed JSON.
        preencheArrayCameras();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the frame size and landscape flag, then reapplies the fullscreen or portrait
        // layout through setFullScreen.
        calculaWidthHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every mini player and the main player are stopped before VLCInstance.stop() is called,
        // and only then are the view lists emptied.
        for (PlayerController playerController : playerControllers) {
            playerController.stop();
        }

        playerControllerPrincipal.stop();

        VLCInstance.stop();

        listaCameras.clear();
        cardViewCameras.clear();
        imageViewCameras.clear();
        progressBarCameras.clear();
        surfaceViewCameras.clear();
        textViewCameras.clear();
        playerControllers.clear();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back leaves fullscreen by forcing portrait instead of closing the screen.
        if (paisagem) {
            //noinspection MagicConstant
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Return orientation control to the sensor after the rotation settles
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            };
            // After 5000 ms the orientation goes back to following the sensor, so the user can
            // rotate freely again.
            timer.schedule(timerTask, 5000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Must run after onCreate has filled cardViewCameras, since the final loop attaches a listener
     * to each card found there.
     */
    public void configuraClickListener() {
        framePrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
            }
        });

        framePrincipalbtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles using executando: playing pauses, paused resumes, and
                // pausarCameraPrincipal updates both the flag and the button icon.
                if (executando) {
                    pausarCameraPrincipal(true);
                } else {
                    pausarCameraPrincipal(false);
                }
                showControls();
            }
        });

        framePrincipalbtnAvancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterarPosicaoCameraPrincipal(true);
                showControls();
            }
        });

        framePrincipalbtnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterarPosicaoCameraPrincipal(false);
                showControls();
            }
        });

        framePrincipalbtnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the opposite orientation; the resulting configuration change runs
                // calculaWidthHeight and setFullScreen, then the timer below releases the lock
                // after 5000 ms.
                if (paisagem) {
                    //noinspection MagicConstant
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    //noinspection MagicConstant
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                };
                timer.schedule(timerTask, 5000);

                showControls();
            }
        });

        btnProximoGridCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterarCamerasDoGridDeCameras(true);
            }
        });

        btnAnteriorGridCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alterarCamerasDoGridDeCameras(false);
            }
        });

        for (CardView cardView : cardViewCameras) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the listaCameras index the card currently shows, set by
                    // iniciaCameras or preencheMiniCamerasWithDelay.
                    trocaCameraMiniComPrincipal((Integer) v.getTag());
                }
            });
        }
    }

    /**
     * Derives the main frame size from the display width at a 16:9 ratio and decides landscape
     * from the rotation, then applies the matching layout.
     */
    public void calculaWidthHeight() {
        Display display = getWindowManager().getDefaultDisplay();

        int orientation = display.getRotation();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        width = metrics.widthPixels;
        double widthAux = width;
        widthAux = Math.floor(widthAux);
        width = (int) widthAux;

        widthAux = width;
        // Height is width divided by 16/9, floored; a 1080 px wide display gives 607 px.
        height = (int) Math.floor(widthAux / (16d / 9d));

        paisagem = (orientation != Surface.ROTATION_0 && orientation != Surface.ROTATION_180);

        setFullScreen();
    }

    /**
     * true hides the main frame and grid behind the page progress bar; false shows them.
     */
    private void showProgress(boolean status) {
        framePrincipal.setVisibility((status) ? View.GONE : View.VISIBLE);
        gridCameras.setVisibility((status) ? View.GONE : View.VISIBLE);
        progressBar.setVisibility((status) ? View.VISIBLE : View.GONE);

        btnProximoGridCameras.setVisibility(View.GONE);
        btnAnteriorGridCameras.setVisibility(View.GONE);

        // Page buttons appear only with more than one page and not while loading; in onCreate
        // totalLayouts is still 0, so they stay hidden until iniciaCameras calls this again.
        if (totalLayouts > 1 && !status) {
            btnProximoGridCameras.setVisibility(View.VISIBLE);
            btnAnteriorGridCameras.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the control bar at full opacity and fades it out over 3000 ms, then sets it to GONE.
     */
    private void showControls() {
        // Any fade in progress is cancelled first, so each tap restarts the 3000 ms fade from full
        // opacity.
        framePrincipalLinearLayout.animate().cancel();
        framePrincipalLinearLayout.setAlpha(1.0f);
        framePrincipalLinearLayout.setVisibility(View.VISIBLE);
        framePrincipalLinearLayout.animate().alpha(0.0f).setDuration(3000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                framePrincipalLinearLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the camera count and JSON text from the Intent and builds one Camera per object; when
     * there are no cameras or the JSON fails it shows a toast and finishes the screen.
     */
    public void preencheArrayCameras() {
        Intent intent = getIntent();
        int sizeCameras = intent.getIntExtra("sizeCameras", 0);

        if (sizeCameras > 0) {
            try {
                JSONArray jsonArray = new JSONArray(getIntent().getStringExtra("cameras"));

                if (jsonArray.length() > 0) {
                    listaCameras = new ArrayList<>();

                    // The loop is bounded by sizeCameras, not the array length; asking for an
                    // index the array lacks, or a missing key, throws JSONException and ends in
                    // the catch below.
                    for (int i = 0; i < sizeCameras; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String tipo = jsonObject.getString("tipo");
                        // The tipo value picks the Camera subtype and its required keys; dguard
                        // also needs server and receiver.
                        if (tipo.equals("hikvision")) {
                            listaCameras.add(new CameraHikvision(
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("ip"),
                                    jsonObject.getInt("port"),
                                    jsonObject.getString("username"),
                                    jsonObject.getString("password"),
                                    jsonObject.getString("channel")
                            ));
                        } else if (tipo.equals("dguard")) {
                            listaCameras.add(new CameraDguard(
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("ip"),
                                    jsonObject.getInt("port"),
                                    jsonObject.getString("username"),
                                    jsonObject.getString("password"),
                                    jsonObject.getString("channel"),
                                    jsonObject.getString("server"),
                                    jsonObject.getString("receiver")
                            ));
                        } else if (tipo.equals("intelbras")) {
                            listaCameras.add(new CameraIntelbras(
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("ip"),
                                    jsonObject.getInt("port"),
                                    jsonObject.getString("username"),
                                    jsonObject.getString("password"),
                                    jsonObject.getString("channel")
                            ));
                        } else {
                            // Any other tipo, including unknown values, is treated as RTSP and
                            // needs only nome and link.
                            listaCameras.add(new CameraRtsp(
                                    jsonObject.getString("nome"),
                                    jsonObject.getString("link")
                            ));
                        }
                    }

                    // The first camera goes to the main frame; the rest fill pages of 4 mini cameras
                    int tamanho = listaCameras.size() - 1;
                    // Example: 6 cameras leave 5 minis, and ceil(5 / 4) = 2 pages; a single camera
                    // gives 0 pages, so no page buttons are shown.
                    totalLayouts = (int) Math.ceil(tamanho / 4d);

                    // Runs only after totalLayouts is set, because iniciaCameras calls
                    // showProgress, which reads it.
                    iniciaCameras();
                } else {
                    ShowToastMessage("Não existem câmeras cadastradas para esta conta");
                    this.finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ShowToastMessage("Falha ao obter câmeras");
                this.finish();
            }
        } else {
            ShowToastMessage("Não existem câmeras cadastradas para esta conta");
            this.finish();
        }
    }

    /**
     * Expects listaCameras to have at least one camera, which preencheArrayCameras checks by
     * requiring a non-empty array.
     */
    public void iniciaCameras() {
        showProgress(false);

        cameraPrincipal = listaCameras.get(0);
        // Removing the main camera makes listaCameras index 0 the first mini, which matches card
        // tags 0..3 on page 0.
        listaCameras.remove(0);
        // -1 means no list entry has been swapped yet, so the first forward step in
        // alterarPosicaoCameraPrincipal lands on index 0.
        posicaoCameraPrincipalAtual = -1;

        playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
        pausarCameraPrincipal(false);

        // Slots with no camera are hidden and never started; with two minis, slots 2 and 3 stay
        // GONE.
        for (int i = 0; i <= 3; i++) {
            if (listaCameras.size() > i) {
                progressBarCameras.get(i).setVisibility(View.VISIBLE);
                cardViewCameras.get(i).setVisibility(View.VISIBLE);
                // On page 0 the slot number equals the list index, so the tag is simply i.
                cardViewCameras.get(i).setTag(i);
                textViewCameras.get(i).setText(listaCameras.get(i).getNome());

                playerControllers.get(i).startPreview(listaCameras.get(i), width, height);
                playerControllers.get(i).setPause(false);
            } else {
                progressBarCameras.get(i).setVisibility(View.GONE);
                cardViewCameras.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * true pauses the main player and shows the play icon; false resumes and shows the pause icon.
     * executando follows either way.
     */
    public void pausarCameraPrincipal(boolean pause) {
        if (pause) {
            executando = false;
            playerControllerPrincipal.setPause(true);
            framePrincipalbtnPlayPause.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play_arrow_24px));
        } else {
            executando = true;
            playerControllerPrincipal.setPause(false);
            framePrincipalbtnPlayPause.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pause_24px));
        }
    }

    /**
     * Landscape fills the window with the main frame and pauses the minis; otherwise it restores
     * system bars, resumes the minis and sizes the frame to width by height.
     */
    public void setFullScreen() {
        if (paisagem) {
            // Fullscreen
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(4102);
                getSupportActionBar().hide();
            }

            // The grid is hidden in fullscreen, so all four mini players are paused to stop
            // decoding streams nobody sees.
            for (int i = 0; i <= 3; i++) {
                playerControllers.get(i).setPause(true);
            }

            gridCameras.setVisibility(View.GONE);
            framePrincipalbtnFullScreen.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen_exit_24px));
            // MATCH_PARENT on both axes lets the main frame take the whole window while the grid
            // is GONE.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            framePrincipal.setLayoutParams(layoutParams);
            framePrincipal.invalidate();
        } else {
            // Non-fullscreen
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                getSupportActionBar().show();
            }

            for (int i = 0; i <= 3; i++) {
                playerControllers.get(i).setPause(false);
            }

            gridCameras.setVisibility(View.VISIBLE);
            framePrincipalbtnFullScreen.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen_24px));
            // Back in portrait the frame uses the 16:9 size from calculaWidthHeight.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            framePrincipal.setLayoutParams(layoutParams);
            framePrincipal.invalidate();
        }
    }

    /**
     * Moves one page forward or back with wrap-around, hides the grid behind its progress bar,
     * refills the slots after 500 ms and shows the grid again after 1000 ms.
     */
    public void alterarCamerasDoGridDeCameras(boolean proximo) {
        gridCameras.setVisibility(View.GONE);
        gridCamerasProgressBar.setVisibility(View.VISIBLE);

        if (proximo) {
            // Example with 2 pages: from page 1, forward wraps to 0; from page 0, back wraps to 1.
            if ((layoutAtualMiniCameras + 1) == totalLayouts) {
                layoutAtualMiniCameras = 0;
            } else {
                layoutAtualMiniCameras += 1;
            }
            preencheMiniCamerasWithDelay();
        } else {
            if (layoutAtualMiniCameras == 0) {
                layoutAtualMiniCameras = totalLayouts - 1;
            } else {
                layoutAtualMiniCameras -= 1;
            }
            preencheMiniCamerasWithDelay();
        }

        // Runs after the 500 ms refill, so the grid reappears with its new cameras already
        // assigned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridCameras.setVisibility(View.VISIBLE);
                gridCamerasProgressBar.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Fills the four slots from page layoutAtualMiniCameras after a 500 ms delay, reading the page
     * number only when the delay ends.
     */
    public void preencheMiniCamerasWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed meanwhile, and onDestroy emptied the lists.
                if (isDestroyed()) return;
                // First list index of the page: page 2 starts at index 8.
                int posicaoLista = layoutAtualMiniCameras * 4;
                for (int i = 0; i <= 3; i++) {
                    progressBarCameras.get(i).setVisibility(View.VISIBLE);
                    cardViewCameras.get(i).setVisibility(View.VISIBLE);
                    // The tag is set before posicaoLista advances, so each card's tag equals the
                    // list index it shows, or the next one past the end for hidden cards.
                    cardViewCameras.get(i).setTag(posicaoLista);

                    // Past the end of the list the slot's player is stopped and the card hidden;
                    // on a last page with one camera, slots 1 to 3 are hidden.
                    if (listaCameras.size() > posicaoLista) {
                        textViewCameras.get(i).setText(listaCameras.get(posicaoLista).getNome());
                        playerControllers.get(i).startPreview(listaCameras.get(posicaoLista), width, height);
                        playerControllers.get(i).setPause(false);
                        posicaoLista++;
                    } else {
                        playerControllers.get(i).stop();
                        cardViewCameras.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }, 500);
    }

    /**
     * Swaps the tapped mini's camera with the main one. Example: tag 5 moves listaCameras[5] into
     * the main frame, puts the old main camera at index 5, sets the position to 5, and then
     * ajustaExibicaoMiniCameras redraws slot 1 if page 1 is shown.
     */
    public void trocaCameraMiniComPrincipal(int indiceDaMini) {
        framePrincipalProgressBar.setVisibility(View.VISIBLE);

        Camera tempCameraSelecionada = listaCameras.get(indiceDaMini);

        listaCameras.set(indiceDaMini, cameraPrincipal);
        cameraPrincipal = tempCameraSelecionada;
        posicaoCameraPrincipalAtual = indiceDaMini;

        playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
        pausarCameraPrincipal(false);
        ajustaExibicaoMiniCameras();
    }

    /**
     * Redraws the mini slot holding posicaoCameraPrincipalAtual, but only when that index falls on
     * the page being shown.
     */
    public void ajustaExibicaoMiniCameras() {
        int inicioLista = layoutAtualMiniCameras * 4;

        int indiceParaAtualizar = posicaoCameraPrincipalAtual;

        // Only refresh the mini slot if the swapped camera is on the page being shown
        if (indiceParaAtualizar >= inicioLista && indiceParaAtualizar <= (inicioLista + 3)) {
            // Turns the list index into a slot number: index 6 on page 1 (start 4) becomes slot 2.
            while (indiceParaAtualizar >= 4) {
                indiceParaAtualizar -= 4;
            }

            progressBarCameras.get(indiceParaAtualizar).setVisibility(View.VISIBLE);
            cardViewCameras.get(indiceParaAtualizar).setVisibility(View.VISIBLE);
            textViewCameras.get(indiceParaAtualizar).setText(listaCameras.get(posicaoCameraPrincipalAtual).getNome());
            playerControllers.get(indiceParaAtualizar).startPreview(listaCameras.get(posicaoCameraPrincipalAtual), width, height);
            playerControllers.get(indiceParaAtualizar).setPause(false);
        }
    }

    /**
     * Steps the main frame through listaCameras by swapping in place. Example with list [A,B,C],
     * main M and position -1: forward gives main A, list [M,B,C], position 0; forward again gives
     * main B, list [M,A,C], position 1.
     */
    public void alterarPosicaoCameraPrincipal(boolean proximo) {
        // With a single camera there is nothing to swap in, so the call returns before showing the
        // progress bar.
        if (listaCameras.isEmpty()) return;
        framePrincipalProgressBar.setVisibility(View.VISIBLE);

        if (proximo) {
            int proximoIndice = posicaoCameraPrincipalAtual + 1;

            if (listaCameras.size() > proximoIndice) {
                Camera cameraTemp = listaCameras.get(proximoIndice);

                listaCameras.set(proximoIndice, cameraPrincipal);
                cameraPrincipal = cameraTemp;
                posicaoCameraPrincipalAtual = proximoIndice;

                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            } else {
                // Past the end, forward wraps to index 0.
                Camera cameraTemp = listaCameras.get(0);

                listaCameras.set(0, cameraPrincipal);
                cameraPrincipal = cameraTemp;
                posicaoCameraPrincipalAtual = 0;

                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            }
        } else {
            int proximoIndice = posicaoCameraPrincipalAtual - 1;

            // From position 0 or -1, back wraps to the last index.
            if (proximoIndice < 0) {
                int indiceUltimaPosicao = listaCameras.size() - 1;

                Camera cameraTemp = listaCameras.get(indiceUltimaPosicao);

                listaCameras.set(indiceUltimaPosicao, cameraPrincipal);
                cameraPrincipal = cameraTemp;
                posicaoCameraPrincipalAtual = indiceUltimaPosicao;

                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            } else {
                Camera cameraTemp = listaCameras.get(proximoIndice);

                listaCameras.set(proximoIndice, cameraPrincipal);
                cameraPrincipal = cameraTemp;
                posicaoCameraPrincipalAtual = proximoIndice;

                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            }
        }
        // Both directions end with the main player resumed and the pause icon shown, even if it
        // was paused before.
        pausarCameraPrincipal(false);
    }

    /**
     * Supplies the grid layout resource to DrawerActivity.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_grid_cameras;
    }
}
