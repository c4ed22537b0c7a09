/*
 * Shows an incoming alarm and lets the operator accept it, ignore it, request a service order, or
 * look up a panic contact's location, using alarm data held in fields inherited from
 * BaseAlarmeActivity. onCreate picks the title, details and button behaviour from tipoAlarme and
 * sets geraOs, which later steers Aceitar and Ignorar to one of three HttpService requests. Each
 * request is started as a service intent carrying an action and extras. HttpReceiver handles local
 * broadcasts whose "HttpResult" JSON "message" decides the next screen. progressDialog is shown
 * before a request and closed on a reply or when offline, and the receiver lives from onCreate to
 * onDestroy.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Uses inherited state such as tipoAlarme, nomeConta, noParticao, alarmeAceito, idMsg,
 * idEmpresaPush, idContaPush and token, and inherited helpers ShowToastMessage, isOnline and
 * ApagarInfoAlarme.
 */
public class AceiteAlarmeActivity extends BaseAlarmeActivity {
    //CONTROLE RECEIVER
    public HttpReceiver mHttpReceiver;
    /**
     * One dialog is shared by all four requests. CriaServiceHttpDados replaces its message, and
     * nothing here sets it back.
     */
    private ProgressDialog progressDialog;

    private View buttonAceitar;
    private View buttonIgnorar;
    private TextView nomeAlarme;
    private TextView detalhesAlarme;
    /**
     * When true, Aceitar asks the server for a service order instead of accepting, and Ignorar
     * reports the ignore to the server instead of only clearing local data.
     */
    private boolean geraOs = false;
    /**
     * Set only for the three alarm types that open a service order, and sent as the "motivo"
     * extra.
     */
    private String motivoOs;
    /**
     * Coordinates are kept as text. The empty default parses to 0 through getDouble, which
     * Localizacao treats as no coordinate.
     */
    private String latitudeCliente = "";
    private String longitudeCliente = "";
    /**
     * Text for the details view. It is extended in onCreate and getDadosPushPanico, and rebuilt
     * from scratch when a newer panic location arrives.
     */
    private String infoConta = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_aceite_alarme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the inherited alarm fields and the content view are used by
        // every step below.
        super.onCreate(savedInstanceState);

        buttonAceitar = findViewById(R.id.button_aceitar);
        buttonIgnorar = findViewById(R.id.button_ignorar);
        nomeAlarme = findViewById(R.id.nome_alarme);
        detalhesAlarme = findViewById(R.id.detalhes_alarme);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando informação");
        // Touches outside the dialog do not close it, so it normally stays until a reply handler
        // or the offline branch dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);

        // Every alarm type starts its details with the account line. For example, nomeConta "Loja
        // 1" gives "Conta: Loja 1\n".
        infoConta = "Conta: " + nomeConta + "\n";

        // Types are matched by exact string equality. Any value not listed, including different
        // letter case, falls to the final else.
        if(tipoAlarme.equals("NARM")) {
            nomeAlarme.setText("Alarme não ativado");
            // The partition is added only when it is neither "-1" nor empty. For example,
            // noParticao "2" with nomeParticao "Garagem" appends "Partição: 2 Garagem".
            if(!noParticao.equals("-1") && !noParticao.isEmpty()) {
                infoConta = infoConta + "Partição: " + noParticao + " " + nomeParticao;
            }
            detalhesAlarme.setText(infoConta);
        } else if(tipoAlarme.equals("DESARMADOFORAHORA")) {
            nomeAlarme.setText("Desarmado fora de hora");
            detalhesAlarme.setText(infoConta);
        } else if(tipoAlarme.equals("ARMADOFORAHORA")) {
            nomeAlarme.setText("Armado fora de hora");
            detalhesAlarme.setText(infoConta);
        } else if(tipoAlarme.equals("VIOLACAO")) {
            nomeAlarme.setText("Violação");
            detalhesAlarme.setText(infoConta);
        } else if(tipoAlarme.equals("BATERIABAIXA")) {
            nomeAlarme.setText("Bateria baixa");
            detalhesAlarme.setText(infoConta);

            // The cast requires button_aceitar to be a Button in the layout, otherwise a
            // ClassCastException is thrown here.
            Button btn = (Button) buttonAceitar;
            btn.setText("Abrir OS");

            // Battery, power and communication failures share this setup: the accept button
            // becomes "Abrir OS", and motivoOs names the reason sent with the order.
            geraOs = true;
            motivoOs = "BATERIA BAIXA";
        } else if(tipoAlarme.equals("AC")) {
            nomeAlarme.setText("Falha de energia elétrica");
            detalhesAlarme.setText(infoConta);

            Button btn = (Button) buttonAceitar;
            btn.setText("Abrir OS");

            geraOs = true;
            motivoOs = "FALHA ENERGIA ELÉTRICA";
        } else if(tipoAlarme.equals("FALHACOMUNICACAO")) {
            nomeAlarme.setText("Sem comunicação com a central");
            detalhesAlarme.setText(infoConta);

            Button btn = (Button) buttonAceitar;
            btn.setText("Abrir OS");

            geraOs = true;
            motivoOs = "FALHA COMUNICAÇÃO";
        } else if(tipoAlarme.equals("PANICOFORABASE")) {
            // getDadosPushPanico fills the title and details itself. If no "push_mensagem" is
            // stored, the title keeps whatever text the layout gave it.
            geraOs = false;
            getDadosPushPanico();

            Button btn = (Button) buttonAceitar;
            btn.setText("Localização");

            // This listener replaces whatever click handling the button had, so in this mode
            // pressing it fetches the latest location instead of calling Aceitar.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CriaServiceHttpDados();
                }
            });
        } else {
            // Unknown types leave geraOs false, so Aceitar still sends an accept request for them.
            nomeAlarme.setText("Alarme não identificado");
            detalhesAlarme.setText("Nenhum detalhe informado.");
        }

        // One receiver instance is registered under four filters.
        // LocalBroadcastManager.unregisterReceiver removes every filter registered for that
        // instance, so onDestroy needs only one call.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            IntentFilter filter2 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter2);

            IntentFilter filter3 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GERAR_OS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter3);

            IntentFilter filter4 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter4);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // If the alarm is already marked accepted, a resume jumps straight to the handling screen
        // for NARM or the dispatch screen for the three arm/violation types. Other types stay on
        // this screen.
        if(alarmeAceito == 1) {
            if(tipoAlarme.equals("NARM")) {
                Intent mostrarTratamento = new Intent(getApplicationContext(), TratamentoActivity.class);
                // CLEAR_TASK together with NEW_TASK starts the target as the only activity of a
                // fresh task, so back does not return here.
                mostrarTratamento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity(mostrarTratamento);
                finish();
            } else if(tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")) {
                Intent mostrarDisparo = new Intent(getApplicationContext(), DisparoActivity.class);
                mostrarDisparo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity(mostrarDisparo);
                finish();
            }
        } else {
            // When not accepted, a stored "alarme" value of 0, or a missing key, means no alarm is
            // pending, and the screen is replaced by MainActivity.
            SharedPreferences datalog = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int alarm = 0;
            if (datalog.contains("alarme")) {
                alarm = datalog.getInt("alarme", 0);
            }

            if(alarm == 0) {
                Intent mostrarMain = new Intent(getApplicationContext(), MainActivity.class);
                mostrarMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity(mostrarMain);
                finish();
            }
        }
    }

    @Override
    protected void AcaoModal(int id) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If unregister throws IllegalStateException, mHttpReceiver stays non-null and only a
        // console line is printed.
        if (mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ex ){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Shows the dialog before choosing the request. Each builder dismisses it itself when offline,
     * and otherwise the matching reply handler closes it.
     */
    public void Aceitar(View view) {
        progressDialog.show();
        if(!geraOs ) CriaServiceHttp();
        else CriaServiceHttpOS();
    }

    public void Ignorar(View view){
        // Only service-order types contact the server on ignore. For the others, the local alarm
        // data is erased and the app returns to MainActivity at once, with no request.
        if(geraOs) {
            progressDialog.show();
            CriaServiceHttpIgnorar();
        } else {
            ApagarInfoAlarme();
            // The same clear-task navigation to MainActivity is used by every reply that ends the
            // alarm.
            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity(limpaPilhaTelas);
            finish();
        }
    }


    /**
     * Opens a map only when both coordinates parse to a non-zero number. For example, latitude ""
     * gives 0 and shows the missing-coordinates toast.
     */
    public void Localizacao(){
        if(getDouble(latitudeCliente) != 0 && getDouble(longitudeCliente) != 0){
            // With latitude "-23.5" and longitude "-46.6" this builds
            // "geo:-23.5,-46.6?q=-23.5,-46.6" followed by the encoded label, which marks the point
            // with that caption.
            Uri gmmIntentUri = Uri.parse("geo:"+latitudeCliente+","+longitudeCliente+"?q="+latitudeCliente+","+longitudeCliente+Uri.encode("(Localização estimada)"));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricting the intent to one package means resolveActivity returns null when that
            // app is absent, which triggers the install toast instead of a crash.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) == null) {
                ShowToastMessage("Instale o aplicativo Google Maps");
            } else {
                startActivity(mapIntent);
            }
        } else {
            ShowToastMessage("O Cliente não possui latitude / longitude informada!");
        }
    }

    /**
     * Reads the panic data stored from the push into the title, the details text and the
     * coordinates. Any exception shows a toast and leaves the fields as far as they were filled.
     */
    public void getDadosPushPanico() {
        try {
            SharedPreferences datalog = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            // The default only applies if the key's value is not a string holder; contains was
            // already checked.
            if (datalog.contains("push_mensagem")) {
                String tituloMensagem = datalog.getString("push_mensagem", "Contato em pânico fora da base");
                nomeAlarme.setText(tituloMensagem);
            }

            // The address block is added only when all five address keys are present. If any is
            // missing, the details show just the account line.
            if (datalog.contains("push_ruaEstimadaPanico") && datalog.contains("push_numeroEstimadoPanico") && datalog.contains("push_bairroEstimadoPanico") && datalog.contains("push_cidadeEstimadaPanico") && datalog.contains("push_estadoEstimadoPanico")) {
                infoConta = infoConta + "Endereço ESTIMADO: \n";
                infoConta = infoConta + "\r\rRua: " + datalog.getString("push_ruaEstimadaPanico", "") + "\n";
                infoConta = infoConta + "\r\rNúmero: " + datalog.getString("push_numeroEstimadoPanico", "") + "\n";
                infoConta = infoConta + "\r\rBairro: " + datalog.getString("push_bairroEstimadoPanico", "") + "\n";
                infoConta = infoConta + "\r\rCidade: " + datalog.getString("push_cidadeEstimadaPanico", "") + "\n";
                infoConta = infoConta + "\r\rEstado: " + datalog.getString("push_estadoEstimadoPanico", "") + "\n";
            }
            // Runs even when no address was found, so the details always show at least the account
            // line in panic mode.
            detalhesAlarme.setText(infoConta);

            // Coordinates are replaced only as a pair. With one key missing, both stay "" and
            // Localizacao reports no location until the server supplies one.
            if (datalog.contains("push_latitudePanico") && datalog.contains("push_longitudePanico")) {
                latitudeCliente = datalog.getString("push_latitudePanico", "");
                longitudeCliente = datalog.getString("push_longitudePanico", "");
            }
        } catch (Exception ex) {
            ShowToastMessage("Falha ao buscar dados da push");
            System.out.println("Falha ao buscar dados da push");
            System.out.println(ex);
        }
    }

    /**
     * Sends the accept request only when isOnline reports a connection. The outcome reaches
     * HttpReceiver under the ACEITAR_ALARME receive action.
     */
    private void CriaServiceHttp() {
        if(isOnline()) {
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ACEITAR_ALARME");
            // Every request builder passes the same Host and credential extras and differs in
            // action, Url and the extras after them.
            httpIntent.putExtra("Url", "https://api.example/mobile/aceitarAlarme");
            httpIntent.putExtra("Host", "10.0.0.151");

            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

            // Identifies the alarm message, company, account and session for the server. The
            // values are taken as the inherited fields hold them at send time.
            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("token", token);

            getApplicationContext().startService(httpIntent);
        }
        else {
            // Nothing was sent, so no reply will close the dialog shown for it
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Same as the accept request plus "motivo", and its reply is handled under the GERAR_OS
     * receive action.
     */
    private void CriaServiceHttpOS() {
        if(isOnline()) {
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GERAR_OS");
            httpIntent.putExtra("Url", "https://api.example/mobile/gerarOs");
            httpIntent.putExtra("Host", "10.0.0.151");

            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("token", token);

            httpIntent.putExtra("motivo", motivoOs);

            getApplicationContext().startService(httpIntent);
        }
        else {
            // Nothing was sent, so no reply will close the dialog shown for it
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Same extras as the accept request. Its reply is handled under the IGNORAR_ALARME receive
     * action, where "OK" clears the alarm.
     */
    private void CriaServiceHttpIgnorar(){
        if(isOnline()) {
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_IGNORAR_ALARME");
            httpIntent.putExtra("Url", "https://api.example/mobile/ignorarTratamento");
            httpIntent.putExtra("Host", "10.0.0.151");

            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("token", token);

            getApplicationContext().startService(httpIntent);
        }
        else {
            // Nothing was sent, so no reply will close the dialog shown for it
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Unlike the other builders, this one shows the dialog itself, does not check isOnline, and
     * sends neither idConta nor token.
     */
    private void CriaServiceHttpDados(){
        progressDialog.setMessage("Obtendo última localização do contato");
        progressDialog.show();

        Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

        httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");
        httpIntent.putExtra("Url", "https://api.example/mobile/getUltimaLocalizacaoPanico");
        httpIntent.putExtra("Host", "10.0.0.151");

        httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

        httpIntent.putExtra("idEmpresa", idEmpresaPush);
        httpIntent.putExtra("idMsg", idMsg);

        getApplicationContext().startService(httpIntent);
    }

    /**
     * Returns 0 for any text that fails to parse, including null and "". As a result, 0 stands
     * both for a real zero and for no value in every coordinate check.
     */
    public double getDouble(String value){
        try {
            return Double.parseDouble(value);
        } catch (Exception ex){
            return 0d;
        }
    }

    /**
     * All four replies arrive here. The branch is chosen by the intent action, and each branch
     * reads the JSON string from the "HttpResult" extra.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME".equals(action)) {
                // Closing the dialog before parsing means it goes away on every outcome, including
                // parse errors.
                progressDialog.hide();
                progressDialog.dismiss();

                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        // A body that is not JSON, or that lacks "message", throws JSONException,
                        // which leads to the retry toast in the catch below.
                        JSONObject jsonRootObject = new JSONObject(httpResult);

                        String message = jsonRootObject.getString("message");

                        if(message.equals("OK")) {
                            // commit writes synchronously, so "alarmeAceito" is stored before the
                            // next screen starts.
                            SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                            edit.putInt("alarmeAceito", 1);
                            edit.commit();

                            // Only NARM and the three arm/violation types move on. For other
                            // types, an "OK" stores the flag but leaves this screen open.
                            if(tipoAlarme.equals("NARM")) {
                                Intent mostrarTratamento = new Intent(getApplicationContext(), TratamentoActivity.class);
                                mostrarTratamento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                context.startActivity(mostrarTratamento);
                                finish();
                            } else if (tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")) {
                                Intent mostrarDisparo = new Intent(getApplicationContext(), DisparoActivity.class);
                                mostrarDisparo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                                context.startActivity(mostrarDisparo);
                                finish();
                            }
                        } else if(message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");
                            ApagarInfoAlarme();
                            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
                            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                            startActivity(limpaPilhaTelas);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME".equals(action)) {
                progressDialog.hide();
                progressDialog.dismiss();

                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        JSONObject jsonRootObject = new JSONObject(httpResult);

                        String message = jsonRootObject.getString("message");

                        // A confirmed ignore ends the alarm the same way a conflict does,
                        // differing only in the toast.
                        if(message.equals("OK")) {
                            ShowToastMessage("Alarme ignorado com sucesso");
                            ApagarInfoAlarme();
                            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
                            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                            startActivity(limpaPilhaTelas);
                            finish();
                        } else if(message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");
                            ApagarInfoAlarme();
                            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
                            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                            startActivity(limpaPilhaTelas);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GERAR_OS".equals(action)) {
                progressDialog.hide();
                progressDialog.dismiss();

                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        JSONObject jsonRootObject = new JSONObject(httpResult);

                        String message = jsonRootObject.getString("message");

                        // A created service order ends the alarm here too. The local data is
                        // erased and MainActivity replaces the stack.
                        if(message.equals("OK")) {
                            ShowToastMessage("Pedido de Ordem de Serviço encaminhado com sucesso.");
                            ApagarInfoAlarme();
                            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
                            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                            startActivity(limpaPilhaTelas);
                            finish();
                        } else if(message.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");
                            ApagarInfoAlarme();
                            Intent limpaPilhaTelas = new Intent(getApplicationContext(), MainActivity.class );
                            limpaPilhaTelas.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                            startActivity(limpaPilhaTelas);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO".equals(action)) {
                // This branch only hides the dialog, so the same instance can be shown again by
                // the next location request.
                if (progressDialog.isShowing()) {
                    progressDialog.hide();
                }

                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        JSONObject jsonRootObject = new JSONObject(httpResult);

                        String message = jsonRootObject.getString("message");

                        if (message.equals("OK")) {
                            // A stored coordinate is replaced when it is 0 or when the new one is
                            // non-zero. For example, stored "-23.5" and new "0" keep "-23.5",
                            // while new "-23.6" replaces it.
                            if (getDouble(latitudeCliente) == 0 || getDouble(jsonRootObject.getString("latitude")) != 0)
                                latitudeCliente = jsonRootObject.getString("latitude");
                            if (getDouble(longitudeCliente) == 0 || getDouble(jsonRootObject.getString("longitude")) != 0)
                                longitudeCliente = jsonRootObject.getString("longitude");

                            // The address is rebuilt only if the server sent at least one non-zero
                            // coordinate. Otherwise the push address stays in the details.
                            if (getDouble(jsonRootObject.getString("latitude")) != 0 || getDouble(jsonRootObject.getString("longitude")) != 0) {
                                // Starts again from the account line, so the push address block is
                                // dropped rather than duplicated.
                                infoConta = "Conta: " + nomeConta + "\n";
                                infoConta = infoConta + "Endereço ESTIMADO: \n";
                                infoConta = infoConta + "\r\rRua: " + jsonRootObject.getString("ruaEstimada") + "\n";
                                infoConta = infoConta + "\r\rNúmero: " + jsonRootObject.getString("numeroEstimado") + "\n";
                                infoConta = infoConta + "\r\rBairro: " + jsonRootObject.getString("bairroEstimado") + "\n";
                                infoConta = infoConta + "\r\rCidade: " + jsonRootObject.getString("cidadeEstimada") + "\n";
                                infoConta = infoConta + "\r\rEstado: " + jsonRootObject.getString("estadoEstimado") + "\n";
                                detalhesAlarme.setText(infoConta);
                            }
                        } else {
                            ShowToastMessage("Não foi possível obter uma localização mais recente para este alarme");
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                }

                // Runs after every outcome, including errors, so the map opens with whatever
                // coordinates are stored, or the missing-coordinates toast appears.
                Localizacao();
            }
        }
    }
}
