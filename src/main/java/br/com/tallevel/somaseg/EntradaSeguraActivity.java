package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONObject;

/**
 * Safe-entry screen: it starts a countdown service, asks for a password to end the entry early,
 * gets a GPS fix by broadcast and then sends the finish request with that fix.
 */
public class EntradaSeguraActivity extends DrawerActivity {
    public HttpReceiver mHttpReceiver;
    private Button buttonCountdown;

    //Dados sobre a conta
    private String idEmpresa;
    private String idConta;
    private String token;
    /**
     * Set only after the password dialog accepts an input of at least four characters; it is sent
     * as "senha".
     */
    private String password;

    private View entradaSeguraProgress;

    //Variáveis para controlar a obtenção da localização do usuário
    private Location mLastLocation;// Localização atual do usuário
    /**
     * Filled only from a RECEIVE_GPS_HTTP broadcast marked with this screen as origin; 0, 0 until
     * then.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    /**
     * Held so the dialog's own button handlers can dismiss it.
     */
    private AlertDialog modalSenha;

    //Tempo restante entrada segura 3 minutos * 60 segundos * 1000 milissegundos
    private long tempoRestante = 180 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Verifica se o sistema está armado ou desarmado
        VerificaArmadoDesarmado();

        buttonCountdown = findViewById(R.id.button_countdown);
        entradaSeguraProgress = findViewById(R.id.entrada_segura_progress);

        //Recupera os parâmetros enviados para a activity
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        token = getIntent().getStringExtra("token");

        //Registra o broadcast receiver
        if (mHttpReceiver == null) {
            // One receiver handles four actions, all removed by the single unregister in
            // onDestroy.
            mHttpReceiver = new HttpReceiver();
            IntentFilter filterHttpEntradaSegura = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterHttpEntradaSegura);

            IntentFilter arm = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, arm);

            //Registra para receber informações de tempo da função para o broadcast receiver
            IntentFilter filterTempo = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterTempo);

            //Registra o broadcast para o evento de recebimento da localização atual do usuário
            IntentFilter filterGps = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
            // This broadcast carries the fix requested in getLocalizacaoAtual, and receiving it is
            // what triggers sending the finish request.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterGps);
        }

        CallPermissionUser();
        // The countdown starts even if location permission is denied; the fix is requested later
        // through a broadcast.
        IniciarCronometro();
    }

    @Override
    protected void onResume(){
        super.onResume();

        //Verifica se a tela foi aberta através de uma Push Message
        VerificaTrataPushMessage();
    }

    // FUNÇÃO DISPARADA QUANDO A ACTIVITY É DESTRUIDA -----------------------------------------
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Leaving the screen stops the countdown service, so the countdown does not outlive this
        // activity.
        PararCronometro();

        //Unregister o Broadcast associado a essa activity
        if (mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException iex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }
    // FIM DA FUNÇÃO DISPARADA QUANDO A ACTIVITY É DESTRUIDA -----------------------------------------

    public void CallPermissionUser(){
        Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // A plain denial does nothing; only a permanent denial sends the user to the
                // settings screen.
                if(response.isPermanentlyDenied()){
                    ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                    openSettings();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The request goes ahead without showing any explanation.
                token.continuePermissionRequest();
            }
        }).check();
    }

    @Override
    protected int getLayoutResourceId(){return R.layout.activity_entrada_segura;}

    /**
     * Remembers which action the password dialog was opened for, read when the password is
     * confirmed.
     */
    private int acaoModal;

    //Função que exibe e esconde a progressbar dependendo do parâmetro show
    private void showProgress(boolean show){
        entradaSeguraProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        //Exibe o conteúdo se show == false e oculta o conteúdo se show == true
        buttonCountdown.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    //FUNÇÕES DE CRONÔMETRO PARA A ENTRADA SEGURA
    //----------------------------------------------------------------------------------------------

    //Inicia o service do cronômetro da entrada segura
    private void IniciarCronometro(){
        //Só inicia o service caso ele ainda não esteja em execução
        if(isMyServiceRunning(EntradaSeguraService.class) == false) {
            // The check prevents a second service instance; a running service keeps its own
            // remaining time and ignores the values passed here.
            Intent service = new Intent(getApplicationContext(), EntradaSeguraService.class);
            //Passar o empresa e o token para a entrada segura
            service.putExtra("idEmpresa", idEmpresa);
            service.putExtra("idConta", idConta);
            service.putExtra("token", token);
            // Passes the last remaining time, so a countdown restarted after a cancelled or failed
            // finish resumes where it stopped instead of restarting at three minutes.
            service.putExtra("tempoRestante", tempoRestante);

            //Inicia o Service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getApplicationContext().startForegroundService(service);
            else
                getApplicationContext().startService(service);
        }
    }

    //Pára o service do cronometro
    private void PararCronometro(){
        //Para o service do cronometro dependendo do status
        if(isMyServiceRunning(EntradaSeguraService.class) == true) {
            Intent service = new Intent(getApplicationContext(), EntradaSeguraService.class);
            getApplicationContext().stopService(service);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists all running services so the match does not depend on list order
        // or size.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void PararEntrada(View v){
        //Somente abre o modal caso o texto atualmente não seja 00:00, do contrário o tempo já acabou.
        if(!buttonCountdown.getText().equals("00:00")) {
            // The countdown is stopped while the password is typed; cancelling the dialog or a
            // failed send starts it again.
            PararCronometro();
            ModalSenha(1);
        }
    }

    //Exibe um modal para a senha
    protected void ModalSenha(int acao) {
        acaoModal = acao;
        View modalView = getLayoutInflater().inflate(R.layout.modal_senha, null);
        final View buttonEnviarModal = modalView.findViewById(R.id.enviar_button_modal);
        buttonEnviarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                //Verifica se o usuário inseriu a senha
                EditText senhaEditText = view.getRootView().findViewById(R.id.senha_modal);
                String senhaInserida = senhaEditText.getText().toString();
                // An empty input is rejected first, then one with fewer than four characters;
                // longer inputs are accepted.
                if (TextUtils.isEmpty(senhaInserida)) {
                    senhaEditText.setError("Este campo é obrigatório");
                    cancel = true;
                    focusView = senhaEditText;
                }
                else if (senhaInserida.length() < 4) {
                    senhaEditText.setError(("A senha deve conter 4 dígitos"));
                    cancel = true;
                    focusView = senhaEditText;
                }

                if (cancel == true) {
                    // Ocorreu um erro com a senha informada, não tentar utiliza-la. O focuView vai receber o focus
                    focusView.requestFocus();
                }
                else {
                    // The dialog closes before the GPS request, so the next step happens through
                    // broadcasts, not in this dialog.
                    modalSenha.dismiss();
                    password = senhaEditText.getText().toString();
                    AcaoModal(acaoModal);
                }
            }
        });

        final View buttonCancelarModal = modalView.findViewById(R.id.cancelar_button_modal);
        buttonCancelarModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalSenha.dismiss();
                // Cancelling resumes the countdown from the last tempoRestante reported by the
                // service.
                IniciarCronometro();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Finalizar entrada segura");
        builder.setView(modalView);
        // Only its buttons close it: the countdown is stopped while it is open, and Cancel restarts it.
        builder.setCancelable(false);

        modalSenha = builder.create();
        modalSenha.show();
    }

    //Trata a ação desejada para ser executada a partir do modal de senha
    //1 - Captura a localização do GPS do usuário
    private void AcaoModal(int acao){
        // Only action 1 is defined; any other value closes the dialog with no further step.
        if(acao == 1){
            getLocalizacaoAtual();
        }
    }

    //Faz a captura da localização atual do GPS por intermédio do broadcast
    protected void getLocalizacaoAtual(){
        //Bradcast para requisitar as informações do GPS
        Intent broadcast = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        // The reply is accepted only if it returns this exact origin string, so it must match the
        // check in HttpReceiver.
        broadcast.putExtra("origem","EntradaSeguraActivity");   //Informa a tela de origem da requisição
        getApplicationContext().sendBroadcast(broadcast);
    }
    //----------------------------------------------------------------------------------------------
    //FIM DAS FUNÇÕES DE CRONÔMETRO PARA A ENTRADA SEGURA
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    //FUNÇÕES DE CHAMADA DO SERVICE RESPONSÁVEL PELA COMUNICAÇÃO COM O ENTRADA SEGURA
    //----------------------------------------------------------------------------------------------

    //1 - Finalizar a entrada segura
    private void CriaServiceHttp(int tipoAcao){
        // Only code 1, finishing the safe entry, sends anything.
        if(tipoAcao == 1){
            if(isOnline()) {
                showProgress(true);

                //Chama o serviço de envio da entrada segura
                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_SEGURA");
                intent.putExtra("Url", "https://mobile.portal-alarme.example/mobile/entradaSegura");
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

                //Passamos os dados para o Intent Service
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                intent.putExtra("token", token);
                intent.putExtra("senha", password);
                intent.putExtra("latitude", latitudeAtual);
                intent.putExtra("longitude", longitudeAtual);
                // "SEGURO" marks this as the request that finishes a safe entry.
                intent.putExtra("acao", "SEGURO");

                //Inicia o Intent Service para enviar o JSON
                getApplicationContext().startService(intent);
            }
            else{
                ShowToastMessage("Sem internet disponível no momento");
                // Nothing was sent, so the countdown stopped for the password goes on.
                IniciarCronometro();
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    //FIM DAS FUNÇÕES DE CHAMADA DO SERVICE RESPONSÁVEL PELA COMUNICAÇÃO COM O ENTRADA SEGURA
    //----------------------------------------------------------------------------------------------

    //CLASSE RESPONSÁVEL POR TRATAR AS MENSAGENS RECEBIDAS
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver(){
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Resposta do envio da finalização da entrada segura
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA".equals(action)) {
                // Every server reply hides the progress view before it is parsed, whether it
                // succeeded or failed.
                showProgress(false);

                //Fazer o parser do Json retornado para verificar se foi enviado com Sucesso ou não
                String msg = intent.getStringExtra("HttpResult");
                String mensagem = "";
                if (msg != ""){
                    try{
                        JSONObject jsonObj = new JSONObject(msg);
                        // Throws if "message" is missing or the text is not JSON; the catch treats
                        // that like a server error.
                        mensagem = jsonObj.getString("message");

                        // "OK" and "COACAO_PASSWORD" both show the same success message and close
                        // the screen, so the two cases look the same on the device.
                        if (mensagem.equals("OK")){
                            ShowToastMessage("Entrada segura finalizada com sucesso");

                            //Fecha a Activity, voltando para a tela principal
                            finish();
                        } else if(mensagem.equals("COACAO_PASSWORD")){
                            //Foi utilizada a senha de pânico, sendo assim deve gerar uma ação para evitar que a pessoa digite a senha novamente, logo, fechar a activity
                            ShowToastMessage("Entrada segura finalizada com sucesso");

                            //Fecha a Activity, voltando para a tela principal
                            finish();
                        }
                        else {
                            // An unrecognised message restarts the countdown from the last
                            // remaining time.
                            ShowToastMessage("Erro ao enviar finalizar entrada segura");
                            IniciarCronometro();
                        }
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar finalizar entrada segura");
                        System.out.println(ex.getMessage());
                        IniciarCronometro();
                    }
                }
                else{
                    ShowToastMessage("Erro ao enviar finalizar entrada segura");
                    IniciarCronometro();
                }
            }
            else if("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action))
                VerificaArmadoDesarmado();
            //Atualiza o valor do contador de acordo com o que foi informado pelo service
            else if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA".equals(action)){
                String tempo = intent.getStringExtra("tempo");

                // Updated only when the service sends it, so a message carrying just the text
                // keeps the previous value.
                if(intent.hasExtra("tempoRestante"))
                    tempoRestante = intent.getLongExtra("tempoRestante", 180000L);

                // "FIM" and "ERRO" are control words from the service that close the screen; any
                // other text is shown as the remaining time.
                if(tempo.equals("FIM")) {
                    ShowToastMessage("Entrada segura finalizada com sucesso");

                    //Fecha a Activity, voltando para a tela principal
                    finish();
                }
                else if(tempo.equals("ERRO")){
                    ShowToastMessage("Erro ao enviar finalizar entrada segura");

                    //Fecha a Activity, voltando para a tela principal
                    finish();
                }
                else {
                    //Atualiza o cronômetro da tela
                    buttonCountdown.setText(tempo);
                }
            }
            else if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)){
                //Verificar se os dados para efetuar o envio ao servidor partiram dessa tela
                if(intent.hasExtra("origem") && intent.getStringExtra("origem").equals("EntradaSeguraActivity")){
                    //Dados recebidos do broadcast receiver que está capturando a localização do GPS
                    latitudeAtual = intent.getDoubleExtra("latitude", 0);
                    longitudeAtual = intent.getDoubleExtra("longitude", 0);

                    // Sending happens only here, after the fix arrives; without a reply from the
                    // GPS receiver the progress view is never shown and nothing is sent.
                    CriaServiceHttp(1);
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
}
