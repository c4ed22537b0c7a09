/*
 * Shows the actions (providências) for one alarm event: onCreate fills a header from the launching
 * intent's extras, registers a local HttpReceiver, shows a spinner and, when a network is
 * connected, starts HttpService with the request identifiers. HttpReceiver later parses the JSON
 * reply, appends each action's description to itensLista and refreshes the adapter. If the reply
 * is empty, not "OK", has a zero count or fails to parse, a "no results" text replaces the list.
 * The receiver is registered once per activity and unregistered in onDestroy.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvidenciaActivity extends AppCompatActivity {

    /**
     * Non-null only between its registration in onCreate and its unregistration in onDestroy.
     */
    private HttpReceiver mHttpReceiver;
    private int idProvidencia;
    private ProgressBar mProgress;
    private TextView mTextSemResultado;
    /**
     * Backing list shared by mAdapter and HttpReceiver; the receiver only ever appends to it.
     */
    private ArrayList<HashMap<String,String>> itensLista;
    private ArrayAdapter<HashMap<String,String>> mAdapter;
    private ListView listView;
    private String idEmpresa, idConta, descricaoEvento, dataHora, nomeUsuario, nomeZona, nomeParticao, alarmeMensagem;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_providencia);
        mProgress = findViewById(R.id.progress_list_providencia);
        mTextSemResultado = findViewById(R.id.text_sem_registros_list_providencia);
        listView = findViewById(R.id.list_view_list_providencia);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent mIntent = getIntent();
        idEmpresa = mIntent.getStringExtra("idEmpresa");
        idConta = mIntent.getStringExtra("idConta");
        // Falls back to 0 when the extra is missing, and is forwarded to the service unchanged.
        idProvidencia = mIntent.getIntExtra("idProvidencia",0);
        descricaoEvento = mIntent.getStringExtra("descricaoEvento");
        dataHora = mIntent.getStringExtra("dataHora");
        nomeUsuario = mIntent.getStringExtra("nomeUsuario");
        nomeZona = mIntent.getStringExtra("nomeZona");
        nomeParticao = mIntent.getStringExtra("nomeParticao");
        alarmeMensagem = mIntent.getStringExtra("alarmeMensagem");

        // Guards against registering a second receiver for the same action.
        if(mHttpReceiver == null)
        {
            mHttpReceiver = new HttpReceiver();

            // This action must match the string checked in HttpReceiver.onReceive, or replies pass
            // the filter but are ignored.
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PROVIDENCIAS");

            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }

        InsereDadosEvento();

        // The spinner replaces the list until HttpReceiver calls showProgress(false) on a reply.
        showProgress(true);

        CriaServiceHttp();

        itensLista = new ArrayList<HashMap<String,String>>();

        mAdapter = new ArrayAdapter<HashMap<String,String>>(this, R.layout.card_view_row_providencia, itensLista)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, since convertView is not reused; each row
                // shows only its entry's "descricaoProvidencia".
                View vi = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_providencia,parent,false);
                TextView text_providencia_card_view_row_providencia = vi.findViewById(R.id.providencia_card_view_row_providencia);
                text_providencia_card_view_row_providencia.setText(itensLista.get(position).get("descricaoProvidencia"));
                return vi;
            }
        };
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The null check and the reset to null keep a second onDestroy from unregistering twice.
        if(mHttpReceiver!=null)
        {
            try
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch(java.lang.IllegalStateException e)
            {
                // Não foi possível unregistrar httpReceiver
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private void InsereDadosEvento()
    {
        TextView text_evento_list_providencia = findViewById(R.id.evento_list_providencia);
        TextView text_dataHora_list_providencia = findViewById(R.id.dataHora_list_providencia);
        TextView text_usuario_list_providencia = findViewById(R.id.usuario_list_providencia);
        TextView text_zona_list_providencia = findViewById(R.id.zona_list_providencia);
        TextView text_particao_list_providencia = findViewById(R.id.particao_list_providencia);

        text_evento_list_providencia.setText(descricaoEvento);
        text_dataHora_list_providencia.setText(dataHora);
        text_usuario_list_providencia.setText(nomeUsuario);
        text_zona_list_providencia.setText(nomeZona);
        text_particao_list_providencia.setText(nomeParticao);

        // Only the exact value "A" turns the event text red and anything else gives blue; the
        // extra has to be present because equals is called on it.
        if(alarmeMensagem.equals("A"))
            text_evento_list_providencia.setTextColor(Color.RED);
        else
            text_evento_list_providencia.setTextColor(Color.BLUE);
    }

    private void CriaServiceHttp()
    {
        // When offline no request is sent and only a toast is shown.
        if(isOnline())
        {
            // The action and the endpoint extras describe the request to HttpService, and the
            // identifiers from the launching intent go with it.
            Intent mServiceHttp = new Intent(getApplicationContext(), HttpService.class);
            mServiceHttp.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PROVIDENCIAS");
            mServiceHttp.putExtra("Url","https://mobile.example/mobile/getProvidenciasAlarme");
            mServiceHttp.putExtra("Host","10.0.0.151");
            mServiceHttp.putExtra("DbUsername","vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceHttp.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
            mServiceHttp.putExtra("idEmpresa", idEmpresa);
            mServiceHttp.putExtra("idConta", idConta);
            mServiceHttp.putExtra("idProvidencia", idProvidencia);
            getApplicationContext().startService(mServiceHttp);
        }else
        {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }
    protected void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so both conditions are
        // needed.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Toggles between the spinner and the list; the "no results" text is left as it is.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles between the "no results" text and the list; the spinner is left as it is.
     */
    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        mTextSemResultado.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // Runs on each broadcast that passes the filter, and the spinner is hidden before the
            // reply is checked.
            if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PROVIDENCIAS".equals(intent.getAction())){
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");
                if(httpResult != null && !httpResult.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(httpResult);
                        String message = json.getString("message");
                        if (message.equals("OK")) {
                            // The count, not the array length, sets how many entries are read; for
                            // example, with countProvidencias 2 the loop reads providencias[0] and
                            // [1].
                            int countProvidencias = json.getInt("countProvidencias");
                            if(countProvidencias>0) {
                                JSONArray jsonArray = json.getJSONArray("providencias");
                                List<HashMap<String,String>> items = new ArrayList<>();
                                // If the array holds fewer entries than the count, getJSONObject
                                // throws and the catch below shows the empty state.
                                for(int i = 0; i < countProvidencias; i++)
                                {
                                    HashMap<String,String> hash = new HashMap<String,String>();

                                    hash.put("descricaoProvidencia",jsonArray.getJSONObject(i).getString("descricaoProvidencia"));

                                    // Because i equals the current size, this simply appends in
                                    // JSON order.
                                    items.add(i,hash);
                                }
                                // Rows are appended, not replaced, so every further reply adds its
                                // entries after those already shown.
                                itensLista.addAll(items);
                                mAdapter.notifyDataSetChanged();
                            }else {
                                ShowNenhumResultado(true);
                            }
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar providencias");
                        }
                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar providencias");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }

                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar providencias");
                }
            }
        }
    }
}
