/*
 * Lists the automation outputs of the account named in the launch intent and lets the user switch
 * each one on (command 4) or off (command 5) after typing a password. Every request goes through
 * HttpService with action SEND_HTTP_AUTOMACAO. Replies return as the local broadcast
 * RECEIVE_HTTP_AUTOMACAO to HttpReceiver, which branches on "message" and then on "acao". onCreate
 * sends one GET to fill the list. A button tap runs ModalSenha, then AcaoModal, then
 * CriaServiceHttp with "COMANDO". The same receiver also catches ACTION_READ_ARMADO_DESARMADO,
 * sent when ArmadoDesarmadoService saves new state, and reruns VerificaArmadoDesarmado.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomacaoActivity extends DrawerActivity {

    public HttpReceiver mHttpReceiver;
    private ProgressBar progressBar;
    private TextView text_sem_registros;
    private ProgressDialog progressDialog;
    private ListView listView;
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    private String idEmpresa;
    private String idConta;
    /**
     * Holds the last password confirmed in the modal. It is null until the first confirmation, so
     * the initial GET sends a null "senha".
     */
    private String password;
    private String moduloAutomacao = "";
    private AlertDialog modalSenha;
    /**
     * Counts WRONG_PASSWORD replies for this activity instance only. A new instance starts again
     * at 0.
     */
    private int wrongPassword = 0;
    /**
     * Backs mAdapter. getView reads it directly by position, so each change must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.list_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Variaveis
        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);
        // The ids are passed on to every request exactly as received, and are null when the
        // launcher left them out.
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        itensLista = new ArrayList<>();

        mAdapter = new ArrayAdapter<HashMap<String, String>>(AutomacaoActivity.this, R.layout.card_view_row_automacao, itensLista){
            @Override
            public View getView(int pos, View view, ViewGroup parent)
            {
                // A new row is inflated on every call and the recycled view is ignored. Listeners
                // are bound anew each time, so each row's buttons capture that row's noPgm.
                view = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_automacao, parent, false);
                TextView nome = view.findViewById(R.id.nomePgm_card_view_row_automacao);
                Button ligar = view.findViewById(R.id.btnLigarPgm_card_view_row_automacao);
                Button desligar = view.findViewById(R.id.btnDesligarPgm_card_view_row_automacao);

                HashMap<String, String> currItem = itensLista.get(pos);
                // nomePgm is always present in items built by the GET handler, because getString
                // throws rather than returning null.
                nome.setText(currItem.get("nomePgm").toUpperCase());

                final String noPgm = currItem.get("noPgm");

                ligar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 4 is the "on" command. ModalSenha also uses it to choose the dialog
                        // title.
                        ModalSenha(noPgm, 4);
                    }
                });

                desligar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ModalSenha(noPgm, 5);
                    }
                });
                return view;
            }
        };

        listView.setAdapter(mAdapter);

        //Verifica o armado/desarmado
        VerificaArmadoDesarmado();

        //Broadcast para receber resposta do servico HTTP
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            IntentFilter intentFilterReadPreferences = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterReadPreferences);
        }

        // The initial list request sends "0" as both comando and parametro, and it shows the
        // inline progress bar instead of the dialog.
        CriaServiceHttp("GET", "0", "0");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Desregistra o broadcast receiver
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                // Any reply ends the loading state, whatever its content, so the list becomes
                // visible again.
                showProgress(false);
                //Fecha o dialogo de envio de comando em qualquer resposta
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("HttpResult");
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        String message = obj.getString("message");
                        if (message.equals("OK")) {
                            String acao = obj.getString("acao");
                            if (acao.equals("GET")) {
                                moduloAutomacao = obj.getString("modulo");
                                int countPgm = obj.getInt("countPgm");
                                // The loop bound comes from countPgm, not from pgms.length(). If
                                // the array holds fewer entries, getJSONObject throws and the
                                // catch shows the error toast.
                                if (countPgm > 0) {
                                    JSONArray pgms = obj.getJSONArray("pgms");
                                    // Items are collected in a temporary list, so a parse failure
                                    // partway through adds nothing to itensLista.
                                    List<HashMap<String, String>> listaTemp = new ArrayList<>();
                                    for (int i = 0; i < countPgm; i++) {
                                        HashMap<String, String> itemList = new HashMap<String, String>();
                                        JSONObject pgm = pgms.getJSONObject(i);
                                        itemList.put("nomePgm", pgm.getString("nomePgm"));
                                        itemList.put("noPgm", pgm.getString("noPgm"));
                                        listaTemp.add(i, itemList);
                                    }
                                    // New items are appended rather than replacing the list. Only
                                    // one GET is sent, from onCreate.
                                    itensLista.addAll(listaTemp);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    //Nenhum dispositivo cadastrado
                                    ShowNenhumResultado(true);
                                }
                            } else if (acao.equals("COMANDO")) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                                // "descricao" is optional. When it is absent, a fixed success text
                                // is shown.
                                if (obj.has("descricao")) {
                                    ShowToastMessage(obj.getString("descricao"));
                                } else {
                                    ShowToastMessage("Comando enviado com sucesso");
                                }
                            }
                        } else if (message.equals("WRONG_PASSWORD")) {
                            //Incrementa o valor para fazer logout depois de três senhas incorretas
                            IncrementaSenhaErrada();
                            // This toast is still shown when the third wrong password has just
                            // triggered Logout.
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            // The same success text as an accepted command is shown, and then the
                            // screen closes.
                            ShowToastMessage("Comando enviado com sucesso");
                            finish();
                        } else {
                            //Mensagem ERROR
                            if (itensLista == null || itensLista.size() == 0) {
                                //Nenhum dispositivo cadastrado
                                ShowNenhumResultado(true);
                            }
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        //Mensagem de erro
                        if (itensLista == null || itensLista.size() == 0) {
                            //Nenhum dispositivo cadastrado
                            ShowNenhumResultado(true);
                        }
                        // Parse and JSON errors end up here for both GET and COMANDO replies, so
                        // the same toast covers a failed list load too.
                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    //Mensagem de erro
                    if (itensLista == null || itensLista.size() == 0) {
                        //Nenhum dispositivo cadastrado
                        ShowNenhumResultado(true);
                    }
                    // Reached when the reply has no HttpResult extra or an empty one.
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // The preferences were just rewritten by ArmadoDesarmadoService, so the state is
                // read again.
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * acao picks the UI feedback. "COMANDO" opens a dialog that the user cannot dismiss, so only a
     * reply (handled in HttpReceiver) closes it. Any other acao toggles the inline progress bar.
     * When offline, nothing is shown except the toast and no request is sent.
     */
    private void CriaServiceHttp(String acao, String comando, String parametro) {
        //Verifica conectividade antes de criar o serviço
        if (isOnline()) {
            if (acao.equals("COMANDO")) {
                // A new dialog replaces the field on each command, and HttpReceiver closes
                // whichever one the field holds when a reply arrives.
                progressDialog = new ProgressDialog(AutomacaoActivity.this);
                progressDialog.setMessage("Enviando comando e aguardando resposta...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                showProgress(true);
            }
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO");
            mServiceIntent.putExtra("Url", "https://mobile.service.example/mobile/automacao");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            // On a command, comando is "4" or "5" and parametro is the output's noPgm, as
            // AcaoModal passes them.
            mServiceIntent.putExtra("acao", acao);
            mServiceIntent.putExtra("comando", comando);
            mServiceIntent.putExtra("parametro", parametro);
            // token is not declared in this class, and it is sent with every request, GET
            // included.
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("senha", password);
            mServiceIntent.putExtra("zonasBypass", "");
            getApplicationContext().startService(mServiceIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void showProgress(final boolean show) {
        // Shows either the list or the progress bar, never both.
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The confirm and cancel handlers close the dialog through the modalSenha field, which is
     * assigned just before show, so the handlers always act on the newest dialog.
     */
    protected void ModalSenha(final String pgm, final int comando) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.modal_senha, null);

        //Setando o listener do botão confirmar
        view.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View focusView = null;
                boolean cancel = false;
                // The clicked button lies inside the dialog's view tree, so its root view contains
                // the password field.
                EditText senha = view.getRootView().findViewById(R.id.senha_modal);

                //Verifica se o campo esta vazio
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    // focusView is set in every branch that sets cancel, so it is never null here.
                    focusView.requestFocus();
                } else {
                    modalSenha.dismiss();
                    // The password is stored before AcaoModal runs, because CriaServiceHttp reads
                    // it from the field and not from a parameter.
                    password = senha.getText().toString();
                    AcaoModal(pgm, comando);
                }
            }
        });

        //Setando o listener do botão cancelar
        view.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalSenha.dismiss();
            }
        });

        TextView titulo = view.findViewById(R.id.titulo_modal_senha);
        titulo.setVisibility(View.VISIBLE);
        // Any command other than 4 gets the "off" title.
        if(comando == 4) {
            titulo.setText("CONFIRMAR AÇÃO DE LIGAR");
        } else {
            titulo.setText("CONFIRMAR AÇÃO DE DESLIGAR");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        modalSenha = builder.create();
        modalSenha.show();
    }

    private void AcaoModal(String pgm, int comando) {
        // An empty noPgm from the server blocks the request and shows a toast instead.
        if (!pgm.equals("")) {
            CriaServiceHttp("COMANDO", String.valueOf(comando), pgm);
        } else {
            ShowToastMessage("Não há dispositivos cadastrados");
        }
    }

    private void IncrementaSenhaErrada() {
        wrongPassword++;
        // The check uses ">=", so the third WRONG_PASSWORD reply triggers Logout. The counter is
        // not reset after a correct password.
        if (wrongPassword >= 3) {
            Logout();
        }
    }

    private void ShowNenhumResultado(final boolean show) {
        // Shows either the list or the empty-state text. Every call in this file passes true.
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
