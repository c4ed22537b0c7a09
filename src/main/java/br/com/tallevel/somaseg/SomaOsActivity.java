/*
 * Runs the screen that creates a service order. The date field starts at today and can be changed
 * through a date dialog, and the description is checked before anything is sent. The date is then
 * reordered and handed to HttpService in a start-service intent. One local broadcast receiver is
 * registered once in onCreate for two actions and removed in onDestroy. On the order-result action
 * it clears the progress state, shows a toast and closes the screen on success. On the
 * armed/disarmed action it calls VerificaArmadoDesarmado again.
 */
package br.com.tallevel.somaseg;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import org.json.JSONObject;

public class SomaOsActivity extends DrawerActivity {

    private TextView dateView;
    private Calendar calendar;
    private DatePicker datePicker;
    /**
     * Set once in onCreate, with a zero-based month, and never updated by myDateListener, so they
     * only seed the date dialog.
     */
    private int year, month, day;
    public HttpReceiver mHttpReceiver;
    private View mButtonEnviar;
    private View mButtonCancelar;
    private View osProgress;
    private String idEmpresa;
    private String idConta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dateView = findViewById(R.id.data);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so adding one gives the calendar month that the text
        // shows.
        showDate(year, month+1, day);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);

        osProgress = findViewById(R.id.os_progress);

        // These extras are null when the launching intent omits them, and they are passed
        // unchanged into the service intent.
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        VerificaArmadoDesarmado();

        // The null check keeps the receiver from being registered twice for the same actions.
        if (mHttpReceiver == null) {
            this.mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_OS");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.mHttpReceiver, intentFilter);

            // Both filters point at the same receiver, so the single unregisterReceiver call in
            // onDestroy removes both of them.
            IntentFilter intentFilter2 = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.mHttpReceiver, intentFilter2);
        }
    }

    @SuppressWarnings("deprecation")
    public void setDate(View view) {
        // The id must match the 999 checked in onCreateDialog. After the first call the activity
        // reuses the dialog it created then.
        showDialog(999);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 999) {
            return new DatePickerDialog(this, myDateListener, year, month, day);
        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    showDate(selectedYear, selectedMonth+1, selectedDay);
                }
            };

    /**
     * Pads day and month to two digits, so day 5 with month 3 gives "05/03/" followed by the year.
     * EnviarOs relies on this dd/MM/yyyy layout.
     */
    private void showDate(int year, int month, int day) {
        dateView.setText(new StringBuilder().append(day < 10 ? "0"+day : day).append("/")
                .append(month < 10 ? "0"+month : month).append("/").append(year));
    }

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_soma_os;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive (Context context, Intent intent){
            final String action = intent.getAction();
            // Progress is cleared before the reply is checked, so the buttons are enabled again on
            // every outcome of this action.
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_OS".equals(action)) {
                showProgress(false);
                String jsonString = intent.getStringExtra("HttpResult");

                if (jsonString != "") {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // If "message" is missing, getString throws, and the catch below shows the
                        // same error toast as a non-OK reply.
                        if (json.getString("message").equals("OK")) {
                            ShowToastMessage("Ordem de Serviço criada com sucesso");
                            // The screen closes only when the reply says OK. On an error it stays
                            // open so the user can try again.
                            finish();
                        } else {
                            ShowToastMessage("Erro ao criar Ordem de Serviço");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao criar Ordem de Serviço");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao criar Ordem de Serviço");
                }

            } else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * Builds the request for HttpService from the form values and this screen's extras.
     * HttpReceiver listens for the RECEIVE_HTTP_OS action to pick up the outcome.
     */
    private void CriaServiceHttp(String data, String descricao){
        Intent i= new Intent(getApplicationContext(), HttpService.class);
        i.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_OS");
        i.putExtra("Url","https://api.example/mobile/os");
        i.putExtra("Host", "10.0.0.151");
        i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        i.putExtra("idEmpresa",idEmpresa);
        i.putExtra("idConta",idConta);
        i.putExtra("token", token);
        i.putExtra("data", data);
        i.putExtra("descricao", descricao);
        getApplicationContext().startService(i);
    }

    /**
     * Disabling both buttons while a request is pending stops a second send, or a cancel, before
     * the reply arrives.
     */
    private void showProgress(final boolean show) {

        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        osProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void EnviarOs(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        TextView data = findViewById(R.id.data);
        EditText descricao = findViewById(R.id.descricao);
        boolean cancel = false;
        View focusView = null;

        // Only the description is checked, because showDate always fills the date field with a
        // value.
        if(TextUtils.isEmpty(descricao.getText().toString())){
            descricao.setError("Este campo é obrigatório");
            focusView = descricao;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();
        } else {
            if (isOnline()){
                // The buttons stay disabled until a RECEIVE_HTTP_OS broadcast reaches
                // HttpReceiver.
                showProgress(true);
                // dd/MM/yyyy -> yyyy-MM-dd
                String strData = data.getText().toString();
                strData = strData.replace("/", "-");
                String [] dataArray = strData.split("-");
                // After the slashes become dashes, the parts are day, month and year. Writing them
                // in reverse order gives yyyy-MM-dd, so "05-03-" plus a year becomes that year
                // followed by "-03-05".
                strData = dataArray[2]+"-"+dataArray[1]+"-"+dataArray[0];
                CriaServiceHttp(strData, descricao.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }

    }

    /**
     * Closes the screen without sending anything. The receiver is unregistered later in onDestroy.
     */
    public void CancelarOs(View v){
        finish();
    }

}
