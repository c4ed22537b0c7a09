/*
 * Base screen for the alarm flow, built on a single "DataFile" SharedPreferences store shared with
 * the rest of the app. On creation it sets the subclass layout, copies stored push fields into
 * protected fields and registers a local receiver for push broadcasts, which is removed in
 * onDestroy. Integer flags "alarme", "inspetor" and "mensagem" equal to 1 mark pending work; the
 * Verifica methods test them, the Trata methods open screens or dialogs, and the Apagar methods
 * reset them. ModalSenha collects a password and hands control back to the subclass through
 * AcaoModal, while three wrong passwords clear alarm and inspector data and log out.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Subclasses must supply the layout through getLayoutResourceId and handle confirmed password
 * actions in AcaoModal.
 */
public abstract class BaseAlarmeActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and set back to null after a successful unregister, so its null
     * state shows whether it is registered.
     */
    protected PushMessageReceiver mPushMessageReceiver;
    protected AlertDialog modalMensagem;
    protected AlertDialog modalSenha;
    /**
     * Action code saved by ModalSenha and passed unchanged to AcaoModal when the password is
     * accepted.
     */
    protected int acaoModal;
    /**
     * Set only after the modal's length checks pass, just before AcaoModal runs.
     */
    protected String password;
    /**
     * Both alarm fields are reassigned on every CancelAlarm call and hold nothing before the first
     * call.
     */
    public AlarmManager alarmMgrB;
    public PendingIntent alarmIntent;
    /**
     * Filled by VerificaMensagem from "push_mensagem" when the message flag is 1.
     */
    protected String mensagemModal;

    /**
     * These fields default to "" so a key missing from preferences leaves an empty string rather
     * than null; tipoResposta and tipoNotificacao stay null until VerificaInspetor or
     * VerificaAlarme finds its flag set.
     */
    protected String idMsg = "";
    protected String idContaPush = "";
    protected String idEmpresaPush = "";
    protected String idPainel = "";
    protected String noParticao = "";
    protected String nomeParticao = "";
    protected String noZona = "";
    protected String nomeZona = "";
    protected String mensagem = "";
    protected String nomeConta = "";
    protected String tipoResposta;
    protected String token = "";
    protected String code = "";
    protected String tipoNotificacao;
    protected String tipoAlarme = "";
    protected int alarmeAceito = 0;
    protected String podeArmar = "";

    /**
     * Counter lives only in this instance and is not stored, so a new activity instance starts
     * again at 0.
     */
    protected int wrongPassword = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResourceId());

        // Fields are loaded once here; later preference changes are not seen unless this method is
        // called again.
        RecuperaInfoNotificacao();

        // The null check keeps the receiver from being registered twice on the same instance.
        if(mPushMessageReceiver == null){
            mPushMessageReceiver = new PushMessageReceiver ();

            // Receiver para receber mensagens de push
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH");
            // Only broadcasts sent through LocalBroadcastManager inside this process with this
            // exact action string reach the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushMessageReceiver, filter);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPushMessageReceiver != null) {
            // An IllegalStateException is only logged, and the receiver field then stays non-null.
            try{
                // Unregister the push message receiver
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessageReceiver);
                mPushMessageReceiver = null;
            }catch(IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }

        }
    }

    protected abstract int getLayoutResourceId();

    /**
     * Routes a notification code to a screen; each activity is started with CLEAR_TASK so it
     * becomes the only one in the task. Any code not listed, including "", opens DisparoActivity,
     * while "CLEAR" and "MENSAGEM" just show a toast and stay here. A null code throws
     * NullPointerException.
     */
    protected void TrataNotificacao(String notificacao){

        if(notificacao.equals("4+2_NARM")) {
            Intent mostrarTratamento = new Intent(getApplicationContext(), TratamentoActivity.class);
            mostrarTratamento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarTratamento);
        }else if(notificacao.equals("AMBIENTEOK")){
            Intent mostrarInspecao = new Intent(getApplicationContext(), InspecaoActivity.class);
            mostrarInspecao.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarInspecao);
        }else if(notificacao.equals("AMBIENTEVIOLADO")){
            Intent mostrarMain = new Intent(getApplicationContext(), MainActivity.class);
            mostrarMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarMain);
        }else if(notificacao.equals("CLEAR")){
            ShowToastMessage("Tratamento transferido para outro contato");
        }else if(notificacao.equals("MENSAGEM")){
            ShowToastMessage("SMS CHEGOU");
        }else{
            Intent mostrarDisparo = new Intent(getApplicationContext(), DisparoActivity.class);
            mostrarDisparo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarDisparo);
        }
    }

    protected void ShowToastMessage(String mensagem){
        Toast toast = Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Returns true only when an active network exists and reports connected; getActiveNetworkInfo
     * gives null when there is no active network.
     */
    protected boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Logout fires on the third call and on every later one, since the counter is never reset
     * here: calls 1 and 2 only count, call 3 clears data and logs out.
     */
    protected void IncrementaSenhaErrada(){
        this.wrongPassword += 1;
        if(this.wrongPassword >= 3){
            ApagarInfoAlarme();
            ApagarInfoInspetor();
            Logout();
        }
    }

    /**
     * Returns true only when the stored "alarme" int is 1, copying the event code into
     * tipoNotificacao as a side effect. A missing key counts as 0 and gives false; a value stored
     * as a non-int makes getInt throw, which shows a toast and also gives false.
     */
    protected boolean VerificaAlarme(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int auxAlarme = 0;
            if (dataFile.contains("alarme")) {
                auxAlarme = dataFile.getInt("alarme", 0);
            }

            if(auxAlarme==1){
                this.tipoNotificacao = dataFile.getString("push_protocoloCodigoEvento", "");
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }

    /**
     * Same check as VerificaAlarme for the "inspetor" flag, copying "tipoResposta" into its field
     * when the flag is 1.
     */
    protected boolean VerificaInspetor(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int auxInspetor = 0;
            if (dataFile.contains("inspetor")) {
                auxInspetor = dataFile.getInt("inspetor", 0);
            }

            if(auxInspetor==1){
                this.tipoResposta = dataFile.getString("tipoResposta", "");
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * Same check for the "mensagem" flag, copying "push_mensagem" into mensagemModal when the flag
     * is 1.
     */
    protected boolean VerificaMensagem(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int auxMensagem = 0;
            if (dataFile.contains("mensagem")) {
                auxMensagem = dataFile.getInt("mensagem", 0);
            }

            if(auxMensagem==1){
                this.mensagemModal = dataFile.getString("push_mensagem", "");
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * The dialog shows first and the flag is then cleared, so a later VerificaMensagem returns
     * false while the open dialog keeps its text.
     */
    protected void TrataMensagem(String mensagem){
        ModalMensagem(mensagem);
        this.ApagarInfoMensagem();
    }

    /**
     * "AMBIENTEOK" opens the inspection screen and keeps stored data; "AMBIENTEVIOLADO" clears
     * alarm and inspector data first and then opens the main screen. Any other code does nothing.
     */
    protected void TrataInspetor(String notificacao){
        if(notificacao.equals("AMBIENTEOK")){
            Intent mostrarInspecao = new Intent(getApplicationContext(), InspecaoActivity.class);
            mostrarInspecao.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarInspecao);
        }else if(notificacao.equals("AMBIENTEVIOLADO")){
            this.ApagarInfoAlarme();
            this.ApagarInfoInspetor();
            Intent mostrarMain = new Intent(getApplicationContext(), MainActivity.class);
            mostrarMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarMain);
        }

    }

    /**
     * Resets only the flag; the "push_mensagem" text stays stored until ApagarInfoAlarme removes
     * it.
     */
    protected void ApagarInfoMensagem(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = dataFile.edit();
            editor.putInt("mensagem", 0);
            editor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Clears the alarm flag, every alarm push key including "push_mensagem" and the accepted
     * state, so RecuperaInfoNotificacao on the next screen finds none of them.
     */
    protected void ApagarInfoAlarme(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = dataFile.edit();
            editor.putInt("alarme", 0);
            editor.remove("tipoAlarme");
            editor.remove("push_idConta");
            editor.remove("push_idEmpresa");
            editor.remove("push_mensagem");
            editor.remove("push_protocoloCodigoEvento");
            editor.remove("push_idMsg");
            editor.remove("push_idPainel");
            editor.remove("push_noParticao");
            editor.remove("push_nomeParticao");
            editor.remove("push_noZona");
            editor.remove("push_nomeZona");
            editor.remove("push_nomeconta");
            editor.remove("push_temFotoInspecao");
            editor.remove("push_token");
            editor.remove("push_permiteArmar");
            editor.remove("push_dadosParticao");
            editor.remove("push_latitudePanico");
            editor.remove("push_longitudePanico");
            editor.remove("push_ruaEstimadaPanico");
            editor.remove("push_numeroEstimadoPanico");
            editor.remove("push_bairroEstimadoPanico");
            editor.remove("push_cidadeEstimadaPanico");
            editor.remove("push_estadoEstimadoPanico");

            editor.putInt("alarmeAceito", 0);
            // commit writes synchronously, so a screen opened right after this sees the cleared
            // values.
            editor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Removes a subset of the keys ApagarInfoAlarme removes; because keys such as "push_idConta"
     * are shared, this also empties them for the alarm flow, while "tipoAlarme" and
     * "push_mensagem" are kept.
     */
    protected void ApagarInfoInspetor(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = dataFile.edit();
            editor.putInt("inspetor", 0);
            editor.remove("tipoResposta");
            editor.remove("push_idConta");
            editor.remove("push_idEmpresa");
            editor.remove("push_protocoloCodigoEvento");
            editor.remove("push_idMsg");
            editor.remove("push_idPainel");
            editor.remove("push_noParticao");
            editor.remove("push_nomeParticao");
            editor.remove("push_noZona");
            editor.remove("push_nomeZona");

            editor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Each field is overwritten only when its key exists, so absent keys keep the field's current
     * value, which is "" or 0 at first. If a read throws, fields read before it keep their new
     * values and the rest stay as they were.
     */
    protected void RecuperaInfoNotificacao(){
        try {
            SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            if (dataFile.contains("push_idConta")) {
                idContaPush = dataFile.getString("push_idConta", "");
            }
            if (dataFile.contains("push_idEmpresa")) {
                idEmpresaPush = dataFile.getString("push_idEmpresa", "");
            }
            if (dataFile.contains("push_mensagem")) {
                mensagem = dataFile.getString("push_mensagem", "");
            }
            if (dataFile.contains("push_nomeconta")) {
                nomeConta = dataFile.getString("push_nomeconta", "");
            }
            if (dataFile.contains("push_idMsg")) {
                idMsg = dataFile.getString("push_idMsg", "");
            }
            if (dataFile.contains("push_idPainel")) {
                idPainel = dataFile.getString("push_idPainel", "");
            }
            if (dataFile.contains("push_noParticao")) {
                noParticao = dataFile.getString("push_noParticao", "");
            }
            if (dataFile.contains("push_nomeParticao")) {
                nomeParticao = dataFile.getString("push_nomeParticao", "");
            }
            if (dataFile.contains("push_noZona")) {
                noZona = dataFile.getString("push_noZona", "");
            }
            if (dataFile.contains("push_nomeZona")) {
                nomeZona = dataFile.getString("push_nomeZona", "");
            }
            if (dataFile.contains("tipoAlarme")) {
                tipoAlarme = dataFile.getString("tipoAlarme", "");
            }
            if (dataFile.contains("alarmeAceito")) {
                alarmeAceito = dataFile.getInt("alarmeAceito", 0);
            }
            if (dataFile.contains("push_token")) {
                token = dataFile.getString("push_token", "");
            }
            if (dataFile.contains("push_permiteArmar")) {
                podeArmar = dataFile.getString("push_permiteArmar", "");
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseAlarmeActivity");
            System.out.println(e);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same component, action "VERIFY_BACKGROUND" and request
     * code 1 so AlarmManager.cancel matches the scheduled broadcast. Changing any of these three
     * would leave the scheduled alarm in place.
     */
    protected void CancelAlarm(){
        alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(),AlarmReceiver.class);
        intent.setAction("VERIFY_BACKGROUND");
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgrB.cancel(alarmIntent);
    }

    /**
     * Clears alarm data only; inspector data is kept before the main screen opens.
     */
    protected void FinalizarTratamento(){
        ApagarInfoAlarme();

        Intent mostrarMain= new Intent(getApplicationContext(), MainActivity.class);
        mostrarMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mostrarMain);
    }

    /**
     * Clears the session keys but not the push or alarm keys, which is why IncrementaSenhaErrada
     * clears those first. It then cancels the background alarm, stops the service and opens the
     * token screen in a fresh task.
     */
    protected void Logout(){
        SharedPreferences dataFile = getApplicationContext().getSharedPreferences("DataFile",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataFile.edit();
        editor.putInt("Logado",0);
        editor.remove("idEmpresa");
        editor.remove("Contas");
        editor.remove("indexContaAtiva");
        editor.remove("nomeConta");
        editor.remove("idConta");
        editor.remove("temMakaw");
        editor.remove("temContrato");
        editor.remove("token");
        editor.remove("code");
        editor.commit();

        CancelAlarm();
        Intent stopArmadoDesarmadoService = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
        stopService(stopArmadoDesarmadoService);

        Intent mostrarTelaLogin = new Intent(getApplicationContext(), TokenActivity.class);
        mostrarTelaLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mostrarTelaLogin);
        // finish closes this instance directly, on top of the CLEAR_TASK flag on the new intent.
        finish();
    }

    /**
     * The action code is stored before the dialog is built so the click handler reads it from the
     * field. Input of 0 characters gets the required-field error, 1 to 3 characters get the length
     * error, and 4 or more pass, e.g. "12" is rejected while "1234" and "12345" are accepted.
     */
    protected void ModalSenha(int acaoGuardada){
        acaoModal = acaoGuardada;
        // Get the layout
        View viewDaModal = getLayoutInflater().inflate(R.layout.modal_senha, null);
        viewDaModal.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                boolean cancel = false;
                // The field is found through the clicked button's root view, which is the dialog's
                // content.
                EditText textSenha = v.getRootView().findViewById(R.id.senha_modal);

                if (TextUtils.isEmpty(textSenha.getText().toString())) {
                    textSenha.setError("Este campo é obrigatório");
                    focusView = textSenha;
                    cancel = true;
                } else if (textSenha.getText().toString().length() < 4) {
                    textSenha.setError("A senha deve conter 4 dígitos");
                    focusView = textSenha;
                    cancel = true;
                }

                if(cancel) {
                    focusView.requestFocus();
                }else{
                    // The dialog is dismissed and password set before AcaoModal runs, so the
                    // subclass sees a closed dialog and can read the typed value.
                    modalSenha.dismiss();
                    password = textSenha.getText().toString();
                    AcaoModal(acaoModal);
                }
            }
        });
        viewDaModal.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /// dismiss the modal
                modalSenha.dismiss();
            }
        });
        // Use AlertDialog.Builder
        AlertDialog.Builder alertDialogoBuilder = new AlertDialog.Builder(this);
        alertDialogoBuilder.setTitle("Confirmar ação");
        alertDialogoBuilder.setView(viewDaModal);

        // modalSenha is assigned before show, so both click handlers always find the dialog set
        // when a button is pressed.
        modalSenha = alertDialogoBuilder.create();
        modalSenha.show();
    }

    /**
     * The title is blank when " ARMAD" or " DESARMAD" occurs after the first character. For
     * "PARTICAO 1 ARMADA" indexOf gives 10, so there is no title; "ARMADO" has no leading space,
     * gives -1 and gets "Central Informa".
     */
    protected void ModalMensagem(String mensagem){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        if(mensagem.indexOf(" ARMAD")>0 || mensagem.indexOf(" DESARMAD")>0){
            alertDialog.setTitle("");
        }else{
            alertDialog.setTitle("Central Informa");
        }

        alertDialog.setMessage(mensagem);
        // The handler does nothing itself; the dialog closes through the default button behavior.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        modalMensagem = alertDialog.create();
        modalMensagem.show();

    }

    /**
     * Receives the code passed to ModalSenha, called only after the password passes the length
     * checks and is stored in password.
     */
    protected abstract void AcaoModal(int acao);
}
