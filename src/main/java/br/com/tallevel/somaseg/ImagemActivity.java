/*
 * Shows a grid of photos for the account and company ids passed in the launching intent. onCreate
 * registers one receiver for two local broadcast actions, shows the progress bar and starts
 * HttpService with a photo request. The receiver parses the JSON reply into Foto items and feeds
 * GridImagemAdapter. A tap opens FotoActivity with every photo URL and the tapped position. The
 * second action only delegates to VerificaArmadoDesarmado.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Foto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagemActivity extends DrawerActivity {

    private TextView text_sem_registros;
    private ProgressBar progressBar;
    private GridView gridFotos;
    /**
     * Backing list for the grid adapter. It is created once in onCreate and only appended to after
     * that.
     */
    private ArrayList<Foto> itensLista;
    private ProgressDialog progressDialog;
    /**
     * One receiver serves both actions. It is nulled after it is unregistered.
     */
    private HttpReceiver mHttpReceiver;
    private String idEmpresa;
    private String idConta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.grid_imagem_progress);
        text_sem_registros = findViewById(R.id.text_sem_registros_grid_imagem);
        gridFotos = findViewById(R.id.grid_imagem);
        itensLista = new ArrayList<>();

        // Forwarded unchanged to the service. A missing extra is passed on as null.
        idEmpresa = getIntent().getStringExtra ("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // Both filters share the same receiver, and onReceive dispatches on the action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_FOTOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            IntentFilter filterArmedDesarmed = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterArmedDesarmed);
        }

        // Hides the grid until a result arrives, and the receiver hides the progress bar again.
        showProgress(true);
        CriaServiceHttp();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_grid_imagem;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A single unregister removes the receiver from both filters it was registered with.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Sends the request only when isOnline reports a connection. Otherwise only a toast is shown
     * and no reply broadcast follows, so the progress bar keeps its current state.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_FOTOS");
            mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/getFotosSConta");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            // The reply arrives later as a RECEIVE_HTTP_FOTOS broadcast, handled by HttpReceiver.
            getApplicationContext().startService(mServiceIntent);
        }
        else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void showProgress(final boolean show) {
        gridFotos.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shares the grid's visibility with showProgress, so whichever of the two runs last decides
     * it.
     */
    private void ShowNenhumResultado(final boolean show) {
        gridFotos.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_FOTOS".equals(action)) {
                // Runs first for every photo reply, so the progress bar is hidden whether or not
                // parsing succeeds.
                showProgress(false);
                String strHttpJsonFotos = intent.getStringExtra("HttpResult");
                if (strHttpJsonFotos != "") {
                    try {
                        System.out.println(strHttpJsonFotos);
                        JSONObject jsonResult = new JSONObject(strHttpJsonFotos);
                        // Any message other than "OK" shows the empty view and an error toast. A
                        // missing key throws a JSONException and lands in the catch.
                        if (jsonResult.getString("message").equals("OK")) {
                            final int qtdFotos = jsonResult.getInt("countFotos");
                            // A count of zero or less shows the empty-result text without an error
                            // toast.
                            if (qtdFotos > 0) {
                                ShowNenhumResultado(false);

                                JSONArray jsonArrayFotos = jsonResult.getJSONArray("fotos");

                                JSONArray urlFotosInspecao = new JSONArray();
                                // The loop is bounded by countFotos, not by the array length. With
                                // countFotos 3 and only 2 entries, getJSONObject(2) throws and the
                                // catch shows the error.
                                for (int i = 0; i < qtdFotos; i++) {
                                    JSONObject jsonFoto = jsonArrayFotos.getJSONObject(i);
                                    Foto foto = new Foto();
                                    foto.url = jsonFoto.getString("url");
                                    foto.dataHora = jsonFoto.getString("dataHora");
                                    itensLista.add(foto);
                                    // Filled in the same order as itensLista, so a grid position
                                    // is also the index into this URL array.
                                    urlFotosInspecao.put(foto.url);
                                }

                                gridFotos.setAdapter(new GridImagemAdapter(getApplicationContext(), itensLista));

                                gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v,
                                                            int position, long id) {

                                        // FotoActivity receives all URLs as one JSON array string,
                                        // for example ["u1","u2"], along with the count and the
                                        // tapped index.
                                        Intent i = new Intent(getApplicationContext(), FotoActivity.class);
                                        i.putExtra("urlFotosInspecao", urlFotosInspecao.toString());
                                        i.putExtra("countFotosInspecao", qtdFotos);

                                        i.putExtra("position", position);
                                        startActivity(i);
                                    }
                                });
                            }
                            else {
                                ShowNenhumResultado(true);
                            }
                        }
                        else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar fotos");
                        }
                    }
                    catch (Exception e) {
                        // A parse failure at any step shows the empty view and the error toast.
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar fotos");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar fotos");
                }
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Delegates to VerificaArmadoDesarmado without reading any extras.
                VerificaArmadoDesarmado();
            }
        }
    }
}
