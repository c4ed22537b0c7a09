/*
 * This is the base activity for the app's screens. On creation it sets the subclass's layout,
 * registers a local receiver for push broadcasts and loads the logged-in session and feature
 * values from the "DataFile" shared preferences into protected fields. Pending push data is kept
 * in that same file under the flags "inspetor", "alarme" and "mensagem". VerificaTrataPushMessage
 * checks these flags in that order and sends the user to the inspection screen, the alarm screen
 * or a message dialog, and the ApagarInfo methods reset the flags afterwards. On every resume, and
 * on a "MENSAGEM" push, the armed or disarmed state of each partition in "push_dadosParticao" is
 * merged into the stored "Contas" JSON, and then a read broadcast is sent.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses only have to supply the layout id. Every field below keeps its Java default (null or
 * 0) until VerificaLoginSomaseg finds a logged-in session that has the matching key.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected AlertDialog modalMensagem;
    protected ProgressDialog progressDialog;
    protected NotificationReceiver mNotificationReceiver;
    /**
     * These are set by carregaDadosAtivacao, and only for keys that exist, so a missing key leaves
     * the field null.
     */
    protected String token,code,registrationId;
    /**
     * Each of these ints is copied from the int preference of the same name. It stays 0 if the key
     * is missing or the user is not logged in.
     */
    protected int temMakaw, temPanico, temCamera, temOs, temHistorico, temBoleto, temSac, temPlano;
    protected int temAutomacao, temPgm, temComercial, temEmergencia, temPaneVeicular, temEntradaSegura, temEntradaAssistida, temContrato, pushAtiva;
    protected int temProvidencia, temUsuario, temZona, temFoto;
    protected String idEmpresa, nomeEmpresa, idConta, nomeConta, moduloAutomacao;
    /**
     * noParticaoAtual is sent to HttpService as "noParticao". It is also compared with partition
     * numbers in pushes to decide whether the current partition's "ArmadoDesarmado" value gets
     * updated.
     */
    protected String nomeParticaoAtual, noParticaoAtual;
    /**
     * These are set as a side effect of VerificaAlarme, VerificaInspetor and VerificaMensagem when
     * each returns true. VerificaTrataPushMessage relies on that by reading the field right after
     * the check.
     */
    protected String tipoAlarme, mensagemModal, tipoResposta;

    /**
     * Deve devolver o id do layout XML que será utilizado como content view desta activity
     *
     * @return id do layout XML
     */
    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id comes from the subclass, so its views exist as soon as its onCreate
        // returns from super.onCreate.
        setContentView(getLayoutResourceId());

        // The receiver is created and registered at most once per instance. onDestroy undoes the
        // registration and sets the field back to null.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new NotificationReceiver();
            // This action string must match the one onReceive compares against, or the broadcast
            // will be delivered and then ignored.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);
        }

        // The return value is ignored. When nobody is logged in, the session fields simply keep
        // their defaults.
        VerificaLoginSomaseg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mNotificationReceiver != null) {
            try {
                // The IllegalStateException is caught so a failed unregister only logs a line and
                // does not stop the activity from being destroyed.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
       // Running the merge on every resume means partition states that arrived while this screen
       // was in the background are in "Contas" before the screen is used again.
       AtualizaDadosParticaoPush();
    }

    protected void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
    }

    /**
     * This returns true only when there is an active network and it reports itself as connected.
     * No active network at all gives false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Only one kind of push is handled per call, with priority inspector, then alarm, then
     * message. For example, if both "alarme" and "mensagem" are 1, the alarm screen opens and the
     * message stays pending for a later call.
     */
    protected void VerificaTrataPushMessage() {
        if(VerificaInspetor()) {
            TrataInspetor(tipoResposta);
        } else if (VerificaAlarme()) {
            TrataAlarme(tipoAlarme);
        } else if (VerificaMensagem()) {
            TrataMensagem(mensagemModal);
        }
    }

    /**
     * This returns true only when the int under "alarme" is exactly 1, and a missing key counts as
     * 0. Any exception, such as "alarme" being stored as a non-int, shows a toast and returns
     * false.
     */
    protected boolean VerificaAlarme() {
        try {
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int temAlarme = 0;
            if (mSharedPreferences.contains("alarme")) {
                temAlarme = mSharedPreferences.getInt("alarme", 0);
            }
            if(temAlarme == 1) {
                tipoAlarme = mSharedPreferences.getString("tipoAlarme", "");
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * This follows the same pattern as VerificaAlarme, using the "inspetor" flag and loading
     * "tipoResposta", which defaults to "".
     */
    protected boolean VerificaInspetor() {
        try {
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int temInspetor = 0;
            if (mSharedPreferences.contains("inspetor")) {
                temInspetor = mSharedPreferences.getInt("inspetor", 0);
            }
            if(temInspetor == 1) {
                tipoResposta = mSharedPreferences.getString("tipoResposta", "");
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * This follows the same pattern, using the "mensagem" flag. The dialog text comes from
     * "push_mensagem", which defaults to "".
     */
    protected boolean VerificaMensagem() {
        try {
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int temMensagem = 0;
            if (mSharedPreferences.contains("mensagem")) {
                temMensagem = mSharedPreferences.getInt("mensagem", 0);
            }
            if(temMensagem == 1) {
                mensagemModal = mSharedPreferences.getString("push_mensagem", "");
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }




    protected void TrataMensagem(String mensagemModal) {
        // The "mensagem" flag is not cleared here. It is cleared only when the user taps OK in the
        // dialog.
        ModalMensagem(mensagemModal);
    }

    /**
     * Only two response values do anything. Any other value, including "", leaves the inspector
     * flag set, so the next VerificaTrataPushMessage call will route here again.
     */
    protected void TrataInspetor(String tipoResposta) {
        if(tipoResposta.equals("AMBIENTEOK")) {
            Intent intent = new Intent(getApplicationContext(), InspecaoActivity.class);
            // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back does not return
            // to the screen that was open. The inspector keys are not cleared on this path.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if(tipoResposta.equals("AMBIENTEVIOLADO")) {
            // For a violated environment the user only sees a notice, and both the alarm data and
            // the inspector data are wiped. That way neither flag triggers again.
            ModalMensagem("Informamos que a vistoria do local foi realizada e em breve você será contactado por um operador");
            ApagarInfoAlarme();
            ApagarInfoInspetor();
        }
    }

    /**
     * This opens the alarm acceptance screen in a fresh task. It does not reset the "alarme" flag
     * itself.
     */
    protected void TrataAlarme(String tipoAlarme) {
        Intent intent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void ModalMensagem(String mensagem) {
        // An empty text shows nothing, and because OK is never tapped, the "mensagem" flag is not
        // cleared.
        if(mensagem.equals("")) return;
        //Modal para mensagens push
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageModal = "";
        //define o titulo
        if((mensagem.indexOf(" ARMAD")) > 0 || (mensagem.indexOf(" DESARMAD")) > 0) {
            messageModal = "";
        } else {
            messageModal = "Central Informa";
        }

        builder.setTitle(messageModal);
        //define a mensagem
        builder.setMessage(mensagem);

        //define um botão como positivo
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Tapping OK resets the "mensagem" flag and drops any pending partition data. The
                // message text itself stays in "push_mensagem".
                ApagarInfoMensagem();
            }
        });

        //cria o AlertDialog
        modalMensagem = builder.create();
        // The dialog is kept in modalMensagem so a subclass can dismiss it later.
        modalMensagem.show();
    }

    /**
     * Each field is overwritten only when its key exists, so a missing key keeps whatever value
     * the field already had. Errors are only printed.
     */
    protected void carregaDadosAtivacao() {
        try {
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if(mSharedPreferences.contains("token")) {
                token = mSharedPreferences.getString("token", "");
            }
            if(mSharedPreferences.contains("code")) {
                code = mSharedPreferences.getString("code", "");
            }
            if(mSharedPreferences.contains("registration")) {
                registrationId = mSharedPreferences.getString("registration", "");
            }
        } catch (Exception ex) {
            System.out.println("Erro ao obter informações da ativação: " + ex.getMessage());
        }
    }

    /**
     * A user counts as logged in only when the int "Logado" is 1. Fields are loaded only for keys
     * that exist. If an exception occurs partway, the fields assigned before it keep their new
     * values, a toast is shown and the method returns false.
     */
    protected boolean VerificaLoginSomaseg() {
        try {
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            int isLogado = 0;
            if (mSharedPreferences.contains("Logado")) {
                isLogado = mSharedPreferences.getInt("Logado", 0);
            }
            if(isLogado == 1) {
                carregaDadosAtivacao();
                if(mSharedPreferences.contains("idEmpresa")) {
                    idEmpresa = mSharedPreferences.getString("idEmpresa", "");
                }
                if(mSharedPreferences.contains("nomeEmpresa")) {
                    nomeEmpresa = mSharedPreferences.getString("nomeEmpresa", "");
                }
                if(mSharedPreferences.contains("idConta")) {
                    idConta = mSharedPreferences.getString("idConta", "");
                }
                if(mSharedPreferences.contains("nomeConta")) {
                    nomeConta = mSharedPreferences.getString("nomeConta", "");
                }
                if(mSharedPreferences.contains("temMakaw")) {
                    temMakaw = mSharedPreferences.getInt("temMakaw", 0);
                }
                if(mSharedPreferences.contains("nomeParticaoAtual")) {
                    nomeParticaoAtual = mSharedPreferences.getString("nomeParticaoAtual", "");
                }
                if(mSharedPreferences.contains("noParticaoAtual")) {
                    noParticaoAtual = mSharedPreferences.getString("noParticaoAtual", "");
                }
                if(mSharedPreferences.contains("temPanico")) {
                    temPanico = mSharedPreferences.getInt("temPanico", 0);
                }
                if(mSharedPreferences.contains("temCamera")) {
                    temCamera = mSharedPreferences.getInt("temCamera", 0);
                }
                if(mSharedPreferences.contains("temOs")) {
                    temOs = mSharedPreferences.getInt("temOs", 0);
                }
                if(mSharedPreferences.contains("temHistorico")) {
                    temHistorico = mSharedPreferences.getInt("temHistorico", 0);
                }
                if(mSharedPreferences.contains("temBoleto")) {
                    temBoleto = mSharedPreferences.getInt("temBoleto", 0);
                }
                if(mSharedPreferences.contains("temSac")) {
                    temSac = mSharedPreferences.getInt("temSac", 0);
                }
                if(mSharedPreferences.contains("temPlano")) {
                    temPlano = mSharedPreferences.getInt("temPlano", 0);
                }
                if(mSharedPreferences.contains("temAutomacao")) {
                    temAutomacao = mSharedPreferences.getInt("temAutomacao", 0);
                }
                if(mSharedPreferences.contains("temPgm")) {
                    temPgm = mSharedPreferences.getInt("temPgm", 0);
                }
                if(mSharedPreferences.contains("temComercial")) {
                    temComercial = mSharedPreferences.getInt("temComercial", 0);
                }
                if(mSharedPreferences.contains("temEmergencia")) {
                    temEmergencia = mSharedPreferences.getInt("temEmergencia", 0);
                }
                if(mSharedPreferences.contains("temPaneVeicular")) {
                    temPaneVeicular = mSharedPreferences.getInt("temPaneVeicular", 0);
                }
                if(mSharedPreferences.contains("temEntradaSegura")) {
                    temEntradaSegura = mSharedPreferences.getInt("temEntradaSegura", 0);
                }
                if(mSharedPreferences.contains("temEntradaAssistida")) {
                    temEntradaAssistida = mSharedPreferences.getInt("temEntradaAssistida", 0);
                }
                if(mSharedPreferences.contains("temContrato")) {
                    temContrato = mSharedPreferences.getInt("temContrato", 0);
                }
                if(mSharedPreferences.contains("pushAtiva")) {
                    pushAtiva = mSharedPreferences.getInt("pushAtiva", 0);
                }
                if(mSharedPreferences.contains("temProvidencia")) {
                    temProvidencia = mSharedPreferences.getInt("temProvidencia", 0);
                }
                if(mSharedPreferences.contains("temUsuario")) {
                    temUsuario = mSharedPreferences.getInt("temUsuario", 0);
                }
                if(mSharedPreferences.contains("temZona")) {
                    temZona = mSharedPreferences.getInt("temZona", 0);
                }
                if(mSharedPreferences.contains("temFoto")) {
                    temFoto = mSharedPreferences.getInt("temFoto", 0);
                }
                if(mSharedPreferences.contains("moduloAutomacao")) {
                    moduloAutomacao = mSharedPreferences.getString("moduloAutomacao", "");
                }
                // The method returns true even if some keys were missing. Those fields just keep
                // their earlier values.
                return true;

            } else {
                return false;
            }
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    /**
     * "alarme" and "alarmeAceito" are written as 0 rather than removed, so later contains checks
     * still find them but read 0. The alarm type and the push detail keys are removed.
     */
    protected void ApagarInfoAlarme() {
        try{
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            editor.putInt("alarme",0);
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
            editor.putInt("alarmeAceito",0);
            // commit writes synchronously, so a check made right after this call already sees the
            // cleared state.
            editor.commit();

        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Only the message flag and the pending partition JSON are reset. The message text and the
     * other push keys are left in place.
     */
    protected void ApagarInfoMensagem() {
        try{
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("mensagem", 0);
            if (mSharedPreferences.contains("push_dadosParticao")) {
                editor.remove("push_dadosParticao");
            }
            editor.commit();

        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * This clears the same push detail keys as ApagarInfoAlarme, but it resets "inspetor" instead
     * of "alarme" and does not touch "alarmeAceito".
     */
    protected void ApagarInfoInspetor() {
        try{
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("inspetor",0);
            editor.remove("tipoResposta");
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
            editor.commit();

        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * This sends the current company, account and partition to HttpService so it can look up the
     * armed or disarmed state. Handling the reply is left to that service. When offline, the user
     * only sees a toast.
     */
    public void consultarArmadoDesarmado() {
        try {
            if (isOnline()) {
               Intent httpService = new Intent(getApplicationContext(), HttpService.class);
                httpService.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
                httpService.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
                httpService.putExtra("Host", "10.0.0.151");
                httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

                // These three values come from the fields loaded at login, so they can be null if
                // VerificaLoginSomaseg did not find them.
                httpService.putExtra("idEmpresa", idEmpresa);
                httpService.putExtra("idConta", idConta);
                httpService.putExtra("noParticao", noParticaoAtual);

                // startService returns immediately and the request runs in the service, so nothing
                // is known about its result here.
                startService(httpService);

            } else {
               ShowToastMessage("Sem internet disponível no momento");
            }
        } catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
    }

    /**
     * "push_dadosParticao" is expected to be a JSON array of objects with "idConta", "noParticao"
     * and "armada". "Contas" is expected to be an array of accounts, each with "idConta" and a
     * "particoes" array whose items have "noParticao" and "armadoDesarmado".
     */
    public void AtualizaDadosParticaoPush() {
        try
        {
            String dadosParticaoPush = "";
            SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", MODE_PRIVATE);
            if(mSharedPreferences.contains("push_dadosParticao")) {
                dadosParticaoPush = mSharedPreferences.getString("push_dadosParticao", "");
            }

            // When there is no pending push data, the method does nothing at all.
            if (!dadosParticaoPush.equals(""))
            {
                SharedPreferences.Editor editor = mSharedPreferences.edit();

                JSONArray mJsonArrayDadosPush = new JSONArray(dadosParticaoPush);

                String contasData = "";
                if(mSharedPreferences.contains("Contas")) {
                    contasData = mSharedPreferences.getString("Contas", "");
                }

                // If "Contas" is empty, nothing is committed and the push data stays stored, so
                // the merge is tried again on the next resume.
                if (contasData.length() > 0 && !contasData.equals(""))
                {
                    JSONArray mJsonArrayContas = new JSONArray(contasData);

                    // The account is taken only from the first push entry. Every push entry is
                    // then matched by partition number against that one account's partitions.
                    String Push_idConta = mJsonArrayDadosPush.getJSONObject(0).getString("idConta");

                    for(int i = 0; i < mJsonArrayContas.length(); i++) {

                        JSONObject mJsonObjectConta = mJsonArrayContas.getJSONObject(i);
                        if(mJsonObjectConta.getString("idConta").equals(Push_idConta)) {

                            JSONArray mJsonArrayParticoes = mJsonObjectConta.getJSONArray("particoes");
                            if (mJsonArrayParticoes.length() > 0)
                            {
                                for(int j = 0; j < mJsonArrayParticoes.length(); j++) {

                                    JSONObject mJsonObjectParticao = mJsonArrayParticoes.getJSONObject(j);

                                    // This loop checks each stored partition against each push
                                    // entry. With 3 partitions and 2 push entries, for example,
                                    // that makes 6 comparisons.
                                    for(int c = 0; c < mJsonArrayDadosPush.length(); c++) {

                                        JSONObject mJsonDadosPush = mJsonArrayDadosPush.getJSONObject(c);
                                        if (mJsonDadosPush.getString("noParticao").equals(mJsonObjectParticao.getString("noParticao")))
                                        {
                                            // Here is a worked example. With push
                                            // [{"idConta":"7","noParticao":"1","armada":"1"}] and
                                            // a stored account "7" whose partition "1" has
                                            // "armadoDesarmado" "0", that partition becomes "1".
                                            // If the logged-in idConta is "7" and noParticaoAtual
                                            // is "1", the int 1 is also stored under
                                            // "ArmadoDesarmado".
                                            mJsonObjectParticao.put("armadoDesarmado", mJsonDadosPush.getString("armada"));
                                            mJsonArrayParticoes.put(j, mJsonObjectParticao);

                                            //Se for o idConta e noParticao atual, salvar o ArmadoDesarmado
                                            if (!"".equals(idConta) && Push_idConta.equals(idConta) && !"".equals(noParticaoAtual) && mJsonObjectParticao.getString("noParticao").equals(noParticaoAtual))
                                            {
                                                // Integer.parseInt throws if "armada" is not
                                                // numeric. The catch at the bottom then skips the
                                                // commit, so the stored "Contas" and the push data
                                                // stay unchanged.
                                                editor.putInt("ArmadoDesarmado", Integer.parseInt(mJsonObjectParticao.getString("armadoDesarmado")));
                                            }
                                        }
                                    }
                                }
                            }

                            //Atualizar as partições da conta atual
                            if (!"".equals(idConta) && Push_idConta.equals(idConta)) {
                                // "ParticoesContaAtual" is rewritten whenever the push is for the
                                // logged-in account, even if no partition number matched.
                                editor.putString("ParticoesContaAtual", mJsonArrayParticoes.toString());
                            }

                            mJsonObjectConta.put("particoes", mJsonArrayParticoes);
                            mJsonArrayContas.put(i, mJsonObjectConta);

                        }
                    }

                    // "Contas" is written back even when no account matched the push, in which
                    // case it is unchanged.
                    editor.putString("Contas", mJsonArrayContas.toString());

                    if(mSharedPreferences.contains("push_dadosParticao")) {
                        editor.remove("push_dadosParticao");
                    }

                    // The commit happens before the broadcast, so receivers that read the
                    // preferences see the merged values.
                    editor.commit();

                    Intent intent = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                    // This tells any listening screen to re-read the armed or disarmed state. It
                    // is sent only after a successful merge.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

        }
        catch (Exception e)
        {
            // Any JSON or parse failure leaves the preferences untouched, because the editor is
            // committed only at the end of the try block.
            System.out.println(e.getMessage());
            System.out.println("Erro ao atualizar dados da partição push (Exception)");
        }
    }


    /**
     * This is an inner class, so it can call the activity's methods and fields. It routes each
     * push broadcast by its "tipoNotificacao" extra.
     */
    protected class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH".equals(intent.getAction())) {
                if (intent.getStringExtra("tipoNotificacao").equals("ALARME"))
                {
                    // The state request is sent first, so HttpService can work while the alarm
                    // screen opens in a fresh task.
                    consultarArmadoDesarmado();
                    Intent activity = new Intent(context, AceiteAlarmeActivity.class);
                    activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(activity);
                }
                else if (intent.getStringExtra("tipoNotificacao").equals("CLEAR"))
                {
                    // "CLEAR" sends the user back to MainActivity in a new task. The stored push
                    // flags are not changed here.
                    Intent activity = new Intent(context, MainActivity.class);
                    activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(activity);
                }
                else if (intent.getStringExtra("tipoNotificacao").equals("INSPETOR"))
                {
                    // Unlike TrataInspetor, a violated environment here just opens MainActivity,
                    // without the notice dialog and without clearing the alarm or inspector keys.
                    if (intent.getStringExtra("tipoResposta").equals("AMBIENTEOK"))
                    {
                        Intent activity = new Intent(context, InspecaoActivity.class);
                        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(activity);
                    }
                    else if (intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO"))
                    {
                        Intent activity = new Intent(context, MainActivity.class);
                        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(activity);
                    }
                }
                else if (intent.getStringExtra("tipoNotificacao").equals("MENSAGEM"))
                {
                    // The partition states are merged first, and the dialog is shown only if the
                    // "mensagem" flag is set to 1. That flag is read from the preferences, not
                    // from the intent.
                    AtualizaDadosParticaoPush();
                    //Se tiver mensagens, abrir modal pra exibição

                    if(VerificaMensagem()) {
                        TrataMensagem(mensagemModal);
                    }



                }
            }
        }
    }



}
