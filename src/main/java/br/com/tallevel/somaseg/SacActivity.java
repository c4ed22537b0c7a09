/*
 * Screen where the user types a complaint and sends it to the SAC service. Sending checks that the
 * text is non-empty and that the phone is online. It then disables the buttons and starts
 * HttpService with the complaint and the idEmpresa and idConta values. The service's answer
 * returns as a local broadcast to the inner receiver, which hides the progress and closes the
 * screen when the message is OK. The same receiver also refreshes the armed/disarmed menu state.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class SacActivity extends DrawerActivity {
    private View mButtonEnviar;
    private View mButtonCancelar;
    /**
     * Non-null while registered; onDestroy sets it back to null, and the null check in onCreate
     * stops a second registration.
     */
    public HttpReceiver mHttpReceiver = null;
    private View sacProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //Abordagem que carrega o menu lateral


        //Botões e progresso
        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        sacProgress = findViewById(R.id.sac_progress);
        VerificaArmadoDesarmado(); //Verifica a situação do alamre para o menu


        // Cria o HttpReceiver
        if (mHttpReceiver == null) {
            // One receiver instance is registered for two actions, so the single
            // unregisterReceiver call in onDestroy removes both filters.
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_SAC");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);


            IntentFilter filter2 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter2);
        }
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_sac;
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    //Destroy
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove os receivers do HttpReceivers
        if (mHttpReceiver != null) {
            try {
                // Unregistering in onDestroy rather than onPause lets the SAC reply arrive while
                // another screen covers this one. If unregistering throws, the field stays set and
                // the error is only printed.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    //Cria o serviço HTTP que envia a reclamação ao SAC
    private void CriaServiceHttp(String reclamacao)
    {
        // Hands the send to HttpService, which answers through the RECEIVE_HTTP_SAC local
        // broadcast handled by HttpReceiver. The extras carry the endpoint, the connection values,
        // both ids and the complaint text.
        Intent msgIntent = new Intent(getApplicationContext(), HttpService.class);
        msgIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_SAC");
        msgIntent.putExtra("Url", "https://mobile.example/mobile/sac");
        msgIntent.putExtra("Host", "10.0.0.151");
        msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        msgIntent.putExtra("idEmpresa", idEmpresa);
        msgIntent.putExtra("idConta", idConta);
        msgIntent.putExtra("reclamacao", reclamacao);
        getApplicationContext().startService(msgIntent);
    }

    /**
     * Shows the progress spinner and disables the buttons
     */
    private void showProgress(final boolean show) {
        // Both setClickable and setEnabled are toggled so neither button can start a second send
        // while one is pending; showProgress(false) in the receiver turns them back on.
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        sacProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //Botão de enviar
    public void EnviarSac(View view)
    {
        // Hides keyboard.
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //View
        View focusView = null;
        boolean cancel = false;
        EditText reclamacao = findViewById(R.id.reclamacao);

        //Obrigatórios
        if (TextUtils.isEmpty(reclamacao.getText().toString())) {
            reclamacao.setError("Este campo é obrigatório");
            focusView = reclamacao;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Verifica se tem internet no celular
            if (isOnline()) {
                // The progress is shown before the service starts and is hidden again only when
                // the SAC reply broadcast arrives.
                showProgress(true);
                CriaServiceHttp(reclamacao.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    //Botão de cancelar
    public void CancelarSac(View view)
    {
        finish();
    }






    /**
     * Receives the HttpService reply for the SAC message and the armed/disarmed updates.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver()
        {
        }
        /**
         * LocalBroadcastManager delivers on the main thread, so this method may update views and
         * finish the activity directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String resp = null;
            JSONObject jResults;
            String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_SAC".equals(action)) {
                // The progress is hidden before parsing, so the buttons come back on every reply,
                // failed ones included.
                showProgress(false);
                resp = intent.getStringExtra("HttpResult");
                String msg = "";
                if (resp != "")
                {
                    try {
                        // The reply must be a JSON object with a "message" string. Only exactly
                        // "OK" counts as success and closes the screen; any other message, a parse
                        // error or a missing key shows the error toast.
                        jResults = new JSONObject(resp);
                        msg = jResults.getString("message");

                        if(msg.equals("OK")) {
                            ShowToastMessage("Mensagem enviada com sucesso");
                            finish();
                        }
                        else
                        {
                            ShowToastMessage("Erro ao enviar mensagem");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar mensagem");
                        System.out.println(ex.getMessage());
                    }
                }
                else
                {
                    ShowToastMessage("Erro ao enviar mensagem");
                }
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado(); //Verifica a situação do alamre para o menu
            }
        }
    }
}
