/*
 * Robolectric tests of the camera screens. Each test starts from App.reset, then reaches
 * GridCamerasActivity either by logging in and tapping the main screen's camera button, or by
 * building the activity directly with camera extras. Every activity built through open is recorded
 * so tearDown can destroy whatever is still alive. The helpers read camera state from the views
 * alone: a 64x48 bitmap background means a snapshot, a null background with the spinner gone means
 * an RTSP player, and resource drawables are matched by the id their shadow records. await polls
 * the main looper until a condition holds.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.hikvision.CameraLayoutActivity;
import br.com.tallevel.somaseg.hikvision.PlayImageView;
import br.com.tallevel.somaseg.hikvision.PlaySurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    /**
     * Controllers built by open, in build order; screens started through App.login are not listed
     * here, only the camera screens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each starts with cleared service and screen records and a
        // fresh LocalBroadcastManager instance.
        App.reset();
    }

    /** Closes the camera screens, which stops their players (polling threads and libvlc stand-in). */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // A test may already have destroyed its own controller, and this check keeps tearDown
            // from driving it through pause, stop and destroy a second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // recorded.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** The screen the main screen's camera button started. */
    private ActivityController<GridCamerasActivity> cameraButton(MainActivity main) {
        main.findViewById(R.id.button_camera).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the start is
        // consumed here and the grid is built from that same intent with its extras.
        Intent intent = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(GridCamerasActivity.class.getName(), intent.getComponent().getClassName());
        return open(GridCamerasActivity.class, intent);
    }

    /** The account's cameras as the server holds them. */
    private static JSONArray cameras(String idConta) throws Exception {
        return Portal.account(idConta).getJSONArray("cameras");
    }

    /** The extras the app's screens pass (MainActivity.startCameras). */
    private static Intent extras(Class<?> cls, JSONArray cameras) {
        // For the account's four cameras this gives the JSON array as a string under cameras and
        // the number 4 under sizeCameras.
        return new Intent(App.app(), cls).putExtra("cameras", cameras.toString()).putExtra("sizeCameras", cameras.length());
    }

    /** Idles the main looper (snapshot replies, player events) until the condition holds, 40 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 800 rounds of 50 ms give the 40 s bound; unlike App.until it does not run services, so
        // the condition depends on background work posting back to the main looper.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static View view(GridCamerasActivity grid, String name, int i) {
        // Numbered views are found by resource name, so name activity_cameras_label_ with i 2
        // resolves to activity_cameras_label_2; indices 0 to 3 are the four mini slots.
        return grid.findViewById(grid.getResources().getIdentifier(name + i, "id", grid.getPackageName()));
    }

    private static String label(GridCamerasActivity grid, int i) {
        return ((TextView) view(grid, "activity_cameras_label_", i)).getText().toString();
    }

    /** The stand-in camera's snapshot (a 64x48 PNG), as opposed to the app's loading/error drawables. */
    private static boolean snapshot(Drawable drawable) {
        // Only a bitmap drawable of exactly 64 by 48 pixels passes; null, non-bitmap drawables and
        // bitmaps of any other size fail.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 64
                && ((BitmapDrawable) drawable).getBitmap().getHeight() == 48;
    }

    private static boolean fromResource(Drawable drawable, int id) {
        // A null drawable never matches; otherwise the resource id the shadow recorded at load
        // time must equal id.
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == id;
    }

    private static boolean mainShowsSnapshot(GridCamerasActivity grid) {
        // Both parts are needed: the spinner frame gone, and a snapshot painted behind the
        // surface.
        return grid.findViewById(R.id.activity_cameras_http_progress_frame).getVisibility() == View.GONE
                && snapshot(grid.findViewById(R.id.activity_cameras_http_surface).getBackground());
    }

    /** An RTSP camera playing through libvlc: its spinner is gone on the Vout event and no picture is painted behind. */
    private static boolean playsRtsp(View progress, View surface) {
        // A null background separates this case from a snapshot, since RTSP video is not set as
        // the view's background.
        return progress.getVisibility() == View.GONE && surface.getBackground() == null;
    }

    private static boolean mainPlaysRtsp(GridCamerasActivity grid) {
        return playsRtsp(grid.findViewById(R.id.activity_cameras_http_progress_frame),
                grid.findViewById(R.id.activity_cameras_http_surface));
    }

    private static boolean miniShowsSnapshot(GridCamerasActivity grid, int i) {
        return view(grid, "activity_cameras_progress_bar_", i).getVisibility() == View.GONE
                && snapshot(view(grid, "activity_cameras_texture_", i).getBackground());
    }

    private static void rotate(ActivityController<?> controller, boolean landscape) {
        // Qualifiers change the resource configuration but not the display, so the rotation is set
        // on the display shadow as well before configurationChange delivers the new configuration
        // and the looper runs what it posted.
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        shadowOf(controller.get().getWindowManager().getDefaultDisplay())
                .setRotation(landscape ? Surface.ROTATION_90 : Surface.ROTATION_0);
        controller.configurationChange(controller.get().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 1. GridCamerasActivity from the main screen's camera button

    @Test
    public void cameraButtonShowsTheFirstCameraInTheMainFrameAndTheOthersInTheMiniGrid() throws Exception {
        // The first camera in the account's list goes to the main frame and the next three fill
        // mini slots 0 to 2 in order.
        GridCamerasActivity grid = cameraButton(App.login("11987654321")).get();

        // Entrada (hikvision) in the main frame; Garagem (intelbras), Quintal (dguard) and Sala (rtsp) in the minis
        await(() -> mainShowsSnapshot(grid) && miniShowsSnapshot(grid, 0) && miniShowsSnapshot(grid, 1)
                && playsRtsp(view(grid, "activity_cameras_progress_bar_", 2), view(grid, "activity_cameras_texture_", 2)));
        assertEquals("Garagem", label(grid, 0));
        assertEquals("Quintal", label(grid, 1));
        assertEquals("Sala", label(grid, 2));
        // With four cameras, slot 3 stays hidden and the next-page button is gone because the
        // minis fit on one page.
        assertEquals(View.GONE, view(grid, "activity_cameras_card_view_camera_", 3).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.activity_cameras_btn_proximo_gridCameras).getVisibility());
    }

    @Test
    public void cameraWhosePasswordChangedEndsInTheErrorImage() throws Exception {
        MainActivity main = App.login("11987654321");
        // The camera's password is changed at the central after the phone got the account's cameras
        JSONArray cameras = cameras("1001");
        // The server's copy of the first camera now has a new password while the phone keeps the
        // one from login, so the main frame's request is refused.
        cameras.getJSONObject(0).put("password", "nova5678");
        Portal.post("/__conta", "idConta=1001&cameras=" + cameras);

        GridCamerasActivity grid = cameraButton(main).get();

        // Expected end state: error drawable as background and spinner hidden, while mini 0, a
        // different camera, still shows its snapshot.
        await(() -> fromResource(grid.findViewById(R.id.activity_cameras_http_surface).getBackground(), R.drawable.error));
        assertEquals(View.GONE, grid.findViewById(R.id.activity_cameras_http_progress_frame).getVisibility());
        assertTrue(miniShowsSnapshot(grid, 0));
    }

    // 2. Its controls

    @Test
    public void controlsPauseSwitchRotateAndSwapTheMainCamera() throws Exception {
        ActivityController<GridCamerasActivity> controller = cameraButton(App.login("11987654321"));
        GridCamerasActivity grid = controller.get();
        View play = grid.findViewById(R.id.activity_cameras_http_btn_play);
        await(() -> mainShowsSnapshot(grid));

        // Play/pause: the main camera plays from the start, a tap pauses it, another plays it
        assertTrue(fromResource(play.getBackground(), R.drawable.ic_pause_24px));
        play.performClick();
        // The play button's background icon is what shows play or pause state, toggled on each
        // tap.
        assertTrue(fromResource(play.getBackground(), R.drawable.ic_play_arrow_24px));
        play.performClick();
        assertTrue(fromResource(play.getBackground(), R.drawable.ic_pause_24px));

        // Next after a pause: Garagem comes to the main frame and plays; Entrada takes its mini
        play.performClick();
        // Pressed while paused; after the swap the main camera is expected to play again, shown by
        // the pause icon.
        grid.findViewById(R.id.activity_cameras_http_btn_avancar).performClick();
        await(() -> mainShowsSnapshot(grid) && miniShowsSnapshot(grid, 0));
        assertEquals("Entrada", label(grid, 0));
        assertTrue(fromResource(play.getBackground(), R.drawable.ic_pause_24px));

        // A tap on the mini of Sala swaps it with the main camera
        view(grid, "activity_cameras_card_view_camera_", 2).performClick();
        // Sala is the RTSP camera, so the main frame now passes the RTSP check while Garagem goes
        // to mini 2 as a snapshot.
        await(() -> mainPlaysRtsp(grid) && miniShowsSnapshot(grid, 2));
        assertEquals("Garagem", label(grid, 2));

        // Fullscreen asks for landscape; turned, the main frame fills the screen without grid and action bar
        grid.findViewById(R.id.activity_cameras_http_btn_full_screen).performClick();
        // The tap only requests landscape; the layout changes checked below arrive only once
        // rotate delivers the configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, grid.getRequestedOrientation());
        rotate(controller, true);
        assertEquals(View.GONE, grid.findViewById(R.id.activity_cameras_linear_layout_gridCameras).getVisibility());
        assertFalse(grid.getSupportActionBar().isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, grid.findViewById(R.id.activity_cameras_http_frame).getLayoutParams().height);
        assertTrue(fromResource(grid.findViewById(R.id.activity_cameras_http_btn_full_screen).getBackground(),
                R.drawable.ic_fullscreen_exit_24px));

        // Back in landscape returns to portrait instead of leaving
        grid.onBackPressed();
        // In landscape, back does not finish the screen but requests portrait, and the layout
        // returns once rotate delivers portrait.
        assertFalse(grid.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, grid.getRequestedOrientation());
        rotate(controller, false);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.activity_cameras_linear_layout_gridCameras).getVisibility());
        assertTrue(grid.getSupportActionBar().isShowing());
        assertTrue(fromResource(grid.findViewById(R.id.activity_cameras_http_btn_full_screen).getBackground(),
                R.drawable.ic_fullscreen_24px));
    }

    @Test
    public void nextAndPreviousWithASingleCameraKeepIt() throws Exception {
        // The account is cut down to its first camera, so nothing is left for the minis and all
        // four cards are hidden.
        Portal.post("/__conta", "idConta=1001&cameras=" + new JSONArray().put(cameras("1001").getJSONObject(0)));
        GridCamerasActivity grid = cameraButton(App.login("11987654321")).get();
        await(() -> mainShowsSnapshot(grid));
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, view(grid, "activity_cameras_card_view_camera_", i).getVisibility());
        }

        grid.findViewById(R.id.activity_cameras_http_btn_avancar).performClick();
        grid.findViewById(R.id.activity_cameras_http_btn_voltar).performClick();

        // With one camera both next and previous land on the same camera, which keeps its snapshot
        // in the main frame.
        assertTrue(mainShowsSnapshot(grid));
        assertFalse(grid.isFinishing());
    }

    @Test
    public void moreThanFourCamerasArePagedFourAtATime() throws Exception {
        // Six cameras: the account's four and two more of the same stand-in cameras
        JSONArray cameras = cameras("1001");
        // The toString round trip makes independent copies with only the name changed. The six
        // cameras are Entrada, Garagem, Quintal, Sala, Portão, Depósito: Entrada in the main
        // frame, minis on page 1 hold Garagem to Portão, page 2 holds Depósito.
        cameras.put(new JSONObject(cameras.getJSONObject(0).toString()).put("nome", "Portão"));
        cameras.put(new JSONObject(cameras.getJSONObject(1).toString()).put("nome", "Depósito"));
        // Built directly from extras, without login; the snapshots are still fetched for the
        // listed cameras.
        GridCamerasActivity grid = open(GridCamerasActivity.class, extras(GridCamerasActivity.class, cameras)).get();
        View proximas = grid.findViewById(R.id.activity_cameras_btn_proximo_gridCameras);
        View anteriores = grid.findViewById(R.id.activity_cameras_btn_anterior_gridCameras);
        View minis = grid.findViewById(R.id.activity_cameras_linear_layout_gridCameras);
        // Both paging buttons appear once there are more than four minis.
        assertEquals(View.VISIBLE, proximas.getVisibility());
        assertEquals(View.VISIBLE, anteriores.getVisibility());
        assertEquals("Portão", label(grid, 3));

        // Previous from the first camera wraps to the last one (Depósito, on the second page)
        grid.findViewById(R.id.activity_cameras_http_btn_voltar).performClick();
        // Previous from Entrada brings Depósito to the main frame and Entrada takes Depósito's
        // place in the list, the first slot of page 2.
        await(() -> mainShowsSnapshot(grid));

        proximas.performClick();
        // The minis hide at once on a page change and show again within one second of looper time;
        // idleFor advances the clock so delayed posts run.
        assertEquals(View.GONE, minis.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, minis.getVisibility());
        assertEquals("Entrada", label(grid, 0));
        for (int i = 1; i < 4; i++) {
            // Page 2 holds only one camera, so slots 1 to 3 are hidden.
            assertEquals(View.GONE, view(grid, "activity_cameras_card_view_camera_", i).getVisibility());
        }
        await(() -> miniShowsSnapshot(grid, 0));

        // The second page's mini swaps with the main camera too
        view(grid, "activity_cameras_card_view_camera_", 0).performClick();
        // The label changes on the click itself, without idling the looper.
        assertEquals("Depósito", label(grid, 0));

        anteriores.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Page 1 again: Garagem to Portão in slots 0 to 3.
        assertEquals("Garagem", label(grid, 0));
        assertEquals("Portão", label(grid, 3));
        assertEquals(View.VISIBLE, view(grid, "activity_cameras_card_view_camera_", 3).getVisibility());
    }

    @Test
    public void pageChangedJustBeforeLeavingTheScreenDoesNotFillIt() throws Exception {
        JSONArray cameras = cameras("1001");
        cameras.put(new JSONObject(cameras.getJSONObject(0).toString()).put("nome", "Portão"));
        cameras.put(new JSONObject(cameras.getJSONObject(1).toString()).put("nome", "Depósito"));
        ActivityController<GridCamerasActivity> controller = open(GridCamerasActivity.class, extras(GridCamerasActivity.class, cameras));

        controller.get().findViewById(R.id.activity_cameras_btn_proximo_gridCameras).performClick();
        // The screen is destroyed while the page change is still pending, and the clock then
        // advances past it; the test expects no exception and the activity still destroyed.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(controller.get().isDestroyed());
    }

    // 3. No cameras

    @Test
    public void accountWithoutCamerasShowsTheToastAndNoScreen() throws Exception {
        // An empty camera list makes the main screen refuse to open the camera screen.
        Portal.post("/__conta", "idConta=1001&cameras=[]");
        MainActivity main = App.login("11987654321");

        main.findViewById(R.id.button_camera).performClick();

        assertEquals("Não existem cameras vinculadas a esta conta", ShadowToast.getTextOfLatestToast());
        // Null means no activity start was queued by the tap.
        assertNull(shadowOf(App.app()).getNextStartedActivity());

        // The camera screen itself, opened with no cameras, says so and closes
        GridCamerasActivity grid = open(GridCamerasActivity.class, extras(GridCamerasActivity.class, new JSONArray())).get();
        // Opened directly with an empty list, the grid shows its own, different toast and
        // finishes.
        assertEquals("Não existem câmeras cadastradas para esta conta", ShadowToast.getTextOfLatestToast());
        assertTrue(grid.isFinishing());
    }

    // 4. CameraLayoutActivity

    private static List<View> tiles(CameraLayoutActivity activity) {
        // Tiles are counted among the direct children of the content view, only the two player
        // view types.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof PlayImageView || child instanceof PlaySurfaceView) {
                tiles.add(child);
            }
        }
        return tiles;
    }

    private static boolean tilesPlay(CameraLayoutActivity activity, int count) {
        List<View> tiles = tiles(activity);
        // A wrong tile count returns false, so await keeps waiting until the layout switch is
        // done.
        if (tiles.size() != count) {
            return false;
        }
        for (View tile : tiles) {
            // A PlayImageView counts once its image drawable is a snapshot, any other tile once it
            // has no background.
            if (tile instanceof PlayImageView ? !snapshot(((PlayImageView) tile).getDrawable()) : tile.getBackground() != null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void cameraLayoutShowsTheCamerasInItsOneFourNineAndSixteenLayouts() throws Exception {
        CameraLayoutActivity activity = open(CameraLayoutActivity.class, extras(CameraLayoutActivity.class, cameras("1001"))).get();

        await(() -> tilesPlay(activity, 1));
        assertEquals("Entrada", activity.getTitle().toString());

        // Each of the 4, 9 and 16 layouts yields four tiles because the account has four cameras,
        // exactly one of them a PlaySurfaceView.
        for (int layout : new int[] {R.id.b4, R.id.b9, R.id.b16}) {
            activity.findViewById(layout).performClick();
            await(() -> tilesPlay(activity, 4));
            assertEquals("Câmeras", activity.getTitle().toString());
            assertEquals(1, tiles(activity).stream().filter(t -> t instanceof PlaySurfaceView).count());
            // The second tile starts one column in: a 2, 3 or 4 column grid
            int columns = layout == R.id.b4 ? 2 : layout == R.id.b9 ? 3 : 4;
            assertEquals(activity.findViewById(R.id.Sur_Player1).getWidth() / columns,
                    ((FrameLayout.LayoutParams) tiles(activity).get(1).getLayoutParams()).leftMargin, 1);
            if (layout == R.id.b9) {
                // A tap on a tile shows that camera alone
                tiles(activity).get(2).performClick();
                await(() -> tilesPlay(activity, 1));
                assertEquals("Quintal", activity.getTitle().toString());
            }
        }

        // The one-camera layout returns to the first camera, Entrada.
        activity.findViewById(R.id.b1).performClick();
        await(() -> tilesPlay(activity, 1));
        assertEquals("Entrada", activity.getTitle().toString());
    }

    @Test
    public void cameraAskingForDigestCredentialsShowsItsSnapshot() throws Exception {
        JSONArray cameras = cameras("1001");
        // The digest flag is set on the server's copy and also sent to the activity in its extras.
        cameras.getJSONObject(0).put("digest", true); // Entrada (hikvision, PSIA path) answers with a Digest challenge
        Portal.post("/__conta", "idConta=1001&cameras=" + cameras);

        CameraLayoutActivity activity = open(CameraLayoutActivity.class, extras(CameraLayoutActivity.class, cameras)).get();

        // The only check is that a snapshot arrives, which requires the request carrying the
        // Digest credentials to succeed.
        await(() -> tilesPlay(activity, 1));
    }
}
