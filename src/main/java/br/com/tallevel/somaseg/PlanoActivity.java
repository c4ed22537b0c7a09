/*
 * Shows the account's plan services as a table. onCreate hides the table behind a progress view
 * and starts HttpService with the SEND_HTTP_PLANO action and the inherited idEmpresa and idConta,
 * then waits for the RECEIVE_HTTP_PLANO local broadcast. The inner receiver parses the JSON reply
 * and appends one row per service, a separator line and a totals row, or one spanning row when
 * there are no services, then shows the table again. The same receiver calls
 * VerificaArmadoDesarmado whenever ACTION_READ_ARMADO_DESARMADO arrives; it is registered in
 * onCreate and unregistered in onDestroy.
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
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanoActivity extends DrawerActivity {

    /**
     * Cast to TableLayout when rows are added, so plano_table must be a TableLayout in
     * activity_plano.
     */
    private View mPlanoTable;
    private View mPlanoProgress;

    public HttpReceiver mHttpReceiver;

    //Create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both views must be found before CriaServiceHttp, because showProgress uses them.
        mPlanoTable = findViewById(R.id.plano_table);
        mPlanoProgress = findViewById(R.id.plano_progress);
        VerificaArmadoDesarmado();

        // Registered before the request is sent, so the reply already has a listener.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PLANO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
            filter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }
        CriaServiceHttp();
    }

    //Resume
    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();
    }

    //Destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null after unregistering stops a second unregister of the same
        // receiver.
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
     * Cria service http para buscar os serviços do plano da conta
     */
    private void CriaServiceHttp() {
        // When offline, only a toast is shown: the progress view never appears, the table stays
        // empty, and no retry is made.
        if (isOnline()) {
            showProgress(true);
            Intent http = new Intent(getApplicationContext(), HttpService.class);
            http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PLANO");
            http.putExtra("Url", "https://mobile.portal.example/mobile/plano");
            http.putExtra("Host", "10.0.0.151");
            http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            http.putExtra("idEmpresa", idEmpresa);
            http.putExtra("idConta", idConta);
            getApplicationContext().startService(http);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Exibe o progress bar, esconde o conteúdo principal
     */
    private void showProgress(boolean show) {
        // The two views always have opposite visibility; true hides the table and shows progress.
        mPlanoTable.setVisibility(show ? View.GONE : View.VISIBLE);
        mPlanoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * ResourceLayout do seu respectivo drawer (Activity)
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_plano;
    }

    /**
     * Classe para receber as mensagens do service http
     */

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Rows are appended to whatever the table already holds; nothing is removed first.
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PLANO".equals(action)) {
                final String httpResult = intent.getStringExtra("HttpResult");
                // Any parse failure or missing key below falls into the catch, which shows the
                // "(Exception)" toast.
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject objectJSON = new JSONObject(httpResult);
                        String message = objectJSON.getString("message");
                        if (message.equals("OK")) {
                            TableLayout table = (TableLayout) mPlanoTable;
                            // The loop is bounded by countServicos, not by the array length; for
                            // example, countServicos 3 with two entries adds two rows, then
                            // getJSONObject throws and the catch shows the error toast.
                            int countServicos = objectJSON.getInt("countServicos");
                            if (countServicos > 0) {
                                JSONArray servicos = objectJSON.getJSONArray("servicos");
                                // PERCORRE OS SERVICOS
                                for (int i = 0; i < countServicos; i++) {
                                    JSONObject servico = servicos.getJSONObject(i);
                                    // CRIA AS TABLE ROWS
                                    TableRow row = new TableRow(getApplicationContext());
                                    TextView txtNome = new TextView(getApplicationContext());
                                    TextView txtQtd = new TextView(getApplicationContext());
                                    TextView txtValor = new TextView(getApplicationContext());
                                    final TableRow.LayoutParams paramNome = new TableRow.LayoutParams();
                                    final TableRow.LayoutParams paramQtd = new TableRow.LayoutParams();
                                    final TableRow.LayoutParams paramValor = new TableRow.LayoutParams();
                                    // APLICAR TEXTOS
                                    txtNome.setText(servico.getString("nome"));
                                    txtQtd.setText(servico.getString("qtd"));
                                    txtValor.setText(servico.getString("valor"));
                                    // APLICAR PROPRIEDADES
                                    txtNome.setTextSize(16);
                                    txtNome.setPadding(8,8,8,8);
                                    txtNome.setTextColor(Color.parseColor("#FF909090"));
                                    txtQtd.setTextSize(16);
                                    txtQtd.setPadding(8,8,8,8);
                                    txtQtd.setTextColor(Color.parseColor("#FF909090"));
                                    txtValor.setTextSize(16);
                                    txtValor.setPadding(8,8,8,8);
                                    txtValor.setTextColor(Color.parseColor("#FF909090"));
                                    txtValor.setGravity(Gravity.RIGHT);
                                    // ADICIONAR
                                    paramNome.column = 0;
                                    row.addView(txtNome, paramNome);
                                    paramQtd.column = 1;
                                    row.addView(txtQtd, paramQtd);
                                    paramValor.column = 2;
                                    row.addView(txtValor, paramValor);
                                    table.addView(row);
                                }
                                // FINAL DA LISTA DE SERVIÇOS
                                // ADICIONA LINHA
                                final View line = new View(getApplicationContext());
                                final TableRow.LayoutParams paramLine = new TableRow.LayoutParams();
                                paramLine.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                paramLine.height = 2;
                                paramLine.setMargins(0, 10, 0, 10);
                                line.setLayoutParams(paramLine);
                                line.setBackgroundColor(Color.parseColor("#FF909090"));
                                table.addView(line);
                                // CRIA TOTAIS
                                TableRow row = new TableRow(getApplicationContext());
                                TextView txtNome = new TextView(getApplicationContext());
                                TextView txtQtd = new TextView(getApplicationContext());
                                TextView txtValor = new TextView(getApplicationContext());
                                final TableRow.LayoutParams paramNome = new TableRow.LayoutParams();
                                final TableRow.LayoutParams paramQtd = new TableRow.LayoutParams();
                                final TableRow.LayoutParams paramValor = new TableRow.LayoutParams();
                                // APLICAR TEXTOS
                                txtNome.setText("Total");
                                txtQtd.setText(objectJSON.getString("totalQtd"));
                                txtValor.setText(objectJSON.getString("totalValor"));
                                // APLICAR PROPRIEDADES
                                txtNome.setTextSize(16);
                                txtNome.setPadding(8,8,8,8);
                                txtNome.setTextColor(Color.parseColor("#FF909090"));
                                txtQtd.setTextSize(16);
                                txtQtd.setPadding(8,8,8,8);
                                txtQtd.setTextColor(Color.parseColor("#FF909090"));
                                txtValor.setTextSize(16);
                                txtValor.setPadding(8,8,8,8);
                                txtValor.setTextColor(Color.parseColor("#FF909090"));
                                txtValor.setGravity(Gravity.RIGHT);
                                // ADICIONAR
                                paramNome.column = 0;
                                row.addView(txtNome, paramNome);
                                paramQtd.column = 1;
                                row.addView(txtQtd, paramQtd);
                                paramValor.column = 2;
                                row.addView(txtValor, paramValor);
                                table.addView(row);
                            } else {
                                TableRow row = new TableRow(getApplicationContext());
                                TextView txtNome = new TextView(getApplicationContext());
                                final TableRow.LayoutParams paramNome = new TableRow.LayoutParams();
                                // APLICAR TEXTOS
                                txtNome.setText("Não há serviços para este contrato");
                                // APLICAR PROPRIEDADES
                                txtNome.setTextSize(20);
                                txtNome.setPadding(8,8,8,8);
                                txtNome.setTextColor(Color.parseColor("#FF909090"));
                                // ADICIONAR
                                paramNome.span = 3;
                                txtNome.setLayoutParams(paramNome);
                                row.addView(txtNome);
                                table.addView(row);
                            }
                        } else {
                            // Any message other than "OK" shows this toast and adds no rows.
                            ShowToastMessage("Erro ao carregar os serviços da conta");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar os serviços da conta (Exception)");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os serviços da conta (Resposta vazia)");
                }
                // Runs after every RECEIVE_HTTP_PLANO reply, whether it ends in success, an error
                // message, an exception or an empty reply, so the table is shown again each time.
                showProgress(false);
            } else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Repeats the check made in onCreate whenever this action arrives.
                VerificaArmadoDesarmado();
            }
        }
    }
}
