/*
 * Drives an activation-code screen: the typed code is sent through HttpService, and the replies
 * arrive as local broadcasts on three actions that the inner HttpReceiver handles one step at a
 * time. A code reply of OK saves the code and idEmpresa. Then, if no registration is stored, the
 * device registers with Pushy and sends that id to the server; otherwise it goes straight to
 * starting two services, a repeating alarm and the account request. The account reply copies the
 * first account's settings into preferences and opens TrocarSenhaActivity, while failures clear
 * stored login keys and may return to TokenActivity. The fields token, idEmpresa and
 * registration_Id carry values between these steps, so each request relies on an earlier step in
 * the same activity instance, and anything that must outlive the screen is kept in the "DataFile"
 * preferences.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.pushy.sdk.Pushy;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeActivity extends AppCompatActivity{

    private View mButtonEnviarCode;
    private View mProgressView;
    /**
     * Created in EnviarCode and left open across the whole chain of requests; it is dismissed on
     * the failure paths and when the account reply arrives.
     */
    private ProgressDialog progressDialog;
    private View mCode;
    private View mFormCode;
    private View mProgressPushy;

    /**
     * Pushy id, either loaded from preferences by VerificaRegistration or set by the background
     * registration task; it is sent with both the registration and the account requests.
     */
    private String registration_Id;
    /**
     * Set only by SalvaCode from the code reply, and read later by CriaServiceHttpRegistration, so
     * the registration request must come after a successful save.
     */
    private String idEmpresa;
    /**
     * Copied from preferences by CriaServiceHttp and stays null until a code has been sent from
     * this instance; obtemInformacoesContas reuses it.
     */
    private String token;

    /**
     * Both alarm fields are set once by CreateAlarme, and a non-null alarmMgrB is what keeps this
     * instance from scheduling a second alarm.
     */
    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrB;

    /**
     * Computed once in onCreate; when true, the code reply skips Pushy registration and the
     * registration request entirely.
     */
    private boolean temRegistro = false;

    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        mCode = findViewById(R.id.code_ativacao);
        ((EditText)mCode).addTextChangedListener(new MaskWatcher("###-###"));
        mButtonEnviarCode = findViewById(R.id.enviar_code);
        mProgressView = findViewById(R.id.code_progress);
        mFormCode = findViewById(R.id.login_form_code);
        mProgressPushy = findViewById(R.id.pushy_code_progress);

        // One receiver handles all three reply actions. Because it is registered through
        // LocalBroadcastManager, only broadcasts sent through that same manager inside this
        // process reach it.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CODE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);

            intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_REGISTRATION");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);

            intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }

        // Also loads any stored registration into registration_Id, which the account request later
        // sends when the Pushy step is skipped.
        if (VerificaRegistration()) {
            temRegistro = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // A single unregister removes the receiver from all three filters at once; the
                // field is cleared so a repeated call is skipped by the null check.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Starts the activation chain from the clicked view: it hides the keyboard, checks that the
     * field is not empty, checks connectivity, opens the progress dialog and sends the code.
     */
    public void EnviarCode(View view) {
        // Get Input Methodmanager
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hide the keyboard when button is clicked
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        View focusView = null;
        boolean cancel = false;
        mCode = findViewById(R.id.code_ativacao);
        EditText code = (EditText) mCode;
        // Only an empty field is rejected. Whitespace-only text passes TextUtils.isEmpty and is
        // sent as typed, without trimming.
        if (TextUtils.isEmpty(code.getText().toString())) {
            code.setError("Este campo é obrigatório");
            focusView = mCode;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The dialog is opened only when a request is actually sent, so the offline path needs
            // no dismiss.
            if (isOnline()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Validando código de acesso");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                CriaServiceHttp(code.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when the
     * active one is not connected.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return(networkInfo != null && networkInfo.isConnected());
    }

    private void CriaServiceHttp(String code) {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        // Defaults to "" when no token has been stored, so the extra is never null for the code
        // request.
        String token = "";
        if(sharedPreferences.contains("token")) {
            token = sharedPreferences.getString("token", "");
        }

        Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
        mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CODE");
        mServiceIntent.putExtra("Url", "https://api.portal.example/app/validaCode");
        mServiceIntent.putExtra("Host", "10.0.0.151");
        mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mServiceIntent.putExtra("token", token);
        mServiceIntent.putExtra("code", code);

        // Saves the token in the field because the registration and account requests are built
        // later, from the receiver, without reading preferences again.
        this.token = token;

        // The reply is handled when a RECEIVE_HTTP_CODE broadcast reaches HttpReceiver; until then
        // the progress dialog stays open.
        getApplicationContext().startService(mServiceIntent);
    }

    /**
     * Sends the Pushy id together with idEmpresa and the token. It is called only from the Pushy
     * task's success path, after SalvaCode and CriaServiceHttp have filled both fields.
     */
    private void CriaServiceHttpRegistration() {
        Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
        mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_REGISTRATION");
        mServiceIntent.putExtra("Url", "https://api.portal.example/app/registration");
        mServiceIntent.putExtra("Host", "10.0.0.151");
        mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mServiceIntent.putExtra("idEmpresa", this.idEmpresa);
        mServiceIntent.putExtra("token", this.token);
        mServiceIntent.putExtra("registrationId", registration_Id);

        getApplicationContext().startService(mServiceIntent);
    }

    /**
     * Returns false when the reply lacks "code" or "idEmpresa", because getString throws. In that
     * case commit is never reached and nothing is written, although idEmpresa may already hold the
     * new value.
     */
    public boolean SalvaCode(JSONObject jsonObject) {
        boolean result = true;
        try {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
            editor.putString("code", jsonObject.getString("code"));
            editor.putString("idEmpresa", jsonObject.getString("idEmpresa"));
            // Marks the device as logged in with 1; removeToken and the registration failure path
            // set this back to 0.
            editor.putInt("Logado", 1);
            this.idEmpresa = jsonObject.getString("idEmpresa");
            editor.commit();
        }catch (Exception e) {
            result = false;
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }
        return result;
    }

    /**
     * Logs the device out by setting Logado to 0 and dropping idEmpresa, token and code. Account
     * keys and the stored registration are kept.
     */
    private void removeToken() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        editor.putInt("Logado", 0);
        editor.remove("idEmpresa");
        editor.remove("token");
        editor.remove("code");
        editor.commit();
    }

    /**
     * Compares class names against the running services reported by ActivityManager, so it reports
     * true whenever any matching service is listed, whichever component started it.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the broadcast action. Each branch parses HttpResult as JSON with a "message"
     * field, and "OK" moves the chain forward.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CODE".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                // A reply that is not valid JSON, or that lacks "message", throws into the catch
                // below, which closes the dialog and asks the user to retry.
                if(result != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String res = jsonObject.getString("message");
                        if (res.equals("OK")) {
                            // When SalvaCode fails it has already shown its own toast, and none of
                            // the next steps run.
                            if (SalvaCode(jsonObject)) {
                                // Without a stored registration, the chain continues
                                // asynchronously through Pushy and the registration reply.
                                // Otherwise the same four steps that follow a successful
                                // registration run right away.
                                if (!temRegistro) {
                                    new registerForPushNotificationsAsync().execute();
                                }else{
                                    if(!isMyServiceRunning(ArmadoDesarmadoService.class)){
                                        Intent mIntent = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                        startService(mIntent);
                                    }
                                    if(!isMyServiceRunning(InformacoesContaService.class)){
                                        Intent mIntent = new Intent(getApplicationContext(), InformacoesContaService.class);
                                        startService(mIntent);
                                    }
                                    CreateAlarme();
                                    obtemInformacoesContas();
                                }
                            }
                        } else {
                            progressDialog.dismiss();
                            // NOTOKEN means the stored token is rejected: the login keys are
                            // cleared and the token screen opens in place of this one. The "Código
                            // inválido." toast below still shows afterwards.
                            if(res.equals("NOTOKEN")){
                                removeToken();
                                Intent mIntent = new Intent(getApplicationContext(), TokenActivity.class);
                                startActivity(mIntent);
                                finish();
                            }
                            // Uses the application context through ShowToastMessage, so the toast
                            // still appears after finish().
                            ShowToastMessage("Código inválido.");
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    progressDialog.dismiss();
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                }
            }else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_REGISTRATION".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                // Registration reply: on OK the Pushy id is stored before the services start, so
                // that a later VerificaRegistration finds it and the Pushy step is skipped next
                // time.
                if(result != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String res = jsonObject.getString("message");
                        if (res.equals("OK")) {
                            try{
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                editor.putString("registration", registration_Id);
                                editor.commit();
                            }catch (Exception e){
                                ShowToastMessage("Houve um erro ao salvar as informações");
                                System.out.println("Houve um erro ao salvar as informações");
                            }
                            // Each service is started only if it is not already listed as running,
                            // so repeating this step does not start a second copy.
                            if(!isMyServiceRunning(ArmadoDesarmadoService.class)){
                                Intent mIntent = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                startService(mIntent);
                            }
                            if(!isMyServiceRunning(InformacoesContaService.class)){
                                Intent mIntent = new Intent(getApplicationContext(), InformacoesContaService.class);
                                startService(mIntent);
                            }
                            // The dialog stays open here and is dismissed when the account reply
                            // arrives.
                            CreateAlarme();
                            obtemInformacoesContas();
                        } else {
                            // Unlike removeToken, this branch keeps token and code but also drops
                            // the stored account selection keys. The user stays on this screen and
                            // can send the code again.
                            progressDialog.dismiss();
                            ShowToastMessage("Falha ao registrar o dispositivo");
                            System.out.println("Falha ao registrar o dispositivo");
                            try{
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                editor.putInt("Logado", 0);
                                editor.remove("idEmpresa");
                                editor.remove("Contas");
                                editor.remove("indexContaAtiva");
                                editor.remove("nomeConta");
                                editor.remove("idConta");
                                editor.remove("temMakaw");
                                editor.remove("temContrato");
                                editor.commit();
                            }catch (Exception e){
                                ShowToastMessage("Houve um erro ao salvar as informações");
                                System.out.println("Houve um erro ao salvar as informações");
                            }
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    progressDialog.dismiss();
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                }
            }else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                // The account reply dismisses the dialog before parsing, so every outcome below,
                // including exceptions, leaves it closed.
                if(result != "") {
                    try {
                        System.out.println(result);
                        progressDialog.dismiss();
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK")) {
                            try {
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                // The first account (index 0) becomes the active one. Its feature
                                // flags, partitions and cameras are copied into flat preference
                                // keys that other screens read. An empty "contas" array still
                                // stores "Contas" and the index but no per-account keys. A missing
                                // flag key throws, and the catch below then says so and stays on
                                // this screen.
                                editor.putInt("indexContaAtiva", 0);
                                editor.putInt("fromLogin", 1);
                                JSONArray jsonArrayContas = jsonObject.getJSONArray("contas");
                                // The full account array is kept as JSON text, so other screens
                                // can switch accounts later without another request.
                                editor.putString("Contas", jsonArrayContas.toString());
                                JSONObject jsonObjectConta;
                                if (jsonArrayContas.length() > 0) {
                                    jsonObjectConta = jsonArrayContas.getJSONObject(0);
                                    editor.putString("nomeConta", jsonObjectConta.getString("nomeConta"));
                                    editor.putString("idConta", jsonObjectConta.getString("idConta"));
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
                                    // Partition and camera keys are written only when their arrays
                                    // are non-empty. An account without partitions therefore
                                    // leaves any earlier partition keys in place.
                                    JSONArray jsonArrayParticoes = jsonObjectConta.getJSONArray("particoes");
                                    if (jsonArrayParticoes.length() > 0) {
                                        editor.putString("ParticoesContaAtual", jsonArrayParticoes.toString());
                                        JSONObject jsonObjectParticao = jsonArrayParticoes.getJSONObject(0);
                                        editor.putString("nomeParticaoAtual", jsonObjectParticao.getString("nome"));
                                        editor.putString("noParticaoAtual", jsonObjectParticao.getString("noParticao"));
                                        // The state arrives as a string and is parsed to an int. A
                                        // non-numeric value throws into the inner catch before
                                        // commit, so none of the keys from this reply are saved.
                                        editor.putInt("ArmadoDesarmado", Integer.parseInt(jsonObjectParticao.getString("armadoDesarmado")));
                                    }
                                    JSONArray jsonArrayCameras = jsonObjectConta.getJSONArray("cameras");
                                    if (jsonArrayCameras.length() > 0) {
                                        editor.putString("CamerasContaAtual", jsonArrayCameras.toString());
                                    }
                                }
                                // All values from this reply are written by one commit, reached
                                // only after every read above has succeeded.
                                editor.commit();
                                Intent mIntent = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                                mIntent.putExtra("tipoSenha", 0);
                                // These flags clear the existing task, so Back from the new screen
                                // cannot return to the activation screen.
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mIntent);
                                finish();
                            } catch (Exception e) {
                                System.out.println(e.getMessage());
                                System.out.println("Erro ao consultar Status App (Exception)");
                                ShowToastMessage("Houve um erro ao recuperar as informações");
                            }
                        } else {
                            // If error_message is absent, getString throws and the outer catch
                            // shows the retry toast. Only when it is present are the services
                            // stopped and the user sent back to the token screen.
                            if (jsonObject.getString("error_message") != null) {
                                if(isMyServiceRunning(ArmadoDesarmadoService.class)){
                                    Intent mIntent = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                    stopService(mIntent);
                                }
                                if(isMyServiceRunning(InformacoesContaService.class)){
                                    Intent mIntent = new Intent(getApplicationContext(), InformacoesContaService.class);
                                    stopService(mIntent);
                                }
                                // Runs after the services are stopped and before the token screen
                                // opens, so that screen starts with no stored token.
                                removeToken();
                                ShowToastMessage("Não foi possível realizar o login.");
                                Intent mIntent = new Intent(getApplicationContext(), TokenActivity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mIntent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ShowToastMessage("Não foi possível validar o código. Tente novamente!");
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao validar o código (Exception)");
                    }
                }
            }
        }
    }

    /**
     * Schedules the VERIFY_BACKGROUND broadcast to AlarmReceiver with a first trigger at the
     * current elapsed time, then every 30000 ms (30 s), waking the device if needed. Request code
     * 1 with FLAG_UPDATE_CURRENT makes later calls with an equal intent update the same
     * PendingIntent rather than create another.
     */
    private void CreateAlarme(){
        if(alarmMgrB == null) {
            alarmMgrB = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND");
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgrB.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30000, alarmIntent);
        }
    }

    /**
     * Locks the button and the code field while the inline progress view is shown, and restores
     * both when it is hidden.
     */
    private void showProgress(final boolean show) {
        mButtonEnviarCode.setClickable(!show);
        mCode.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE:View.GONE);
    }

    /**
     * Swaps the form for the Pushy progress view, so only one of the two is visible at a time.
     */
    private void showProgressPushy(final boolean show) {
        mFormCode.setVisibility(show ? View.GONE:View.VISIBLE);
        mProgressPushy.setVisibility(show ? View.VISIBLE:View.GONE);
    }

    /**
     * Pushy registration runs in doInBackground, off the main thread. AsyncTask then delivers the
     * outcome on the main thread, where registration_Id written in the background can be read
     * safely.
     */
    private class registerForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Assign a unique token to this device
                registration_Id = Pushy.register(getApplicationContext());
                System.out.println("Registration id: " + registration_Id);
            }
            catch (Exception exc) {
                // Return exc to onPostExecute
                return exc;
            }
            // Success
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                // Show error as toast message
                Toast.makeText(getApplicationContext(), "Falha ao registrar o serviço de notificação:" + exc.toString(), Toast.LENGTH_LONG).show();
                // The progress dialog opened in EnviarCode closes too, so the code can be sent again.
                progressDialog.dismiss();
                // Also re-enables the button and the code field and hides the inline progress
                // view.
                showProgress(false);
                return;
            }
            // Succeeded, register the device on the server
            CriaServiceHttpRegistration();
        }
    }

    /**
     * Uses the application context with a long duration, so messages shown just before finish()
     * are still displayed.
     */
    private void ShowToastMessage(final String message) {
        Toast.makeText(getApplicationContext(), message ,Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when "registration" is stored and non-empty. As a side effect it fills
     * registration_Id, and any exception while reading is reported with a toast and treated as no
     * registration.
     */
    public boolean VerificaRegistration() {
        boolean retorno = false;
        try{
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if(sharedPreferences.contains("registration")) {
                String registration = sharedPreferences.getString("registration", "");
                if(registration != null && !registration.isEmpty()) {
                    retorno = true;
                    this.registration_Id = registration;
                }
            }
        }catch (Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - CodeActivity");
        }
        return retorno;
    }

    /**
     * Sends the token and the Pushy id so the server can link push notifications to the accounts.
     * When offline, nothing is sent and the progress dialog closes with the message.
     */
    private void obtemInformacoesContas() {
        // Relies on the token field set by CriaServiceHttp, so it is meaningful only after a code
        // was sent from this instance. The reply is handled by the RECEIVE_HTTP_GET_ACCOUNTS
        // branch of HttpReceiver.
        if(isOnline()) {
            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            mServiceIntent.putExtra("Url", "https://api.portal.example/app/getAccounts");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("registrationId", registration_Id); // Token de notificação
            mServiceIntent.putExtra("aplicativoPortal", "BrazilSecurity");
            getApplicationContext().startService(mServiceIntent);
        }else{
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }
}
