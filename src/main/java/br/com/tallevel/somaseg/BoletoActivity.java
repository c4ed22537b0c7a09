/*
 * Shows the boletos of the account in the idEmpresa, idConta and token fields inherited from
 * DrawerActivity. onCreate registers one local receiver for two actions and then starts
 * HttpService with a LISTAR request, with the table hidden behind the progress view. The
 * RECEIVE_HTTP_BOLETO reply is parsed into table rows or an error toast, and the table is shown
 * again. ACTION_READ_ARMADO_DESARMADO only re-runs VerificaArmadoDesarmado. onDestroy unregisters
 * the receiver.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that requests the active account's boletos from HttpService and builds a table from the
 * reply: due date, value and status per boleto, with its linha digitável below.
 */
public class BoletoActivity extends DrawerActivity {

    /**
     * Declared as View but cast to TableLayout when a reply arrives, so the boleto_table layout
     * element must be a TableLayout; otherwise the cast throws and the receiver's catch shows the
     * "(Exception)" toast.
     */
    private View mBoletoTable;
    private View mBoletoProgress;

    /**
     * Null until onCreate, and set back to null only after a successful unregister in onDestroy.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBoletoTable = findViewById(R.id.boleto_table);
        mBoletoProgress = findViewById(R.id.boleto_progress);
        // Runs once at start, and again each time the ACTION_READ_ARMADO_DESARMADO broadcast
        // reaches the receiver.
        VerificaArmadoDesarmado();

        // One receiver instance serves both actions, so the single unregisterReceiver call in
        // onDestroy removes both registrations.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_BOLETO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }
        // The request is sent only after the receiver is registered, so a fast reply broadcast
        // cannot arrive while nothing is listening.
        CriaServiceHttp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // If this throws IllegalStateException, mHttpReceiver keeps its value and only a
                // console line is printed.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Cria service http para buscar os boletos da conta
     */
    private void CriaServiceHttp() {
        // When offline, no request is sent and the progress view is never shown, so the table
        // stays visible and holds no boleto rows.
        if (isOnline()) {
            // The receiver's showProgress(false) undoes this on every RECEIVE_HTTP_BOLETO reply,
            // whether it succeeds or fails.
            showProgress(true);
            Intent http = new Intent(getApplicationContext(), HttpService.class);
            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_BOLETO");
            http.putExtra("Url", "https://mobile.portal.example/mobile/boleto");
            http.putExtra("Host", "10.0.0.151");
            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            http.putExtra("idEmpresa", idEmpresa);
            http.putExtra("idConta", idConta);
            http.putExtra("acao", "LISTAR");
            http.putExtra("token", token);
            // The result does not come back from this call. The receiver expects it later as a
            // RECEIVE_HTTP_BOLETO broadcast whose HttpResult extra holds the JSON text.
            getApplicationContext().startService(http);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void showProgress(boolean show) {
        // GONE rather than INVISIBLE, so the hidden view takes no space and the visible one fills
        // the area.
        mBoletoTable.setVisibility(show ? View.GONE : View.VISIBLE);
        mBoletoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_boleto;
    }

    /**
     * Builds every cell of the table: 16 sp text, 8 px padding on each side and a grey colour.
     * Callers change gravity or size afterwards where a cell needs it.
     */
    private TextView CriaTexto(String texto) {
        TextView txt = new TextView(getApplicationContext());
        txt.setText(texto);
        txt.setTextSize(16);
        txt.setPadding(8,8,8,8);
        txt.setTextColor(Color.parseColor("#FF909090"));
        return txt;
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The action has to be checked because the same receiver also gets the armed/disarmed
            // broadcast.
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_BOLETO".equals(action)) {
                final String httpResult = intent.getStringExtra("HttpResult");
                // Only an exact empty string gets the "Resposta vazia" toast. Any other text goes
                // to the parser, and malformed JSON or a missing key ends in the catch below.
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject objectJSON = new JSONObject(httpResult);
                        // getString throws JSONException when "message" is absent, which leads to
                        // the "(Exception)" toast rather than the plain error toast.
                        String message = objectJSON.getString("message");
                        if (message.equals("OK")) {
                            // Rows are added after whatever children the layout already holds.
                            TableLayout table = (TableLayout) mBoletoTable;
                            JSONArray boletos = objectJSON.getJSONArray("boletos");
                            // An empty "boletos" array gives a single message row instead of data
                            // rows.
                            if (boletos.length() > 0) {
                                // Each boleto adds two rows: the three cells (vencimento, valor,
                                // situacao), then its linha digitável. For example, 2 boletos give
                                // 4 rows. If a key is missing in boleto i, the loop throws there,
                                // and rows already added for earlier boletos stay in the table.
                                for (int i = 0; i < boletos.length(); i++) {
                                    JSONObject boleto = boletos.getJSONObject(i);
                                    TableRow row = new TableRow(getApplicationContext());
                                    TextView txtValor = CriaTexto(boleto.getString("valor"));
                                    // The valor cell is created first so it can be right-aligned,
                                    // but it is added second, between due date and status.
                                    txtValor.setGravity(Gravity.RIGHT);
                                    row.addView(CriaTexto(boleto.getString("vencimento")));
                                    row.addView(txtValor);
                                    row.addView(CriaTexto(boleto.getString("situacao")));
                                    table.addView(row);

                                    // The linha digitável is what the customer pays with, so it can
                                    // be selected and copied.
                                    TableRow rowLinha = new TableRow(getApplicationContext());
                                    TextView txtLinha = CriaTexto(boleto.getString("linhaDigitavel"));
                                    txtLinha.setTextIsSelectable(true);
                                    TableRow.LayoutParams paramLinha = new TableRow.LayoutParams();
                                    // Spanning 3 columns lets the long line use the full width of
                                    // the row above instead of stretching the first column.
                                    paramLinha.span = 3;
                                    rowLinha.addView(txtLinha, paramLinha);
                                    table.addView(rowLinha);
                                }
                            } else {
                                // Same 3-column span as the linha digitável row, with larger text.
                                TableRow row = new TableRow(getApplicationContext());
                                TextView txtNome = CriaTexto("Não há boletos para esta conta");
                                txtNome.setTextSize(20);
                                TableRow.LayoutParams paramNome = new TableRow.LayoutParams();
                                paramNome.span = 3;
                                row.addView(txtNome, paramNome);
                                table.addView(row);
                            }
                        } else {
                            // Reached when the reply parses but "message" is anything other than
                            // "OK".
                            ShowToastMessage("Erro ao carregar os boletos da conta");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar os boletos da conta (Exception)");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os boletos da conta (Resposta vazia)");
                }
                // Runs after both the success and the error paths, so the progress view never
                // stays up once a boleto reply has arrived.
                showProgress(false);
            } else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }
}
