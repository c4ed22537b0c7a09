/*
 * Shows a form for sending a commercial request and hands the typed text to HttpService, which
 * posts it together with the account identifiers. The answer comes back as a local broadcast that
 * the inner receiver parses: a "message" of "OK" closes the screen, and any other outcome shows an
 * error toast. The same receiver also reacts to an armed/disarmed broadcast by calling
 * VerificaArmadoDesarmado again. The receiver is registered in onCreate and unregistered in
 * onDestroy.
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

public class ComercialActivity extends DrawerActivity  {
    private View mButtonEnviar;
    private View mButtonCancelar;
    private View leadProgress;
    /**
     * One instance serves both intent filters, and it is set back to null once unregistered.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_comercial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        leadProgress = findViewById(R.id.lead_progress);
        VerificaArmadoDesarmado();
        // The null check keeps the receiver from being registered twice. One unregisterReceiver
        // call in onDestroy removes it from both filters.
        if(mHttpReceiver == null){
            mHttpReceiver = new HttpReceiver();
            IntentFilter eventFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_COMERCIAL");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, eventFilter);
            IntentFilter eventFilter1 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, eventFilter1);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Packs the request and the inherited idEmpresa and idConta into extras and starts the service
     * from the application context. The result arrives later through HttpReceiver, not as a return
     * value.
     */
    private void CriaServiceHttp(String solicitacao){
        Intent httpService = new Intent(getApplicationContext(), HttpService.class);
        httpService.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_COMERCIAL");
        httpService.putExtra("Url", "https://portal.example/mobile/comercial");
        httpService.putExtra("Host", "10.0.0.151");
        // Credentials are sent already encrypted
        httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        httpService.putExtra("idEmpresa", idEmpresa);
        httpService.putExtra("idConta", idConta);
        httpService.putExtra("solicitacao", solicitacao);
        getApplicationContext().startService(httpService);
    }

    /**
     * Disabling both buttons while a request is pending stops a second submission or a cancel
     * until a response broadcast hides the progress again.
     */
    private void showProgress(final boolean show) {
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);
        leadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_COMERCIAL".equals(action)) {
                // Progress is hidden before parsing, so the buttons come back whether the response
                // succeeds or fails.
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");
                if(httpResult != "") {
                    try {
                        // Malformed JSON or a missing "message" key throws here and ends in the
                        // generic error toast in the catch below.
                        final JSONObject portalModel = new JSONObject(httpResult);
                        if (portalModel.getString("message").equals("OK")) {
                            ShowToastMessage("Solicitação enviada com sucesso");
                            // The screen closes only on success. On any error the form stays open
                            // so the user can retry.
                            finish();
                        }else{
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            }else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }


    /**
     * For example, blank text puts an error on the field and focuses it without sending. Text such
     * as "abc" with a connection shows progress and starts the service. Without a connection, only
     * a toast appears.
     */
    public void EnviarLead(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so it does not cover the field error or the progress
        // indicator.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        boolean cancel = false;
        View focusView = null;
        EditText solicitacaoView = findViewById(R.id.solicitacao);
        if (TextUtils.isEmpty(solicitacaoView.getText().toString())) {
            solicitacaoView.setError("Este campo é obrigatório");
            focusView = solicitacaoView;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            if(isOnline()) {
                showProgress(true);
                CriaServiceHttp(solicitacaoView.getText().toString());
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * Closes without sending. This cannot happen mid-request because showProgress disables this
     * button.
     */
    public void CancelarLead(View view){
        finish();
    }
}
