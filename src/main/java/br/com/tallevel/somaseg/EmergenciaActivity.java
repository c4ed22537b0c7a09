package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

/**
 * Emergency screen that sends a medical, vehicle or other alert with the best known position, and
 * keeps a GoogleApiClient location stream open while the screen lives so that position stays
 * fresh.
 */
public class EmergenciaActivity extends DrawerActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * A single receiver instance handles both local actions; it is created and registered only
     * while null and set back to null after it is unregistered.
     */
    public HttpReceiver mHttpReceiver;

    //Dados sobre a conta
    private String idEmpresa;
    private String idConta;
    private String token;

    private View emergenciaProgress;
    private View emergenciaForm;

    //----------------------------------------------------------------------------------------------
    //CAMPOS E VARIAVEIS UTILIZADAS NO GPS
    //----------------------------------------------------------------------------------------------
    private GoogleApiClient mGoogleApiClient;
    /**
     * True only after requestLocationUpdates has been called; InicializaGps checks it so that a
     * reconnect does not register a second listener.
     */
    private boolean locationUpdatesOn = false;// Variável de controle para ativar/desativar a localização
    LocationRequest mLocationRequest;
    private Location mLastLocation;// Localização atual do usuário
    //----------------------------------------------------------------------------------------------

    private double latitudeAtual = 0;
    /**
     * Stays 0 until a fix arrives; an alert sent before any fix or without permission carries
     * latitude 0 and longitude 0.
     */
    private double longitudeAtual = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Verifica se o sistema está armado ou desarmado
        VerificaArmadoDesarmado();

        //Inicializando os items
        emergenciaProgress = findViewById(R.id.emergencia_progress);
        emergenciaForm = findViewById(R.id.emergencia_form);

        //Recupera os parâmetros enviados para a activity
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        token = getIntent().getStringExtra("token");

        //Registra o broadcast receiver
        if (mHttpReceiver == null) {
            // Both filters are registered on the same receiver, so one unregisterReceiver call in
            // onDestroy removes both.
            mHttpReceiver = new HttpReceiver();
            IntentFilter arm = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, arm);

            // The answer to the emergency sent from this screen; it brings the form back.
            IntentFilter filterHttpEmergencia = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_EMERGENCIA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterHttpEmergencia);
        }

        //----------------------------------------------------------------------------------------------
        //CAMPOS E VARIAVEIS UTILIZADAS NO GPS
        //----------------------------------------------------------------------------------------------
        CallPermissionUser();
        //----------------------------------------------------------------------------------------------
    }

    @Override
    protected void onResume(){
        super.onResume();

        //Verifica se a tela foi aberta através de uma Push Message
        VerificaTrataPushMessage();
    }

    // FUNÇÃO DISPARADA QUANDO A ACTIVITY É DESTRUIDA ------------------------------------------------
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the listener and disconnects before the receiver is released; it does nothing if
        // the client was never built, for example when permission was never granted.
        StopLocationUpdates();

        //Unregister o Broadcast associado a essa activity
        if (mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                // Cleared only after a successful unregister, so a failed unregister leaves the
                // reference set.
                mHttpReceiver = null;
            } catch (IllegalStateException iex){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }
    // FIM DA FUNÇÃO DISPARADA QUANDO A ACTIVITY É DESTRUIDA -----------------------------------------

    @Override
    protected int getLayoutResourceId(){return R.layout.activity_emergencia;}

    //Função que exibe e esconde a progressbar dependendo do parâmetro show
    private void showProgress(boolean show){
        emergenciaProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        //Exibe o conteúdo se show == false e oculta o conteúdo se show == true
        emergenciaForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    //FUNÇÕES DE CHAMADA DO SERVICE RESPONSÁVEL PELA COMUNICAÇÃO COM O SERVIDOR DE ALARME
    //----------------------------------------------------------------------------------------------

    //1 - Médica
    //2 - Veicular
    //3 - Outros
    private void CriaServiceHttp(int tipoAcao){
        // When offline the progress view is never shown and no service is started; only a toast is
        // shown.
        if(isOnline()) {
            showProgress(true);
            //----------------------------------------------------------------------------------------------
            //CAMPOS E VARIAVEIS UTILIZADAS NO GPS
            //----------------------------------------------------------------------------------------------
            if (ContextCompat.checkSelfPermission(EmergenciaActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(EmergenciaActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //Obtém a Localização através do FusedLocationApi (só com o cliente conectado; sem ele
                // fica a última localização recebida)
                mLastLocation = mGoogleApiClient != null && mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

                //Verifica se a localização do usuário foi retornada
                if (mLastLocation != null) {
                    // Without a cached fix the last value reported by onLocationChanged is kept,
                    // not reset to 0.
                    latitudeAtual = mLastLocation.getLatitude();
                    longitudeAtual = mLastLocation.getLongitude();
                }
            } else {
                // Without either location permission, any coordinates collected earlier are
                // replaced by 0, 0.
                latitudeAtual = 0;
                longitudeAtual = 0;
            }
            //----------------------------------------------------------------------------------------------

            //Chama o serviço de envio da emergência
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            // HttpService is expected to answer with the RECEIVE_HTTP_EMERGENCIA broadcast
            // registered in onCreate.
            intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_EMERGENCIA");
            intent.putExtra("Url", "https://mobile.portal-alarme.example/mobile/emergencia");
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEsQKSHnp6YLX130UUGL7a==");

            //Passamos os dados para o Intent Service
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            intent.putExtra("token", token);
            // Sent as doubles, so the receiving side has to read them with getDoubleExtra.
            intent.putExtra("latitude", latitudeAtual);
            intent.putExtra("longitude", longitudeAtual);
            // Codes: 1 is MEDICA, 2 is VEICULAR, 3 is OUTROS; any other value starts the service
            // with no "acao" extra.
            if(tipoAcao == 1){
                intent.putExtra("acao", "MEDICA");
            }
            else if(tipoAcao == 2){
                intent.putExtra("acao", "VEICULAR");
            }
            else if(tipoAcao == 3){
                intent.putExtra("acao", "OUTROS");
            }

            //Inicia o Intent Service para enviar o JSON
            getApplicationContext().startService(intent);
        }
        else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    //Chama a ação no service para enviar a emergência ao servidor
    public void EmergenciaVeicular(View v){
        // The three button handlers below differ only in the action code they pass.
        CriaServiceHttp(2);
    }

    public void EmergenciaMedica(View v){
        CriaServiceHttp(1);
    }

    public void EmergenciaOutros(View v){
        CriaServiceHttp(3);
    }
    //----------------------------------------------------------------------------------------------

    //FIM DAS FUNÇÕES DE CHAMADA DO SERVICE RESPONSÁVEL PELA COMUNICAÇÃO COM O SERVIDOR DE ALARME
    //----------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------------
    //FUNÇÕES RELACIONADAS À UTILIZAÇÃO DO GPS
    //----------------------------------------------------------------------------------------------
    private void InicializaGps(){
        //Verificar se não existe nenhuma instância do Google Play API
        if (mGoogleApiClient == null) {
            //Caso não exista, cria uma nova instância do Google Play API, cria uma nova conexão quando a mesma for inicializada
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
            //--------------------------------------------------------------------------------------

            mLocationRequest = new LocationRequest();
            // Asks for an update about every 2000 ms but accepts one as often as every 500 ms, at
            // high accuracy.
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        //Verificar se o GoogleApiClient tem alguma conexão
        if (!mGoogleApiClient.isConnected())
            //Caso não possua nenhuma conexão, inicializa a API, e tenta se reconectar com o GoogleApi
            mGoogleApiClient.connect();
        else if (!locationUpdatesOn)
            StartLocationUpdates(); //Habilita o GPS e atualiza a localização
    }

    //Atualiza a localização
    private void StartLocationUpdates(){
        // Either FINE or COARSE is enough to request updates; only when both are missing is the
        // permission flow restarted.
        if (ActivityCompat.checkSelfPermission(EmergenciaActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(EmergenciaActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationUpdatesOn = false;
            CallPermissionUser();//Se não tiver permissão para utilizar a localização do usuário, solicitar permissão novamente
        }
        else {
            //Se as configurações de GPS estiverem ok, solicitar atualizações sobre a localização
            locationUpdatesOn = true;
            // The activity is the listener, so StopLocationUpdates must pass the same instance to
            // remove it.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    //Após a solicitação das permissões, é necessário determinar se a mesma foi concedida ou não
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 101, the one used in AskPermissionUser, is handled; other codes are
        // ignored.
        switch (requestCode){
            case Constants.GPS_PERMISSION:
                // An empty grantResults, as happens when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    InicializaGps();//Permissão foi concedida
                else
                    ShowToastMessage("Permissão para acessar a localização do dispositivo foi negada");//Permissão recusada
                break;

            default:
                break;
        }
    }

    //Solicita permissão para utilizar a localização do usuário
    private void CallPermissionUser(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckCoarse = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // The request flow runs only when neither FINE nor COARSE is granted; holding either goes
        // straight to InicializaGps.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && permissionCheckCoarse != PackageManager.PERMISSION_GRANTED) {
            //Verificar se o usuário negou a permissão ou não
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Exibe uma mensagem explicando a permissão
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permissão");
                builder.setMessage("Este app necessita acessar a sua localização para enviar a mesma junto ao alarme de Pânico");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        AskPermissionUser();//Solicitar permissão do usuário
                    }
                });
                builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        // Declining the explanation closes the screen, so no alert can be sent
                        // from it without asking for permission.
                        finish();
                    }
                });
                modalMensagem = builder.create();
                modalMensagem.show();
            }
            else
                AskPermissionUser(); //Não há explicação já que a mesma não se faz necessária.
        }
        else
            InicializaGps(); //Permissão já foi concedida
    }

    //Solicitar a permissão para utilizar a localização
    private void AskPermissionUser(){
        // Only FINE is requested, and onRequestPermissionsResult reads just grantResults[0], which
        // is this permission.
        ActivityCompat.requestPermissions(EmergenciaActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Constants.GPS_PERMISSION);
    }

    //Chamado quando o GoogleApiClient é conectado
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //Verifica as configurações de localização do dispositivo
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Updates start only from this callback, after the device's location settings have been
        // checked against mLocationRequest.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        //Resultado sobre as configurações
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final LocationSettingsStates statusLS = locationSettingsResult.getLocationSettingsStates();
                // All four flags must be true to start updates; otherwise a toast is shown and
                // updates stay off until the client reconnects.
                if(statusLS.isGpsPresent() && statusLS.isGpsUsable() && statusLS.isLocationPresent() && statusLS.isLocationUsable())
                    StartLocationUpdates();  //As configurações estão ok, solicitar atualizações sobre a localização
                else if (statusLS.isGpsUsable() == false || statusLS.isLocationUsable() == false)
                    Toast.makeText(getApplicationContext(), "O GPS está desabilitado, por favor habilite o mesmo", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        System.out.println("On Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        System.out.println("On Connection Failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update overwrites the coordinates used by the next alert, so the alert always sends
        // the latest fix.
        mLastLocation = location;
        latitudeAtual = mLastLocation.getLatitude();
        longitudeAtual = mLastLocation.getLongitude();
    }

    //Pára as atualizações sobre a localização
    private void StopLocationUpdates(){
        if (mGoogleApiClient != null) {
            // The flag is cleared first so a later InicializaGps call registers the listener
            // again.
            locationUpdatesOn = false;
            // Updates were only requested on a connected client
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }
    //----------------------------------------------------------------------------------------------

    //CLASSE RESPONSÁVEL POR TRATAR AS MENSAGENS RECEBIDAS
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver(){
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The emergency answer only ends the wait; its toast is shown by MainActivity's
            // receiver, which is still registered under this screen.
            if("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action))
                VerificaArmadoDesarmado();
            else if("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_EMERGENCIA".equals(action))
                showProgress(false);
        }
    }
}
