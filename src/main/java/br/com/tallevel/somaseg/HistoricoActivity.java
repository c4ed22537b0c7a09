/*
 * Shows the account's event history, grouped by month, inside DrawerActivity, fetching pages
 * through HttpService and a local broadcast receiver. onCreate reads the account identifiers,
 * registers the receiver and builds the list with a loading footer. It sends no request itself;
 * requests go out through the scroll listener's onLoadMore, each carrying contador, which the
 * receiver replaces from the response. Each event becomes a HashMap of display strings, and mesAno
 * holds the month of the last event added, so only the first event of each new month carries a
 * marker. Rows are laid out differently in portrait and landscape, as tracked in paisagem and
 * refreshed on configuration changes.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricoActivity extends DrawerActivity {

    private ListView listAlarmes;

    /**
     * Loading footer below the list; it is removed when the server returns an empty page or the
     * device is offline.
     */
    private View footerView;

    /**
     * Each item maps keys to display strings; an item whose "dia" is "" is drawn as a single
     * centred message instead of an event.
     */
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    private ArrayList<HashMap<String, String>> itensLista;
    public HttpReceiver mHttpReceiver;
    /**
     * Kept across pages: events from months M, M, N get markers on the first and third rows only,
     * and a page that starts with the month ending the previous page adds no marker.
     */
    private String mesAno = "";
    /**
     * Set to 0 in criaListaAlarme; while still 0, any load error closes the activity with
     * finish().
     */
    private int contador;
    /**
     * True in landscape; getView uses it to choose between the separate usuarioZona column and the
     * second usuarioZona line.
     */
    private boolean paisagem;
    private String idEmpresa;
    private String idConta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.idEmpresa = getIntent().getStringExtra("idEmpresa");
        this.idConta = getIntent().getStringExtra("idConta");

        // Registered once per instance; both actions reach this receiver, but only the history
        // action is handled.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_HISTORICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filter2 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter2);
        }

        // Builds the list and resets contador; no request is sent from onCreate.
        criaListaAlarme();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
     * The offset argument is unused; contador alone decides the next page.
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

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_HISTORICO".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject jsonObjectResposta = new JSONObject(result);
                        String mensagem = jsonObjectResposta.getString("message");
                        if (mensagem.equals("OK")) {
                            int countAlarmes = jsonObjectResposta.getInt("countAlarmes");
                            // Replaced before the count is checked, so an empty page still changes
                            // the value sent next.
                            contador = jsonObjectResposta.getInt("contador");
                            // The map created here is replaced before use on every branch that
                            // adds a row.
                            HashMap<String, String> itemLista = new HashMap<String, String>();
                            if (countAlarmes > 0) {
                                JSONArray jsonArrayAlarmes = jsonObjectResposta.getJSONArray("alarmes");
                                JSONObject jsonObjectAlarmes;
                                // Collects the page locally, so one addAll and one notify append
                                // it at once; if any event throws mid-loop, none of this page
                                // reaches itensLista.
                                List<HashMap<String,String>> alarmes = new ArrayList<HashMap<String,String>>();
                                for(int i = 0; i < countAlarmes; i++) {
                                    jsonObjectAlarmes = jsonArrayAlarmes.getJSONObject(i);
                                    itemLista = new HashMap<String, String>();
                                    // Only the first event of each month carries the month marker
                                    if (!jsonObjectAlarmes.getString("mesAno").equals(mesAno)) {
                                        mesAno = jsonObjectAlarmes.getString("mesAno");
                                        itemLista.put("mesAno", jsonObjectAlarmes.getString("mesAno"));
                                    }
                                    itemLista.put("alarmeMensagem", jsonObjectAlarmes.getString("alarmeMensagem"));
                                    itemLista.put("dia", jsonObjectAlarmes.getString("dataRecepcao"));
                                    itemLista.put("evento", jsonObjectAlarmes.getString("evento"));
                                    itemLista.put("noParticao", jsonObjectAlarmes.getString("noParticao"));
                                    itemLista.put("usuarioZona", jsonObjectAlarmes.getString("usuarioZona"));
                                    // i always equals the current size, so this appends.
                                    alarmes.add(i, itemLista);
                                }
                                itensLista.addAll(alarmes);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An empty page removes the footer; when contador is also 0, a
                                // placeholder with "dia" set to "" is added, which getView renders
                                // as the centred message.
                                listAlarmes.removeFooterView(footerView);
                                if (contador == 0) {
                                    itemLista = new HashMap<String, String>();
                                    itemLista.put("dia", "");
                                    itemLista.put("evento", "Não há eventos para esta conta");
                                    itensLista.add(itemLista);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            ShowToastMessage("Erro ao carregar os eventos");
                            // With contador still 0 an error closes the screen; later errors keep
                            // the loaded rows and only show the toast.
                            if (contador == 0) {
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar os eventos");
                        System.out.println(e.getMessage());
                        if (contador == 0) {
                            finish();
                        }
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os eventos");
                    if (contador == 0) {
                        finish();
                    }
                }

            }

        }
    }

    /**
     * Sends the endpoint, connection extras, account identifiers and contador to HttpService; when
     * there is no network, it shows a toast and drops the footer.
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
            intent.putExtra("contador", contador);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
            listAlarmes.removeFooterView(footerView);
        }
    }

    private void criaListaAlarme() {

        // Taken when the list is built; onConfigurationChanged keeps it current afterwards.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paisagem = true;
        } else {
            paisagem = false;
        }


        listAlarmes = findViewById(R.id.list_alarmes);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added before setAdapter, the order ListView required for
        // footers on older Android versions.
        footerView = inflater.inflate(R.layout.list_footer, null, false);
        listAlarmes.addFooterView(footerView);
        itensLista = new ArrayList<HashMap<String, String>>();

        mAdapter=new ArrayAdapter<HashMap<String, String>>(this,
                R.layout.list_historico, itensLista) {
            // Inflates a new row for each position and fills it from the map at that position in
            // itensLista.
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                LayoutInflater inflater=LayoutInflater.from(getContext());
                View v=inflater.inflate(R.layout.list_historico, parent, false);

                TextView dia = v.findViewById(R.id.historico_dia);
                TextView evento = v.findViewById(R.id.historico_evento);
                TextView particao = v.findViewById(R.id.historico_particao);
                TextView usuario_zona = v.findViewById(R.id.historico_usuario_zona);
                TextView usuario_zona_2 = v.findViewById(R.id.historico_usuario_zona2);
                TextView marcadorMes = v.findViewById(R.id.textView);
                TextView c_usuario_zona = v.findViewById(R.id.c_h_usuariozona);
                LinearLayout menu_historico = v.findViewById(R.id.menu_historico);


                HashMap<String, String> item = itensLista.get(position);
                // menu_historico stays only in the row at position 0, so it appears once at the
                // top.
                if (position !=0) {
                    menu_historico.setVisibility(View.GONE);
                }
                // Placeholder rows hide the detail fields and centre the message; setDivider(null)
                // removes the dividers for the whole list, not just this row.
                if (!item.get("dia").equals("")) {
                    dia.setText(item.get("dia"));
                    evento.setText(item.get("evento"));
                    particao.setText(item.get("noParticao"));
                    usuario_zona.setText(item.get("usuarioZona"));
                    usuario_zona_2.setText(item.get("usuarioZona"));
                } else {
                    dia.setVisibility(View.GONE);
                    particao.setVisibility(View.GONE);
                    usuario_zona.setVisibility(View.GONE);
                    usuario_zona_2.setVisibility(View.GONE);
                    evento.setText(item.get("evento"));
                    evento.setGravity(Gravity.CENTER);
                    listAlarmes.setDivider(null);
                }
                // The containsKey check covers the placeholder, which has no alarmeMensagem and is
                // drawn blue; "A" makes every field red.
                if (item.containsKey("alarmeMensagem") && item.get("alarmeMensagem").equals("A")) {
                    dia.setTextColor(Color.RED);
                    evento.setTextColor(Color.RED);
                    particao.setTextColor(Color.RED);
                    usuario_zona.setTextColor(Color.RED);
                    usuario_zona_2.setTextColor(Color.RED);
                } else {
                    dia.setTextColor(Color.BLUE);
                    evento.setTextColor(Color.BLUE);
                    particao.setTextColor(Color.BLUE);
                    usuario_zona.setTextColor(Color.BLUE);
                    usuario_zona_2.setTextColor(Color.BLUE);
                }
                // Only rows whose map holds mesAno, meaning the first of a month, show the month
                // marker.
                if (item.containsKey("mesAno")) {
                    marcadorMes.setText(item.get("mesAno"));
                    marcadorMes.setVisibility(View.VISIBLE);
                }
                // Landscape shows usuario_zona and its caption; portrait hides both and hides
                // usuario_zona_2 only when the map holds an empty usuarioZona.
                if (paisagem) {
                    usuario_zona.setVisibility(View.VISIBLE);
                    usuario_zona_2.setVisibility(View.GONE);
                    c_usuario_zona.setVisibility(View.VISIBLE);
                } else {
                    usuario_zona.setVisibility(View.GONE);
                    c_usuario_zona.setVisibility(View.GONE);
                    if (item.containsKey("usuarioZona") && item.get("usuarioZona").equals("")) {
                        usuario_zona_2.setVisibility(View.GONE);
                    } else {
                        usuario_zona_2.setVisibility(View.VISIBLE);
                    }
                }


                return(v);
            }

        };

        listAlarmes.setAdapter(mAdapter);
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
     * Called only when the activity handles configuration changes itself; otherwise the activity
     * is recreated and criaListaAlarme sets paisagem. The notify redraws visible rows with the new
     * layout choice.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paisagem = true;
        } else {
            paisagem = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId(){ return R.layout.activity_historico; }
}
