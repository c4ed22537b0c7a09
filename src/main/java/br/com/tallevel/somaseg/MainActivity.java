/*
 * Runs the app's main screen. It shows a grid of feature buttons, enabling or dimming each one
 * from per-account flag fields inherited from DrawerActivity, and on a tap either opens a feature
 * screen or starts an HTTP request. Requests go to HttpService as intents that carry the company
 * id, the account id and the token. Replies come back as local broadcasts, and the inner
 * ArmadoDesarmadoReceiver sorts them by action, closing the progress dialog and showing a toast.
 * An emergency takes a longer path: a location permission check, a broadcast to
 * GetLocationGPSReceiver, a GPS reply whose origem extra picks the emergency kind, then the HTTP
 * call and its reply.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields read here but not declared here (temPanico, idEmpresa, idConta, token,
 * progressDialog, mNotificationReceiver, nomeConta, registrationId) come from DrawerActivity, so
 * their values and lifetimes are set there as well as here.
 */
public class MainActivity extends DrawerActivity {

    /**
     * Views looked up once in onCreate and kept for HabilitaDesabilitaBotoes and the receiver.
     * They are typed as View, so checkbox_notificacao has to be cast to CheckBox wherever its
     * checked state is read or set.
     */
    public View button_panico, button_camera, button_os, button_historico, button_boleto, button_sac, button_automacao,
            button_comercial, button_emergencia_medica, button_emergencia_veicular,
            button_es, button_ea, checkbox_notificacao, button_usuario, button_zona, button_foto;

    /**
     * A null value means the receiver is not registered. onCreate registers it only while it is
     * null, and onDestroy sets it back to null after unregistering, so each registration pairs
     * with one unregistration.
     */
    public ArmadoDesarmadoReceiver mArmadoDesarmadoReceiver;
    /**
     * Set to "MEDICA" or "VEICULAR" by the two emergency button handlers just before the
     * permission check. enviarEmergencia reads it and resets it to "", so it only holds a value
     * between a tap and the location broadcast.
     */
    public String tipoEmergencia = "";

    /**
     * Gives the content layout for this screen. Every findViewById in onCreate looks up an id from
     * this layout, so renaming or removing a view there breaks those lookups.
     */
    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_main;
    }

    /**
     * The notification checkbox gets its click handler in code. Every tap, whether it checks or
     * unchecks the box, becomes a server request.
     */
    private View.OnClickListener onCheckboxClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // A CheckBox toggles itself before its click listener runs, so the handler reads the new
        // state the user is asking for, not the old one.
        callHabilitaDesabilitaNotificacaoActivity(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first, because the view lookups below need the activity's content to be in
        // place.
        super.onCreate(savedInstanceState);

        button_panico = findViewById(R.id.button_panico);
        button_camera = findViewById(R.id.button_camera);
        button_os = findViewById(R.id.button_os);
        button_historico = findViewById(R.id.button_historico);
        button_boleto = findViewById(R.id.button_boleto);
        button_sac = findViewById(R.id.button_sac);
        button_automacao = findViewById(R.id.button_automacao);
        button_comercial = findViewById(R.id.button_comercial);
        button_emergencia_medica = findViewById(R.id.button_emergencia_medica);
        button_emergencia_veicular = findViewById(R.id.button_emergencia_veicular);
        button_es = findViewById(R.id.button_es);
        button_ea = findViewById(R.id.button_ea);
        checkbox_notificacao = findViewById(R.id.checkbox_notificacao);
        button_usuario = findViewById(R.id.button_usuario);
        button_zona = findViewById(R.id.button_zona);
        button_foto = findViewById(R.id.button_foto);

        // Only this view gets its listener here. The other buttons call the public call* methods,
        // which take a View argument and are not wired up anywhere in this code.
        checkbox_notificacao.setOnClickListener(onCheckboxClicked);

        // One receiver instance handles all six actions below. The null guard stops a second
        // registration if onCreate runs again while the field still holds a registered receiver.
        if (mArmadoDesarmadoReceiver == null) {
            mArmadoDesarmadoReceiver = new ArmadoDesarmadoReceiver();

            // Each action string must match the sender's string exactly, character for character.
            // Otherwise the broadcast never reaches this receiver.
            IntentFilter actionActionReadArmadoDesarmado = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionActionReadArmadoDesarmado);

            // Entrada assistida replies are also registered to mNotificationReceiver in onRestart.
            // While both receivers are registered, each of them gets this broadcast.
            IntentFilter actionReceiveHttpEntradaAssistida = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionReceiveHttpEntradaAssistida);

            IntentFilter actionReceiveHttpGetAccounts = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionReceiveHttpGetAccounts);

            IntentFilter actionReceiveHttpAjustarNotificacao = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionReceiveHttpAjustarNotificacao);

            IntentFilter actionReceiveHttpEmergencia = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_EMERGENCIA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionReceiveHttpEmergencia);

            IntentFilter actionReceiveGpsHttp = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mArmadoDesarmadoReceiver, actionReceiveGpsHttp);
        }

        // These three calls run in order. HabilitaDesabilitaBotoes reads the inherited flag
        // fields, so it runs after the two calls that come before it.
        carregaDadosAtivacao();
        LiberaArmarDesarmar();
        HabilitaDesabilitaBotoes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, not only on first launch, so a logged-out state
        // or a stopped account service is caught each time the screen is shown again.
        validaPermissoes();
        verificaServicoInformacoesConta();
    }

    /**
     * Calls the push-message check and then VerificaStatusApp. VerificaStatusApp may leave for the
     * token screen.
     */
    private void validaPermissoes() {
        VerificaTrataPushMessage();
        VerificaStatusApp();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unregisters mNotificationReceiver and sets it to null, so coming back from the
        // background builds and registers a new one. The null guard keeps it from being registered
        // twice.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new NotificationReceiver();

            IntentFilter actionReceivePush = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, actionReceivePush);
            IntentFilter actionReceiveHttpEntradaAssistida = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, actionReceiveHttpEntradaAssistida);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a non-null receiver is unregistered. The field is cleared only if
        // unregisterReceiver does not throw, so after a failure the field still points at the old
        // instance.
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            } catch (IllegalStateException ex) {
                // The failure is only printed. The stop sequence goes on, because the exception is
                // caught here.
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This mirrors the registration in onCreate. Without it, LocalBroadcastManager would keep
        // holding the receiver and, through it, this activity after the activity is destroyed.
        if (mArmadoDesarmadoReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mArmadoDesarmadoReceiver);
                mArmadoDesarmadoReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    // Realiza a verificação da opção de arma/desarma:
    // se houver pedido de recarga pendente, consome-o e verifica a permissão;
    // caso contrário, libera a opção de arma/desarma
    protected void LiberaArmarDesarmar(){
        // Any exception from preferences or the called methods is swallowed, so a failure leaves
        // the flags and the arm/disarm option as they were.
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The key is a one-shot request. It is read and removed in the same pass, so the next
            // call takes the else branch unless something writes the key again.
            if (prefs.contains("recarregarArmadoDesarmado")){
                // The default of true is never used, because this line runs only when contains()
                // has already found the key.
                boolean recarregarArmadoDesarmado = prefs.getBoolean("recarregarArmadoDesarmado", true);
                editor.remove("recarregarArmadoDesarmado");
                // commit writes to disk synchronously, so the removal is stored before
                // VerificaPermissaoArmarDesarmar runs.
                editor.commit();

                // If the stored value was false, the request is dropped without a check and
                // without enabling the option.
                if (recarregarArmadoDesarmado)
                    VerificaPermissaoArmarDesarmar();
            } else {
                // With no pending reload request, the option is marked as released in preferences
                // and enabled right away.
                editor.putBoolean("armadoDesarmadoLiberado", true);
                editor.commit();

                HabilitaDesabilitaArmarDesarmar(true);
            }
        } catch (Exception ex){}
    }

    private void VerificaStatusApp() {
        // A failed login check stops both background services, if they are running, before sending
        // the user to the token screen, so no account data keeps being fetched.
        if (!VerificaLoginSomaseg()) {
            if (isMyServiceRunning(ArmadoDesarmadoService.class))
                stopService(new Intent(getApplicationContext(), ArmadoDesarmadoService.class));

            if (isMyServiceRunning(InformacoesContaService.class))
                stopService(new Intent(getApplicationContext(), InformacoesContaService.class));

            Intent tokenActivity = new Intent(getApplicationContext(), TokenActivity.class);
            // CLEAR_TASK together with NEW_TASK makes TokenActivity the only activity left in the
            // task, so Back cannot return here.
            tokenActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(tokenActivity);
            // finish() does not return early. The title, arm/disarm and button updates below still
            // run on this closing activity.
            finish();
        }

        // On the logged-in path the title, arm/disarm state and buttons are refreshed on every
        // resume, so flags changed while the screen was away show up.
        setTitle(nomeConta);
        VerificaArmadoDesarmado();
        HabilitaDesabilitaBotoes();
    }

    /**
     * For each flag, 0 disables and dims a button to 50% alpha, and 1 enables it at full opacity.
     * Any other value matches neither test and leaves that button as it was. For example,
     * temCamera set to 2 keeps the camera button in its previous state.
     */
    private void HabilitaDesabilitaBotoes() {
        if (temPanico==0) {
            button_panico.setClickable(false);
            button_panico.setEnabled(false);
            button_panico.setAlpha(0.5f);
        }
        if (temPanico==1) {
            button_panico.setClickable(true);
            button_panico.setEnabled(true);
            button_panico.setAlpha(1f);
        }
        if (temCamera==0) {
            button_camera.setClickable(false);
            button_camera.setEnabled(false);
            button_camera.setAlpha(0.5f);
        }
        if (temCamera==1) {
            button_camera.setClickable(true);
            button_camera.setEnabled(true);
            button_camera.setAlpha(1f);
        }
        if (temOs==0) {
            button_os.setClickable(false);
            button_os.setEnabled(false);
            button_os.setAlpha(0.5f);
        }
        if (temOs==1) {
            button_os.setClickable(true);
            button_os.setEnabled(true);
            button_os.setAlpha(1f);
        }
        if (temHistorico==0) {
            button_historico.setClickable(false);
            button_historico.setEnabled(false);
            button_historico.setAlpha(0.5f);
        }
        if (temHistorico==1) {
            button_historico.setClickable(true);
            button_historico.setEnabled(true);
            button_historico.setAlpha(1f);
        }
        // The boleto, SAC and comercial buttons exist only when temMakaw is 1. When they are
        // shown, their own flags dim or enable them. Otherwise they are INVISIBLE, so they still
        // take up their place in the layout.
        if (temMakaw==1) {
            button_boleto.setVisibility(View.VISIBLE);
            button_sac.setVisibility(View.VISIBLE);
            button_comercial.setVisibility(View.VISIBLE);
            if (temBoleto==0) {
                button_boleto.setClickable(false);
                button_boleto.setEnabled(false);
                button_boleto.setAlpha(0.5f);
            }
            if (temBoleto==1) {
                button_boleto.setClickable(true);
                button_boleto.setEnabled(true);
                button_boleto.setAlpha(1f);
            }
            if (temSac==0) {
                button_sac.setClickable(false);
                button_sac.setEnabled(false);
                button_sac.setAlpha(0.5f);
            }
            if (temSac==1) {
                button_sac.setClickable(true);
                button_sac.setEnabled(true);
                button_sac.setAlpha(1f);
            }
            if (temComercial==0) {
                button_comercial.setClickable(false);
                button_comercial.setEnabled(false);
                button_comercial.setAlpha(0.5f);
            }
            if (temComercial==1) {
                button_comercial.setClickable(true);
                button_comercial.setEnabled(true);
                button_comercial.setAlpha(1f);
            }
        } else {
            button_boleto.setVisibility(View.INVISIBLE);
            button_sac.setVisibility(View.INVISIBLE);
            button_comercial.setVisibility(View.INVISIBLE);
        }
        // Automation needs both flags. A 0 in either one dims the button. Mixed values such as
        // temAutomacao=1 with temPgm=2 match neither test and leave the button unchanged.
        if (temAutomacao==0 || temPgm==0) {
            button_automacao.setClickable(false);
            button_automacao.setEnabled(false);
            button_automacao.setAlpha(0.5f);
        }
        // Both flags must be exactly 1 to enable the button.
        if (temAutomacao==1 && temPgm==1) {
            button_automacao.setClickable(true);
            button_automacao.setEnabled(true);
            button_automacao.setAlpha(1f);
        }
        if (temEmergencia==0) {
            button_emergencia_medica.setClickable(false);
            button_emergencia_medica.setEnabled(false);
            button_emergencia_medica.setAlpha(0.5f);
        }
        if (temEmergencia==1) {
            button_emergencia_medica.setClickable(true);
            button_emergencia_medica.setEnabled(true);
            button_emergencia_medica.setAlpha(1f);
        }
        if (temPaneVeicular==0) {
            button_emergencia_veicular.setClickable(false);
            button_emergencia_veicular.setEnabled(false);
            button_emergencia_veicular.setAlpha(0.5f);
        }
        if (temPaneVeicular==1) {
            button_emergencia_veicular.setClickable(true);
            button_emergencia_veicular.setEnabled(true);
            button_emergencia_veicular.setAlpha(1f);
        }
        if (temEntradaSegura==0) {
            button_es.setClickable(false);
            button_es.setEnabled(false);
            button_es.setAlpha(0.5f);
        }
        if (temEntradaSegura==1) {
            button_es.setClickable(true);
            button_es.setEnabled(true);
            button_es.setAlpha(1f);
        }
        if (temEntradaAssistida==0) {
            button_ea.setClickable(false);
            button_ea.setEnabled(false);
            button_ea.setAlpha(0.5f);
        }
        if (temEntradaAssistida==1) {
            button_ea.setClickable(true);
            button_ea.setEnabled(true);
            button_ea.setAlpha(1f);
        }
        // setChecked does not fire the click listener, so syncing the box from pushAtiva sends no
        // request to the server.
        if (pushAtiva==0) {
            ((CheckBox) checkbox_notificacao).setChecked(false);
        }
        if (pushAtiva==1) {
            ((CheckBox) checkbox_notificacao).setChecked(true);
        }
        if (temUsuario==0 ) {
            button_usuario.setClickable(false);
            button_usuario.setEnabled(false);
            button_usuario.setAlpha(0.5f);
        }
        if (temUsuario==1 ) {
            button_usuario.setClickable(true);
            button_usuario.setEnabled(true);
            button_usuario.setAlpha(1f);
        }
        if (temZona==0 ) {
            button_zona.setClickable(false);
            button_zona.setEnabled(false);
            button_zona.setAlpha(0.5f);
        }
        if (temZona==1 ) {
            button_zona.setClickable(true);
            button_zona.setEnabled(true);
            button_zona.setAlpha(1f);
        }
        if (temFoto==0 ) {
            button_foto.setClickable(false);
            button_foto.setEnabled(false);
            button_foto.setAlpha(0.5f);
        }
        if (temFoto==1 ) {
            button_foto.setClickable(true);
            button_foto.setEnabled(true);
            button_foto.setAlpha(1f);
        }
    }

    /**
     * Only delegates to DrawerActivity, so refreshing the arm/disarm state works just as it does
     * in the superclass.
     */
    @Override
    protected void ConsultaArmadoDesarmado() {
        super.ConsultaArmadoDesarmado();
    }

    /**
     * Like most launchers below, this passes the inherited company and account ids as extras, so
     * the target screen works on the account shown here.
     */
    public void callHistoricoActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), Historico2Activity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    public void callSomaOsActivity(View view) {
        // Service orders are allowed for any account with temMakaw 0. When temMakaw is 1, a
        // contract is also required. For example, temMakaw=1 with temContrato=0 shows the toast
        // and opens nothing.
        if ((temMakaw==1 && temContrato==1) || (temMakaw==0)) {
            Intent myIntent = new Intent(getApplicationContext(), SomaOsActivity.class);
            myIntent.putExtra("idEmpresa", idEmpresa);
            myIntent.putExtra("idConta", idConta);
            startActivity(myIntent);
        }
        else
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vendra");
    }

    public void callSacActivity(View view) {
        // Unlike service orders, this screen and the three after it always need temMakaw 1 and
        // temContrato 1. They pass no id extras.
        if (temMakaw==1 && temContrato==1)
            startActivity(new Intent(getApplicationContext(), SacActivity.class));
        else
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vendra");
    }

    public void callPlanoActivity(View view) {
        if (temMakaw==1 && temContrato==1)
            startActivity(new Intent(getApplicationContext(), PlanoActivity.class));
        else
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vendra");
    }

    public void callComercialActivity(View view) {
        if (temMakaw==1 && temContrato==1)
            startActivity(new Intent(getApplicationContext(), ComercialActivity.class));
        else
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vendra");
    }

    public void callBoletoActivity(View view) {
        if (temMakaw==1 && temContrato==1)
            startActivity(new Intent(getApplicationContext(), BoletoActivity.class));
        else
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Vendra");
    }

    public void callAutomacaoActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), AutomacaoActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    public void callPanicActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), PanicActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    public void callCameraActivity(View view) {
        try {
            // The camera list for the current account is stored as a JSON array string under
            // CamerasContaAtual. Both a missing key and an empty array end in the same toast.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);

            if (prefs.contains("CamerasContaAtual")) {
                String cameras = prefs.getString("CamerasContaAtual", "");

                // A value that does not parse lands in the JSONException handler, which only
                // prints the stack trace. The user sees no toast in that case.
                JSONArray cameraslist = new JSONArray(cameras);
                if (cameraslist.length() > 0)
                    startCameras(cameraslist, cameraslist.length());
                else
                    ShowToastMessage("Não existem cameras vinculadas a esta conta");
            } else
                ShowToastMessage("Não existem cameras vinculadas a esta conta");
        } catch (JSONException e) {
            // On a parse failure the camera screen is not opened.
            e.printStackTrace();
        }
    }

    public void callHabilitaDesabilitaNotificacaoActivity(View view) {
        if (this.isOnline()) {
            // isChecked here is the state after the toggle. Checking the box sends "1", and
            // unchecking it sends "0".
            boolean checked = ((CheckBox) view).isChecked();

            String ativaDesativa = "0";
            if (checked) {
                ativaDesativa = "1";
            }

            // Sends the request through HttpService with a SEND action. The reply is handled in
            // ArmadoDesarmadoReceiver under the RECEIVE_HTTP_AJUSTAR_NOTIFICACAO action, which
            // keeps the box or reverts it.
            Intent http = new Intent(getApplicationContext(), HttpService.class);
            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AJUSTAR_NOTIFICACAO");
            http.putExtra("Url", "https://mobile.vendra.example/mobile/habilitaDesabilitaNotificacao");
            http.putExtra("Host", "10.0.0.151");
            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            http.putExtra("idEmpresa", idEmpresa);
            http.putExtra("idConta", idConta);
            http.putExtra("token", token);
            http.putExtra("ativaDesativa", ativaDesativa);
            getApplicationContext().startService(http);
        } else
            ShowToastMessage("Sem internet disponível no momento");
    }

    /**
     * The emergency and safe-entry screens also receive the token, which the other launchers leave
     * out.
     */
    public void CallEmergenciaActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), EmergenciaActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        myIntent.putExtra("token", token);
        startActivity(myIntent);
    }

    public void CallEntradaSeguraActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), EntradaSeguraActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        myIntent.putExtra("token", token);
        startActivity(myIntent);
    }

    public void CallEntradaAssistida(View view) {
        // Entrada assistida has no screen of its own. A tap goes straight to the HTTP request.
        CriaServiceHttp();
    }

    public void callUsuarioActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), UsuarioActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    public void callZonaActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), ZonaActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    public void callImagemActivity(View view) {
        Intent myIntent = new Intent(getApplicationContext(), ImagemActivity.class);
        myIntent.putExtra("idEmpresa", idEmpresa);
        myIntent.putExtra("idConta", idConta);
        startActivity(myIntent);
    }

    private void CriaServiceHttp(){
        // When offline, no dialog is created and only the toast appears. The receiver then has no
        // reply to handle.
        if (this.isOnline()) {
            // The dialog is stored in the inherited field so that the entrada assistida branch of
            // the receiver can close it when the reply arrives.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Solicitando entrada assistida");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Intent http = new Intent(getApplicationContext(), HttpService.class);
            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_ASSISTIDA");
            http.putExtra("Url", "https://mobile.vendra.example/mobile/entradaAssistida");
            http.putExtra("Host", "10.0.0.151");
            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            http.putExtra("idEmpresa", idEmpresa);
            http.putExtra("idConta", idConta);
            http.putExtra("token", token);
            getApplicationContext().startService(http);
        } else
            ShowToastMessage("Sem internet disponível no momento");
    }

    /**
     * The camera array goes across as a string, because an Intent extra cannot hold a JSONArray.
     * The count is passed on its own as sizeCameras.
     */
    public void startCameras(JSONArray cameras, int sizecameras){
        Intent myIntent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        myIntent.putExtra("cameras", cameras.toString());
        myIntent.putExtra("sizeCameras", sizecameras);
        startActivity(myIntent);
    }

    /**
     * Only records the kind of emergency. The request itself waits until location permission is
     * granted in CallPermissionUser.
     */
    public void callEmergenciaMedica(View view) {
        tipoEmergencia = "MEDICA";
        CallPermissionUser();
    }

    public void callEmergenciaVeicular(View view) {
        tipoEmergencia = "VEICULAR";
        CallPermissionUser();
    }

    public void CallPermissionUser(){
        // Dexter checks or asks for fine location. Only a grant goes on to enviarEmergencia, so
        // without permission no location lookup or emergency request is made.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Runs only after fine location is granted, so the location lookup that
                        // enviarEmergencia starts has that permission.
                        enviarEmergencia();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A denial that is not permanent does nothing at all: no toast and no
                        // request. The user can tap the button again to be asked again.
                        if(response.isPermanentlyDenied()){
                            // open device settings when the permission is permanently denied
                            ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // The request goes on without showing any rationale to the user.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    public void enviarEmergencia(){
        // The dialog cannot be cancelled. It stays up until the RECEIVE_HTTP_EMERGENCIA branch of
        // the receiver dismisses it, or until the offline branch of the GPS handling does.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obtendo localização");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Intent intent = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        // The two origem strings must match the ones the RECEIVE_GPS_HTTP branch tests for. Any
        // other value reaches neither emergency branch, and the dialog stays open.
        intent.putExtra("origem", tipoEmergencia == "MEDICA"? "callEmergenciaMedica" : "callEmergenciaVeicular");

        // An explicit broadcast to GetLocationGPSReceiver through the application context. The GPS
        // reply comes back as a local broadcast carrying the same origem.
        getApplicationContext().sendBroadcast(intent);

        // Cleared at once, because origem has already captured the kind. A later tap sets it again
        // before it is read.
        tipoEmergencia = "";
    }

    /**
     * Unlike the other requests, this one sends no company or account id. It sends the token, the
     * push registration id and a fixed portal name, and its reply comes as
     * RECEIVE_HTTP_GET_ACCOUNTS.
     */
    private void getAccounts() {
        if (this.isOnline()) {
            Intent http = new Intent(getApplicationContext(), HttpService.class);
            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            http.putExtra("Url", "https://mobile.vendra.example/mobile/getAccounts");
            http.putExtra("Host", "10.0.0.151");
            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            http.putExtra("token", token);
            http.putExtra("registrationId", registrationId);
            http.putExtra("aplicativoPortal", "BrazilSecurity");
            getApplicationContext().startService(http);
        } else
            ShowToastMessage("Sem internet disponível no momento");
    }

    public void verificaServicoInformacoesConta() {
        // Starts the account-information service only when it is not already listed as running, so
        // resuming the screen never starts a second copy.
        if (!isMyServiceRunning(InformacoesContaService.class))
            startService(new Intent(getApplicationContext(), InformacoesContaService.class));
    }

    /**
     * Looks for a running service whose class name equals the fully qualified name of the given
     * class. Used both to stop services on logout and to avoid starting a second copy.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform will report, so the lookup
        // is not cut short by a count limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single receiver handles all six local actions registered in onCreate. It branches on the
     * action string, and actions it does not know fall through with no effect.
     */
    private class ArmadoDesarmadoReceiver extends BroadcastReceiver {
        public ArmadoDesarmadoReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // The arm/disarm broadcast carries no data. It only starts a re-read of the state.
                VerificaArmadoDesarmado();
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA".equals(action)) {
                // This branch expects the dialog that CriaServiceHttp created. It closes that
                // dialog before the result is parsed, so the dialog goes away on both success and
                // error.
                progressDialog.hide();
                progressDialog.dismiss();
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject json = new JSONObject(result);

                        // Only a message equal to "OK" counts as success. A missing message key
                        // throws, and the catch shows the error toast.
                        String message = json.getString("message");
                        if (message.equals("OK"))
                            ShowToastMessage("Entrada assistida solicitada com sucesso");
                        else
                            ShowToastMessage("Erro ao solicitar entrada assistida");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao solicitar entrada assistida");
                        System.out.println(ex.getMessage());
                    }
                } else
                    ShowToastMessage("Erro ao solicitar entrada assistida");
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO".equals(action)) {
                // No dialog is involved here. The checkbox already shows the state the user asked
                // for, and this branch either keeps that state or reverts it.
                String result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {
                        JSONObject json = new JSONObject(result);

                        String message = json.getString("message");
                        // When the server refuses, the box is set from situacao: 0 re-checks it,
                        // and any other value unchecks it. On "OK", pushAtiva is stored as 1 or 0
                        // from the box, so the next HabilitaDesabilitaBotoes call keeps it.
                        if (!message.equals("OK")) {
                            // Read only on failure. If situacao is missing, getInt throws, and the
                            // catch shows the same retry toast without changing the box.
                            int situacao = json.getInt("situacao");
                            ((CheckBox) checkbox_notificacao).setChecked(situacao == 0 ? true :  false );
                            ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        } else
                            getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE).edit().putInt("pushAtiva", ((CheckBox) checkbox_notificacao).isChecked() ? 1 : 0).commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        System.out.println(ex.getMessage());
                    }
                } else
                    ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_EMERGENCIA".equals(action)) {
                // The dialog is dismissed, so its window is released; the next emergency makes a
                // new one. An emergency sent from EmergenciaActivity answers here too, when this
                // screen may have no dialog yet.
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Dismissed only if it is present and showing, so a reply that arrives with no
                    // open dialog does nothing here.
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {
                        JSONObject json = new JSONObject(result);

                        String message = json.getString("message");
                        String acao = "";
                        // acao is optional. When it is missing or unknown, the generic success and
                        // error texts are used instead of the medical or vehicle ones.
                        if (json.has("acao"))
                            acao = json.getString("acao");

                        if (message.equals("OK")){
                            String messageToast = "";
                            if (acao.equals("MEDICA"))
                                messageToast = "Emergência médica enviada com sucesso";
                            else if (acao.equals("VEICULAR"))
                                messageToast = "Pane de veículo enviada com sucesso";
                            else
                                messageToast = "Emergência enviada com sucesso";

                            // Only the string "1" adds the suffix. For example, an OK reply with
                            // acao "VEICULAR" and semLocalizacao "1" shows the vehicle success
                            // text followed by ", porém, sem localização".
                            if (json.has("semLocalizacao") && json.getString("semLocalizacao").equals("1"))
                                messageToast = messageToast.concat(", porém, sem localização");

                            ShowToastMessage(messageToast);
                        } else {
                            // The failure texts use acao too, so a failed medical request is
                            // reported as a medical error even though the message key is not "OK".
                            if (acao.equals("MEDICA"))
                                ShowToastMessage("Erro ao enviar emergência médica");
                            else if (acao.equals("VEICULAR"))
                                ShowToastMessage("Erro ao enviar pane de veículo");
                            else
                                ShowToastMessage("Erro ao enviar emergência");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar emergência");
                        System.out.println(ex.getMessage());
                    }
                }else
                    ShowToastMessage("Erro ao enviar emergência");
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                // A GPS reply without origem is ignored. That includes leaving any open "Obtendo
                // localização" dialog on screen.
                if (intent.hasExtra("origem")) {
                    if (intent.getStringExtra("origem").equals("callEmergenciaMedica")) {
                        if (isOnline()) {
                            // A new dialog is built only if the field is null. Otherwise the
                            // existing dialog is reused with a new message.
                            if (progressDialog == null) progressDialog = new ProgressDialog(getApplicationContext());
                            progressDialog.setMessage("Enviando emergência médica");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // A coordinate extra that is missing is sent as 0, and the request
                            // still goes out.
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);
                            Intent http = new Intent(getApplicationContext(), HttpService.class);
                            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_EMERGENCIA");
                            http.putExtra("Url", "https://mobile.vendra.example/mobile/emergencia");
                            http.putExtra("Host", "10.0.0.151");
                            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            http.putExtra("idEmpresa", idEmpresa);
                            http.putExtra("idConta", idConta);
                            http.putExtra("token", token);
                            // The acao sent here comes back in the reply JSON, where the
                            // RECEIVE_HTTP_EMERGENCIA branch uses it to choose the toast text.
                            http.putExtra("acao", "MEDICA");
                            http.putExtra("latitude", latitude);
                            http.putExtra("longitude", longitude);
                            getApplicationContext().startService(http);
                        } else {
                            // When offline after the location lookup, the request is dropped and
                            // the progress dialog is dismissed, so the user sees only the
                            // no-internet toast.
                            progressDialog.dismiss();
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    } else if (intent.getStringExtra("origem").equals("callEmergenciaVeicular")) {
                        // Same sequence as the medical branch, with a different dialog message and
                        // "VEICULAR" as the acao extra.
                        if (isOnline()) {
                            if (progressDialog == null) progressDialog = new ProgressDialog(getApplicationContext());
                            progressDialog.setMessage("Enviando pane veicular");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);
                            Intent http = new Intent(getApplicationContext(), HttpService.class);
                            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_EMERGENCIA");
                            http.putExtra("Url", "https://mobile.vendra.example/mobile/emergencia");
                            http.putExtra("Host", "10.0.0.151");
                            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            http.putExtra("idEmpresa", idEmpresa);
                            http.putExtra("idConta", idConta);
                            http.putExtra("token", token);
                            http.putExtra("acao", "VEICULAR");
                            http.putExtra("latitude", latitude);
                            http.putExtra("longitude", longitude);
                            getApplicationContext().startService(http);
                        } else {
                            // Offline handling matches the medical branch: the dialog is
                            // dismissed, a toast is shown, and no request is made.
                            progressDialog.dismiss();
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    }
                }
            }
        }
    }
}
