/*
 * Asks the server for a login token for a phone number and, when the answer is OK, stores the
 * token and opens the code screen. EnviarToken checks the field and the network, shows a progress
 * dialog and starts HttpService with a SEND_HTTP_TOKEN intent. HttpReceiver listens for
 * RECEIVE_HTTP_TOKEN local broadcasts carrying an HttpResult extra, closes the dialog and reads
 * the JSON answer. The receiver is registered in onCreate and unregistered in onDestroy, so
 * answers only reach it while the screen exists.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * First screen of a logged-out user: the phone number is sent to the server, which answers with a
 * token and sends the activation code by SMS. The token is stored in "DataFile" and CodeActivity
 * opens for the code.
 */
public class TokenActivity extends AppCompatActivity {

    /**
     * Kept as a plain View and cast to EditText at each use in EnviarToken.
     */
    private View mTelefone;
    /**
     * Null until the first send, which is why the receiver checks it before dismissing; each send
     * creates a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to null once unregistered, so onDestroy does not unregister it twice.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);

        mTelefone = findViewById(R.id.telefone);

        // The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it; the action must match the one onReceive checks.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TOKEN");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                // A failed unregister is only logged, and mHttpReceiver then keeps its value.
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Hides the keyboard first, then refuses an empty phone with an error on the field and focus
     * on it; only emptiness is checked, so any typed text is sent as is.
     */
    public void EnviarToken(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        View focusView = null;
        boolean cancel = false;
        EditText telefone = (EditText) mTelefone;
        if (TextUtils.isEmpty(telefone.getText().toString())) {
            telefone.setError("Este campo é obrigatório");
            focusView = mTelefone;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            if (isOnline()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Solicitando código de acesso");
                // Touching outside cannot close the dialog, so it stays until the receiver
                // dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                CriaServiceHttp(telefone.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * True only when an active network exists and reports connected; with no network at all
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return(networkInfo != null && networkInfo.isConnected());
    }

    private void CriaServiceHttp(String telefone) {
        // The application context starts the service, so the request does not hold this activity.
        Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
        mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_TOKEN");
        mServiceIntent.putExtra("Url", "https://mobile.portal.example/mobile/getToken");
        mServiceIntent.putExtra("Host", "10.0.0.151");
        mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mServiceIntent.putExtra("telefone", telefone);
        mServiceIntent.putExtra("aplicativoPortal", "BrazilSecurity");
        getApplicationContext().startService(mServiceIntent);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TOKEN".equals(intent.getAction())) {
                // Dismissed before parsing, so the dialog also closes when the answer cannot be
                // read.
                if (progressDialog != null) progressDialog.dismiss();
                String result = intent.getStringExtra("HttpResult");
                try {
                    // A missing or malformed HttpResult, or an answer without "message", throws
                    // here and ends in the generic toast below.
                    JSONObject jsonObject = new JSONObject(result);
                    // Any message other than "OK" is reported as an unregistered phone.
                    if (jsonObject.getString("message").equals("OK")) {
                        // CodeActivity sends this token together with the code typed from the SMS.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                        editor.putString("token", jsonObject.getString("token"));
                        // commit writes synchronously, so the token is stored before CodeActivity
                        // starts and reads it.
                        editor.commit();
                        startActivity(new Intent(getApplicationContext(), CodeActivity.class));
                        // Finishing removes this screen from the back stack once the code screen
                        // is open.
                        finish();
                    } else {
                        ShowToastMessage("Telefone não cadastrado.");
                    }
                } catch (Exception e) {
                    ShowToastMessage("Não foi possível solicitar o código. Tente novamente!");
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    private void ShowToastMessage(final String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
