/*
 * Drives the app through alarm pushes end to end under Robolectric: each test logs in with
 * App.enter, has the central raise an event through the push helper, then opens the alarm screens
 * with App.open, clicks their buttons and checks the phone's data file, notifications, toasts,
 * started intents and the central's records read through Portal. The helpers share the field
 * ultimo, which push and aceito set so that alarme(ultimo) can later find the central's alarm for
 * the event under test. The tests call App.runServices after each click that talks to the central
 * and before asserting on its result.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: alarm pushes (PushReceiver) and their treatment in the alarm screens, against the stand-in central. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    /**
     * Phone number the tests log in with; the central's aceitoPor field is compared against it to
     * prove that this phone took the alarm.
     */
    private static final String CARLOS = "11987654321";
    /** The last push the central sent. */
    private JSONObject ultimo;

    /**
     * JUnit runs this before every test method, so App.reset is called ahead of each test and no
     * test counts on what an earlier one left behind.
     */
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    // ------------------------------------------------------------------ 1. PushReceiver

    @Test
    public void alarmPushWithTheAppOpenIsStoredAndOpensTheAlarmScreen() throws Exception {
        // The app stays open here, so the push must be kept in the data file and must not raise a
        // notification; the accept screen then reads its name and account details from what the
        // push stored.
        App.enter(CARLOS);
        JSONObject push = push("idConta=1001&tipo=NARM&noParticao=1");

        // The push sets alarme to 1 and alarmeAceito to 0; the defaults passed to getInt are the
        // opposite values, so a missing key fails the assert instead of passing by chance.
        assertEquals(1, App.dataFile().getInt("alarme", 0));
        assertEquals(0, App.dataFile().getInt("alarmeAceito", 1));
        assertEquals("NARM", App.dataFile().getString("tipoAlarme", ""));
        // The central's message id and token travel in the push and are kept as push_idMsg and
        // push_token; alarme() later uses the same idsMsgMobileApp to look up the alarm at the
        // central.
        assertEquals(push.getString("idsMsgMobileApp"), App.dataFile().getString("push_idMsg", ""));
        assertEquals(push.getString("token"), App.dataFile().getString("push_token", ""));
        assertTrue(shadowOf(notificacoes()).getAllNotifications().isEmpty());
        AceiteAlarmeActivity aceite = App.open(AceiteAlarmeActivity.class);
        assertEquals("Alarme não ativado", texto(aceite, R.id.nome_alarme));
        assertEquals("Conta: Residência Silva\nPartição: 1 Casa", texto(aceite, R.id.detalhes_alarme));
    }

    @Test
    public void alarmPushWithTheAppClosedRingsANotificationWhoseTapOpensTheAlarmScreen() throws Exception {
        App.enter(CARLOS);
        // With the app closed, the same kind of push must come out as a notification with id 1
        // instead of opening a screen.
        App.closeApp();
        push("idConta=1001&tipo=VIOLACAO&noZona=2");

        Notification n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("ALARME", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Residência Silva: Disparo de alarme", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_ALARME, n.getChannelId());
        // The channel's sound is the app's raw alarm resource, addressed by package name and
        // resource id.
        assertEquals("android.resource://br.com.tallevel.brazilsecurity.portal/" + R.raw.alarme,
                notificacoes().getNotificationChannel(n.getChannelId()).getSound().toString());
        // FLAG_INSISTENT makes the sound repeat until the user acts; the message notification
        // below is checked to have it cleared.
        assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
        // Nothing may start before the tap; only sending contentIntent opens the accept screen,
        // which then shows the violation's name.
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        n.contentIntent.send();
        assertEquals("Violação", texto(App.open(AceiteAlarmeActivity.class), R.id.nome_alarme));
    }

    @Test
    public void inspectorAndMessagePushesWithTheAppClosedAreStoredAndNotified() throws Exception {
        App.enter(CARLOS);
        push("idConta=1001&tipo=VIOLACAO");
        // The first violation's accept screen is opened before closing the app, so the later
        // pushes arrive while that alarm is still pending on the phone.
        App.open(AceiteAlarmeActivity.class);
        App.closeApp();

        push("idConta=1001&tipo=MENSAGEM&mensagem=Residência Silva: manutenção agendada");
        assertEquals(1, App.dataFile().getInt("mensagem", 0));
        // Message and inspector notifications both reuse id 1, so each getNotification(1) reads
        // the newest one, which has replaced the one before.
        Notification n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("MENSAGEM", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_MENSAGEM, n.getChannelId());
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);

        push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        assertEquals(1, App.dataFile().getInt("inspetor", 0));
        assertEquals("AMBIENTEOK", App.dataFile().getString("tipoResposta", ""));
        n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("INSPEÇÃO", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Inspetor informou situação da inspeção", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the inspector notification leads to the inspection screen, whose status text
        // comes from the stored tipoResposta AMBIENTEOK.
        n.contentIntent.send();
        InspecaoActivity inspecao = App.open(InspecaoActivity.class);
        assertEquals("Inspetor informou ambiente OK", texto(inspecao, R.id.status_inspecao));
    }

    @Test
    public void pushesLackingTheirTypeOpenNothingAndAnUnknownInspectorAnswerIsStillNotified() throws Exception {
        App.enter(CARLOS);
        push("idConta=1001&tipo=VIOLACAO");
        AceiteAlarmeActivity aceite = App.open(AceiteAlarmeActivity.class);

        // Both pushes are sent with a second argument naming their type field; the asserts require
        // that neither starts an activity nor finishes the open accept screen, while the inspector
        // flag is still stored as 1.
        App.push("idConta=1001&tipo=INSPETOR", "tipoResposta");
        App.push("idConta=1001&tipo=MENSAGEM&mensagem=Teste", "tipoNotificacao");
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        assertFalse(aceite.isFinishing());
        assertEquals(1, App.dataFile().getInt("inspetor", 0));

        App.closeApp();
        // AGUARDANDO is not an answer the inspection screen reports, yet it is still notified
        // under the INSPEÇÃO title, and its tap leads to the main screen instead of the inspection
        // screen.
        push("idConta=1001&tipo=INSPETOR&tipoResposta=AGUARDANDO");
        Notification n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("INSPEÇÃO", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        assertNotNull(App.open(MainActivity.class));
    }

    // ------------------------------------------------------------------ 2. AceiteAlarmeActivity

    @Test
    public void acceptingANotArmedAlarmTellsTheCentralAndOpensItsTreatment() throws Exception {
        App.enter(CARLOS);
        JSONObject push = push("idConta=1001&tipo=NARM&noParticao=1");
        // Accepting sends the phone's acceptance to the central; after App.runServices the central
        // records this phone in aceitoPor and the phone sets alarmeAceito to 1 before moving to
        // the treatment screen.
        clicar(App.open(AceiteAlarmeActivity.class), R.id.button_aceitar);
        App.runServices();

        TratamentoActivity tratamento = App.open(TratamentoActivity.class);
        assertEquals(CARLOS, alarme(push).getString("aceitoPor"));
        assertEquals(1, App.dataFile().getInt("alarmeAceito", 0));
        assertEquals("Alarme não ativado", texto(tratamento, R.id.nome_evento));
        assertEquals("Conta: Residência Silva\nPartição: 1 Casa", texto(tratamento, R.id.info_conta));
    }

    @Test
    public void ignoringAnAlarmForgetsItOnThePhoneAndReturnsToTheMainScreen() throws Exception {
        App.enter(CARLOS);
        JSONObject push = push("idConta=1001&tipo=VIOLACAO");
        clicar(App.open(AceiteAlarmeActivity.class), R.id.button_ignorar);
        App.runServices();

        // Ignoring clears alarme and push_idMsg on the phone only: the central keeps the alarm
        // ABERTO with no aceitoPor, unlike the service alarm further down, whose ignore reaches
        // the central as IGNORADO.
        App.open(MainActivity.class);
        assertEquals(0, App.dataFile().getInt("alarme", 1));
        assertFalse(App.dataFile().contains("push_idMsg"));
        assertEquals("ABERTO", alarme(push).getString("status"));
        assertTrue(alarme(push).isNull("aceitoPor"));
    }

    @Test
    public void anAlarmAlreadyTakenByAnotherUserIsRefused() throws Exception {
        App.enter(CARLOS);
        JSONObject push = push("idConta=1002&tipo=VIOLACAO");
        // Ana, the other user of the account, takes the alarm first from her phone
        String token = new JSONObject(Portal.post("/mobile/getToken", "telefone=11912345678")).getString("token");
        String sms = Portal.lastSms();
        Portal.post("/mobile/validaCode", "token=" + token + "&code=" + sms.substring(sms.length() - 7));
        Portal.post("/mobile/aceitarAlarme", "idConta=1002&idMsg=" + push.getString("idsMsgMobileApp") + "&token=" + token);

        // Our acceptance now loses to the earlier one: a toast refuses it, the phone drops its
        // alarme flag and the central keeps the other phone in aceitoPor.
        clicar(App.open(AceiteAlarmeActivity.class), R.id.button_aceitar);
        App.runServices();

        assertEquals("Alarme já está em tratamento por outro usuário", ShadowToast.getTextOfLatestToast());
        App.open(MainActivity.class);
        assertEquals(0, App.dataFile().getInt("alarme", 1));
        assertEquals("11912345678", alarme(push).getString("aceitoPor"));
    }

    @Test
    public void serviceAlarmsOpenAServiceOrderOrAreIgnoredAtTheCentral() throws Exception {
        App.enter(CARLOS);
        // For a low battery alarm the accept button reads Abrir OS and opens a service order at
        // the central, which records the reason and marks the alarm OS.
        JSONObject bateria = push("idConta=1001&tipo=BATERIABAIXA");
        AceiteAlarmeActivity aceite = App.open(AceiteAlarmeActivity.class);
        assertEquals("Bateria baixa", texto(aceite, R.id.nome_alarme));
        assertEquals("Abrir OS", texto(aceite, R.id.button_aceitar));
        clicar(aceite, R.id.button_aceitar);
        App.runServices();

        assertEquals("Pedido de Ordem de Serviço encaminhado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("OS", alarme(bateria).getString("status"));
        assertEquals("BATERIA BAIXA", Portal.record("os").getString("motivo"));
        App.open(MainActivity.class);

        // A communication failure is a service alarm too, but here the ignore button is used, and
        // that reaches the central as IGNORADO while the phone clears its alarme flag.
        JSONObject semComunicacao = push("idConta=1001&tipo=FALHACOMUNICACAO");
        aceite = App.open(AceiteAlarmeActivity.class);
        assertEquals("Sem comunicação com a central", texto(aceite, R.id.nome_alarme));
        clicar(aceite, R.id.button_ignorar);
        App.runServices();

        assertEquals("Alarme ignorado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("IGNORADO", alarme(semComunicacao).getString("status"));
        App.open(MainActivity.class);
        assertEquals(0, App.dataFile().getInt("alarme", 1));
    }

    @Test
    public void panicOutsideTheBaseAsksTheLastLocationAndOpensTheMap() throws Exception {
        App.enter(CARLOS);
        // A contact of the account presses panic away from home; the central follows the phone
        String token = App.dataFile().getString("token", "");
        // The central starts a panic at one position and then receives a newer one; the map intent
        // checked at the end must carry the newer coordinates -23.56,-46.64 and not the first
        // -23.55,-46.63.
        String panico = new JSONObject(Portal.post("/mobile/geraAlarmePanic",
                "idConta=1001&token=" + token + "&latitude=-23.55&longitude=-46.63")).getString("idMessagePanico");
        push("idConta=1001&tipo=PANICOFORABASE");
        Portal.post("/mobile/atualizaLocalizacaoPanico", "idMessagePanico=" + panico + "&latitude=-23.56&longitude=-46.64");
        // A maps activity with an ACTION_VIEW filter for the geo scheme is registered with the
        // package manager, so the geo intent the accept button builds has an activity to resolve
        // to.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(App.app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(App.app().getPackageManager()).addIntentFilterForActivity(maps, geo);

        AceiteAlarmeActivity aceite = App.open(AceiteAlarmeActivity.class);
        assertEquals("Residência Silva: Contato em pânico fora da base", texto(aceite, R.id.nome_alarme));
        assertEquals("Localização", texto(aceite, R.id.button_aceitar));
        assertTrue(texto(aceite, R.id.detalhes_alarme).contains("Rua: Rua das Flores"));
        clicar(aceite, R.id.button_aceitar);
        App.runServices();

        // The intent targets the maps package, and its geo URI puts the coordinates both in the
        // path and in q, with the label percent-encoded.
        Intent mapa = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());
        assertEquals("geo:-23.56,-46.64?q=-23.56,-46.64(Localiza%C3%A7%C3%A3o%20estimada)", mapa.getData().toString());
    }

    // ------------------------------------------------------------------ 3. TratamentoActivity

    @Test
    public void postponingTheArmingWithThePasswordEndsTheTreatment() throws Exception {
        // aceito logs in, raises the NARM event and accepts it, so ultimo holds that push and
        // alarme(ultimo) is the treatment's alarm.
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        // Choosing 30 min asks the account password; 1234 is the password these tests accept, and
        // the postponement then reaches the central as tempo 30 with no duress flag, marking the
        // alarm PRORROGADO.
        App.button(tratamento, "30 min").performClick();
        App.password("1234");

        App.open(MainActivity.class);
        JSONObject r = Portal.record("prorrogacao");
        assertEquals("30", r.getString("tempo"));
        assertFalse(r.getBoolean("coacao"));
        assertEquals("PRORROGADO", alarme(ultimo).getString("status"));
        assertEquals(0, App.dataFile().getInt("alarme", 1));
    }

    @Test
    public void armingNowFromTheAlarmArmsThePartitionAtTheCentral() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        assertTrue(tratamento.findViewById(R.id.botao_armar_tratamento).isEnabled());
        clicar(tratamento, R.id.botao_armar_tratamento);
        // The password dialog of this button shows an extra checkbox asking to arm all partitions;
        // it stays unchecked here.
        CheckBox todas = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_modal_senha);
        assertEquals(View.VISIBLE, todas.getVisibility());
        assertEquals("Armar todas as partições?", todas.getText().toString());
        App.password("1234");

        App.open(MainActivity.class);
        JSONObject conta = Portal.state().getJSONArray("contas").getJSONObject(0);
        // With the box unchecked only the first partition of the account is armed, while the third
        // stays 0; the central also records automation command 1 and marks the alarm TRATADO.
        assertEquals("1", conta.getJSONArray("particoes").getJSONObject(0).getString("armadoDesarmado"));
        assertEquals("0", conta.getJSONArray("particoes").getJSONObject(2).getString("armadoDesarmado"));
        assertEquals("1", Portal.record("automacao").getString("comando"));
        assertEquals("TRATADO", alarme(ultimo).getString("status"));
        assertEquals(0, App.dataFile().getInt("alarme", 1));
    }

    @Test
    public void automationAndCamerasOpenFromTheTreatment() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        App.button(tratamento, "Automação").performClick();
        // Automation opens straight away with the account id as an extra, while the cameras screen
        // only starts after App.runServices, with four cameras and their list as a JSON string.
        Intent automacao = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(AutomacaoActivity.class.getName(), automacao.getComponent().getClassName());
        assertEquals("1001", automacao.getStringExtra("idConta"));

        App.button(tratamento, "Câmeras").performClick();
        App.runServices();
        Intent cameras = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(GridCamerasActivity.class.getName(), cameras.getComponent().getClassName());
        assertEquals(4, cameras.getIntExtra("sizeCameras", 0));
        assertEquals("Entrada", new JSONArray(cameras.getStringExtra("cameras")).getJSONObject(0).getString("nome"));
    }

    // ------------------------------------------------------------------ 4. DisparoActivity

    @Test
    public void aViolationShowsTheViolatedZonesAndOkWithThePasswordClosesIt() throws Exception {
        // The treatment screen for a violation is DisparoActivity; after App.runServices its list
        // shows the violated zone named in the push, zone 2.
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO&noZona=2", DisparoActivity.class);
        App.runServices();
        assertEquals("Disparo", disparo.getTitle().toString());
        assertEquals("Zonas Violadas", texto(disparo, R.id.button_descricao_disparo));
        assertEquals("Zona 2 - Janela do quarto", texto(disparo, R.id.list_zonas));

        // OK needs the password and is recorded at the central as acao OK, leaving the alarm
        // TRATADO.
        App.button(disparo, "OK").performClick();
        App.password("1234");
        App.open(MainActivity.class);
        JSONObject r = Portal.record("disparo");
        assertEquals("OK", r.getString("acao"));
        assertEquals("TRATADO", alarme(ultimo).getString("status"));
    }

    @Test
    public void disarmedOutOfHoursShowsTheDisarmAndAsksAnInspector() throws Exception {
        // For a disarm out of hours the same screen changes its title, the description button and
        // the list text, which starts with who disarmed.
        DisparoActivity disparo = aceito("idConta=1001&tipo=DESARMADOFORAHORA&noParticao=1", DisparoActivity.class);
        App.runServices();
        assertEquals("Desarmado fora de hora", disparo.getTitle().toString());
        assertEquals("Informações do Desarme", texto(disparo, R.id.button_descricao_disparo));
        assertTrue(texto(disparo, R.id.list_zonas).startsWith("Desarmado fora do horário por "));

        // Asking an inspector needs no password; the central records acao INSPETOR and sets the
        // alarm's status to INSPETOR.
        App.button(disparo, "Inspetor").performClick();
        App.runServices();
        App.open(MainActivity.class);
        JSONObject r = Portal.record("disparo");
        assertEquals("INSPETOR", r.getString("acao"));
        assertEquals("INSPETOR", alarme(ultimo).getString("status"));
    }

    @Test
    public void theViolationScreenOpensCamerasHistoryServiceOrderAndPanic() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=ARMADOFORAHORA&noParticao=2", DisparoActivity.class);
        App.runServices();
        assertEquals("Armado fora de hora", disparo.getTitle().toString());
        assertEquals("Informações do Arme", texto(disparo, R.id.button_descricao_disparo));
        // Each button label is paired with the activity class it must start;
        // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
        // only the intent its own click started.
        String[][] telasAbertas = {{"Câmeras", GridCamerasActivity.class.getName()},
                {"Histórico", Historico2Activity.class.getName()}, {"OS", SomaOsActivity.class.getName()},
                {"Pânico", PanicActivity.class.getName()}};
        for (String[] t : telasAbertas) {
            App.button(disparo, t[0]).performClick();
            App.runServices();
            Intent aberta = shadowOf(App.app()).getNextStartedActivity();
            assertEquals(t[1], aberta.getComponent().getClassName());
            // Every screen but the cameras gets the account id as an extra; the cameras screen
            // gets the camera count instead.
            if (!t[0].equals("Câmeras")) {
                assertEquals("1001", aberta.getStringExtra("idConta"));
            } else {
                assertEquals(4, aberta.getIntExtra("sizeCameras", 0));
            }
        }
    }

    @Test
    public void theServiceOrderIsRefusedForAnAccountWithoutContract() throws Exception {
        // Account 1003 has no contract, so the OS button only shows a toast and starts nothing.
        DisparoActivity disparo = aceito("idConta=1003&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        App.button(disparo, "OS").performClick();

        assertEquals("A conta ativa no momento não possui contrato vinculado ao AlarmCenter", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
    }

    // ------------------------------------------------------------------ 5. InspecaoActivity

    /** A violation for which the user asks an inspector; his answer arrives with the main screen open. */
    private InspecaoActivity inspecao(String conta) throws Exception {
        // The violation is accepted, an inspector is asked, and the answer push comes once the
        // main screen is open; the returned inspection screen belongs to the given account.
        DisparoActivity disparo = aceito("idConta=" + conta + "&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        App.button(disparo, "Inspetor").performClick();
        App.runServices();
        App.open(MainActivity.class);
        push("idConta=" + conta + "&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        return App.open(InspecaoActivity.class);
    }

    @Test
    public void inspectorPhotosOpenInAGridAndFullScreenFromTheStandIn() throws Exception {
        InspecaoActivity inspecao = inspecao("1001");
        assertEquals("Residência Silva", texto(inspecao, R.id.nome_conta));
        assertEquals("Inspetor informou ambiente OK", texto(inspecao, R.id.status_inspecao));
        // The photo button is enabled for account 1001, which has photos, and disabled for account
        // 1002 in the next test.
        assertTrue(inspecao.findViewById(R.id.button_fotos).isEnabled());

        clicar(inspecao, R.id.button_fotos);
        App.runServices();
        GridFotoActivity grid = App.open(GridFotoActivity.class);
        GridView fotos = grid.findViewById(R.id.grid_foto);
        // Two photos fill the grid; clicking position 1 opens the full-screen pager on the second
        // photo, item 1.
        assertEquals(2, fotos.getAdapter().getCount());
        fotos.performItemClick(null, 1, 1);
        FotoActivity foto = App.open(FotoActivity.class);
        assertEquals(1, ((ViewPager) foto.findViewById(R.id.pager)).getCurrentItem());
        FotoFragment pagina = null;
        for (Fragment f : foto.getSupportFragmentManager().getFragments()) {
            // Keeps the fragment whose page number is 1; every fragment is cast to FotoFragment,
            // and pagina stays null when none matches.
            pagina = ((FotoFragment) f).getPageNumber() == 1 ? (FotoFragment) f : pagina;
        }
        ImageView imagem = pagina.getView().findViewById(R.id.imgDisplay);
        // The stand-in's inspection photos are 64x48; the layout's placeholder and the error image are square
        App.until(() -> imagem.getDrawable() != null
                && imagem.getDrawable().getIntrinsicWidth() * 3 == imagem.getDrawable().getIntrinsicHeight() * 4);
    }

    @Test
    public void releasingOrHoldingTheInspectorEndsTheTreatment() throws Exception {
        InspecaoActivity inspecao = inspecao("1002");
        assertFalse(inspecao.findViewById(R.id.button_fotos).isEnabled());
        // Aguardar is recorded as acao AGUARDAR, the alarm becomes AGUARDANDO, and the phone
        // clears both its inspetor and alarme flags.
        App.button(inspecao, "Aguardar").performClick();
        App.runServices();

        App.open(MainActivity.class);
        JSONObject r = Portal.record("inspecao");
        assertEquals("AGUARDAR", r.getString("acao"));
        assertEquals("AGUARDANDO", alarme(ultimo).getString("status"));
        assertEquals(0, App.dataFile().getInt("inspetor", 1));
        assertEquals(0, App.dataFile().getInt("alarme", 1));

        // The inspector reports again; this time the user releases him
        push("idConta=1002&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        App.button(App.open(InspecaoActivity.class), "Liberar").performClick();
        App.runServices();
        App.open(MainActivity.class);
        assertEquals("LIBERADO", alarme(ultimo).getString("status"));
        assertEquals(0, App.dataFile().getInt("inspetor", 1));
    }

    // ------------------------------------------------------------------ 6. passwords

    @Test
    public void aWrongPasswordIsRefusedAndTheThirdLogsOut() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        App.button(tratamento, "60 min").performClick();
        // A three-digit entry is refused on the field itself before any check, and it does not
        // count as a wrong password.
        App.password("123");
        assertEquals("A senha deve conter 4 dígitos",
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.senha_modal)).getError().toString());
        // 0000, 1111 and 2222 are the three wrong passwords; the button is clicked again before
        // each later attempt, and the third one logs the user out.
        App.password("0000");
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        App.button(tratamento, "60 min").performClick();
        App.password("1111");
        App.button(tratamento, "60 min").performClick();
        App.password("2222");

        // The logout sends the app to the token screen, clears Logado, token and the alarme flag,
        // and leaves no postponement at the central.
        App.open(TokenActivity.class);
        assertEquals(0, App.dataFile().getInt("Logado", 1));
        assertFalse(App.dataFile().contains("token"));
        assertEquals(0, App.dataFile().getInt("alarme", 1));
        assertNull(Portal.record("prorrogacao"));
    }

    @Test
    public void theDuressPasswordEndsTheTreatmentAndTheCentralKnows() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        // Hoje não postpones with tempo N; entering 9999 still ends the treatment, but the central
        // records coacao true.
        App.button(tratamento, "Hoje não").performClick();
        App.password("9999");

        App.open(MainActivity.class);
        JSONObject r = Portal.record("prorrogacao");
        assertEquals("N", r.getString("tempo"));
        assertTrue(r.getBoolean("coacao"));
    }

    @Test
    public void aWrongPasswordOnTheViolationIsRefused() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        App.button(disparo, "OK").performClick();
        // A wrong password on the violation screen only shows the toast: nothing starts and the
        // central records no action.
        App.password("0000");
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        assertNull(Portal.record("disparo"));
    }

    // ------------------------------------------------------------------ 7. CLEAR and AMBIENTEVIOLADO

    @Test
    public void aClearPushEndsTheAlarmAndReturnsToTheMainScreen() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        // A CLEAR push while the treatment is open destroys that screen, drops the alarm keys from
        // the data file and marks the central's alarm ENCERRADO without starting any activity.
        JSONObject clear = push("idConta=1001&tipo=CLEAR");

        App.open(MainActivity.class);
        assertTrue(tratamento.isDestroyed());
        assertEquals(0, App.dataFile().getInt("alarme", 1));
        assertFalse(App.dataFile().contains("push_idMsg"));
        assertFalse(App.dataFile().contains("push_nomeconta"));
        assertEquals("ENCERRADO", alarme(clear).getString("status"));
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
    }

    @Test
    public void aViolatedEnvironmentShowsItsNotice() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        App.button(disparo, "Inspetor").performClick();
        App.runServices();
        App.open(MainActivity.class);
        // An AMBIENTEVIOLADO answer opens no inspection screen; the next visit to the main screen
        // shows a dialog with the notice and the inspetor flag is cleared.
        push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEVIOLADO");

        App.open(MainActivity.class);
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("Informamos que a vistoria do local foi realizada e em breve você será contactado por um operador",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, App.dataFile().getInt("inspetor", 1));
    }

    // ------------------------------------------------------------------ the phone's part

    /** The central raises the event as a panel would; the push is kept as the last one. */
    private JSONObject push(String evento) throws Exception {
        // Keeps the push in ultimo before running the services, so tests that never hold the
        // returned object can still reach the alarm through alarme(ultimo).
        ultimo = App.push(evento);
        App.runServices();
        return ultimo;
    }

    private static NotificationManager notificacoes() {
        return (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The central's alarm of that push. */
    private static JSONObject alarme(JSONObject push) throws Exception {
        // Alarms at the central are keyed by the message id the push carried, so this lookup fails
        // for a push that did not create an alarm.
        return Portal.state().getJSONObject("alarmes").getJSONObject(push.getString("idsMsgMobileApp"));
    }

    /** Logs in, the central raises the alarm and the user accepts it: the treatment screen it leads to. */
    private <T extends Activity> T aceito(String evento, Class<T> tela) throws Exception {
        // Repeats the whole acceptance path of the accept-screen tests and sets ultimo through
        // push, so the caller's later alarme(ultimo) finds this alarm.
        App.enter(CARLOS);
        push(evento);
        AceiteAlarmeActivity aceite = App.open(AceiteAlarmeActivity.class);
        clicar(aceite, R.id.button_aceitar);
        App.runServices();
        return App.open(tela);
    }

    /**
     * Buttons are TextViews, so the same cast reads the labels of buttons as well as of text
     * fields.
     */
    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clicar(Activity a, int id) {
        a.findViewById(id).performClick();
    }
}
