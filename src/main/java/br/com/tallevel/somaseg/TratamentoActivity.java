/*
 * Drives the screen for handling an alarm event: it shows the account and partition, and lets the
 * user postpone the event, arm the partition or all partitions, open automation or load the camera
 * list. Postponing and arming first record the user's choice in tempo or todasParticoes and
 * collect a password, then AcaoModal turns an action code into a request started on a background
 * HTTP service with the account ids. Replies come back as local broadcasts to one HttpReceiver
 * registered for three actions. It parses the JSON "message" field, shows a toast, and on success
 * ends the handling or opens the camera grid. Shared preferences under "DataFile" hold the
 * arm/disarm flags and the automation module.
 */
package br.com.tallevel.somaseg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TratamentoActivity extends BaseAlarmeActivity {

    /**
     * These three views are swapped by showProgress: the spinner replaces the postponement and
     * button layouts while a request is pending.
     */
    private View layoutProrrogar;
    private View layoutBotoes;
    private View tratamentoProgress;
    private Button buttonArmar;
    private TextView nomeEventoView;
    private TextView infoContaView;

    /**
     * tempo is set by AcaoProrrogar ("N", "30", "60" or "120") and read by CriaServiceHttp.
     * todasParticoes is set from the dialog checkbox and read by CriaServiceHttpArmar.
     */
    private String tempo;
    private boolean todasParticoes = false;

    /**
     * Kept as a field because the dialog's click listeners are created before the dialog exists
     * and dismiss it through this reference at click time.
     */
    protected AlertDialog modalArmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        layoutProrrogar = findViewById(R.id.prorrogacao_layout);
        layoutBotoes = findViewById(R.id.botoes_layout);
        tratamentoProgress = findViewById(R.id.tratamento_progress);
        buttonArmar = findViewById(R.id.botao_armar_tratamento);
        nomeEventoView = findViewById(R.id.nome_evento);
        infoContaView = findViewById(R.id.info_conta);

        // Only the exact value "1" enables arming; any other value disables the button and dims it
        // to half opacity.
        if(podeArmar.equals("1")) {
            buttonArmar.setClickable(true);
            buttonArmar.setEnabled(true);
            buttonArmar.setAlpha(1);
        } else {
            buttonArmar.setClickable(false);
            buttonArmar.setEnabled(false);
            buttonArmar.setAlpha(0.5f);
        }

        // For example partition "2" named "Garagem" gives "Conta: <nome>\nPartição: 2 Garagem". A
        // partition of "-1" or empty leaves only the account line.
        String infoConta = "Conta: " + nomeConta + "\n";

        if(!noParticao.equals("-1") && !noParticao.isEmpty()) {
            infoConta += "Partição: " + noParticao + " " + nomeParticao;
        }

        nomeEventoView.setText("Alarme não ativado");
        infoContaView.setText(infoConta);

        // One receiver instance is registered under three filters, so any of the three actions
        // reaches the same onReceive. The single unregisterReceiver call in onDestroy removes all
        // three registrations.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            IntentFilter prorrogacaoFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PRORROGACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, prorrogacaoFilter);

            IntentFilter acaoFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, acaoFilter);

            IntentFilter cameraFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, cameraFilter);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When VerificaAlarme fails, this screen is replaced by MainActivity in a fresh task and
        // finished, so back navigation cannot return to it.
        if(!VerificaAlarme()){
            Intent mostrarMain = new Intent(getApplicationContext(), MainActivity.class);
            //FLAG_ACTIVITY_CLEAR_TOP -> fecha todas as outras activitys filhas abertas
            //FLAG_ACTIVITY_NEW_TASK -> indica que esta activity é a primeira do stack e não deve mostrar o botão de voltar
            //FLAG_ACTIVITY_CLEAR_TASK -> limpa a task atual antes de iniciar a activity
            mostrarMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mostrarMain);
            finish();
        } else {
            // The inspector case takes precedence; the pending message is handled only when there
            // is no inspector case.
            if(VerificaInspetor()){
                TrataInspetor(tipoResposta);
            } else if(VerificaMensagem()){
                TrataMensagem(mensagemModal);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is cleared only if unregistering succeeds; an IllegalStateException is just
        // logged.
        if(mHttpReceiver != null) {
            try
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e)
            {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Sends the postponement request. It needs tempo from AcaoProrrogar and the password already
     * stored. The progress shown here stays until HttpReceiver handles RECEIVE_HTTP_PRORROGACAO.
     * When offline only a toast appears and no progress is shown.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            showProgress(true);
            Intent msgIntent = new Intent(getApplicationContext(), HttpService.class);
            msgIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PRORROGACAO");
            msgIntent.putExtra("Url", "https://mobile.portal.example/mobile/prorrogacao");
            msgIntent.putExtra("Host", "10.0.0.151");
            msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            msgIntent.putExtra("idEmpresa", idEmpresaPush);
            msgIntent.putExtra("idConta", idContaPush);
            msgIntent.putExtra("tempo", tempo);
            msgIntent.putExtra("idMsg", idMsg);
            msgIntent.putExtra("token", token);
            msgIntent.putExtra("senha", password);

            getApplicationContext().startService(msgIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Sends the arm command for the current partition through HttpServiceAsync, using the password
     * and todasParticoes set by the arm dialog.
     */
    private void CriaServiceHttpArmar() {
        if (isOnline()) {
            showProgress(true);
            Intent msgIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
            msgIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            msgIntent.putExtra("Url", "https://mobile.portal.example/mobile/automacao");
            msgIntent.putExtra("Host", "10.0.0.151");
            msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            msgIntent.putExtra("idEmpresa", idEmpresaPush);
            msgIntent.putExtra("idConta", idContaPush);
            msgIntent.putExtra("acao", "COMANDO");
            // Command "6" when the all-partitions box was ticked, "1" otherwise; parametro carries
            // the current partition in both cases.
            msgIntent.putExtra("comando", todasParticoes ? "6" : "1");
            msgIntent.putExtra("parametro", noParticao);
            msgIntent.putExtra("token", token);
            msgIntent.putExtra("senha", password);
            msgIntent.putExtra("zonasBypass", "");
            msgIntent.putExtra("idMsg", idMsg);

            getApplicationContext().startService(msgIntent);

            try {
                // The arm/disarm release flag is cleared as soon as the request is handed over,
                // before any reply. commit writes synchronously, and any exception is ignored so
                // the request already started still stands.
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPref.edit();

                edit.putBoolean("armadoDesarmadoLiberado", false);
                edit.commit();
            } catch (Exception error) {

            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Dispatches on the broadcast action. The postponement and arm branches hide the progress
     * first. The camera branch leaves it alone because CallCameraActivity never shows it.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PRORROGACAO".equals(action)) {
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");

                // Only an exactly empty result is rejected here. A parse failure or a missing
                // "message" key throws from the JSON calls and ends in the catch with the same
                // toast.
                if(!"".equals(httpResult)) {
                    try {
                        JSONObject respostaJson = new JSONObject(httpResult);

                        String message = respostaJson.getString("message");

                        // Both OK and COACAO_PASSWORD end the handling. WRONG_PASSWORD counts the
                        // failed attempt and leaves the screen open for another try.
                        if(message.equals("OK")) {
                            FinalizarTratamento();
                        } else if(message.equals("WRONG_PASSWORD")) {
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if(message.equals("COACAO_PASSWORD")) {
                            FinalizarTratamento();
                        } else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    } catch(Exception error) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(error.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            } else if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");

                if(!"".equals(httpResult)) {
                    try {
                        JSONObject respostaJson = new JSONObject(httpResult);

                        String message = respostaJson.getString("message");

                        // An OK reply has three outcomes. A descricao equal to that exact text
                        // saves the flags, broadcasts and finishes. Any other descricao is shown
                        // as a toast and the screen stays. No descricao gives a success toast and
                        // the same flag, broadcast and finish path.
                        if(message.equals("OK")){
                            if(respostaJson.has("descricao")) {
                                if(respostaJson.getString("descricao").equals("Central acatou o comando")){
                                    //troca acao armado/desarmado para comunica-se novamente com a central
                                    try {
                                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
                                        SharedPreferences.Editor edit = sharedPref.edit();

                                        // The preferences are committed before the
                                        // ACTION_READ_ARMADO_DESARMADO broadcast is sent, so a
                                        // listener that reads them on receipt already sees the new
                                        // values.
                                        edit.putBoolean("armadoDesarmadoLiberado", false);
                                        edit.putBoolean("recarregarArmadoDesarmado", true);
                                        edit.commit();

                                        final Intent treatIntent = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(treatIntent);
                                    } catch (Exception error) {
                                        System.out.println("Houve um erro ao salvar as informações - Service");
                                        System.out.println(error.getMessage());
                                    }

                                    // Placed outside the try, so the handling ends even if saving
                                    // the flags failed.
                                    FinalizarTratamento();
                                } else {
                                    ShowToastMessage(respostaJson.getString("descricao"));
                                }
                            } else {
                                ShowToastMessage("Comando enviado com sucesso");

                                try {
                                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
                                    SharedPreferences.Editor edit = sharedPref.edit();

                                    edit.putBoolean("armadoDesarmadoLiberado", false);
                                    edit.putBoolean("recarregarArmadoDesarmado", true);
                                    edit.commit();

                                    final Intent treatIntent = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(treatIntent);
                                } catch (Exception error) {
                                    System.out.println("Houve um erro ao salvar as informações - Service");
                                    System.out.println(error.getMessage());
                                }

                                FinalizarTratamento();
                            }
                        } else if(message.equals("WRONG_PASSWORD")) {
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if(message.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Comando enviado com sucesso");
                        } else if(message.equals("ERROR")) {
                            if(respostaJson.has("descricao")) {
                                ShowToastMessage(respostaJson.getString("descricao"));
                            } else {
                                ShowToastMessage("Erro ao enviar comando");
                            }
                        } else {
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch(Exception error) {
                        error.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(error.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");

                if(!"".equals(httpResult)) {
                    try {
                        JSONObject respostaJson = new JSONObject(httpResult);

                        String message = respostaJson.getString("message");

                        if(message.equals("OK")){
                            // getInt throws when the key is missing, which lands in the catch. For
                            // example countCameras 3 passes the array and 3 to startCameras, while
                            // 0 only shows a toast.
                            int countCameras = respostaJson.getInt("countCameras");

                            if(countCameras > 0) {
                                JSONArray cameras = respostaJson.getJSONArray("cameras");

                                startCameras(cameras, countCameras);
                            } else {
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }
                        } else {
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }
                    } catch(Exception error) {
                        error.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(error.getMessage());
                    }
                } else {
                    ShowToastMessage("Não foi possível carregar as câmeras");
                }
            }
        }
    }

    /**
     * Null until onCreate registers it, and set back to null after a successful unregister in
     * onDestroy; onCreate's null check relies on this.
     */
    public HttpReceiver mHttpReceiver;

    /**
     * Each of these button handlers passes one postponement code to AcaoProrrogar: "N", or 30, 60
     * or 120 minutes.
     */
    public void ProrrogarHojeNao(View view) {
        AcaoProrrogar("N");
    }

    public void Prorrogar30(View view) {
        AcaoProrrogar("30");
    }

    public void Prorrogar60(View view) {
        AcaoProrrogar("60");
    }

    public void Prorrogar120(View view) {
        AcaoProrrogar("120");
    }

    /**
     * tempo must be stored before the password prompt, since CriaServiceHttp runs only after the
     * password is entered and reads it from the field.
     */
    private void AcaoProrrogar(String tempo) {

        this.tempo = tempo;

        // 1 = prorrogar
        ModalSenha(1);
    }

    /**
     * Code 1 sends the postponement and code 2 sends the arm command; any other code does nothing.
     */
    @Override
    protected void AcaoModal(int idModalSenhaAcao) {
        if(idModalSenhaAcao == 1)
        {
            CriaServiceHttp();
        }
        else if(idModalSenhaAcao == 2)
        {
            CriaServiceHttpArmar();
        }
    }

    /**
     * Shows either the spinner or the action layouts, never both, so the user cannot start a
     * second request while one is pending.
     */
    private void showProgress(boolean show) {
        tratamentoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        layoutProrrogar.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutBotoes.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds its own password dialog instead of ModalSenha so it can offer the all-partitions
     * checkbox and keep modalArmar for dismissal.
     */
    protected void ModalSenhaArme(final int idModalSenhaAcao) {

        final String moduloAutomacao = getModuloAutomacao();

        final LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View view = layoutInflater.inflate(R.layout.modal_senha, null);

        // The checkbox is revealed for only one module value. Otherwise it stays hidden but is
        // still read on submit, so its state from the layout decides todasParticoes.
        if(moduloAutomacao.equals("intelbras")) {
            final CheckBox checkbox = view.findViewById(R.id.checkbox_modal_senha);
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setText("Armar todas as partições?");
        }

        view.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox checkbox;

                // Here view is the clicked button, shadowing the inflated view. getRootView
                // reaches the dialog's window so both fields are found.
                EditText senhaModal = view.getRootView().findViewById(R.id.senha_modal);

                checkbox = view.getRootView().findViewById(R.id.checkbox_modal_senha);

                boolean cancel = false;
                View focusView = null;

                // Verifica se a senha está preenchida
                if (TextUtils.isEmpty(senhaModal.getText().toString())) {
                    focusView = senhaModal;
                    cancel = true;
                    senhaModal.setError("Este campo é obrigatório");
                } else if(senhaModal.getText().toString().length() < 4) {
                    focusView = senhaModal;
                    cancel = true;
                    senhaModal.setError("A senha deve conter 4 dígitos");
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The dialog is dismissed before the password and checkbox state are stored
                    // and AcaoModal starts the request. modalArmar is set by then because the
                    // dialog is shown only after create.
                    modalArmar.dismiss();

                    password = senhaModal.getText().toString();
                    todasParticoes = checkbox.isChecked();

                    AcaoModal(idModalSenhaAcao);
                }
            }
        });

        view.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalArmar.dismiss();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar arme");
        builder.setView(view);
        // Mostra a modal:
        modalArmar = builder.create();
        modalArmar.show();
    }

    /**
     * Code 2 makes AcaoModal send the arm command once the dialog is confirmed.
     */
    public void Armar(View view) {
        // 2 = armar/desarmar
        ModalSenhaArme(2);
    }
    
    /**
     * Opens the automation screen for the same company and account ids this screen uses.
     */
    public void CallAutomacaoActivity(View view) {
        Intent callAutomacaoActivity = new Intent(this, AutomacaoActivity.class);
        callAutomacaoActivity.putExtra("idEmpresa", idEmpresaPush);
        callAutomacaoActivity.putExtra("idConta", idContaPush);
        
        startActivity(callAutomacaoActivity);
    }

    /**
     * No progress is shown for this request. The reply arrives as RECEIVE_HTTP_CAMERA in
     * HttpReceiver, which opens the camera grid when cameras exist.
     */
    public void CallCameraActivity(View view) {
        if(isOnline()) {
            final Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CAMERA");
            intent.putExtra("Url", "https://mobile.portal.example/mobile/cameraMulti");
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idConta", idContaPush);

            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }
    
    /**
     * Returns "" when the key was never stored, so ModalSenhaArme can call equals on the result.
     */
    public String getModuloAutomacao() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);

        if(sharedPref.contains("moduloAutomacao")) {
            return sharedPref.getString("moduloAutomacao", "");
        } else {
            return "";
        }
    }

    //Chama activity camera grid
    public void startCameras(JSONArray cameras, int countCameras) {
        // The array goes as JSON text because Intent extras cannot carry a JSONArray. The count
        // travels as a separate int extra.
        final Intent intent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        intent.putExtra("cameras", cameras.toString());
        intent.putExtra("sizeCameras", countCameras);

        startActivity(intent);
    }

    /**
     * The lookups in onCreate run after super.onCreate and expect the ids defined in this layout.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_tratamento;
    }
}
