/*
 * Shows a paged list of events for one account, fetched through HttpService and handed back by a
 * local broadcast. onCreate reads the account identifiers from the launching intent, registers the
 * receiver, loads a saved flag from shared preferences, builds the list, shows the progress bar
 * and sends the first request. Scrolling near the end sends further requests. Each request carries
 * the current contador, and the receiver replaces contador with the value in each successful
 * response, so that field links one request to the next. Received events are appended to
 * itensLista. When the flag is on, rows with a providência open a detail screen when tapped.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import br.com.tallevel.somaseg.model.Evento;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Historico2Activity extends AppCompatActivity {

    private ListView listAlarmes;
    private TextView text_sem_registros;
    private ProgressBar progressBar;

    private ArrayAdapter<Evento> mAdapter;
    /**
     * Backing list for mAdapter; it is only appended to, so each response adds rows after those
     * already shown.
     */
    private ArrayList<Evento> itensLista;
    public HttpReceiver mHttpReceiver;
    /**
     * Sent with every request and overwritten from each OK response; CriaListaAlarme sets it to 0,
     * and while it is still 0 a failure swaps the list for the no-records text instead of only
     * showing a toast.
     */
    private int contador;
    private String idEmpresa;
    private String idConta;

    /**
     * Loaded in getTemProvidencia; only the value 1 makes rows clickable, and it stays 0 when the
     * key is absent or reading fails.
     */
    private int temProvidencia = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_historico2);

        this.idEmpresa = getIntent().getStringExtra("idEmpresa");
        this.idConta = getIntent().getStringExtra("idConta");

        // On a new instance the receiver is always null here, so it is registered once per
        // activity; both actions go to the same receiver, but onReceive only handles the history
        // action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_HISTORICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filter2 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter2);
        }

        // Read before the list is built, so the flag is in place when getView attaches click
        // listeners.
        getTemProvidencia();


        // Creates the views that showProgress and the receiver touch and resets contador, so it
        // must run before both.
        CriaListaAlarme();

        showProgress(true);

        // First request, sent with contador at 0.
        CriaServiceHttp();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only here; if unregistering throws IllegalStateException,
        // the error is logged and mHttpReceiver keeps its reference.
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
     * The offset argument is unused; which page is requested depends only on contador from the
     * last response.
     */
    public void customLoadMoreDataFromApi(int offset) {

        CriaServiceHttp();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Runs for every broadcast, including the second registered action, and shows the list
            // again.
            showProgress(false);

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_HISTORICO".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject jsonObjectResposta = new JSONObject(result);
                        String mensagem = jsonObjectResposta.getString("message");
                        if (mensagem.equals("OK")) {
                            // The loop is bounded by countAlarmes, not by the array length; if the
                            // count exceeds the array, getJSONObject throws and the catch below
                            // reports a load failure.
                            int countAlarmes = jsonObjectResposta.getInt("countAlarmes");
                            // Replaced before the count is checked, so an empty page still changes
                            // the value sent with the next request.
                            contador = jsonObjectResposta.getInt("contador");
                            if (countAlarmes > 0) {
                                JSONArray jsonArrayAlarmes = jsonObjectResposta.getJSONArray("alarmes");
                                JSONObject jsonObjectAlarmes;
                                for(int i = 0; i < countAlarmes; i++) {
                                    jsonObjectAlarmes = jsonArrayAlarmes.getJSONObject(i);
                                    // Every field is read with a strict getter, so a missing key
                                    // or wrong type throws, and events already added from this
                                    // page stay in the list.
                                    Evento evento = new Evento();
                                    evento.idMsg = jsonObjectAlarmes.getInt("idMsg");
                                    evento.idProvidencia = jsonObjectAlarmes.getInt("idProvidencia");
                                    evento.dataHora = jsonObjectAlarmes.getString("dataHora");
                                    evento.descricaoEvento = jsonObjectAlarmes.getString("descricaoEvento");
                                    evento.numeroUsuario = jsonObjectAlarmes.getInt("numeroUsuario");
                                    evento.nomeUsuario = jsonObjectAlarmes.getString("nomeUsuario");
                                    evento.numeroZona = jsonObjectAlarmes.getInt("numeroZona");
                                    evento.nomeZona = jsonObjectAlarmes.getString("nomeZona");
                                    evento.numeroParticao = jsonObjectAlarmes.getInt("numeroParticao");
                                    evento.nomeParticao = jsonObjectAlarmes.getString("nomeParticao");
                                    evento.alarmeMensagem = jsonObjectAlarmes.getString("alarmeMensagem");
                                    itensLista.add(evento);

                                }
                                // A single notify after the loop redraws the list once for the
                                // whole page.
                                mAdapter.notifyDataSetChanged();

                            } else {
                                // contador here is the value just read; when the count and
                                // contador are both 0, the no-records text replaces the list; with
                                // a nonzero contador, the existing rows stay and only a toast is
                                // shown.
                                if (contador == 0) {
                                    ShowNenhumResultado(true);
                                } else {
                                    ShowToastMessage("Não foram encontrados eventos para esta conta");
                                }
                            }
                        } else {
                            ShowToastMessage("Falha ao carregar os eventos");
                            if (contador == 0) {
                                ShowNenhumResultado(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Falha ao carregar os eventos");
                        System.out.println(e.getMessage());
                        if (contador == 0) {
                            ShowNenhumResultado(true);
                        }
                    }
                } else {
                    ShowToastMessage("Falha ao carregar os eventos");
                    if (contador == 0) {
                        ShowNenhumResultado(true);
                    }
                }

            }

        }
    }

    /**
     * Packs the endpoint, the connection extras, the account identifiers and contador into an
     * intent for HttpService; the result comes back as a RECEIVE_HTTP_HISTORICO broadcast. When
     * there is no network, it only shows a toast.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_HISTORICO");
            intent.putExtra("Url", "https://mobile.portal.example/mobile/historico");
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            // Lets the service ask for the page after the last one received.
            intent.putExtra("contador", contador);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Finds the three views, creates the adapter over itensLista and attaches the scroll listener;
     * contador is reset to 0 last, so the first request starts from the beginning.
     */
    private void CriaListaAlarme() {

        listAlarmes = findViewById(R.id.list_view_list_historico2);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_historico2);
        progressBar = findViewById(R.id.progress_list_historico2);


        itensLista = new ArrayList<Evento>();


        mAdapter = new ArrayAdapter<Evento>(this,
                R.layout.card_view_row_evento, itensLista) {
            // Inflates a new row for every position without reusing convertView, then fills it
            // from itensLista at that position.
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                LayoutInflater inflater = LayoutInflater.from(getContext());
                View itemView = inflater.inflate(R.layout.card_view_row_evento, parent, false);

                TextView dataHora = itemView.findViewById(R.id.dataHora_card_view_row_evento);
                TextView evento = itemView.findViewById(R.id.evento_card_view_row_evento);
                TextView usuario = itemView.findViewById(R.id.usuario_card_view_row_evento);
                TextView zona = itemView.findViewById(R.id.zona_card_view_row_evento);
                TextView particao = itemView.findViewById(R.id.particao_card_view_row_evento);

                final Evento item = itensLista.get(position);

                dataHora.setText(item.dataHora);
                evento.setText(item.descricaoEvento);
                usuario.setText(item.nomeUsuario);
                zona.setText(item.nomeZona);
                particao.setText(item.nomeParticao);
                // equals is called on alarmeMensagem, so it must be non-null; "A" turns the event
                // text red, and any other value turns it blue.
                if (item.alarmeMensagem.equals("A")) {
                    evento.setTextColor(Color.RED);
                } else {
                    evento.setTextColor(Color.BLUE);
                }
                // With temProvidencia other than 1, no listener is set and taps do nothing; with
                // 1, events whose idProvidencia is 0 get a toast instead of the detail screen.
                if (temProvidencia == 1) {
                    if (item.idProvidencia != 0) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes the account identifiers, idProvidencia and the event's
                                // displayed fields to ProvidenciaActivity.
                                Intent intent = new Intent(getApplicationContext(), ProvidenciaActivity.class);
                                intent.putExtra("idEmpresa", idEmpresa);
                                intent.putExtra("idConta", idConta);
                                intent.putExtra("idProvidencia", item.idProvidencia);
                                intent.putExtra("descricaoEvento", item.descricaoEvento);
                                intent.putExtra("dataHora", item.dataHora);
                                intent.putExtra("nomeUsuario", item.nomeUsuario);
                                intent.putExtra("nomeZona", item.nomeZona);
                                intent.putExtra("nomeParticao", item.nomeParticao);
                                intent.putExtra("alarmeMensagem", item.alarmeMensagem);
                                startActivity(intent);
                            }
                        });
                    } else {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShowToastMessage("Não existem providências para este evento");
                            }
                        });
                    }
                }
                return itemView;
            }

        };

        listAlarmes.setAdapter(mAdapter);
        // onLoadMore ignores the page number and sends another request with the current contador.
        listAlarmes.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                customLoadMoreDataFromApi(page);
                return true;
            }
        });

        contador = 0;
    }

    /**
     * Toggles between the list and the no-records text; showProgress also sets the list's
     * visibility, so whichever runs later decides it.
     */
    private void ShowNenhumResultado(final boolean show) {

        listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);

    }


    /**
     * Hides the list while loading and shows it again when the bar is hidden.
     */
    private void showProgress(final boolean show) {
        listAlarmes.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * False when there is no active network or it is not connected.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    protected void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A missing key leaves temProvidencia at 0; any exception only shows a toast.
     */
    private void getTemProvidencia() {
        try {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    "DataFile", Context.MODE_PRIVATE);
            if (sharedPref.contains("temProvidencia")) {
                temProvidencia = sharedPref.getInt("temProvidencia", 0);
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
        }
    }

}
