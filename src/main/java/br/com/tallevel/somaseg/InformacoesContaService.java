/*
 * Keeps the account list and the active account's settings in the "DataFile" preferences up to
 * date. When the service is created, it registers HttpAlarmReceiver on the local broadcast bus for
 * the RECEIVE_HTTP_GET_ACCOUNTS action. It also schedules a repeating wakeup alarm that broadcasts
 * VERIFY_BACKGROUND_INFO_CONTA to AlarmReceiver every ten minutes, and onDestroy undoes both. Each
 * matching reply is parsed as JSON, and when its message is OK the receiver stores the account
 * array and picks the active account: the saved idConta if it is still present, otherwise the
 * first. It copies that account's flags, partition and camera data into one editor and commits
 * them together.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started service whose fields hold the receiver and the alarm it owns, so that onDestroy can
 * release exactly what onCreate set up.
 */
public class InformacoesContaService extends Service {
    public HttpAlarmReceiver mHttpReceiver;
    public AlarmManager alarmMgr;
    /**
     * Kept so that cancel in onDestroy receives the same PendingIntent (same target class, action
     * and request code 0) that setRepeating scheduled.
     */
    public PendingIntent alarmIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // instance runs onCreate again, so it re-registers the receiver and re-arms the alarm; the
        // incoming intent itself is not used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mHttpReceiver == null) {
            this.mHttpReceiver = new HttpAlarmReceiver();
            // Only broadcasts sent through LocalBroadcastManager with exactly this action reach
            // the receiver; system-wide broadcasts do not.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
        if (this.alarmMgr == null){
            alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND_INFO_CONTA");
            // Request code 0 with FLAG_UPDATE_CURRENT makes later creations reuse this same
            // PendingIntent and update it instead of adding a second alarm target. That reuse is
            // also what lets cancel find it.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 600000 ms = 10 × 60 × 1000, the repeat period.
            long intervalo = 600000; //10 minutos

            // ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and wakes the device.
            // Starting at elapsedRealtime() makes the first broadcast fire right away, then
            // roughly every ten minutes. Since API 19 repeating alarms are inexact, so the period
            // can drift.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalo, alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered from the same LocalBroadcastManager it was registered with.
        // An IllegalStateException is only logged so teardown continues, and in that case the
        // field stays set.
        if (this.mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                this.mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        if (alarmMgr != null){
            // Cancelling stops future alarm broadcasts for this PendingIntent; without it the
            // alarm would keep firing AlarmReceiver after the service is gone.
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Handles the accounts reply on the main thread, where LocalBroadcastManager delivers. As an
     * inner class it uses the service's application context to reach the preferences.
     */
    public class  HttpAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(intent.getAction())){
                // Only the empty string is rejected here. A missing extra gives null, which is
                // handed to the JSON parser, and that failure ends in the outer catch.
                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        System.out.println(httpResult);
                        JSONObject myJson = new JSONObject(httpResult);
                        // getString throws when "message" is absent, so such a reply goes to the
                        // outer catch rather than to the else branch.
                        String mensagem = myJson.getString("message");

                        if (mensagem.equals("OK")) {
                            try {
                                String idContaAtiva = "";
                                // The same private preferences file is read elsewhere; for
                                // example, InspecaoActivity reads push_temFotoInspecao from it.
                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                JSONArray contas = myJson.getJSONArray("contas");
                                // This and every later put take effect only at editor.commit().
                                // Any exception before that, such as a missing key or a
                                // non-numeric armadoDesarmado, discards the whole batch, so stored
                                // data is either fully updated or left as it was.
                                editor.putString("Contas", contas.toString());

                                // Sem contas, nada é gravado
                                if (contas.length() > 0) {
                                    // Reads go to sharedPreferences, not to the editor, so they
                                    // see values committed by an earlier reply, not the puts
                                    // queued above.
                                    if (sharedPreferences.contains("idConta")) {
                                        idContaAtiva = sharedPreferences.getString("idConta", "");
                                    }
                                    // A missing or empty saved idConta means no account has been
                                    // chosen yet; any other value is looked up in the new list
                                    // below.
                                    boolean contaVazia = idContaAtiva.equals("") ? true : false;
                                    if (contaVazia) {
                                        //Inicializa com a primeira conta
                                        editor.putInt("indexContaAtiva", 0);
                                        // First-run path: index 0 becomes active, and idConta is
                                        // written so the next reply takes the lookup branch. Every
                                        // tem* and pushAtiva value is read with getInt, so each
                                        // account object must carry all these keys or the batch is
                                        // dropped.
                                        JSONObject conta = contas.getJSONObject(0);
                                        editor.putString("nomeConta", conta.getString("nomeConta"));
                                        editor.putString("idConta", conta.getString("idConta"));
                                        editor.putInt("temMakaw", conta.getInt("temMakaw"));
                                        editor.putInt("temPanico", conta.getInt("temPanico"));
                                        editor.putInt("temCamera", conta.getInt("temCamera"));
                                        editor.putInt("temOs", conta.getInt("temOs"));
                                        editor.putInt("temHistorico", conta.getInt("temHistorico"));
                                        editor.putInt("temBoleto", conta.getInt("temBoleto"));
                                        editor.putInt("temSac", conta.getInt("temSac"));
                                        editor.putInt("temPlano", conta.getInt("temPlano"));
                                        editor.putInt("temAutomacao", conta.getInt("temAutomacao"));
                                        editor.putInt("temPgm", conta.getInt("temPgm"));
                                        editor.putInt("temComercial", conta.getInt("temComercial"));
                                        editor.putInt("temEmergencia", conta.getInt("temEmergencia"));
                                        editor.putInt("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                        editor.putInt("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                        editor.putInt("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                        editor.putInt("temContrato", conta.getInt("temContrato"));
                                        editor.putInt("pushAtiva", conta.getInt("pushAtiva"));
                                        editor.putInt("temProvidencia", conta.getInt("temProvidencia"));
                                        editor.putInt("temUsuario", conta.getInt("temUsuario"));
                                        editor.putInt("temZona", conta.getInt("temZona"));
                                        editor.putInt("temFoto", conta.getInt("temFoto"));
                                        editor.putString("moduloAutomacao", conta.getString("moduloAutomacao"));

                                        //RECUPERA PARTICOES DA CONTA
                                        JSONArray particoes = conta.getJSONArray("particoes");
                                        // With no partitions this branch writes nothing, so
                                        // partition keys from an earlier commit stay as they are.
                                        if (particoes.length() > 0) {
                                            String noParticaoAtual = "";
                                            if (sharedPreferences.contains("noParticaoAtual")) {
                                                noParticaoAtual = sharedPreferences.getString("noParticaoAtual", "");
                                            }
                                            editor.putString("ParticoesContaAtual", particoes.toString());
                                            // Keeps the current partition when its number still
                                            // exists in the new list. Example: saved
                                            // noParticaoAtual "2" with partitions "1","2" selects
                                            // "2" at p = 1 and the loop stops. With "1","3"
                                            // nothing matches, so index 0 ("1") is used.
                                            boolean encontrouParticao = false;
                                            if (noParticaoAtual != null && !noParticaoAtual.equals("")) {
                                                for (int p = 0; p < particoes.length() && !encontrouParticao; p++) {
                                                    JSONObject jsonObject_particao = particoes.getJSONObject(p);
                                                    if (noParticaoAtual.equals(jsonObject_particao.getString("noParticao"))) {
                                                        editor.putString("nomeParticaoAtual", jsonObject_particao.getString("nome"));
                                                        editor.putString("noParticaoAtual", jsonObject_particao.getString("noParticao"));
                                                        // armadoDesarmado arrives as a string and is parsed
                                                        // to int. A non-numeric value throws
                                                        // NumberFormatException and aborts the commit.
                                                        editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObject_particao.getString("armadoDesarmado")));
                                                        encontrouParticao = true;
                                                    }
                                                }
                                            }
                                            if (!encontrouParticao) {
                                                JSONObject jsonObject_particao = particoes.getJSONObject(0);
                                                editor.putString("nomeParticaoAtual", jsonObject_particao.getString("nome"));
                                                editor.putString("noParticaoAtual", jsonObject_particao.getString("noParticao"));
                                                editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObject_particao.getString("armadoDesarmado")));
                                            }
                                        }
                                        //CAMERAS
                                        JSONArray cameras = conta.getJSONArray("cameras");
                                        // An empty camera list stores nothing, leaving any
                                        // previous CamerasContaAtual in place.
                                        if (cameras.length() > 0) {
                                            editor.putString("CamerasContaAtual", cameras.toString());
                                        }


                                    } else {
                                        //pega o index encontrado e atualiza as informações atuais
                                        boolean contaEncontrada = false;
                                        // The loop has no break, so if the same idConta appeared
                                        // twice, the later entry's puts overwrite the earlier
                                        // ones. indexContaAtiva then ends as the last matching
                                        // index. idConta itself is not rewritten because it
                                        // already equals the saved value.
                                        for (int i = 0; i < contas.length(); i++) {
                                            JSONObject conta = contas.getJSONObject(i);
                                            if (conta.getString("idConta").equals(idContaAtiva)) {
                                                editor.putInt("indexContaAtiva", i);
                                                editor.putString("nomeConta", conta.getString("nomeConta"));
                                                editor.putInt("temMakaw", conta.getInt("temMakaw"));
                                                editor.putInt("temPanico", conta.getInt("temPanico"));
                                                editor.putInt("temCamera", conta.getInt("temCamera"));
                                                editor.putInt("temOs", conta.getInt("temOs"));
                                                editor.putInt("temHistorico", conta.getInt("temHistorico"));
                                                editor.putInt("temBoleto", conta.getInt("temBoleto"));
                                                editor.putInt("temSac", conta.getInt("temSac"));
                                                editor.putInt("temPlano", conta.getInt("temPlano"));
                                                editor.putInt("temAutomacao", conta.getInt("temAutomacao"));
                                                editor.putInt("temPgm", conta.getInt("temPgm"));
                                                editor.putInt("temComercial", conta.getInt("temComercial"));
                                                editor.putInt("temEmergencia", conta.getInt("temEmergencia"));
                                                editor.putInt("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                                editor.putInt("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                                editor.putInt("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                                editor.putInt("temContrato", conta.getInt("temContrato"));
                                                editor.putInt("pushAtiva", conta.getInt("pushAtiva"));
                                                editor.putInt("temProvidencia", conta.getInt("temProvidencia"));
                                                editor.putInt("temUsuario", conta.getInt("temUsuario"));
                                                editor.putInt("temZona", conta.getInt("temZona"));
                                                editor.putInt("temFoto", conta.getInt("temFoto"));
                                                editor.putString("moduloAutomacao", conta.getString("moduloAutomacao"));

                                                //RECUPERA PARTICOES DA CONTA
                                                JSONArray particoes = conta.getJSONArray("particoes");
                                                // This is the same partition choice as in the
                                                // first-run branch: keep the saved partition number
                                                // if the list still has it, else fall back to index
                                                // 0.
                                                if (particoes.length() > 0) {
                                                    String noParticaoAtual = "";
                                                    if (sharedPreferences.contains("noParticaoAtual")) {
                                                        noParticaoAtual = sharedPreferences.getString("noParticaoAtual", "");
                                                    }
                                                    editor.putString("ParticoesContaAtual", particoes.toString());
                                                    boolean encontrouParticao = false;
                                                    if (noParticaoAtual != null && !noParticaoAtual.equals("")) {
                                                        for (int p = 0; p < particoes.length() && !encontrouParticao; p++) {
                                                            JSONObject jsonObject_particao = particoes.getJSONObject(p);
                                                            if (noParticaoAtual.equals(jsonObject_particao.getString("noParticao"))) {
                                                                editor.putString("nomeParticaoAtual", jsonObject_particao.getString("nome"));
                                                                editor.putString("noParticaoAtual", jsonObject_particao.getString("noParticao"));
                                                                editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObject_particao.getString("armadoDesarmado")));
                                                                encontrouParticao = true;
                                                            }
                                                        }
                                                    }
                                                    if (!encontrouParticao) {
                                                        JSONObject jsonObject_particao = particoes.getJSONObject(0);
                                                        editor.putString("nomeParticaoAtual", jsonObject_particao.getString("nome"));
                                                        editor.putString("noParticaoAtual", jsonObject_particao.getString("noParticao"));
                                                        editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObject_particao.getString("armadoDesarmado")));
                                                    }
                                                }
                                                //CAMERAS
                                                JSONArray cameras = conta.getJSONArray("cameras");
                                                if (cameras.length() > 0) {
                                                    editor.putString("CamerasContaAtual", cameras.toString());
                                                }

                                                // Marks the match so the fallback below is skipped;
                                                // it is set only inside a matching iteration.
                                                contaEncontrada = true;
                                            }
                                        }

                                        // The saved account is no longer in the reply, so the
                                        // first account replaces it, including its idConta.
                                        if (!contaEncontrada) {
                                            //pega a primeira e atualiza
                                            editor.putInt("indexContaAtiva", 0);
                                            JSONObject conta = contas.getJSONObject(0);
                                            editor.putString("nomeConta", conta.getString("nomeConta"));
                                            editor.putString("idConta", conta.getString("idConta"));
                                            editor.putInt("temMakaw", conta.getInt("temMakaw"));
                                            editor.putInt("temPanico", conta.getInt("temPanico"));
                                            editor.putInt("temCamera", conta.getInt("temCamera"));
                                            editor.putInt("temOs", conta.getInt("temOs"));
                                            editor.putInt("temHistorico", conta.getInt("temHistorico"));
                                            editor.putInt("temBoleto", conta.getInt("temBoleto"));
                                            editor.putInt("temSac", conta.getInt("temSac"));
                                            editor.putInt("temPlano", conta.getInt("temPlano"));
                                            editor.putInt("temAutomacao", conta.getInt("temAutomacao"));
                                            editor.putInt("temPgm", conta.getInt("temPgm"));
                                            editor.putInt("temComercial", conta.getInt("temComercial"));
                                            editor.putInt("temEmergencia", conta.getInt("temEmergencia"));
                                            editor.putInt("temPaneVeicular", conta.getInt("temPaneVeicular"));
                                            editor.putInt("temEntradaSegura", conta.getInt("temEntradaSegura"));
                                            editor.putInt("temEntradaAssistida", conta.getInt("temEntradaAssistida"));
                                            editor.putInt("temContrato", conta.getInt("temContrato"));
                                            editor.putInt("pushAtiva", conta.getInt("pushAtiva"));
                                            editor.putInt("temProvidencia", conta.getInt("temProvidencia"));
                                            editor.putInt("temUsuario", conta.getInt("temUsuario"));
                                            editor.putInt("temZona", conta.getInt("temZona"));
                                            editor.putInt("temFoto", conta.getInt("temFoto"));
                                            editor.putString("moduloAutomacao", conta.getString("moduloAutomacao"));

                                            //RECUPERA PARTICOES DA CONTA
                                            JSONArray particoes = conta.getJSONArray("particoes");
                                            // Unlike the two branches above, this fallback drops
                                            // the previous partition choice outright. When the new
                                            // account has no partitions or no cameras, it removes
                                            // the matching keys, so nothing from the vanished
                                            // account survives.
                                            if (particoes.length() > 0) {
                                                editor.putString("ParticoesContaAtual", particoes.toString());
                                                JSONObject jsonObject_particao = particoes.getJSONObject(0);
                                                editor.putString("nomeParticaoAtual", jsonObject_particao.getString("nome"));
                                                editor.putString("noParticaoAtual", jsonObject_particao.getString("noParticao"));
                                                editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObject_particao.getString("armadoDesarmado")));
                                            } else {
                                                editor.remove("ParticoesContaAtual");
                                                editor.remove("nomeParticaoAtual");
                                                editor.remove("noParticaoAtual");
                                                editor.remove("ArmadoDesarmado");
                                            }
                                            //CAMERAS
                                            JSONArray cameras = conta.getJSONArray("cameras");
                                            if (cameras.length() > 0) {
                                                editor.putString("CamerasContaAtual", cameras.toString());
                                            } else {
                                                editor.remove("CamerasContaAtual");
                                            }
                                        }
                                    }
                                    // commit writes synchronously on the receiving thread and its
                                    // boolean result is ignored. It is reached only when the
                                    // account list is non-empty.
                                    editor.commit();
                                }

                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                                System.out.println("Erro ao consultar Status App (Exception)");
                            }
                        } else {
                            // A parsed reply whose message is not OK changes no preference.
                            System.out.println("Erro ao receber informações da conta");
                        }
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                        System.out.println("Erro ao consultar informações da conta (Exception)");
                    }
                }
                else{
                    System.out.println("Erro ao receber informações da conta: Resposta vazia");
                }
            }
        }
    }
}
