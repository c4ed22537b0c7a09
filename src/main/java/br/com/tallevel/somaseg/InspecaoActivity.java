/*
 * Screen for an inspection notice that shows the account name and message held by
 * BaseAlarmeActivity and offers three actions. Each button sends a request to HttpService tagged
 * LIBERAR, AGUARDAR or FOTOS and swaps the button row for a progress view. The reply returns as a
 * local RECEIVE_HTTP_INSPECAO broadcast to HttpReceiver, which restores the row. It then either
 * finalises handling of the inspection or opens GridFotoActivity with the photo URLs. onResume
 * sends the user back to MainActivity whenever VerificaInspetor returns false.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspecaoActivity extends BaseAlarmeActivity {
    //ACTIVITY VARIABLES
    public HttpReceiver mHttpReceiver;

    private View fila1;
    private View inspecaoProgress;

    private TextView nomeContaV;
    private TextView statusInspecao;
    private Button button_fotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fila1 = findViewById(R.id.fila1);
        inspecaoProgress = findViewById(R.id.inspecao_progress);

        nomeContaV = findViewById(R.id.nome_conta);
        statusInspecao = findViewById(R.id.status_inspecao);
        button_fotos = findViewById(R.id.button_fotos);


        //CARREGA INFORMAÇÕES NA TELA
        nomeContaV.setText(nomeConta);
        statusInspecao.setText(mensagem);

        //BOTÃO FOTOS
        if (VerificaTemFotoInspecao()){
            button_fotos.setEnabled(true);
            button_fotos.setClickable(true);
        }

        //REGISTRA RECEIVER
        if (this.mHttpReceiver == null) {
            this.mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_INSPECAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        // Layout for this screen; the view ids looked up in onCreate must exist in it.
        return R.layout.activity_inspecao;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation. A false result restarts MainActivity in a
        // cleared task and closes this screen, so TrataMensagem is skipped in that case.
        if (!VerificaInspetor()){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else{
            //verifica se abriu uma mensagem
            if (VerificaMensagem()){
                TrataMensagem(mensagemModal);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                this.mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    //CREATE SERVICE HTTP
    private void CriaServiceHttp(int tipo) {
        // tipo 1, 2 and 3 map to acao LIBERAR, AGUARDAR and FOTOS; the three requests differ only
        // in that extra. Any other value sends nothing and leaves the progress view hidden.
        if (tipo == 1){
            showProgress(true);
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_INSPECAO");
            httpIntent.putExtra("Url", "https://mobile.alarmportal.example/mobile/inspecao");
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            // The company, account and message identifiers are fields inherited from
            // BaseAlarmeActivity.
            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("acao","LIBERAR");
            getApplicationContext().startService(httpIntent);
        }
        else if(tipo == 2){
            showProgress(true);
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_INSPECAO");
            httpIntent.putExtra("Url", "https://mobile.alarmportal.example/mobile/inspecao");
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("acao","AGUARDAR");
            getApplicationContext().startService(httpIntent);
        }
        else if(tipo == 3){
            showProgress(true);
            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_INSPECAO");
            httpIntent.putExtra("Url", "https://mobile.alarmportal.example/mobile/inspecao");
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresaPush);
            httpIntent.putExtra("idConta", idContaPush);
            httpIntent.putExtra("idMsg", idMsg);
            httpIntent.putExtra("acao","FOTOS");
            getApplicationContext().startService(httpIntent);
        }
    }

    //MÉTODOS
    public void Liberar(View view){
        // Liberar, Aguardar and Fotos take a View so they can be bound as onClick handlers from
        // the layout.
        CriaServiceHttp(1);
    }

    public void Aguardar(View view){
        CriaServiceHttp(2);
    }

    public void Fotos(View view){
        CriaServiceHttp(3);
    }

    //SHOW PROGRESS
    private void showProgress(boolean show) {
        // The two views are toggled opposite each other, so only one of the button row and the
        // progress indicator is visible at a time.
        fila1.setVisibility(show ? View.GONE : View.VISIBLE);
        inspecaoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //RECEIVER PARA RECEBER RETORNO DA AÇÃO
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_INSPECAO".equals(intent.getAction())) {
                // Progress is hidden before the reply is checked, so the buttons come back even
                // after an error.
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");

                if (!"".equals(httpResult)) {
                    try {
                        JSONObject myJson = new JSONObject(httpResult);
                        String message = myJson.getString("message");

                        if (message.equals("OK")) {
                            // The branch follows the acao echoed in the reply, not the one that
                            // was sent.
                            String acao = myJson.getString("acao");

                            if (acao.equals("LIBERAR")){
                                // LIBERAR and AGUARDAR end the same way: the stored inspector data
                                // is erased and handling is finalised.
                                ApagarInfoInspetor();
                                FinalizarTratamento();

                            }
                            else if(acao.equals("AGUARDAR")){
                                ApagarInfoInspetor();
                                FinalizarTratamento();

                            }
                            else if(acao.equals("FOTOS")){
                                int countFotos = myJson.getInt("countFotosInspecao");
                                // A count of zero opens nothing and shows no message.
                                if (countFotos > 0) {
                                    JSONArray urlFotos = myJson.getJSONArray("urlFotosInspecao");
                                    startGridFoto(urlFotos, countFotos);
                                }

                            }

                        } else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        // Malformed JSON and missing keys land here and show the same retry toast
                        // as a non-OK message.
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }
        }
    }

    @Override
    protected void AcaoModal(int i) {
        //nao tem modal nessa activity
    }

    protected boolean VerificaTemFotoInspecao(){
        boolean temFoto = false;

        try{
            //Recupera o sharedpreferences
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            //verifica se a inspeção tem fotos
            String push_temFotoInspecao = "";
            if (sharedPreferences.contains("push_temFotoInspecao")){
                push_temFotoInspecao = sharedPreferences.getString("push_temFotoInspecao", "");
            }

            // Only the exact string "1" enables photos; a missing key or any other value leaves
            // false. A non-string value under the key makes getString throw, and the catch turns
            // that into a toast and a false result.
            if (push_temFotoInspecao.equals("1")){
                temFoto = true;
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
        }

        return temFoto;
    }

    //Abre a tela de fotos
    protected void startGridFoto(JSONArray urlFotos, int countFotos){
        Intent intent = new Intent(getApplicationContext(), GridFotoActivity.class);
        // The array travels as its JSON text, so GridFotoActivity must parse it back; the count
        // goes separately as an int.
        intent.putExtra("urlFotosInspecao", urlFotos.toString());
        intent.putExtra("countFotosInspecao", countFotos);
        startActivity(intent);
    }
}
