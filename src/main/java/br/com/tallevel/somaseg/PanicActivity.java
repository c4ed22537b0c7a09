/*
 * Sends a panic in two broadcast steps handled by one local receiver. Once location permission is
 * settled, granted or not, EnviarPanico asks GetLocationGPSReceiver for a fix. The
 * RECEIVE_GPS_HTTP reply triggers the HttpService request. The RECEIVE_HTTP reply stores
 * idMessagePanico, starts PanicoService and closes the screen. mPanicText shows which step is
 * running.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Panic screen, opened by the panic buttons of MainActivity and DisparoActivity with the extras
 * idEmpresa and idConta. It asks GetLocationGPSReceiver for a fix, sends the panic with it
 * (geraAlarmePanic), keeps the returned idMessagePanico and starts PanicoService, which keeps
 * sending the location until the server answers CONCLUIDO.
 */
public class PanicActivity extends BaseActivity {

    private TextView mPanicText;
    /**
     * Read from the launching intent's extras and passed on unchanged to the request; null when an
     * extra is missing.
     */
    private String idEmpresaPanico;
    private String idContaPanico;

    /**
     * Null until onCreate, and set back to null after a successful unregister in onDestroy.
     */
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_panic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPanicText = findViewById(R.id.panic_text);

        idEmpresaPanico = getIntent().getStringExtra("idEmpresa");
        idContaPanico = getIntent().getStringExtra("idConta");

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // Both filters are registered before EnviarPanico can run, so neither reply can arrive
            // without a listener.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }

        // The panic goes out even without the permission; GetLocationGPSReceiver then answers 0/0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only the fine permission is requested. The answer arrives in
            // onRequestPermissionsResult under Constants.GPS_PERMISSION.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.GPS_PERMISSION);
        } else {
            EnviarPanico();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.GPS_PERMISSION) {
            // An empty grantResults, as when the request is cancelled, counts as denied: the toast
            // shows, but the panic is still sent.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                ShowToastMessage("Permissão para acessar a localização do dispositivo foi negada");
            EnviarPanico();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // One call removes the receiver from both actions it was registered for.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Only asks for the location; the panic request is sent when RECEIVE_GPS_HTTP comes back with
     * this screen's origem.
     */
    private void EnviarPanico() {
        // When offline, no location is asked for, no panic is sent and the screen closes at once.
        if (isOnline()) {
            mPanicText.setText("Obtendo localização");
            Intent intent = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
            intent.putExtra("origem", "PanicActivity");
            // An explicit broadcast on the system bus, addressed by class, because
            // GetLocationGPSReceiver is not a local receiver. Its answer comes back through
            // LocalBroadcastManager.
            getApplicationContext().sendBroadcast(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
            finish();
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                // Location replies meant for other requesters carry a different origem and are
                // ignored.
                if (intent.hasExtra("origem") && intent.getStringExtra("origem").equals("PanicActivity")) {
                    mPanicText.setText("Enviando pânico");
                    Intent http = new Intent(getApplicationContext(), HttpService.class);
                    // SEND_HTTP, not the boleto variant, so the result is expected on the plain
                    // RECEIVE_HTTP action registered above.
                    http.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP");
                    http.putExtra("Url", "https://mobile.portal.example/mobile/geraAlarmePanic");
                    http.putExtra("Host", "10.0.0.151");
                    http.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    http.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    http.putExtra("idEmpresa", idEmpresaPanico);
                    http.putExtra("idConta", idContaPanico);
                    // 0 is the default here. GetLocationGPSReceiver itself sends 0, 0 when it has
                    // no permission, no provider or no fix in time.
                    http.putExtra("latitude", intent.getDoubleExtra("latitude", 0));
                    http.putExtra("longitude", intent.getDoubleExtra("longitude", 0));
                    http.putExtra("token", token);
                    getApplicationContext().startService(http);
                }
            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP".equals(action)) {
                // Any RECEIVE_HTTP broadcast is taken as the panic reply; there is no origem check
                // on this path.
                String result = intent.getStringExtra("HttpResult");
                try {
                    // Unparsable text or a missing "message" or "idMessagePanico" key goes to the
                    // catch: no service is started, and the screen still closes.
                    JSONObject json = new JSONObject(result);
                    if (json.getString("message").equals("OK")) {
                        // PanicoService reads this id on every fix to update the panic's location.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                        editor.putString("idMessagePanico", json.getString("idMessagePanico"));
                        // commit writes synchronously, so the id is stored before PanicoService is
                        // started on the next lines.
                        editor.commit();

                        Intent panicoService = new Intent(getApplicationContext(), PanicoService.class);
                        // From API 26 the service is started with startForegroundService, and the
                        // service must then call startForeground itself within the system's time
                        // limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getApplicationContext().startForegroundService(panicoService);
                        } else {
                            getApplicationContext().startService(panicoService);
                        }
                        ShowToastMessage("Pânico enviado com sucesso");
                    } else {
                        ShowToastMessage("Erro ao enviar pânico");
                    }
                } catch (Exception e) {
                    ShowToastMessage("Erro ao enviar pânico");
                    System.out.println(e.getMessage());
                }
                // The screen closes after every RECEIVE_HTTP reply, on success, server error or
                // parse failure alike.
                finish();
            }
        }
    }
}
