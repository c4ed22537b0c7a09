/*
 * Shows an alarm account's zones in a list, lets the user tick zones and, after a password, sends
 * a command for the ticked zones. Requests go out as intents to HttpService, and replies come back
 * as local broadcasts that HttpReceiver sorts by action. A zone-list reply refills itensLista and
 * the adapter. A command reply shows feedback and reloads the list. An armed/disarmed broadcast
 * runs VerificaArmadoDesarmado again. The ticked ids in idZonasSeleciondas are shared by the row
 * check boxes, the password dialog and the command request.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Zona;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZonaActivity extends DrawerActivity {

    private ProgressBar progressBar;
    private TextView text_sem_registros;
    private ListView listView;
    /**
     * Backing list of mAdapter; it is cleared and appended in place so the adapter built in
     * onCreate keeps seeing the same instance.
     */
    private ArrayList<Zona> itensLista;
    private ArrayAdapter<Zona> mAdapter;
    private String idEmpresa;
    private String idConta;
    /**
     * Null until onCreate registers it, and set back to null by onDestroy after unregistering.
     */
    private HttpReceiver mHttpReceiver = null;
    /**
     * Password typed in the modal, kept here because CriaServiceHttp(2) reads it from this field
     * when building the command request.
     */
    private String password;
    /**
     * Dialog built by ModalSenha; both of its buttons close it through this field.
     */
    private AlertDialog modalSenha;
    /**
     * Number of WRONG_PASSWORD replies seen; IncrementaSenhaErrada calls Logout once it reaches 3.
     */
    private int wrongPassword = 0;
    /**
     * Created and shown by CriaServiceHttp(2) while a command is pending, and dismissed when the
     * automation reply arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Ids of ticked zones kept as strings; the listener checks contains before adding, so each id
     * appears once, and CriaServiceHttp joins them with commas.
     */
    ArrayList<String> idZonasSeleciondas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);

        // Company and account ids from the launching intent are forwarded in every request this
        // screen sends; a missing extra gives null.
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // One receiver instance is registered for all three actions, so onReceive must tell them
        // apart by the action string.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            IntentFilter intentFilterZonas = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ZONAS");

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterZonas);

            IntentFilter intentFilterAutomacao = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterAutomacao);

            IntentFilter intentFilterArmadoDesarmado = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterArmadoDesarmado);
        }

        // Run once on creation and again each time the armed/disarmed broadcast arrives.
        VerificaArmadoDesarmado();

        // The list stays hidden behind the spinner until a broadcast arrives; onReceive turns the
        // spinner off for any of the three actions.
        showProgress(true);
        CriaServiceHttp(1);
        itensLista = new ArrayList<>();

        // Lista de zonas
        mAdapter = new ArrayAdapter<Zona>( this,
                R.layout.card_view_row_zona, itensLista){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call and convertView is ignored, so check state
                // and listener are set up fresh on each view.
                View row = getLayoutInflater().inflate(R.layout.card_view_row_zona, parent, false);
                Zona zona = itensLista.get(position);

                TextView nomeZona = row.findViewById(R.id.nomeZona_card_view_row_zona);

                TextView particao = row.findViewById(R.id.particao_card_view_row_zona);

                TextView violada = row.findViewById(R.id.violada_card_view_row_zona);

                TextView anulada = row.findViewById(R.id.anulada_card_view_row_zona);

                Button btnAnulaZone = row.findViewById(R.id.btnAnular_card_view_row_zona);

                CheckBox checkBox = row.findViewById(R.id.checkBox_card_view_row_zona);

                btnAnulaZone.setVisibility(View.GONE);

                LinearLayout linearLayoutLinhaParticao = row.findViewById(R.id.linhaParticao_card_view_row_zona);

                // For example, numero 3 and nome "Sala" display as "Zona 3 - Sala".
                nomeZona.setText("Zona " + String.valueOf(zona.numero) + " - " + zona.nome);

                particao.setText(zona.nomeParticao);

                violada.setText((zona.violada == 1 ? "Sim" : "Não"));

                anulada.setText((zona.anulada == 1 ? "Sim" : "Não"));

                // A numeroParticao of -1 hides the whole partition line for that zone.
                if(zona.numeroParticao == -1){
                    linearLayoutLinhaParticao.setVisibility(View.GONE);
                }

                // The box is usable only when temAutomacao is nonzero and the zone is not anulada;
                // otherwise it is forced unchecked and dimmed to 70% alpha. Because rows are
                // rebuilt on scroll, the ticked state is restored from idZonasSeleciondas.
                if((temAutomacao !=0) && (zona.anulada != 1)){
                    checkBox.setEnabled(true);
                    checkBox.setClickable(true);
                    checkBox.setAlpha(1f);

                    if (idZonasSeleciondas.contains(String.valueOf(zona.id))){
                        checkBox.setChecked(true);
                    }

                }else{
                    checkBox.setChecked(false);
                    checkBox.setEnabled(false);
                    checkBox.setClickable(false);
                    checkBox.setAlpha(.7f);
                }

                // Keeps idZonasSeleciondas in step with the box; zone.id is turned into a string
                // every time so contains and remove compare equal strings, e.g. id 12 is stored
                // and removed as "12".
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked){
                            if (!idZonasSeleciondas.contains(String.valueOf(zona.id))){
                                idZonasSeleciondas.add(String.valueOf(zona.id));
                            }
                        }else{

                            if (idZonasSeleciondas.contains(String.valueOf(zona.id))){
                                idZonasSeleciondas.remove(String.valueOf(zona.id));
                            }

                        }
                    }
                });

                return row;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // One unregister call removes the receiver from all three filters; if it throws
        // IllegalStateException the message is printed and the field stays set.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Every broadcast first hides the progress spinner, then is handled according to its action.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            showProgress(false);

            // Receber zonas
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ZONAS".equals(action)) {
                // HttpResult carries the reply as JSON text; an empty string is treated as a
                // failed load.
                String httpResult = intent.getStringExtra("HttpResult");

                if (!"".equals(httpResult)) {
                    try {
                        JSONObject json = new JSONObject(httpResult);
                        String message = json.getString("message");
                        // Only message "OK" counts as success; any other value shows the empty
                        // state and an error toast.
                        if (message.equals("OK")) {
                            int countZonas = json.getInt("countZonas");
                            // Limpar lista antes de carregar novos dados
                            if (itensLista != null && itensLista.size() != 0) {
                                itensLista.clear();
                            }

                            if (countZonas > 0) {
                                ShowNenhumResultado(false);
                                JSONArray zonas = json.getJSONArray("zonas");
                                // Reads countZonas entries, not the array length; a count larger
                                // than the array makes getJSONObject throw, which lands in the
                                // catch and shows the empty state.
                                for (int h = 0; h < countZonas; h++) {
                                    JSONObject obj = zonas.getJSONObject(h);

                                    Zona zona = new Zona();

                                    // Every key is required; a missing one throws JSONException
                                    // and the whole reply is handled as an error.
                                    zona.id = obj.getInt("id");
                                    zona.numero = obj.getInt("numero");
                                    zona.nome = obj.getString("nome");
                                    zona.anulada = obj.getInt("anulada");
                                    zona.violada = obj.getInt("violada");
                                    zona.numeroParticao = obj.getInt("numeroParticao");
                                    zona.nomeParticao = obj.getString("nomeParticao");

                                    itensLista.add(zona);
                                }
                                mAdapter.notifyDataSetChanged();
                            } else {
                                ShowNenhumResultado(true);
                            }


                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar zonas");
                        }
                    } catch (Exception ex) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar zonas");
                        ex.printStackTrace();
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar zonas");
                }
            }

            // Resposta do comando de automação
            else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {

                // Closes the waiting dialog opened by CriaServiceHttp(2) before the reply is
                // evaluated.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }

                String httpResult = intent.getStringExtra("HttpResult");

                if (!"".equals(httpResult)) {
                    try {
                        JSONObject json = new JSONObject(httpResult);
                        String message = json.getString("message");
                        // On OK the server's descricao is shown when present; the selection is
                        // then cleared and the zone list requested again so the new zone states
                        // appear.
                        if(message.equals("OK")){
                            if(json.has("descricao")){
                                String descricao = json.getString("descricao");
                                ShowToastMessage(descricao);
                            }else{
                                ShowToastMessage("Comando enviado com sucesso");
                            }
                            idZonasSeleciondas.clear();
                            showProgress(true);
                            CriaServiceHttp(1);
                        }else{

                            // WRONG_PASSWORD counts toward logout, while COACAO_PASSWORD is
                            // reported to the user as a sent command and closes the screen.
                            if (message.equals("WRONG_PASSWORD")) {
                                IncrementaSenhaErrada();
                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                            } else if (message.equals("COACAO_PASSWORD")) {
                                ShowToastMessage("Comando enviado com sucesso");
                                finish();
                            } else {
                                // On other errors the ticked zones are kept so the user can retry,
                                // unless the list is empty, in which case the selection is dropped
                                // and the empty text is shown.
                                if (itensLista == null || itensLista.size() == 0) {
                                    idZonasSeleciondas.clear();
                                    ShowNenhumResultado(true);
                                }
                                ShowToastMessage("Erro ao enviar comando");
                            }
                        }
                    } catch (Exception ex) {
                        if (itensLista == null || itensLista.size() == 0) {
                            ShowNenhumResultado(true);
                            idZonasSeleciondas.clear();
                        }
                        ShowToastMessage("Erro ao enviar comando");
                        ex.printStackTrace();
                        System.out.println(ex.getMessage());
                    }

                } else {
                    if (itensLista == null || itensLista.size() == 0) {
                        ShowNenhumResultado(true);
                        idZonasSeleciondas.clear();
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else  if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * etapa 1 requests the zone list and etapa 2 sends the automation command; any other value
     * sends nothing. When offline, only a toast is shown, so no request or waiting dialog is
     * created.
     */
    private void CriaServiceHttp(int etapa) {
        if (isOnline()) {

            if(etapa == 1){
                Intent mServiceIntentZonas = new Intent(getApplicationContext(), HttpService.class);
                mServiceIntentZonas.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ZONAS");
                mServiceIntentZonas.putExtra("Url", "https://mobile.alarme-portal.example/mobile/getZonasSContaSomaseg");
                mServiceIntentZonas.putExtra("Host", "10.0.0.151");
                mServiceIntentZonas.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceIntentZonas.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceIntentZonas.putExtra("idEmpresa", idEmpresa);
                mServiceIntentZonas.putExtra("idConta", idConta);
                getApplicationContext().startService(mServiceIntentZonas);
            }else if(etapa == 2){

                String strZonas;

                // Ids are joined in tick order, e.g. ticked ids 4, 7 and 12 give "4,7,12".
                if(idZonasSeleciondas.size() > 0){
                    strZonas = TextUtils.join(",", idZonasSeleciondas);
                }else{
                    ShowToastMessage("Selecione pelo menos uma zona");
                    strZonas = "";
                }
                // Shown before the service starts and closed only by the automation reply in
                // HttpReceiver.
                progressDialog = new ProgressDialog(ZonaActivity.this);
                progressDialog.setMessage("Enviando comando e aguardando resposta...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // The command request repeats the zone request's connection extras and adds token,
                // the fixed action COMANDO with command code 3, the saved password and the joined
                // zone ids.
                Intent mServiceIntentAutomacao = new Intent(getApplicationContext(), HttpService.class);
                mServiceIntentAutomacao.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO");
                mServiceIntentAutomacao.putExtra("Url", "https://mobile.alarme-portal.example/mobile/automacao");
                mServiceIntentAutomacao.putExtra("Host", "10.0.0.151");
                mServiceIntentAutomacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceIntentAutomacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceIntentAutomacao.putExtra("idEmpresa", idEmpresa);
                mServiceIntentAutomacao.putExtra("idConta", idConta);
                mServiceIntentAutomacao.putExtra("token", token);
                mServiceIntentAutomacao.putExtra("acao", "COMANDO");
                mServiceIntentAutomacao.putExtra("comando", "3");
                mServiceIntentAutomacao.putExtra("senha", password);
                mServiceIntentAutomacao.putExtra("idZonasSelecionadas", strZonas);
                getApplicationContext().startService(mServiceIntentAutomacao);
            }

        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Both this method and ShowNenhumResultado set the list's visibility, so the last call wins;
     * onReceive calling showProgress(false) and then ShowNenhumResultado(true) leaves the list
     * hidden and the empty text showing.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes a View so it can serve as a click handler; with no zone ticked it shows a toast and
     * does not open the dialog.
     */
    public void showModalSenha(View view) {
        if(idZonasSeleciondas.size() == 0){
            ShowToastMessage("Selecione pelo menos uma zona");
        }else{
            ModalSenha();
        }
    }

    /**
     * Builds a new dialog on every call and stores it in modalSenha so the button listeners can
     * dismiss it.
     */
    protected void ModalSenha() {
        LayoutInflater inflater = getLayoutInflater();
        final View modalView = inflater.inflate(R.layout.modal_senha, null);

        modalView.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;
                // The field is found from the root view of the clicked button, which is the
                // dialog's own view tree.
                EditText mSenha = view.getRootView().findViewById(R.id.senha_modal);

                // Verificando campo da senha
                if (TextUtils.isEmpty(mSenha.getText().toString())) {
                    cancel = true;
                    focusView = mSenha;
                    mSenha.setError("Este campo é obrigatório");
                } else if (mSenha.getText().toString().length() < 4) {
                    mSenha.setError("A senha deve conter 4 dígitos");
                    cancel = true;
                    focusView = mSenha;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The password is stored before CriaServiceHttp(2), which reads the field
                    // rather than taking it as an argument.
                    modalSenha.dismiss();
                    password = mSenha.getText().toString();
                    CriaServiceHttp(2);
                }
            }
        });
        modalView.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalSenha.dismiss();
            }
        });

        TextView textTitulo = modalView.findViewById(R.id.titulo_modal_senha);
        textTitulo.setVisibility(View.VISIBLE);
        textTitulo.setText("ARMAR");
        AlertDialog.Builder modalDialog = new AlertDialog.Builder(this);
        modalDialog.setView(modalView);
        modalSenha = modalDialog.create();
        modalSenha.show();
    }

    private void IncrementaSenhaErrada() {
        // For example, the third WRONG_PASSWORD reply raises the count from 2 to 3 and triggers
        // Logout.
        wrongPassword = wrongPassword + 1;

        if (wrongPassword >= 3) {
            Logout();
        }
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.list_zonas;
    }

}
