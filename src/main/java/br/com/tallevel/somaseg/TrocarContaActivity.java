/*
 * Shows the saved accounts as a single-choice list and makes the tapped one the active account.
 * onCreate parses the "Contas" JSON array from DataFile, lists each account's nomeConta and checks
 * the row at indexContaAtiva. The parsed array stays in contas so SelecionaConta can read the
 * tapped account by its row position. SelecionaConta copies that account into the flat preference
 * keys in one commit, and only when it succeeds is MainActivity restarted on a fresh task and this
 * screen closed.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the accounts stored in "Contas" (from getAccounts) and makes the chosen one the active
 * account: its data is copied into the same flat keys CodeActivity writes for account 0, and the
 * main screen is created again so the drawer and banner use the new account.
 */
public class TrocarContaActivity extends BaseActivity {

    private ListView mListContas;
    /**
     * Row positions match array indexes because names are added in array order; if parsing fails
     * partway, the list has fewer rows than the array.
     */
    private JSONArray contas;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_trocar_conta;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListContas = findViewById(R.id.list_contas);

        ArrayList<String> nomesContas = new ArrayList<String>();
        int indexContaAtiva = 0;
        try {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // A missing "Contas" key falls back to "[]", giving an empty list with nothing to tap.
            contas = new JSONArray(pref.getString("Contas", "[]"));
            // Defaults to 0, the account CodeActivity writes first.
            indexContaAtiva = pref.getInt("indexContaAtiva", 0);
            for (int i = 0; i < contas.length(); i++) {
                nomesContas.add(contas.getJSONObject(i).getString("nomeConta"));
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }

        mListContas.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, nomesContas));
        mListContas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The stored index is checked only when it names an existing row; e.g. index 2 with two
        // accounts leaves no row checked instead of going out of range.
        if (indexContaAtiva < nomesContas.size()) {
            mListContas.setItemChecked(indexContaAtiva, true);
        }

        mListContas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On false the error toast has already been shown and this screen stays open for
                // another choice.
                if (SelecionaConta(position)) {
                    Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity of the task, so a new
                    // MainActivity is created and reads the keys just written, and back does not
                    // return to screens of the old account.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Writes the account at the given position into the flat keys, as CodeActivity does for
     * account 0. InformacoesContaService keeps the choice afterwards because it matches idConta.
     * An account without partitions or cameras removes the previous account's ones, so they are
     * not used with the new idConta.
     */
    private boolean SelecionaConta(int position) {
        try {
            // Nothing reaches the file until commit at the end; if any read below throws, commit
            // is never reached and the previous account's keys stay as they were.
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
            JSONObject jsonObjectConta = contas.getJSONObject(position);
            // Stored so this screen checks the same row when it opens again.
            editor.putInt("indexContaAtiva", position);
            editor.putString("nomeConta", jsonObjectConta.getString("nomeConta"));
            editor.putString("idConta", jsonObjectConta.getString("idConta"));
            // getInt throws when a flag is absent, so an account missing any of these keys cannot
            // be selected.
            editor.putInt("temMakaw", jsonObjectConta.getInt("temMakaw"));
            editor.putInt("temPanico", jsonObjectConta.getInt("temPanico"));
            editor.putInt("temCamera", jsonObjectConta.getInt("temCamera"));
            editor.putInt("temOs", jsonObjectConta.getInt("temOs"));
            editor.putInt("temHistorico", jsonObjectConta.getInt("temHistorico"));
            editor.putInt("temBoleto", jsonObjectConta.getInt("temBoleto"));
            editor.putInt("temSac", jsonObjectConta.getInt("temSac"));
            editor.putInt("temPlano", jsonObjectConta.getInt("temPlano"));
            editor.putInt("temAutomacao", jsonObjectConta.getInt("temAutomacao"));
            editor.putInt("temPgm", jsonObjectConta.getInt("temPgm"));
            editor.putInt("temComercial", jsonObjectConta.getInt("temComercial"));
            editor.putInt("temEmergencia", jsonObjectConta.getInt("temEmergencia"));
            editor.putInt("temPaneVeicular", jsonObjectConta.getInt("temPaneVeicular"));
            editor.putInt("temEntradaSegura", jsonObjectConta.getInt("temEntradaSegura"));
            editor.putInt("temEntradaAssistida", jsonObjectConta.getInt("temEntradaAssistida"));
            editor.putInt("temContrato", jsonObjectConta.getInt("temContrato"));
            editor.putInt("pushAtiva", jsonObjectConta.getInt("pushAtiva"));
            editor.putInt("temProvidencia", jsonObjectConta.getInt("temProvidencia"));
            editor.putInt("temUsuario", jsonObjectConta.getInt("temUsuario"));
            editor.putInt("temZona", jsonObjectConta.getInt("temZona"));
            editor.putInt("temFoto", jsonObjectConta.getInt("temFoto"));
            editor.putString("moduloAutomacao", jsonObjectConta.getString("moduloAutomacao"));
            // A missing "particoes" array also aborts the switch, while an empty one takes the
            // removal branch.
            JSONArray jsonArrayParticoes = jsonObjectConta.getJSONArray("particoes");
            if (jsonArrayParticoes.length() > 0) {
                editor.putString("ParticoesContaAtual", jsonArrayParticoes.toString());
                // The first partition becomes the current one; e.g.
                // [{"nome":"Casa","noParticao":"1","armadoDesarmado":"0"}, ...] stores
                // nomeParticaoAtual "Casa", noParticaoAtual "1" and ArmadoDesarmado 0.
                JSONObject jsonObjectParticao = jsonArrayParticoes.getJSONObject(0);
                editor.putString("nomeParticaoAtual", jsonObjectParticao.getString("nome"));
                editor.putString("noParticaoAtual", jsonObjectParticao.getString("noParticao"));
                // armadoDesarmado is read as text and parsed; a non-numeric value throws
                // NumberFormatException, which the catch below handles like any other error.
                editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObjectParticao.getString("armadoDesarmado")));
            } else {
                editor.remove("ParticoesContaAtual");
                editor.remove("nomeParticaoAtual");
                editor.remove("noParticaoAtual");
                editor.remove("ArmadoDesarmado");
            }
            JSONArray jsonArrayCameras = jsonObjectConta.getJSONArray("cameras");
            if (jsonArrayCameras.length() > 0) {
                editor.putString("CamerasContaAtual", jsonArrayCameras.toString());
            } else {
                editor.remove("CamerasContaAtual");
            }
            // Synchronous commit, so MainActivity started after this reads the new account.
            editor.commit();
            return true;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
            return false;
        }
    }
}
