/*
 * Robolectric tests of the main screen after login: each logs in a test phone through entrar, then
 * acts on views, dialogs, alarms and pushes while the Portal helper plays the server, whose
 * account data the tests change through its "/__" posts. Clicks start requests that only finish
 * when App.runServices() runs, so each test clicks, runs services, then asserts; voltar replays
 * the leave-and-return lifecycle so data fetched in the background reaches the screen. The helpers
 * at the bottom read the banner text, the lock on the arm buttons, the next started screen and the
 * portal's partition states.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import me.pushy.sdk.services.PushyJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String CARLOS = "11987654321"; // accounts 1001 (intelbras, 3 partitions), 1002, 1003
    private static final String ANA = "11912345678";    // account 1002 only (jfl, single partition "-1")
    private static final String SEM_CONTRATO = "A conta ativa no momento não possui contrato vinculado ao Vendra";

    /**
     * Service classes already created in this test; rodaServicos uses it so a second start intent
     * of the same class does not build a second instance.
     */
    private final Set<Class<?>> servicosCriados = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    // ------------------------------------------------------------------ 1. banner

    @Test
    public void bannerShowsStoredStateAndRefreshFollowsThePortal() throws Exception {
        MainActivity main = entrar(CARLOS);
        assertEquals("Casa\nDesarmado", faixa(main));

        teclado("1001", "1", "1"); // armed at the panel's keypad
        main.findViewById(R.id.desarmado_layout_refresh).performClick();
        // The progress dialog stays up while the refresh request is pending and closes once its
        // answer is shown.
        assertTrue(main.progressDialog.isShowing());
        App.runServices();

        assertEquals("Casa\nArmado", faixa(main));
        assertFalse(main.progressDialog.isShowing());
    }

    // ------------------------------------------------------------------ 2. partitions

    @Test
    public void partitionPickerChangesCurrentPartitionAndItsState() throws Exception {
        MainActivity main = entrar(CARLOS);
        teclado("1001", "2", "2"); // Garagem disarmed at the keypad; the app still holds it armed
        main.findViewById(R.id.desarmado_layout_button).performClick();
        ListView lista = main.modalParticoes.findViewById(R.id.list_particoes_modal);
        assertEquals(3, lista.getAdapter().getCount());
        // Row 1 is the second partition; the banner first shows the state stored on the phone, and
        // only after the services run does it show the portal's state.
        clicaItem(lista, 1);

        assertEquals("Garagem\nArmado", faixa(main));
        // The chosen partition's number is kept as the current partition.
        assertEquals("2", App.dataFile().getString("noParticaoAtual", ""));
        assertFalse(main.modalParticoes.isShowing());
        App.runServices();
        assertEquals("Garagem\nDesarmado", faixa(main));
    }

    @Test
    public void singlePartitionHidesPickerAndCommandsItWithoutAllPartitions() throws Exception {
        MainActivity main = entrar(ANA);
        assertEquals("Comércio Silva Ltda", main.getTitle().toString());
        assertEquals("Armado", faixa(main));
        assertEquals(View.GONE, main.findViewById(R.id.armado_layout_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.armado_layout_refresh).getVisibility());

        main.findViewById(R.id.armar_action).performClick(); // the armed banner offers disarming
        AlertDialog modal = main.modalArmarDesarmar;
        assertEquals(View.GONE, modal.findViewById(R.id.checkbox_modal_senha).getVisibility());
        App.password(modal, "1234"); // the login set the phone's password on its accounts
        App.runServices();

        assertEquals("Central acatou o comando", ShadowToast.getTextOfLatestToast());
        // The single partition is commanded with "-1" as its number, and command "2" disarms it.
        assertEquals("0", particao("1002", "-1"));
        JSONObject registro = Portal.lastRecord();
        assertEquals("2", registro.getString("comando"));
        assertEquals("-1", registro.getString("parametro"));
    }

    // ------------------------------------------------------------------ 3. arm and disarm

    @Test
    public void armingLocksTheButtonsUntilTheStateArrives() throws Exception {
        MainActivity main = entrar(CARLOS);
        main.findViewById(R.id.desarmar_action).performClick(); // the disarmed banner offers arming
        AlertDialog modal = main.modalArmarDesarmar;
        CheckBox todas = modal.findViewById(R.id.checkbox_modal_senha);
        assertEquals(View.VISIBLE, todas.getVisibility());
        // With several partitions the checkbox offers arming every partition; the single-partition
        // account hides it.
        assertEquals("Armar todas as partições?", todas.getText().toString());
        App.password(modal, "1234");

        assertTrue(main.progressDialog.isShowing());
        // The wait dialog cannot be cancelled, so the user cannot leave while the command is in
        // flight.
        assertFalse(shadowOf(main.progressDialog).isCancelable());
        App.runServices();
        assertEquals("Central acatou o comando", ShadowToast.getTextOfLatestToast());
        assertFalse(main.progressDialog.isShowing());
        assertEquals("1", particao("1001", "1"));
        // Without the checkbox only the current partition, 1, is armed; partition 3 stays
        // disarmed.
        assertEquals("0", particao("1001", "3")); // only the current partition
        // After an accepted command the arm buttons lock and the banner keeps the old state until
        // a fresh state is fetched.
        assertTrue(travados(main));
        assertEquals("Casa\nDesarmado", faixa(main));

        // Twenty seconds of main-looper time release the lock without any answer from the portal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the code's own release
        assertFalse(travados(main));
        main.findViewById(R.id.desarmado_layout_refresh).performClick();
        App.runServices();
        assertEquals("Casa\nArmado", faixa(main));
    }

    @Test
    public void disarmingAllPartitionsArrivesThroughTheVersionCheck() throws Exception {
        teclado("1001", "6", "1"); // everything armed at the keypad before the login
        MainActivity main = entrar(CARLOS);
        assertEquals("Casa\nArmado", faixa(main));
        main.findViewById(R.id.armar_action).performClick();
        AlertDialog modal = main.modalArmarDesarmar;
        CheckBox todas = modal.findViewById(R.id.checkbox_modal_senha);
        assertEquals("Desarmar todas as partições?", todas.getText().toString());
        todas.setChecked(true);
        App.password(modal, "1234");
        App.runServices();

        // Command "7" disarms all partitions, as teclado's mapping also shows.
        assertEquals("7", Portal.lastRecord().getString("comando"));
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(particao("1001", "1"), particao("1001", "2"), particao("1001", "3")));
        assertTrue(travados(main));
        // The disarmed state reaches the banner only when the screen comes back and refetches,
        // which also lifts the lock.
        voltar(main);
        assertEquals("Casa\nDesarmado", faixa(main));
        assertFalse(travados(main));
    }

    @Test
    public void emptyOrShortPasswordIsRefusedInTheDialog() throws Exception {
        MainActivity main = entrar(CARLOS);
        main.findViewById(R.id.desarmar_action).performClick();
        AlertDialog modal = main.modalArmarDesarmar;
        EditText senha = modal.findViewById(R.id.senha_modal);

        // An empty password and a two-digit one get different field errors, and the dialog stays
        // open for both.
        App.password(modal, "");
        assertEquals("Este campo é obrigatório", senha.getError().toString());
        App.password(modal, "12");
        assertEquals("A senha deve conter 4 dígitos", senha.getError().toString());
        App.runServices();

        assertTrue(modal.isShowing());
        // The latest portal record is still the one the login wrote, so neither bad password sent
        // a command.
        assertEquals("trocarSenha", Portal.lastRecord().getString("tipo")); // the login's, no command
        assertEquals("0", particao("1001", "1"));
    }

    @Test
    public void wrongPasswordIsRefusedAndDuressPasswordCommandsSilently() throws Exception {
        MainActivity main = entrar(CARLOS);
        main.findViewById(R.id.desarmar_action).performClick();
        // A wrong password is refused with a toast, leaves the buttons unlocked and the partition
        // unchanged.
        App.password(main.modalArmarDesarmar, "0000");
        App.runServices();
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertFalse(travados(main));
        assertEquals("0", particao("1001", "1"));

        main.findViewById(R.id.desarmar_action).performClick();
        // The duress password is accepted with a different toast and the command is still carried
        // out, but the portal's record carries the coacao flag.
        App.password(main.modalArmarDesarmar, "9999");
        App.runServices();
        assertEquals("Comando enviado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("1", particao("1001", "1"));
        assertTrue(Portal.lastRecord().getBoolean("coacao"));
    }

    @Test
    public void armingWithoutCurrentPartitionOnlyWarns() throws Exception {
        MainActivity main = entrar(CARLOS);
        main.button_automacao.performClick();
        AutomacaoActivity automacao = abrir(AutomacaoActivity.class);
        ListView pgms = automacao.findViewById(R.id.list_view_list_item);
        // Three wrong PGM passwords are needed to clear the account and with it the current
        // partition.
        for (int i = 0; i < 3; i++) { // the third wrong PGM password clears the account (DrawerActivity.Logout)
            pgms.getAdapter().getView(0, null, pgms).findViewById(R.id.btnLigarPgm_card_view_row_automacao).performClick();
            App.password(ShadowDialog.getLatestDialog(), "0000");
            App.runServices();
        }
        automacao.findViewById(R.id.desarmar_action).performClick(); // the banner is still there
        App.password(automacao.modalArmarDesarmar, "1234");
        App.runServices();

        // With no current partition the command is not sent and the user is told so.
        assertEquals("Não foi possível recuperar a partição atual", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no "Enviando comando" dialog left that cannot be closed
    }

    // ------------------------------------------------------------------ 4. feature buttons

    @Test
    public void accountWithContractOpensEveryContractScreen() throws Exception {
        MainActivity main = entrar(CARLOS);
        // The account with a contract has every feature button enabled and visible.
        for (int id : new int[] {R.id.button_panico, R.id.button_camera, R.id.button_os, R.id.button_historico,
                R.id.button_boleto, R.id.button_sac, R.id.button_comercial, R.id.button_automacao,
                R.id.button_emergencia_medica, R.id.button_emergencia_veicular, R.id.button_es, R.id.button_ea,
                R.id.button_usuario, R.id.button_zona, R.id.button_foto}) {
            assertTrue(main.findViewById(id).isEnabled());
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        main.button_os.performClick();
        assertEquals(SomaOsActivity.class.getName(), proximaTela());
        main.button_sac.performClick();
        assertEquals(SacActivity.class.getName(), proximaTela());
        // The plan entry is found in the drawer by its text, since the test reads it through the
        // drawer's views.
        porTexto(main.findViewById(R.id.drawer_layout), "Plano").performClick();
        assertEquals(PlanoActivity.class.getName(), proximaTela());
        main.button_comercial.performClick();
        assertEquals(ComercialActivity.class.getName(), proximaTela());
        main.button_boleto.performClick();
        assertEquals(BoletoActivity.class.getName(), proximaTela());
    }

    @Test
    public void accountWithoutMakawHidesContractButtonsAndFollowsItsFlags() throws Exception {
        MainActivity main = entrar(ANA);
        // Contract screens' buttons are hidden for the account without a contract, and the feature
        // flags that are off disable and half-fade their buttons.
        for (View b : new View[] {main.button_boleto, main.button_sac, main.button_comercial}) {
            assertEquals(View.INVISIBLE, b.getVisibility());
        }
        for (View b : new View[] {main.button_automacao, main.button_emergencia_veicular, main.button_ea, main.button_foto}) {
            assertFalse(b.isEnabled());
            assertEquals(0.5f, b.getAlpha(), 0f);
        }
        assertTrue(main.button_panico.isEnabled());
        // This account's notification switch starts unchecked.
        assertFalse(((CheckBox) main.checkbox_notificacao).isChecked());

        main.button_os.performClick();
        assertEquals(SomaOsActivity.class.getName(), proximaTela());
        porTexto(main.findViewById(R.id.drawer_layout), "Plano").performClick();
        // The service order screen still opens, but the plan entry only shows the no-contract
        // toast.
        assertEquals(SEM_CONTRATO, ShadowToast.getTextOfLatestToast());
        assertNull(proximaTela());
    }

    @Test
    public void endedContractRefusesTheContractScreensWithToast() throws Exception {
        MainActivity main = entrar(CARLOS);
        // The contract ends on the portal; the account-info alarm fetches it and returning to the
        // screen applies it.
        Portal.post("/__conta", "idConta=1001&temContrato=0");
        disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        voltar(main);

        View plano = porTexto(main.findViewById(R.id.drawer_layout), "Plano");
        for (View b : new View[] {main.button_os, main.button_sac, plano, main.button_comercial, main.button_boleto}) {
            // The toast is cleared before each button so the assert reads this click's toast, not
            // the previous one's.
            ShadowToast.reset();
            assertTrue(b.isEnabled());
            b.performClick();
            assertEquals(SEM_CONTRATO, ShadowToast.getTextOfLatestToast());
            assertNull(proximaTela());
        }
    }

    // ------------------------------------------------------------------ 5. notification switch

    @Test
    public void notificationSwitchOffIsKept() throws Exception {
        MainActivity main = entrar(CARLOS);
        CheckBox caixa = (CheckBox) main.checkbox_notificacao;
        assertTrue(caixa.isChecked());
        caixa.performClick();
        App.runServices();

        // Switching notifications off is saved on the portal as pushAtiva 0, with no toast, and
        // stays off after the screen returns.
        assertEquals(0, Portal.account("1001").getInt("pushAtiva"));
        assertNull(ShadowToast.getTextOfLatestToast());
        voltar(main);
        assertFalse(caixa.isChecked());
    }

    @Test
    public void refusedNotificationSwitchGoesBackFromSituacao() throws Exception {
        MainActivity main = entrar(CARLOS);
        Portal.post("/__reset", ""); // the portal no longer knows this phone's token
        CheckBox caixa = (CheckBox) main.checkbox_notificacao;
        caixa.performClick();
        // The checkbox flips at once, before the request; after the portal refuses, it is put back
        // to checked with a toast.
        assertFalse(caixa.isChecked());
        App.runServices();

        assertTrue(caixa.isChecked());
        assertEquals("Não foi possível alterar a configuração de notificação. Favor tentar novamente.",
                ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ 6. entrada assistida

    @Test
    public void assistedEntryIsRequested() throws Exception {
        MainActivity main = entrar(CARLOS);
        main.button_ea.performClick();
        assertTrue(main.progressDialog.isShowing());
        App.runServices();

        assertFalse(main.progressDialog.isShowing());
        assertEquals("Entrada assistida solicitada com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("entradaAssistida", Portal.lastRecord().getString("tipo"));
        // The request also adds an event to the portal's account, read here as its first event.
        assertEquals("Entrada assistida solicitada pelo aplicativo",
                Portal.account("1001").getJSONArray("eventos").getJSONObject(0).getString("descricaoEvento"));
    }

    // ------------------------------------------------------------------ 7. version check

    @Test
    public void newerVersionBlocksTheAppWithTheUpdateDialog() throws Exception {
        MainActivity main = entrar(CARLOS);
        assertNull(main.modalAtualizacao);
        // The portal now reports a newer version, which the app checks when the screen returns.
        Portal.post("/__versao", "ultimaVersao=2.0");
        voltar(main);

        AlertDialog modal = main.modalAtualizacao;
        assertTrue(modal.isShowing());
        assertEquals("Uma nova versão do app está disponível!",
                ((TextView) modal.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Back does not close the update dialog; only its OK button leaves, opening the store
        // page.
        modal.onBackPressed();
        assertTrue(modal.isShowing());
        clicaOk(modal);
        Intent loja = shadowOf(App.app()).getNextStartedActivity();
        assertEquals("market://details?id=br.com.tallevel.brazilsecurity.portal", loja.getDataString());
        voltar(main); // back from the store without updating
        // Returning from the store without updating shows the dialog again.
        assertTrue(main.modalAtualizacao.isShowing());
    }

    // ------------------------------------------------------------------ 8. drawer

    @Test
    public void switchingAccountShowsTheOtherAccountAndIsKept() throws Exception {
        MainActivity main = entrar(CARLOS);
        // Drawer row 0 opens the account picker, whose list marks the active account as checked.
        clicaItem(main.findViewById(R.id.left_drawer), 0);
        TrocarContaActivity trocar = abrir(TrocarContaActivity.class);
        ListView contas = trocar.findViewById(R.id.list_contas);
        assertEquals(3, contas.getAdapter().getCount());
        assertEquals(0, contas.getCheckedItemPosition());
        clicaItem(contas, 1);

        // Choosing row 1 restarts the main screen on the second account, and the picker is no
        // longer among App.screens.
        main = abrir(MainActivity.class);
        assertFalse(App.screens.containsKey(trocar));
        assertEquals("Comércio Silva Ltda", main.getTitle().toString());
        assertEquals("Armado", faixa(main));
        assertEquals(View.INVISIBLE, main.button_boleto.getVisibility());
        // The account-info alarm confirms the choice is stored: idConta 1002 at index 1.
        disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        assertEquals("1002", App.dataFile().getString("idConta", ""));
        assertEquals(1, App.dataFile().getInt("indexContaAtiva", 0));
    }

    @Test
    public void passwordChangeAsksTheCurrentPasswordFirst() throws Exception {
        MainActivity main = entrar(CARLOS);
        clicaItem(main.findViewById(R.id.left_drawer), 1);
        // Drawer row 1 asks for the current password before the new-password screen opens.
        ValidarSenhaActivity validar = abrir(ValidarSenhaActivity.class);
        App.type(validar, R.id.senha_atual, "1234");
        validar.findViewById(R.id.enviar_button).performClick();
        App.runServices();

        TrocarSenhaActivity trocar = abrir(TrocarSenhaActivity.class);
        // The new-password screen is opened with tipoSenha 0.
        assertEquals(0, trocar.getIntent().getIntExtra("tipoSenha", -1));
        App.type(trocar, R.id.nova_senha, "5678");
        trocar.findViewById(R.id.enviar_button).performClick();
        App.runServices();
        assertEquals("Senha alterada com sucesso", ShadowToast.getTextOfLatestToast());
        abrir(MainActivity.class);
        assertEquals("5678", Portal.account("1001").getString("senha"));
    }

    @Test
    public void thirdWrongCurrentPasswordLogsOut() throws Exception {
        MainActivity main = entrar(CARLOS);
        clicaItem(main.findViewById(R.id.left_drawer), 1);
        ValidarSenhaActivity validar = abrir(ValidarSenhaActivity.class);
        // The first two wrong passwords only toast and open nothing; the third ends the session.
        for (int i = 1; i <= 3; i++) {
            ShadowToast.reset();
            App.type(validar, R.id.senha_atual, "0000");
            validar.findViewById(R.id.enviar_button).performClick();
            App.runServices();
            if (i < 3) {
                assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
                assertNull(proximaTela());
            }
        }
        // The third failure opens the phone screen with Logado reset to 0 and the token removed.
        abrir(TokenActivity.class);
        assertEquals(0, App.dataFile().getInt("Logado", 0));
        assertFalse(App.dataFile().contains("token"));
    }

    // ------------------------------------------------------------------ 9. background refresh

    @Test
    public void repeatingAlarmsRefreshStateAndAccountsInTheBackground() throws Exception {
        MainActivity main = entrar(CARLOS);
        // Three repeating alarms: 30 s with action VERIFY_BACKGROUND, 300 s with no action, 600 s
        // for account info.
        assertEquals(30000L, alarme("VERIFY_BACKGROUND").getIntervalMs());
        assertEquals(300000L, alarme(null).getIntervalMs());
        assertEquals(600000L, alarme("VERIFY_BACKGROUND_INFO_CONTA").getIntervalMs());

        teclado("1001", "1", "1");
        // The action-less alarm refreshes the banner directly and stores ArmadoDesarmado 1 for the
        // armed partition.
        disparaAlarme(null);
        assertEquals("Casa\nArmado", faixa(main));
        assertEquals(1, App.dataFile().getInt("ArmadoDesarmado", -1));

        teclado("1001", "2", "1");
        Portal.post("/__conta", "idConta=1001&temPanico=0");
        // The account-info alarm stores both the new state and the panic flag; the screen shows
        // them once it returns.
        disparaAlarme("VERIFY_BACKGROUND_INFO_CONTA");
        assertEquals(0, App.dataFile().getInt("ArmadoDesarmado", -1));
        assertEquals(0, App.dataFile().getInt("temPanico", -1));
        voltar(main);
        assertEquals("Casa\nDesarmado", faixa(main));
        assertFalse(main.button_panico.isEnabled());

        JobScheduler jobs = App.app().getSystemService(JobScheduler.class);
        // All jobs are cancelled first, so the single pending job afterwards must be the one this
        // alarm scheduled.
        jobs.cancelAll();
        disparaAlarme("VERIFY_BACKGROUND"); // Pushy.listen: the push listener's job is scheduled
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(PushyJobService.class.getName(), job.getService().getClassName());
        assertEquals("start", job.getExtras().getString("command"));
    }

    @Test
    public void backgroundRefreshFollowsThePortalsArmDisarmRelease() throws Exception {
        MainActivity main = entrar(CARLOS);
        assertFalse(travados(main));

        // The action-less alarm also carries the portal's arm/disarm release: "0" locks the
        // buttons and stores armadoDesarmadoLiberado false, "1" unlocks them.
        liberacao("1001", "0"); // the portal withdraws the release
        disparaAlarme(null);
        assertTrue(travados(main));
        assertFalse(App.dataFile().getBoolean("armadoDesarmadoLiberado", true));

        liberacao("1001", "1");
        disparaAlarme(null);
        assertFalse(travados(main));
    }

    // ------------------------------------------------------------------ 10. pushes

    @Test
    public void messagePushShowsCentralInformaAndAppliesPartitionData() throws Exception {
        MainActivity main = entrar(CARLOS);
        teclado("1001", "1", "1");
        // The message push opens a dialog and also applies the partition data it carries, so the
        // banner turns armed without a refresh.
        App.push("idConta=1001&tipo=MENSAGEM&mensagem=Manutenção programada amanhã");

        AlertDialog modal = main.modalMensagem;
        assertTrue(modal.isShowing());
        assertEquals("Central Informa", ((TextView) modal.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Manutenção programada amanhã", ((TextView) modal.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Casa\nArmado", faixa(main));
        assertEquals("1", new JSONArray(App.dataFile().getString("ParticoesContaAtual", "")).getJSONObject(0).getString("armadoDesarmado"));
        // Confirming the message clears the stored message flag and the pushed partition data.
        clicaOk(modal);
        assertEquals(0, App.dataFile().getInt("mensagem", -1));
        assertFalse(App.dataFile().contains("push_dadosParticao"));
    }

    @Test
    public void alarmClearAndInspectorPushesRouteToTheirScreens() throws Exception {
        entrar(CARLOS);
        // A violation push opens the alarm acceptance screen alone and starts a service whose
        // action ends in SEND_HTTP_ARMADO_DESARMADO.
        App.push("idConta=1001&tipo=VIOLACAO");
        assertEquals(AceiteAlarmeActivity.class.getName(), proximaTela());
        assertNull(proximaTela());
        assertTrue(iniciouConsulta("SEND_HTTP_ARMADO_DESARMADO"));

        // An inspector reply routes by its type: AMBIENTEOK to the inspection screen,
        // AMBIENTEVIOLADO to the main screen; CLEAR also opens the main screen.
        App.push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        assertEquals(InspecaoActivity.class.getName(), proximaTela());
        App.push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEVIOLADO");
        assertEquals(MainActivity.class.getName(), proximaTela());
        App.push("idConta=1001&tipo=CLEAR");
        assertEquals(MainActivity.class.getName(), proximaTela());
        assertNull(proximaTela());
    }

    // ------------------------------------------------------------------ the phone's part

    /** Logs in; then the phone destroys the finished screens and runs the background services the app started. */
    private MainActivity entrar(String telefone) throws Exception {
        // The toast is cleared so tests see only toasts raised after login.
        MainActivity main = App.enter(telefone);
        rodaServicos();
        ShadowToast.reset();
        return main;
    }

    /** Opens the screen the app started and runs its first requests. */
    private static <T extends Activity> T abrir(Class<T> cls) {
        T activity = App.open(cls);
        App.endFinished();
        App.runServices();
        return activity;
    }

    /** The user leaves the screen and comes back to it. */
    private static void voltar(Activity a) {
        // Pause, stop, restart, start and resume run in the order Android uses, so whatever the
        // screen does on start or resume runs again; the services then answer the requests it
        // started.
        Instrumentation i = new Instrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnRestart(a);
        i.callActivityOnStart(a);
        i.callActivityOnResume(a);
        App.runServices();
    }

    /** Android keeps one instance of each started service: ArmadoDesarmadoService and InformacoesContaService. */
    private void rodaServicos() {
        // Pending services run first, then each start intent of the two listed classes builds its
        // service once, as servicosCriados.add returns false for a class already built.
        App.runServices();
        for (Intent intent : App.services) {
            for (Class<? extends Service> cls : Arrays.asList(ArmadoDesarmadoService.class, InformacoesContaService.class)) {
                if (cls.getName().equals(intent.getComponent().getClassName()) && servicosCriados.add(cls)) {
                    Robolectric.buildService(cls, intent).create().startCommand(0, 0);
                }
            }
        }
    }

    /**
     * Alarms are matched by their saved intent's action, with Objects.equals so null finds the
     * alarm that has no action; for example alarme(null) returns the 300000 ms one. Throws when no
     * alarm matches.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarme(String acao) {
        AlarmManager manager = (AlarmManager) App.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(manager).getScheduledAlarms()) {
            if (Objects.equals(acao, shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        throw new AssertionError("no alarm " + acao);
    }

    /** The alarm's time comes: AlarmManager broadcasts its intent to AlarmReceiver. */
    private static void disparaAlarme(String acao) throws Exception {
        // Sending the alarm's PendingIntent delivers what the alarm would, and the services
        // started by it are run.
        alarme(acao).operation.send();
        App.runServices();
    }

    /** Armed (1, 6) or disarmed (2, 7) at the panel's keypad, as the portal then knows it. */
    private static void teclado(String idConta, String comando, String particao) throws Exception {
        // Commands 6 and 7 touch every partition; 1 and 2 touch only the one numbered particao.
        // Commands 1 and 6 store "1", the rest "0"; for example teclado("1001", "6", "1") sets all
        // three partitions to "1". The whole array is posted back to the portal.
        JSONObject conta = Portal.account(idConta);
        JSONArray particoes = conta.getJSONArray("particoes");
        for (int i = 0; i < particoes.length(); i++) {
            JSONObject p = particoes.getJSONObject(i);
            if (comando.equals("6") || comando.equals("7") || p.getString("noParticao").equals(particao)) {
                p.put("armadoDesarmado", comando.equals("1") || comando.equals("6") ? "1" : "0");
            }
        }
        Portal.post("/__conta", "idConta=" + idConta + "&particoes=" + particoes);
    }

    /** The portal releases ("1") or withholds ("0") arm/disarm on every partition of the account. */
    private static void liberacao(String idConta, String libera) throws Exception {
        // Every partition gets the same liberaArmeDesarme value, then the array is posted back.
        JSONArray particoes = Portal.account(idConta).getJSONArray("particoes");
        for (int i = 0; i < particoes.length(); i++) {
            particoes.getJSONObject(i).put("liberaArmeDesarme", libera);
        }
        Portal.post("/__conta", "idConta=" + idConta + "&particoes=" + particoes);
    }

    // ------------------------------------------------------------------ reading the screen and the portal

    private static String faixa(MainActivity main) {
        // Reads whichever banner is visible: the partition name and state on two lines, or only
        // the state for a single partition.
        int id = main.findViewById(R.id.armado_layout).getVisibility() == View.VISIBLE ? R.id.armado_layout_text : R.id.desarmado_layout_text;
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean travados(MainActivity main) {
        // The button with id desarmar_action is the one that arms, as the disarmed banner offers
        // arming; locked means both disabled and the arming one faded to half alpha.
        View armar = main.findViewById(R.id.desarmar_action);
        View desarmar = main.findViewById(R.id.armar_action);
        return !armar.isEnabled() && !desarmar.isEnabled() && armar.getAlpha() == 0.5f;
    }

    private static void clicaOk(AlertDialog modal) {
        // Idling the main looper runs the work the click posted before the test reads the result.
        modal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clicaItem(ListView lista, int posicao) {
        // The row view comes from the adapter, and its position doubles as its id.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String proximaTela() {
        // Each call consumes one started screen, so a second call tells whether another one was
        // started; null means none.
        Intent intent = shadowOf(App.app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean iniciouConsulta(String acao) {
        // Peeks without consuming, and matches on the end of the action.
        Intent intent = shadowOf(App.app()).peekNextStartedService();
        return intent != null && intent.getAction().endsWith(acao);
    }

    private static View porTexto(View view, String texto) {
        // Returns the first view whose text is exactly texto, or null when none is found.
        for (View v : App.views(view)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Reads the portal's armadoDesarmado for partition number no; throws when the account has no
     * such partition.
     */
    private static String particao(String idConta, String no) throws Exception {
        JSONArray particoes = Portal.account(idConta).getJSONArray("particoes");
        for (int i = 0; i < particoes.length(); i++) {
            if (particoes.getJSONObject(i).getString("noParticao").equals(no)) {
                return particoes.getJSONObject(i).getString("armadoDesarmado");
            }
        }
        throw new AssertionError("no partition " + no);
    }
}
