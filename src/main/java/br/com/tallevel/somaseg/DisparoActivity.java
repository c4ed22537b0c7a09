/*
 * Shows the details of one alarm event (violated zones, or arm/disarm info for out-of-hours
 * events) and lets the user close it with a password or by sending an inspector. onCreate
 * registers a local broadcast receiver and picks the first request from tipoAlarme.
 * CriaServiceHttp starts HttpService with an acao value and shows a progress view. HttpReceiver
 * parses each JSON result and either fills listZonas, shows a toast or calls FinalizarTratamento.
 * A camera request follows the same service-and-broadcast route and ends in GridCamerasActivity.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisparoActivity extends BaseAlarmeActivity {

    /**
     * Holds the GETZONAS "zonas" text or the GETDESARMADO "desarmado" text, whichever request this
     * alarm type sent.
     */
    private TextView listZonas;
    /**
     * fila1 and fila2 are hidden while a request is in progress and shown again when a result
     * arrives.
     */
    private View fila1;
    private View fila2;
    private View disparoProgress;
    private TextView descricaoDisparo;
    /**
     * One receiver instance is registered for both the result action and the camera action, so
     * onReceive must branch on the action name.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_disparo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listZonas = findViewById(R.id.list_zonas);
        fila1 = findViewById(R.id.fila1);
        fila2 = findViewById(R.id.fila2);
        disparoProgress = findViewById(R.id.disparo_progress);
        descricaoDisparo = findViewById(R.id.button_descricao_disparo);
        // A new activity instance always starts with a null field, so both filters are registered
        // once per instance.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_DISPARO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,filter);

            IntentFilter filterCamera = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,filterCamera);
        }
        // Both out-of-hours types send the same GETDESARMADO request and differ only in the
        // labels; any other value sends nothing and leaves the progress view hidden.
        if (tipoAlarme.equals("DESARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Desarmado fora de hora");
            descricaoDisparo.setText("Informações do Desarme");
        }else if (tipoAlarme.equals("ARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Armado fora de hora");
            descricaoDisparo.setText("Informações do Arme");
        }else if (tipoAlarme.equals("VIOLACAO")) {
            CriaServiceHttp(1);
            setTitle("Disparo");
            descricaoDisparo.setText("Zonas Violadas");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When no alarm is pending, the task is cleared and MainActivity opens; the return skips
        // the inspector and message handling below.
        if(!VerificaAlarme()) {
            Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
            finish();
            return;
        }

        // An inspector state takes precedence, so a pending modal message is handled only when
        // there is no inspector state.
        if(VerificaInspetor()){
            TrataInspetor(tipoResposta);
        }
        else if(VerificaMensagem()){
            TrataMensagem(mensagemModal);
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        if(mHttpReceiver != null) {
            // Unregistering once removes the receiver from both filters it was registered with; on
            // IllegalStateException the field stays non-null.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void AcaoModal(int opcao) {
        // TratamentoDisparoOK passes option 1 to ModalSenha; when option 1 arrives here, the OK
        // action is sent with the entered password.
        if(opcao == 1){
            CriaServiceHttp(2);
        }
    }

    /**
     * The four branches send the same URL and account extras and differ only in acao and senha: 1
     * GETZONAS, 2 OK with password, 3 INSPETOR, 4 GETDESARMADO. The server echoes acao, and
     * HttpReceiver uses it to pick the handling.
     */
    private void CriaServiceHttp(int tipo){

        // The progress view stays visible until a result broadcast for this request calls
        // showProgress(false).
        showProgress(true);

        if(tipo == 1) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_DISPARO");
            mIntent.putExtra("Url", "https://mobile.alarmcenter.example/mobile/disparo");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresaPush);
            mIntent.putExtra("idConta", idContaPush);
            mIntent.putExtra("idMsg", idMsg);
            mIntent.putExtra("acao", "GETZONAS");
            mIntent.putExtra("token", token);
            mIntent.putExtra("senha", "");

            getApplicationContext().startService(mIntent);
        }else if(tipo == 2) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_DISPARO");
            mIntent.putExtra("Url", "https://mobile.alarmcenter.example/mobile/disparo");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresaPush);
            mIntent.putExtra("idConta", idContaPush);
            mIntent.putExtra("idMsg", idMsg);
            mIntent.putExtra("acao", "OK");
            mIntent.putExtra("token", token);
            // Only the OK action carries the user's password; the other actions send an empty
            // senha.
            mIntent.putExtra("senha", password);

            getApplicationContext().startService(mIntent);
        }else if(tipo == 3) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_DISPARO");
            mIntent.putExtra("Url", "https://mobile.alarmcenter.example/mobile/disparo");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresaPush);
            mIntent.putExtra("idConta", idContaPush);
            mIntent.putExtra("idMsg", idMsg);
            mIntent.putExtra("acao", "INSPETOR");
            mIntent.putExtra("token", token);
            mIntent.putExtra("senha", "");

            getApplicationContext().startService(mIntent);
        }else if(tipo == 4) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_DISPARO");
            mIntent.putExtra("Url", "https://mobile.alarmcenter.example/mobile/disparo");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresaPush);
            mIntent.putExtra("idConta", idContaPush);
            mIntent.putExtra("idMsg", idMsg);
            mIntent.putExtra("acao", "GETDESARMADO");
            mIntent.putExtra("token", token);
            mIntent.putExtra("senha", "");

            getApplicationContext().startService(mIntent);
        }
    }

    //ROUTINES FROM LAYOUT//

    public void TratamentoDisparoOK(View view){
        ModalSenha(1);
    }

    public void TratamentoDisparoInspetor(View view){
        // No password is asked here; a successful INSPETOR reply ends the alarm handling just as
        // an OK reply does.
        CriaServiceHttp(3);
    }

    public void callCameraActivity(View view) {

        // Camera requests do not show the progress view; the result arrives on the camera action
        // in HttpReceiver.
        if(isOnline()) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CAMERA");
            mIntent.putExtra("Url", "https://mobile.alarmcenter.example/mobile/cameraMulti");
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresaPush);
            mIntent.putExtra("idConta", idContaPush);

            getApplicationContext().startService(mIntent);
        }
        else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public void callHistoricoActivity (View view) {
        Intent openScreen = new Intent(getApplicationContext(), Historico2Activity.class);
        openScreen.putExtra("idEmpresa", idEmpresaPush);
        openScreen.putExtra("idConta", idContaPush);
        startActivity(openScreen);
    }

    public void callOsActivity (View view) {

        // verificaPermissaoOS shows its own toast on a read error, so that case can also show this
        // second toast.
        if(verificaPermissaoOS()){
            Intent openScreen = new Intent(getApplicationContext(), SomaOsActivity.class);
            openScreen.putExtra("idEmpresa", idEmpresaPush);
            openScreen.putExtra("idConta", idContaPush);
            startActivity(openScreen);
        }
        else {
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao AlarmCenter");
        }
    }

    public void callPanicoActivity (View view) {
        Intent openScreen = new Intent(getApplicationContext(), PanicActivity.class);
        openScreen.putExtra("idEmpresa", idEmpresaPush);
        openScreen.putExtra("idConta", idContaPush);
        startActivity(openScreen);
    }

    /**
     * Rows and spinner are swapped, so only one of them is visible at a time.
     */
    private void showProgress(boolean show) {
        fila1.setVisibility(show ? View.GONE : View.VISIBLE);
        fila2.setVisibility(show ? View.GONE : View.VISIBLE);
        disparoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_DISPARO".equals(name)) {
                // The progress view is hidden before parsing, so it disappears even if the reply
                // is an error.
                showProgress(false);
                String response = intent.getStringExtra("HttpResult");
                // A missing key or malformed JSON throws inside the try and ends in the generic
                // error toast.
                if (!"".equals(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.getString("message");
                        if (msg.equals("OK")) {
                            String acao = jsonObject.getString("acao");
                            // GETZONAS and GETDESARMADO only fill the text and keep the screen
                            // open; every other acao in an OK reply, known or not, ends the
                            // handling.
                            if (acao.equals("GETZONAS")) {
                                String zonas = jsonObject.getString("zonas");
                                listZonas.setText(zonas);
                            } else if (acao.equals("OK")) {
                                FinalizarTratamento();
                            } else if (acao.equals("INSPETOR")) {
                                FinalizarTratamento();
                            }else if (acao.equals("GETDESARMADO")) {
                                String desarmado = jsonObject.getString("desarmado");
                                listZonas.setText(desarmado);
                            }
                            else {
                                FinalizarTratamento();
                            }
                        } else if (msg.equals("WRONG_PASSWORD")) {
                            // A wrong password leaves the screen open so the user can retry, after
                            // the counter kept by IncrementaSenhaErrada is increased.
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (msg.equals("COACAO_PASSWORD")) {
                            // COACAO_PASSWORD is not counted as a wrong password and ends the
                            // handling just like a successful OK.
                            FinalizarTratamento();
                        } else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");

                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CAMERA".equals(name)) {

                String response = intent.getStringExtra("HttpResult");
                if (!"".equals(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String msg = jsonObject.getString("message");
                        if (msg.equals("OK")) {
                            // The count comes from countCameras, not from the array length, and is
                            // passed on unchanged. With a count of 0, the cameras array is never
                            // read.
                            int qtdCameras = jsonObject.getInt("countCameras");
                            if (qtdCameras > 0) {
                                JSONArray cameras = jsonObject.getJSONArray("cameras");
                                startCameras(cameras, qtdCameras);
                            } else {
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }
                        } else {
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Não foi possível carregar as câmeras");
                }
            }
        }
    }

    public void startCameras(JSONArray cameras, int size){

        Intent openScreen = new Intent(getApplicationContext(), GridCamerasActivity.class);
        // The array is passed as its JSON text, so GridCamerasActivity receives a string extra
        // plus the count in sizeCameras.
        openScreen.putExtra("cameras", cameras.toString());
        openScreen.putExtra("sizeCameras", size);

        startActivity(openScreen);
    }

    // Allowed when the account has a contract, or doesn't use the monitoring system at all
    protected boolean verificaPermissaoOS(){

        String activeContas = "";
        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
            // Without a stored Contas list, the method shows an error toast and returns false.
            if (sharedPreferences.contains("Contas")) {
                activeContas = sharedPreferences.getString("Contas", "");
                JSONArray objectArray = new JSONArray(activeContas);
                for (int i = 0; i < objectArray.length(); i++) {
                    JSONObject contaJson = objectArray.getJSONObject(i);
                    // idContaPush is compared in its string form, so an id of 42 matches only an
                    // entry whose idConta reads "42". The first matching entry decides the result.
                    if (contaJson.getString("idConta").equals(String.valueOf(idContaPush))) {

                        // Worked cases: temMakaw 1 with temContrato 1 gives true; temMakaw 0 gives
                        // true whatever temContrato is; temMakaw 1 with temContrato 0 gives false,
                        // as does any other temMakaw value.
                        if(contaJson.getInt("temMakaw") == 1 && contaJson.getInt("temContrato") == 1)
                            return true;
                        else if(contaJson.getInt("temMakaw") == 0)
                            return true;
                        else
                            return false;
                    }

                }
            }else{
                ShowToastMessage("Houve um erro ao recuperar as informações");
                return false;
            }

            // Reached when no entry matches the active account: access is refused, and unlike the
            // other failure paths no toast is shown.
            return false;

        }catch (Exception e){
            // A JSON error while reading the stored list also refuses access and shows the error
            // toast.
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }
}
