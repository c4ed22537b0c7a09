package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: alarm pushes (PushReceiver) and their treatment in the alarm screens, against the stand-in central. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
    private static final String CARLOS = "11987654321";
    private static final int CRIADA = 0, INICIADA = 1, VISIVEL = 2;
    /** The screens alive, in the stage the phone keeps them in. */
    private final Map<Activity, Integer> telas = new LinkedHashMap<>();
    /** The last push the central sent. */
    private JSONObject ultimo;

    @Before
    public void setUp() throws Exception {
        App.reset();
        App.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { telas.put(a, CRIADA); }
            public void onActivityStarted(Activity a) { telas.put(a, INICIADA); }
            public void onActivityResumed(Activity a) { telas.put(a, VISIVEL); }
            public void onActivityPaused(Activity a) { telas.put(a, INICIADA); }
            public void onActivityStopped(Activity a) { telas.put(a, CRIADA); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { telas.remove(a); }
        });
    }

    // ------------------------------------------------------------------ 1. PushReceiver

    @Test
    public void alarmPushWithTheAppOpenIsStoredAndOpensTheAlarmScreen() throws Exception {
        entrar();
        JSONObject push = push("idConta=1001&tipo=NARM&noParticao=1");

        assertEquals(1, dataFile().getInt("alarme", 0));
        assertEquals(0, dataFile().getInt("alarmeAceito", 1));
        assertEquals("NARM", dataFile().getString("tipoAlarme", ""));
        assertEquals(push.getString("idsMsgMobileApp"), dataFile().getString("push_idMsg", ""));
        assertEquals(push.getString("token"), dataFile().getString("push_token", ""));
        assertTrue(shadowOf(notificacoes()).getAllNotifications().isEmpty());
        AceiteAlarmeActivity aceite = abrir(AceiteAlarmeActivity.class);
        assertEquals("Alarme não ativado", texto(aceite, R.id.nome_alarme));
        assertEquals("Conta: Residência Silva\nPartição: 1 Casa", texto(aceite, R.id.detalhes_alarme));
    }

    @Test
    public void alarmPushWithTheAppClosedRingsANotificationWhoseTapOpensTheAlarmScreen() throws Exception {
        entrar();
        fecharApp();
        push("idConta=1001&tipo=VIOLACAO&noZona=2");

        Notification n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("ALARME", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Residência Silva: Disparo de alarme", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_ALARME, n.getChannelId());
        assertEquals("android.resource://br.com.tallevel.brazilsecurity.portal/" + R.raw.alarme,
                notificacoes().getNotificationChannel(n.getChannelId()).getSound().toString());
        assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        n.contentIntent.send();
        assertEquals("Violação", texto(abrir(AceiteAlarmeActivity.class), R.id.nome_alarme));
    }

    @Test
    public void inspectorAndMessagePushesWithTheAppClosedAreStoredAndNotified() throws Exception {
        entrar();
        push("idConta=1001&tipo=VIOLACAO");
        abrir(AceiteAlarmeActivity.class);
        fecharApp();

        push("idConta=1001&tipo=MENSAGEM&mensagem=Residência Silva: manutenção agendada");
        assertEquals(1, dataFile().getInt("mensagem", 0));
        Notification n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("MENSAGEM", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_MENSAGEM, n.getChannelId());
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);

        push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        assertEquals(1, dataFile().getInt("inspetor", 0));
        assertEquals("AMBIENTEOK", dataFile().getString("tipoResposta", ""));
        n = shadowOf(notificacoes()).getNotification(1);
        assertEquals("INSPEÇÃO", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Inspetor informou situação da inspeção", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        InspecaoActivity inspecao = abrir(InspecaoActivity.class);
        assertEquals("Inspetor informou ambiente OK", texto(inspecao, R.id.status_inspecao));
    }

    // ------------------------------------------------------------------ 2. AceiteAlarmeActivity

    @Test
    public void acceptingANotArmedAlarmTellsTheCentralAndOpensItsTreatment() throws Exception {
        entrar();
        JSONObject push = push("idConta=1001&tipo=NARM&noParticao=1");
        clicar(abrir(AceiteAlarmeActivity.class), R.id.button_aceitar);
        App.runServices();

        TratamentoActivity tratamento = abrir(TratamentoActivity.class);
        assertEquals(CARLOS, alarme(push).getString("aceitoPor"));
        assertEquals(1, dataFile().getInt("alarmeAceito", 0));
        assertEquals("Alarme não ativado", texto(tratamento, R.id.nome_evento));
        assertEquals("Conta: Residência Silva\nPartição: 1 Casa", texto(tratamento, R.id.info_conta));
    }

    @Test
    public void ignoringAnAlarmForgetsItOnThePhoneAndReturnsToTheMainScreen() throws Exception {
        entrar();
        JSONObject push = push("idConta=1001&tipo=VIOLACAO");
        clicar(abrir(AceiteAlarmeActivity.class), R.id.button_ignorar);
        App.runServices();

        abrir(MainActivity.class);
        assertEquals(0, dataFile().getInt("alarme", 1));
        assertFalse(dataFile().contains("push_idMsg"));
        assertEquals("ABERTO", alarme(push).getString("status"));
        assertTrue(alarme(push).isNull("aceitoPor"));
    }

    @Test
    public void anAlarmAlreadyTakenByAnotherUserIsRefused() throws Exception {
        entrar();
        JSONObject push = push("idConta=1002&tipo=VIOLACAO");
        // Ana, the other user of the account, takes the alarm first from her phone
        String token = new JSONObject(Portal.post("/mobile/getToken", "telefone=11912345678")).getString("token");
        String sms = Portal.lastSms();
        Portal.post("/mobile/validaCode", "token=" + token + "&code=" + sms.substring(sms.length() - 7));
        Portal.post("/mobile/aceitarAlarme", "idConta=1002&idMsg=" + push.getString("idsMsgMobileApp") + "&token=" + token);

        clicar(abrir(AceiteAlarmeActivity.class), R.id.button_aceitar);
        App.runServices();

        assertEquals("Alarme já está em tratamento por outro usuário", ShadowToast.getTextOfLatestToast());
        abrir(MainActivity.class);
        assertEquals(0, dataFile().getInt("alarme", 1));
        assertEquals("11912345678", alarme(push).getString("aceitoPor"));
    }

    @Test
    public void serviceAlarmsOpenAServiceOrderOrAreIgnoredAtTheCentral() throws Exception {
        entrar();
        JSONObject bateria = push("idConta=1001&tipo=BATERIABAIXA");
        AceiteAlarmeActivity aceite = abrir(AceiteAlarmeActivity.class);
        assertEquals("Bateria baixa", texto(aceite, R.id.nome_alarme));
        assertEquals("Abrir OS", texto(aceite, R.id.button_aceitar));
        clicar(aceite, R.id.button_aceitar);
        App.runServices();

        assertEquals("Pedido de Ordem de Serviço encaminhado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("OS", alarme(bateria).getString("status"));
        assertEquals("BATERIA BAIXA", registro("os").getString("motivo"));
        abrir(MainActivity.class);

        JSONObject semComunicacao = push("idConta=1001&tipo=FALHACOMUNICACAO");
        aceite = abrir(AceiteAlarmeActivity.class);
        assertEquals("Sem comunicação com a central", texto(aceite, R.id.nome_alarme));
        clicar(aceite, R.id.button_ignorar);
        App.runServices();

        assertEquals("Alarme ignorado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("IGNORADO", alarme(semComunicacao).getString("status"));
        abrir(MainActivity.class);
        assertEquals(0, dataFile().getInt("alarme", 1));
    }

    @Test
    public void panicOutsideTheBaseAsksTheLastLocationAndOpensTheMap() throws Exception {
        entrar();
        // A contact of the account presses panic away from home; the central follows the phone
        String token = dataFile().getString("token", "");
        String panico = new JSONObject(Portal.post("/mobile/geraAlarmePanic",
                "idConta=1001&token=" + token + "&latitude=-23.55&longitude=-46.63")).getString("idMessagePanico");
        push("idConta=1001&tipo=PANICOFORABASE");
        Portal.post("/mobile/atualizaLocalizacaoPanico", "idMessagePanico=" + panico + "&latitude=-23.56&longitude=-46.64");
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(App.app().getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(App.app().getPackageManager()).addIntentFilterForActivity(maps, geo);

        AceiteAlarmeActivity aceite = abrir(AceiteAlarmeActivity.class);
        assertEquals("Residência Silva: Contato em pânico fora da base", texto(aceite, R.id.nome_alarme));
        assertEquals("Localização", texto(aceite, R.id.button_aceitar));
        assertTrue(texto(aceite, R.id.detalhes_alarme).contains("Rua: Rua das Flores"));
        clicar(aceite, R.id.button_aceitar);
        App.runServices();

        Intent mapa = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());
        assertEquals("geo:-23.56,-46.64?q=-23.56,-46.64(Localiza%C3%A7%C3%A3o%20estimada)", mapa.getData().toString());
    }

    // ------------------------------------------------------------------ 3. TratamentoActivity

    @Test
    public void postponingTheArmingWithThePasswordEndsTheTreatment() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        botao(tratamento, "30 min");
        senha("1234");

        abrir(MainActivity.class);
        JSONObject r = registro("prorrogacao");
        assertEquals("30", r.getString("tempo"));
        assertFalse(r.getBoolean("coacao"));
        assertEquals("PRORROGADO", alarme(ultimo).getString("status"));
        assertEquals(0, dataFile().getInt("alarme", 1));
    }

    @Test
    public void armingNowFromTheAlarmArmsThePartitionAtTheCentral() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        assertTrue(tratamento.findViewById(R.id.botao_armar_tratamento).isEnabled());
        clicar(tratamento, R.id.botao_armar_tratamento);
        CheckBox todas = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_modal_senha);
        assertEquals(View.VISIBLE, todas.getVisibility());
        assertEquals("Armar todas as partições?", todas.getText().toString());
        senha("1234");

        abrir(MainActivity.class);
        JSONObject conta = Portal.state().getJSONArray("contas").getJSONObject(0);
        assertEquals("1", conta.getJSONArray("particoes").getJSONObject(0).getString("armadoDesarmado"));
        assertEquals("0", conta.getJSONArray("particoes").getJSONObject(2).getString("armadoDesarmado"));
        assertEquals("1", registro("automacao").getString("comando"));
        assertEquals("TRATADO", alarme(ultimo).getString("status"));
        assertEquals(0, dataFile().getInt("alarme", 1));
    }

    @Test
    public void automationAndCamerasOpenFromTheTreatment() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        botao(tratamento, "Automação");
        Intent automacao = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(AutomacaoActivity.class.getName(), automacao.getComponent().getClassName());
        assertEquals("1001", automacao.getStringExtra("idConta"));

        botao(tratamento, "Câmeras");
        App.runServices();
        Intent cameras = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(GridCamerasActivity.class.getName(), cameras.getComponent().getClassName());
        assertEquals(4, cameras.getIntExtra("sizeCameras", 0));
        assertEquals("Entrada", new JSONArray(cameras.getStringExtra("cameras")).getJSONObject(0).getString("nome"));
    }

    // ------------------------------------------------------------------ 4. DisparoActivity

    @Test
    public void aViolationShowsTheViolatedZonesAndOkWithThePasswordClosesIt() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO&noZona=2", DisparoActivity.class);
        App.runServices();
        assertEquals("Disparo", disparo.getTitle().toString());
        assertEquals("Zonas Violadas", texto(disparo, R.id.button_descricao_disparo));
        assertEquals("Zona 2 - Janela do quarto", texto(disparo, R.id.list_zonas));

        botao(disparo, "OK");
        senha("1234");
        abrir(MainActivity.class);
        JSONObject r = registro("disparo");
        assertEquals("OK", r.getString("acao"));
        assertEquals("TRATADO", alarme(ultimo).getString("status"));
    }

    @Test
    public void disarmedOutOfHoursShowsTheDisarmAndAsksAnInspector() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=DESARMADOFORAHORA&noParticao=1", DisparoActivity.class);
        App.runServices();
        assertEquals("Desarmado fora de hora", disparo.getTitle().toString());
        assertEquals("Informações do Desarme", texto(disparo, R.id.button_descricao_disparo));
        assertTrue(texto(disparo, R.id.list_zonas).startsWith("Desarmado fora do horário por "));

        botao(disparo, "Inspetor");
        App.runServices();
        abrir(MainActivity.class);
        JSONObject r = registro("disparo");
        assertEquals("INSPETOR", r.getString("acao"));
        assertEquals("INSPETOR", alarme(ultimo).getString("status"));
    }

    @Test
    public void theViolationScreenOpensCamerasHistoryServiceOrderAndPanic() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=ARMADOFORAHORA&noParticao=2", DisparoActivity.class);
        App.runServices();
        assertEquals("Armado fora de hora", disparo.getTitle().toString());
        assertEquals("Informações do Arme", texto(disparo, R.id.button_descricao_disparo));
        String[][] telasAbertas = {{"Câmeras", GridCamerasActivity.class.getName()},
                {"Histórico", Historico2Activity.class.getName()}, {"OS", SomaOsActivity.class.getName()},
                {"Pânico", PanicActivity.class.getName()}};
        for (String[] t : telasAbertas) {
            botao(disparo, t[0]);
            App.runServices();
            Intent aberta = shadowOf(App.app()).getNextStartedActivity();
            assertEquals(t[1], aberta.getComponent().getClassName());
            if (!t[0].equals("Câmeras")) {
                assertEquals("1001", aberta.getStringExtra("idConta"));
            } else {
                assertEquals(4, aberta.getIntExtra("sizeCameras", 0));
            }
        }
    }

    @Test
    public void theServiceOrderIsRefusedForAnAccountWithoutContract() throws Exception {
        DisparoActivity disparo = aceito("idConta=1003&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        botao(disparo, "OS");

        assertEquals("A conta ativa no momento não possui contrato vinculado ao AlarmCenter", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
    }

    // ------------------------------------------------------------------ 5. InspecaoActivity

    /** A violation for which the user asks an inspector; his answer arrives with the main screen open. */
    private InspecaoActivity inspecao(String conta) throws Exception {
        DisparoActivity disparo = aceito("idConta=" + conta + "&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        botao(disparo, "Inspetor");
        App.runServices();
        abrir(MainActivity.class);
        push("idConta=" + conta + "&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        return abrir(InspecaoActivity.class);
    }

    @Test
    public void inspectorPhotosOpenInAGridAndFullScreenFromTheStandIn() throws Exception {
        InspecaoActivity inspecao = inspecao("1001");
        assertEquals("Residência Silva", texto(inspecao, R.id.nome_conta));
        assertEquals("Inspetor informou ambiente OK", texto(inspecao, R.id.status_inspecao));
        assertTrue(inspecao.findViewById(R.id.button_fotos).isEnabled());

        clicar(inspecao, R.id.button_fotos);
        App.runServices();
        GridFotoActivity grid = abrir(GridFotoActivity.class);
        GridView fotos = grid.findViewById(R.id.grid_foto);
        assertEquals(2, fotos.getAdapter().getCount());
        fotos.performItemClick(null, 1, 1);
        FotoActivity foto = abrir(FotoActivity.class);
        assertEquals(1, ((ViewPager) foto.findViewById(R.id.pager)).getCurrentItem());
        FotoFragment pagina = null;
        for (Fragment f : foto.getSupportFragmentManager().getFragments()) {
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
        botao(inspecao, "Aguardar");
        App.runServices();

        abrir(MainActivity.class);
        JSONObject r = registro("inspecao");
        assertEquals("AGUARDAR", r.getString("acao"));
        assertEquals("AGUARDANDO", alarme(ultimo).getString("status"));
        assertEquals(0, dataFile().getInt("inspetor", 1));
        assertEquals(0, dataFile().getInt("alarme", 1));

        // The inspector reports again; this time the user releases him
        push("idConta=1002&tipo=INSPETOR&tipoResposta=AMBIENTEOK");
        botao(abrir(InspecaoActivity.class), "Liberar");
        App.runServices();
        abrir(MainActivity.class);
        assertEquals("LIBERADO", alarme(ultimo).getString("status"));
        assertEquals(0, dataFile().getInt("inspetor", 1));
    }

    // ------------------------------------------------------------------ 6. passwords

    @Test
    public void aWrongPasswordIsRefusedAndTheThirdLogsOut() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        botao(tratamento, "60 min");
        senha("123");
        assertEquals("A senha deve conter 4 dígitos",
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.senha_modal)).getError().toString());
        senha("0000");
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        botao(tratamento, "60 min");
        senha("1111");
        botao(tratamento, "60 min");
        senha("2222");

        abrir(TokenActivity.class);
        assertEquals(0, dataFile().getInt("Logado", 1));
        assertFalse(dataFile().contains("token"));
        assertEquals(0, dataFile().getInt("alarme", 1));
        assertNull(registro("prorrogacao"));
    }

    @Test
    public void theDuressPasswordEndsTheTreatmentAndTheCentralKnows() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        botao(tratamento, "Hoje não");
        senha("9999");

        abrir(MainActivity.class);
        JSONObject r = registro("prorrogacao");
        assertEquals("N", r.getString("tempo"));
        assertTrue(r.getBoolean("coacao"));
    }

    @Test
    public void aWrongPasswordOnTheViolationIsRefused() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        botao(disparo, "OK");
        senha("0000");
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
        assertNull(registro("disparo"));
    }

    // ------------------------------------------------------------------ 7. CLEAR and AMBIENTEVIOLADO

    @Test
    public void aClearPushEndsTheAlarmAndReturnsToTheMainScreen() throws Exception {
        TratamentoActivity tratamento = aceito("idConta=1001&tipo=NARM&noParticao=1", TratamentoActivity.class);
        JSONObject clear = push("idConta=1001&tipo=CLEAR");

        abrir(MainActivity.class);
        assertTrue(tratamento.isDestroyed());
        assertEquals(0, dataFile().getInt("alarme", 1));
        assertFalse(dataFile().contains("push_idMsg"));
        assertFalse(dataFile().contains("push_nomeconta"));
        assertEquals("ENCERRADO", alarme(clear).getString("status"));
        assertNull(shadowOf(App.app()).peekNextStartedActivity());
    }

    @Test
    public void aViolatedEnvironmentShowsItsNotice() throws Exception {
        DisparoActivity disparo = aceito("idConta=1001&tipo=VIOLACAO", DisparoActivity.class);
        App.runServices();
        botao(disparo, "Inspetor");
        App.runServices();
        abrir(MainActivity.class);
        push("idConta=1001&tipo=INSPETOR&tipoResposta=AMBIENTEVIOLADO");

        abrir(MainActivity.class);
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("Informamos que a vistoria do local foi realizada e em breve você será contactado por um operador",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, dataFile().getInt("inspetor", 1));
    }

    // ------------------------------------------------------------------ the phone's part

    private SharedPreferences dataFile() {
        return App.app().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    /** Logs in through the app's screens; the finished login screens are gone, as on the phone. */
    private MainActivity entrar() throws Exception {
        MainActivity main = App.login(CARLOS);
        for (Activity a : new ArrayList<>(telas.keySet())) {
            if (a.isFinishing()) {
                sair(a, true);
            }
        }
        return main;
    }

    /** Leaves a screen as the phone does: pause and stop it, and destroy it when finished or its task is cleared. */
    private void sair(Activity a, boolean destruir) {
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        if (telas.get(a) == VISIVEL) {
            c.pause();
        }
        if (telas.get(a) == INICIADA) {
            c.stop();
        }
        if (destruir) {
            c.destroy();
        }
    }

    /** Opens the next screen the app started, leaving the ones below it as its flags say. */
    private <T extends Activity> T abrir(Class<T> cls) {
        Intent intent = shadowOf(App.app()).peekNextStartedActivity();
        boolean novaTarefa = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (Activity a : new ArrayList<>(telas.keySet())) {
            sair(a, novaTarefa || a.isFinishing());
        }
        return App.next(cls);
    }

    /** The user leaves the app (home): every screen stops. */
    private void fecharApp() {
        for (Activity a : new ArrayList<>(telas.keySet())) {
            sair(a, false);
        }
    }

    /** The central raises the event as a panel would; Pushy delivers its payload to PushReceiver. */
    private JSONObject push(String evento) throws Exception {
        JSONObject payload = new JSONObject(Portal.post("/__alarme", evento));
        Intent intent = new Intent("pushy.me");
        for (Iterator<String> k = payload.keys(); k.hasNext(); ) {
            String key = k.next();
            intent.putExtra(key, payload.getString(key));
        }
        App.app().sendBroadcast(intent);
        App.runServices();
        ultimo = payload;
        return payload;
    }

    /** Types the password in the open password dialog and sends it. */
    private static void senha(String senha) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.senha_modal)).setText(senha);
        d.findViewById(R.id.enviar_button_modal).performClick();
        App.runServices();
    }

    private static NotificationManager notificacoes() {
        return (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The central's alarm of that push. */
    private static JSONObject alarme(JSONObject push) throws Exception {
        return Portal.state().getJSONObject("alarmes").getJSONObject(push.getString("idsMsgMobileApp"));
    }

    /** The central's last record of that kind. */
    private static JSONObject registro(String tipo) throws Exception {
        JSONArray r = Portal.state().getJSONArray("registros");
        for (int i = r.length() - 1; i >= 0; i--) {
            if (r.getJSONObject(i).getString("tipo").equals(tipo)) {
                return r.getJSONObject(i);
            }
        }
        return null;
    }

    /** Logs in, the central raises the alarm and the user accepts it: the treatment screen it leads to. */
    private <T extends Activity> T aceito(String evento, Class<T> tela) throws Exception {
        entrar();
        push(evento);
        AceiteAlarmeActivity aceite = abrir(AceiteAlarmeActivity.class);
        clicar(aceite, R.id.button_aceitar);
        App.runServices();
        return abrir(tela);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clicar(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Taps the screen's button showing this text (the layouts' buttons call their android:onClick handler). */
    private static void botao(Activity a, String rotulo) {
        for (View v : todas(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof android.widget.Button && rotulo.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("sem botão " + rotulo);
    }

    private static ArrayList<View> todas(View v, ArrayList<View> lista) {
        lista.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                todas(((android.view.ViewGroup) v).getChildAt(i), lista);
            }
        }
        return lista;
    }
}
