/*
 * Robolectric tests that drive the app's emergency, panic and safe-entry flows from its screens
 * and check the toasts shown, the dialogs and the records kept in Portal's state. Private helpers
 * play the phone's part: they grant or deny the location permission, set a GPS fix, cut the
 * network and move the main looper's clock. Services are not run by Robolectric, so the helpers
 * pick their start intents out of App.services and build them by hand. The field entradaSegura
 * holds the countdown service between calls to servicos(), and tempos() collects the texts that
 * the countdown broadcasts.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.DexterActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Emergencies (main screen and EmergenciaActivity), panic, safe entry and the panic location receiver. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    /**
     * Phone number used by login() to enter the app; the records checked below come back with
     * idConta "1001" for it.
     */
    private static final String TELEFONE = "11987654321";

    /** The safe-entry countdown service while it runs (the phone runs it; Robolectric only records the start). */
    private ServiceController<EntradaSeguraService> entradaSegura;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from App.reset and not from what an earlier
        // test left behind.
        App.reset();
    }

    /** Logs in (App.enter), lets the main screen's own start-up requests answer, and leaves no toast from the login. */
    private MainActivity login() throws Exception {
        // App.enter returns the main screen once the login is done; the other screens are reached
        // from it.
        MainActivity main = App.enter(TELEFONE);
        App.runServices();
        // Tests wait on toast() != null, so a toast left over from the login would end those waits
        // before the flow under test has answered.
        ShadowToast.reset();
        return main;
    }

    // ------------------------------------------------------------------ the phone's part

    private static LocationManager locationManager() {
        return (LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's GPS has this fix. */
    private static void localizacao(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Gives the fix the current time, so it carries a real timestamp instead of zero.
        location.setTime(System.currentTimeMillis());
        // Robolectric stores this as the provider's last known location and hands it to any
        // registered listener; a later call replaces it, which tests use to tell the first fix
        // from later ones.
        shadowOf(locationManager()).simulateLocation(location);
    }

    private static void permiteLocalizacao() {
        // Without this grant, the screens ask for ACCESS_FINE_LOCATION, through Dexter or their
        // own request with code 101.
        shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void semInternet() {
        ConnectivityManager cm = (ConnectivityManager) App.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the tests cut the internet; the app then shows "Sem
        // internet disponível no momento" and sends nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static JSONArray locaisDoPanico(String idMessagePanico) throws Exception {
        // Each panic in Portal's state is keyed by its idMessagePanico, and its "locais" array
        // grows by one entry for each location sent for it: 1 after the panic itself, 2 after the
        // next update.
        return Portal.state().getJSONObject("panicos").getJSONObject(idMessagePanico).getJSONArray("locais");
    }

    private static String idMessagePanico() {
        // Null when no panic id was ever stored; after the central concludes the panic the app
        // leaves "" here instead.
        return App.dataFile().getString("idMessagePanico", null);
    }

    /** A started service of that class other than the HTTP ones, taken from App.services. */
    private static Intent servico(Class<? extends Service> cls) {
        // Removing the intent it returns means a second call finds the next start of that class,
        // or null, and never the same start twice.
        for (Iterator<Intent> i = App.services.iterator(); i.hasNext(); ) {
            Intent intent = i.next();
            // Matches on the component's class name only, so any start aimed at that service class
            // counts, whatever its extras.
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                i.remove();
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the app's services as the phone would, EntradaSeguraService included: a started one is created and
     * listed among the running services (the screen asks ActivityManager), a stopped one is destroyed.
     */
    private void servicos() {
        // Stops are handled before new starts, so a stop followed by a restart in the same round
        // destroys the old controller and builds a new one.
        App.runServices();
        for (Intent parado; (parado = shadowOf(App.app()).getNextStoppedService()) != null; ) {
            // The null check skips a stop of a countdown that this helper never built.
            if (parado.getComponent().getClassName().equals(EntradaSeguraService.class.getName()) && entradaSegura != null) {
                entradaSegura.destroy();
                entradaSegura = null;
            }
        }
        Intent iniciado = servico(EntradaSeguraService.class);
        if (iniciado != null) {
            // Builds the countdown from the app's own start intent, so its extras, such as the
            // time left, reach onStartCommand as on the phone.
            entradaSegura = Robolectric.buildService(EntradaSeguraService.class, iniciado).create().startCommand(0, 1);
        }
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(App.app(), EntradaSeguraService.class);
        ActivityManager am = (ActivityManager) App.app().getSystemService(Context.ACTIVITY_SERVICE);
        // The safe-entry screen learns whether the countdown is running from ActivityManager, so
        // the list holds the service exactly while entradaSegura is set.
        shadowOf(am).setServices(entradaSegura != null ? Collections.singletonList(info) : Collections.emptyList());
        // Runs the work that the service start or stop posted to the main thread before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void passa(int segundos) {
        // Moves the main looper's clock forward and runs the tasks that fall due, so each second
        // can show as one countdown tick; 10 s from the 180 s start gives 170 s, shown as "02:50".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /** PanicoService asks for a fix every 30 s from its own thread; waking that thread is the 30 s passing. */
    private static void passam30Segundos() {
        // Thread.getAllStackTraces lists the live threads; PanicoService's loop runs in a nested
        // class, whose name is PanicoService's followed by "$".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(PanicoService.class.getName() + "$")) {
                // The interrupt cuts the thread's 30 s wait short, so it sends the next fix at
                // once.
                thread.interrupt();
            }
        }
    }

    /** From the main screen: the panic button, its screen, the panic sent; answers its idMessagePanico. */
    private static String enviaPanico(MainActivity main) throws Exception {
        // Callers grant the location permission first: unlike
        // panicWithLocationRefusedIsSentWithoutLocation, nothing here answers a permission
        // request.
        main.findViewById(R.id.button_panico).performClick();
        PanicActivity panic = App.next(PanicActivity.class);
        App.until(() -> toast() != null);
        assertEquals("Pânico enviado com sucesso", toast());
        // PanicActivity closes itself once the panic is sent.
        assertTrue(panic.isFinishing());
        return idMessagePanico();
    }

    // ------------------------------------------------------------------ 1. emergencies from the main screen

    @Test
    public void medicalEmergencyFromMainScreenSendsTheLocation() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);

        main.findViewById(R.id.button_emergencia_medica).performClick();
        ProgressDialog espera = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Obtendo localização", shadowOf(espera).getMessage().toString());
        App.until(() -> toast() != null);

        assertEquals("Emergência médica enviada com sucesso", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        JSONObject registro = Portal.record("emergencia");
        assertEquals("1001", registro.getString("idConta"));
        assertEquals("MEDICA", registro.getString("acao"));
        assertEquals("-23.5505", registro.getString("latitude"));
        assertEquals("-46.6333", registro.getString("longitude"));
    }

    @Test
    public void vehicleEmergencyWithoutLocationIsSentAndSaysSo() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        // With both GPS and network providers off there is no fix, so the emergency still goes
        // out, with latitude "0.0", and the toast says it was sent without location.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        main.findViewById(R.id.button_emergencia_veicular).performClick();
        App.until(() -> toast() != null);

        assertEquals("Pane de veículo enviada com sucesso, porém, sem localização", toast());
        JSONObject registro = Portal.record("emergencia");
        assertEquals("VEICULAR", registro.getString("acao"));
        assertEquals("0.0", registro.getString("latitude"));
    }

    @Test
    public void permanentRefusalOfLocationOpensTheAppSettings() throws Exception {
        // No permission is granted, so the main screen asks through Dexter; the denial below leads
        // the app to send the user to its settings page.
        MainActivity main = login();

        main.findViewById(R.id.button_emergencia_medica).performClick();
        DexterActivity pedido = App.next(DexterActivity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(pedido).getLastRequestedPermission().requestedPermissions[0]);
        pedido.onRequestPermissionsResult(shadowOf(pedido).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        App.runServices();

        assertEquals("Entre nas configurações de permissões e habilite a utilização da localização", toast());
        Intent ajustes = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        // The settings intent targets the app's own package, given as the URI's scheme-specific
        // part.
        assertEquals("br.com.tallevel.brazilsecurity.portal", ajustes.getData().getSchemeSpecificPart());
        // A refused permission sends nothing at all, unlike the denial on EmergenciaActivity,
        // which still sends.
        assertNull(Portal.record("emergencia"));
    }

    @Test
    public void offlineEmergencyIsNotSentAndFreesTheScreen() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        // The fix is set first, so the only reason nothing is sent is the missing network.
        semInternet();

        main.findViewById(R.id.button_emergencia_medica).performClick();
        App.runServices();

        assertEquals("Sem internet disponível no momento", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Portal.record("emergencia"));
    }

    // ------------------------------------------------------------------ 2. EmergenciaActivity

    @Test
    public void emergencyScreenAsksPermissionSendsWithLocationAndShowsTheFormAgain() throws Exception {
        MainActivity main = login();
        // The fix is set before the permission is granted; the send still uses it, so the screen
        // reads the location when sending.
        localizacao(-22.9068, -43.1729);

        App.button(main, "Emergência").performClick();
        EmergenciaActivity tela = App.next(EmergenciaActivity.class);
        // EmergenciaActivity asks with its own request code 101, not through Dexter.
        assertEquals(101, shadowOf(tela).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        permiteLocalizacao();
        tela.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the main-thread work that follows the grant run before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        App.button(tela, "Outros").performClick();
        // The form hides during the send and comes back afterwards with the progress view gone,
        // ready for another emergency.
        assertEquals(View.GONE, tela.findViewById(R.id.emergencia_form).getVisibility());
        App.until(() -> toast() != null);

        assertEquals("Emergência enviada com sucesso", toast());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.emergencia_form).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.emergencia_progress).getVisibility());
        JSONObject registro = Portal.record("emergencia");
        assertEquals("OUTROS", registro.getString("acao"));
        assertEquals("-22.9068", registro.getString("latitude"));
        assertEquals("-43.1729", registro.getString("longitude"));
    }

    @Test
    public void emergencyScreenWithPermissionDeniedSendsWithoutLocation() throws Exception {
        MainActivity main = login();
        localizacao(-22.9068, -43.1729);
        App.button(main, "Emergência").performClick();
        EmergenciaActivity tela = App.next(EmergenciaActivity.class);

        tela.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão para acessar a localização do dispositivo foi negada", toast());
        App.button(tela, "Médica").performClick();
        // The denial toast is already showing, so waiting for any toast would end at once; the
        // wait is for the send's own toast.
        App.until(() -> toast().startsWith("Emergência médica"));

        assertEquals("Emergência médica enviada com sucesso, porém, sem localização", toast());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.emergencia_form).getVisibility());
        assertEquals("0.0", Portal.record("emergencia").getString("latitude"));
    }

    @Test
    public void emergencyScreenWithLocationAllowedLaterInTheSettingsSendsWithoutLocation() throws Exception {
        MainActivity main = login();
        App.button(main, "Emergência").performClick();
        EmergenciaActivity tela = App.next(EmergenciaActivity.class);
        tela.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Granting after the denial does not change the send: the screen keeps the answer it got,
        // and the toast below still reports no location.
        permiteLocalizacao(); // allowed in the app's settings, back on the same screen

        App.button(tela, "Médica").performClick();
        App.until(() -> toast().startsWith("Emergência médica"));

        assertEquals("Emergência médica enviada com sucesso, porém, sem localização", toast());
    }

    @Test
    public void emergencyScreenOfflineSendsNothing() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        App.button(main, "Emergência").performClick();
        EmergenciaActivity tela = App.next(EmergenciaActivity.class);
        // The network is cut after the screen opens, so the check happens at send time.
        semInternet();

        App.button(tela, "Veicular").performClick();
        App.runServices();

        assertEquals("Sem internet disponível no momento", toast());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.emergencia_form).getVisibility());
        assertNull(Portal.record("emergencia"));
    }

    // ------------------------------------------------------------------ 3. panic

    @Test
    public void panicFromMainScreenThenLocationEvery30sUntilTheCentralConcludes() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);

        String id = enviaPanico(main);

        JSONObject panico = Portal.state().getJSONObject("panicos").getJSONObject(id);
        assertEquals("1001", panico.getString("idConta"));
        assertEquals("-23.5505", panico.getJSONArray("locais").getJSONObject(0).getString("latitude"));
        Intent iniciado = servico(PanicoService.class);
        assertNotNull(iniciado);
        // Robolectric only records the start, so the service is built here from the app's own
        // intent.
        ServiceController<PanicoService> panicoService = Robolectric.buildService(PanicoService.class, iniciado)
                .create().startCommand(0, 1);
        // Starting the service sends one location at once, the second entry.
        App.until(() -> locais(id) == 2);

        localizacao(-23.5611, -46.6559);
        // The new fix is sent when the 30 s wait is cut short, making three entries.
        passam30Segundos();
        App.until(() -> locais(id) == 3);
        assertEquals("-23.5611", locaisDoPanico(id).getJSONObject(2).getString("latitude"));
        assertEquals("-46.6559", Portal.record("localizacaoPanico").getString("longitude"));

        // This test-only Portal path marks the panic as concluded; the service learns of it on its
        // next round.
        Portal.post("/__concluirPanico", "idMessagePanico=" + id);
        passam30Segundos();
        // On that round the service stops itself, clears the stored id to "" and sends no further
        // location, so the count stays at 3.
        App.until(() -> shadowOf(panicoService.get()).isStoppedBySelf());
        assertEquals("", idMessagePanico());
        assertEquals(3, locais(id));
        panicoService.destroy();
    }

    @Test
    public void panicFromTheAlarmScreenIsSentForTheAlarmAccount() throws Exception {
        login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        // An alarm pushed for account 1002, which differs from the logged-in account 1001;
        // accepting it leads to DisparoActivity.
        App.push("idConta=1002&tipo=VIOLACAO");
        App.runServices();
        AceiteAlarmeActivity aceite = App.next(AceiteAlarmeActivity.class);
        aceite.findViewById(R.id.button_aceitar).performClick();
        // Waits until accepting the alarm has queued the next screen's start.
        App.until(() -> shadowOf(App.app()).peekNextStartedActivity() != null);
        DisparoActivity disparo = App.next(DisparoActivity.class);
        App.runServices();

        App.button(disparo, "Pânico").performClick();
        App.next(PanicActivity.class);
        App.until(() -> toast() != null);

        assertEquals("Pânico enviado com sucesso", toast());
        JSONObject registro = Portal.record("panico");
        // A panic from the alarm screen is sent for the alarm's account, not for the logged-in
        // one.
        assertEquals("1002", registro.getString("idConta"));
        assertEquals(registro.getString("idMessagePanico"), idMessagePanico());
    }

    @Test
    public void panicWithLocationRefusedIsSentWithoutLocation() throws Exception {
        MainActivity main = login();
        // A fix exists, but with the permission refused the panic is still sent, with location
        // 0.0.
        localizacao(-23.5505, -46.6333);

        main.findViewById(R.id.button_panico).performClick();
        PanicActivity panic = App.next(PanicActivity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(panic).getLastRequestedPermission().requestedPermissions[0]);
        panic.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão para acessar a localização do dispositivo foi negada", toast());
        // Waits past the denial toast for the panic's own toast.
        App.until(() -> toast().startsWith("Pânico"));

        assertEquals("Pânico enviado com sucesso", toast());
        assertEquals("0.0", locaisDoPanico(idMessagePanico()).getJSONObject(0).getString("latitude"));
    }

    @Test
    public void panicOfflineIsNotSent() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        semInternet();

        main.findViewById(R.id.button_panico).performClick();
        PanicActivity panic = App.next(PanicActivity.class);
        App.runServices();

        assertEquals("Sem internet disponível no momento", toast());
        assertTrue(panic.isFinishing());
        assertNull(Portal.record("panico"));
        // No panic, so no location service was started either.
        assertNull(servico(PanicoService.class));
    }

    // ------------------------------------------------------------------ 4. safe entry

    /** From the main screen: the safe-entry button, its screen and its countdown running. */
    private EntradaSeguraActivity abreEntradaSegura(MainActivity main) {
        main.findViewById(R.id.button_es).performClick();
        EntradaSeguraActivity tela = App.next(EntradaSeguraActivity.class);
        // Builds the countdown service that the screen started and lists it as running.
        servicos();
        assertNotNull(entradaSegura);
        return tela;
    }

    private static String contador(EntradaSeguraActivity tela) {
        // The countdown text is shown on the button that also opens the password dialog.
        return ((TextView) tela.findViewById(R.id.button_countdown)).getText().toString();
    }

    /** Taps the countdown, which stops it while the password dialog is open; answers the dialog. */
    private Dialog dialogoSenha(EntradaSeguraActivity tela) {
        tela.findViewById(R.id.button_countdown).performClick();
        // Tapping asks the app to stop the countdown; servicos() destroys it, so time passing now
        // does not move the count.
        servicos();
        assertNull(entradaSegura);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        return dialogo;
    }

    @Test
    public void safeEntryFinishedInTimeWithThePassword() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        EntradaSeguraActivity tela = abreEntradaSegura(main);

        passa(10);
        // 180 s minus 10 s is 170 s, shown as minutes and seconds: "02:50".
        assertEquals("02:50", contador(tela));
        App.password(dialogoSenha(tela), "1234");
        App.until(() -> toast() != null);

        assertEquals("Entrada segura finalizada com sucesso", toast());
        assertTrue(tela.isFinishing());
        JSONObject registro = Portal.record("entradaSegura");
        assertEquals("SEGURO", registro.getString("acao"));
        // "1234" finishes as safe without duress; "9999" below finishes with coacao true, and
        // "0000" is refused.
        assertFalse(registro.getBoolean("coacao"));
        assertEquals("-23.5505", registro.getString("latitude"));
    }

    @Test
    public void wrongPasswordIsRefusedTheCountdownGoesOnAndTheDuressPasswordIsRecordedAsSuch() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        EntradaSeguraActivity tela = abreEntradaSegura(main);
        passa(20);

        App.password(dialogoSenha(tela), "0000");
        App.until(() -> toast() != null);
        assertEquals("Erro ao enviar finalizar entrada segura", toast());
        // A refused password leaves the screen open, and servicos() restarts the countdown from
        // where it stopped.
        assertFalse(tela.isFinishing());
        servicos();
        assertNotNull(entradaSegura);
        passa(1);
        // 180 - 20 - 1 = 159 s, shown as "02:39": the time stopped while the dialog was open is
        // not lost.
        assertEquals("02:39", contador(tela));
        assertNull(Portal.record("entradaSegura"));

        // The duress password still counts as a safe finish, recorded with coacao true.
        App.password(dialogoSenha(tela), "9999");
        App.until(() -> tela.isFinishing());

        assertEquals("Entrada segura finalizada com sucesso", toast());
        JSONObject registro = Portal.record("entradaSegura");
        assertEquals("SEGURO", registro.getString("acao"));
        assertTrue(registro.getBoolean("coacao"));
    }

    @Test
    public void passwordSentOfflineIsNotSentAndTheCountdownGoesOn() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        EntradaSeguraActivity tela = abreEntradaSegura(main);
        passa(10);
        Dialog dialogo = dialogoSenha(tela);
        // The network is cut while the dialog is open, so only the password send fails.
        semInternet();

        App.password(dialogo, "1234");
        App.until(() -> "Sem internet disponível no momento".equals(toast()));
        servicos();

        assertNotNull(entradaSegura);
        passa(1);
        // 180 - 10 - 1 = 169 s, "02:49": the countdown resumed after the failed send.
        assertEquals("02:49", contador(tela));
        assertNull(Portal.record("entradaSegura"));
    }

    /** The texts the countdown service sends, from now on. */
    private static List<String> tempos() {
        List<String> tempos = new ArrayList<>();
        // Only texts broadcast after this registration are collected, so earlier ticks are not in
        // the list.
        LocalBroadcastManager.getInstance(App.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tempos.add(intent.getStringExtra("tempo"));
            }
        }, new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA"));
        return tempos;
    }

    @Test
    public void naoSeguroRefusedByTheCentralCountsAWholeNewWindow() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        abreEntradaSegura(main);
        List<String> tempos = tempos();
        Portal.post("/__conta", "idConta=1001&remover=1"); // the central refuses the account's requests

        // The whole 180 s window runs out; the NAOSEGURO send is refused and the service
        // broadcasts "ERRO".
        passa(180);
        App.until(() -> tempos.contains("ERRO"));
        passa(1);

        // One second after the error the count shows "02:59" (179 s), so a whole new 180 s window
        // started.
        assertEquals("02:59", tempos.get(tempos.size() - 1));
    }

    @Test
    public void countdownStartedAgainTicksOnce() {
        // 60000 ms left, one minute, with no screen involved.
        Intent intent = new Intent(App.app(), EntradaSeguraService.class).putExtra("tempoRestante", 60000L);
        ServiceController<EntradaSeguraService> servico = Robolectric.buildService(EntradaSeguraService.class, intent)
                .create().startCommand(0, 1);
        // A second start of the same running service must not start a second timer.
        servico.startCommand(0, 2);
        List<String> tempos = tempos();

        passa(5);

        // Five seconds give exactly five texts; two timers would have sent about two texts per
        // second.
        assertEquals(Arrays.asList("00:59", "00:58", "00:57", "00:56", "00:55"), tempos);
        servico.destroy();
    }

    @Test
    public void passwordDialogClosesOnlyByItsButtonsAndCancelResumesTheCountdown() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        EntradaSeguraActivity tela = abreEntradaSegura(main);
        passa(5);

        Dialog dialogo = dialogoSenha(tela);
        // Back does not close the dialog; only its buttons do.
        dialogo.onBackPressed();
        assertTrue(dialogo.isShowing());

        dialogo.findViewById(R.id.cancelar_button_modal).performClick();
        servicos();
        assertFalse(dialogo.isShowing());
        assertNotNull(entradaSegura);
        passa(1);
        // 180 - 5 - 1 = 174 s, "02:54": Cancel restarts the countdown from where it stopped.
        assertEquals("02:54", contador(tela));
    }

    @Test
    public void safeEntryNotFinishedInTimeSendsNaoSeguroWithTheLocation() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        EntradaSeguraActivity tela = abreEntradaSegura(main);

        passa(180);
        // At 00:00 the service sends NAOSEGURO on its own, with the last fix, and the screen
        // closes.
        assertEquals("00:00", contador(tela));
        App.until(() -> tela.isFinishing());

        assertEquals("Entrada segura finalizada com sucesso", toast());
        JSONObject registro = Portal.record("entradaSegura");
        assertEquals("NAOSEGURO", registro.getString("acao"));
        assertEquals("-23.5505", registro.getString("latitude"));
        assertEquals("-46.6333", registro.getString("longitude"));
        // The central also records an event on the first account for the missed window.
        JSONObject evento = Portal.state().getJSONArray("contas").getJSONObject(0).getJSONArray("eventos").getJSONObject(0);
        assertEquals("Entrada segura não finalizada no tempo", evento.getString("descricaoEvento"));
    }

    @Test
    public void safeEntryRunningOutOfflineClosesWithTheError() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        EntradaSeguraActivity tela = abreEntradaSegura(main);
        // With no network the automatic NAOSEGURO fails; the screen still closes, showing the
        // error.
        semInternet();

        passa(180);
        App.until(() -> tela.isFinishing());

        assertEquals("Erro ao enviar finalizar entrada segura", toast());
        assertNull(Portal.record("entradaSegura"));
    }

    @Test
    public void stickyRestartOfTheCountdownWithoutIntentStopsIt() {
        // Built without an intent, as when the system restarts a sticky service.
        ServiceController<EntradaSeguraService> reiniciado = Robolectric.buildService(EntradaSeguraService.class).create();

        // Called directly to pass a null intent with START_FLAG_RETRY; the service answers
        // START_NOT_STICKY and stops itself instead of counting from nothing.
        int modo = reiniciado.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);

        assertEquals(Service.START_NOT_STICKY, modo);
        assertTrue(shadowOf(reiniciado.get()).isStoppedBySelf());
        reiniciado.destroy();
    }

    // ------------------------------------------------------------------ 5. EntradaSeguraReceiver

    private static void pedeLocalizacaoDoPanico(String idMessagePanico) {
        // An explicit broadcast to the receiver, carrying the company id and the panic that needs
        // a location.
        Intent pedido = new Intent(App.app(), EntradaSeguraReceiver.class);
        pedido.putExtra("idEmpresa", "1");
        pedido.putExtra("idMessagePanico", idMessagePanico);
        App.app().sendBroadcast(pedido);
    }

    @Test
    public void receiverSendsOneLocationUpdateForThatPanic() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        String id = enviaPanico(main);
        localizacao(-23.5700, -46.6400);

        pedeLocalizacaoDoPanico(id);
        // One request adds exactly one location, the second entry.
        App.until(() -> locais(id) == 2);
        localizacao(-23.5800, -46.6500);
        // A later fix and another run of the services add nothing, so the receiver sends one
        // update per request.
        App.runServices();

        assertEquals(2, locais(id));
        JSONObject registro = Portal.record("localizacaoPanico");
        assertEquals(id, registro.getString("idMessagePanico"));
        // The double -23.5700 is written as "-23.57", with no trailing zeros.
        assertEquals("-23.57", registro.getString("latitude"));
        assertEquals("-46.64", registro.getString("longitude"));
    }

    @Test
    public void receiverWithoutPermissionSendsTheUpdateWithoutLocation() throws Exception {
        MainActivity main = login();
        permiteLocalizacao();
        localizacao(-23.5505, -46.6333);
        String id = enviaPanico(main);
        // Denied after the panic was sent, so only the receiver's update goes without location.
        shadowOf(App.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        localizacao(-23.5700, -46.6400);

        pedeLocalizacaoDoPanico(id);
        App.until(() -> locais(id) == 2);

        assertEquals("O app não tem permissão para acessar a localização do dispositivo", toast());
        assertEquals("0.0", Portal.record("localizacaoPanico").getString("latitude"));
    }

    private static int locais(String id) {
        // Turns the checked exception into an AssertionError, so callers such as the App.until
        // conditions need not handle it, and a missing panic fails the test.
        try {
            return locaisDoPanico(id).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
