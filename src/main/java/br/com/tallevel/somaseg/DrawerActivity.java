/*
 * Gives the app's screens a navigation drawer, a panel for a partition's armed or disarmed state,
 * and an update prompt. onCreate builds the drawer and wires the panel from the partition held in
 * noParticaoAtual, then sets the arm and disarm images by a shared lock. A tap on an image opens a
 * password dialog, maps the choice to a command code and starts a background HTTP service.
 * DrawerReceiver, active between onResume and onPause, reads the replies, updates the "DataFile"
 * preferences and broadcasts a refresh. The lock is the "armadoDesarmadoLiberado" preference, set
 * by a command and released by the server reply or a 20-second timer.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the layout through getLayoutResourceId(); the state used here
 * (noParticaoAtual, temAutomacao, token, progressDialog, the tem* flags) is inherited and is read
 * and reset by the methods below.
 */
public abstract class DrawerActivity extends BaseActivity {

    /**
     * Null when the camera video layout is in use, because onCreate skips all drawer setup for
     * that layout.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer labels from R.array.menu_itens; their order must match the position numbers that
     * selectItem tests.
     */
    private String[] mItensList;

    /**
     * These two panels are shown one at a time: VerificaArmadoDesarmado makes armadoLayout visible
     * when the stored state is 1 and desarmadoLayout otherwise.
     */
    protected View desarmadoLayout;
    protected View armadoLayout;
    /**
     * The arm and disarm images are always enabled or disabled together by
     * HabilitaDesabilitaArmarDesarmar.
     */
    protected View imgArmar;
    protected View imgDesarmar;
    protected AlertDialog modalParticoes;
    /**
     * Three parallel lists rebuilt by each ModalParticoes call; the same index gives a partition's
     * display name, its number and its stored armed state.
     */
    ArrayList<String> itensLista;
    ArrayList<String> itensListaValorParticao;
    ArrayList<String> itensListaValorArmado;
    /**
     * Reassigned on every ModalArmarDesarmar call; the dialog's button listeners dismiss it
     * through this field, so they reach the dialog being shown.
     */
    protected AlertDialog modalArmarDesarmar;
    public AlarmManager alarmMgrB;
    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrArmeDesarme;
    public PendingIntent alarmIntentArmeDesarme;
    /**
     * Non-null only while registered; onResume registers it when null and onPause unregisters it
     * and sets it back to null, so it is never registered twice.
     */
    public DrawerReceiver mDrawerReceiver;
    /**
     * Checked in onResume so a fresh version query does not open a second update dialog over one
     * already showing.
     */
    protected AlertDialog modalAtualizacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layouts other than the camera video one must contain drawer_layout, left_drawer and an
        // action bar, or the calls below fail with a NullPointerException.
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            mDrawerLayout = findViewById(R.id.drawer_layout);
            armadoLayout = findViewById(R.id.armado_layout);
            desarmadoLayout = findViewById(R.id.desarmado_layout);
            mDrawerList = findViewById(R.id.left_drawer);

            // Set the adapter for the list view
            mItensList = getResources().getStringArray(R.array.menu_itens);
            mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                    R.layout.drawer_list_item, mItensList));
            // Set the list's click listener
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

            // The toggle links the action bar home button to the drawer; onPostCreate,
            // onConfigurationChanged and onOptionsItemSelected forward to it under the same layout
            // check.
            mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    R.string.open_drawer_description, /* "open drawer" description */
                    R.string.close_drawer_description /* "close drawer" description */
            ) {

                /**
                 * Called when a drawer has settled in a completely closed state.
                 */
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                /**
                 * Called when a drawer has settled in a completely open state.
                 */
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Screens without both panels still get a drawer, but their partition controls and
            // permission check are skipped, because the methods called here dereference both
            // panels.
            if(armadoLayout != null && desarmadoLayout != null) {
                imgArmar = armadoLayout.findViewById(R.id.armar_action);
                imgDesarmar = desarmadoLayout.findViewById(R.id.desarmar_action);
                // Sets which panel buttons are visible and wired before the permission check greys
                // them out.
                ajustaParticaoAtual();
                VerificaPermissaoArmarDesarmar();
            }
            VerificaLoginSomaseg();
        }
    }

    /**
     * Three cases by the partition number: an ordinary number shows the picker button and wires
     * refresh and the arm and disarm images; "-1" hides the picker with GONE but keeps the rest
     * working; null or "" makes every control INVISIBLE. Needs armadoLayout, desarmadoLayout and
     * both images to be non-null.
     */
    protected void ajustaParticaoAtual(){
        if(noParticaoAtual != null){
            // The empty check here is repeated below. That is why the else branch only ever sees
            // "-1" or another non-numbered value.
            if(!noParticaoAtual.equals("-1") && !noParticaoAtual.equals("")) {

                armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.VISIBLE);
                armadoLayout.findViewById(R.id.armado_layout_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModalParticoes();
                    }
                });

                armadoLayout.findViewById(R.id.armado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConsultaArmadoDesarmado();
                    }
                });

                // The image inside armadoLayout passes 2, which ModalArmarDesarmar titles as
                // disarming; the one inside desarmadoLayout passes 1, titled as arming.
                imgArmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArmarDesarmar(2);
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.VISIBLE);
                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModalParticoes();
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArmarDesarmar(1);
                    }
                });

            }else if(!noParticaoAtual.equals("")){

                // GONE takes the picker button out of the layout, unlike the INVISIBLE used below
                // for a missing partition, which keeps its space.
                armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.GONE);

                armadoLayout.findViewById(R.id.armado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgArmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArmarDesarmar(2);
                    }
                });

                desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.GONE);

                desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConsultaArmadoDesarmado();
                    }
                });

                imgDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArmarDesarmar(1);
                    }
                });
            }
        }
        // Runs after the branches above and also catches null, which they skip, so with no
        // partition the user has no control at all.
        if(noParticaoAtual == null || noParticaoAtual.equals("")){

            armadoLayout.findViewById(R.id.armado_layout_button).setVisibility(View.INVISIBLE);
            armadoLayout.findViewById(R.id.armado_layout_refresh).setVisibility(View.INVISIBLE);
            desarmadoLayout.findViewById(R.id.desarmado_layout_button).setVisibility(View.INVISIBLE);
            desarmadoLayout.findViewById(R.id.desarmado_layout_refresh).setVisibility(View.INVISIBLE);

            //desabilita realiza Armar/Desarmar
            imgArmar.setVisibility(View.INVISIBLE);
            imgDesarmar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables the images only when the lock preference is released and temAutomacao equals 1; for
     * example, temAutomacao 0 leaves them at half opacity even when the lock is free.
     */
    protected void VerificaPermissaoArmarDesarmar(){
        // Looks up the images lazily when onCreate did not, which requires both panels to be found
        // already.
        if(imgArmar == null && imgDesarmar == null){
            imgArmar = armadoLayout.findViewById(R.id.armar_action);
            imgDesarmar = desarmadoLayout.findViewById(R.id.desarmar_action);
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

        boolean armadoDesarmadoLiberado = true;
        // A missing key counts as released, so the first command after clearing the preferences is
        // allowed.
        if(pref.contains("armadoDesarmadoLiberado")){
            armadoDesarmadoLiberado = pref.getBoolean("armadoDesarmadoLiberado", true);  //true = liberado, false = travado algum processo ainda nao terminou.
        }
        if(armadoDesarmadoLiberado && (temAutomacao == 1)){
            //habilita realiza armar/desarmar
            HabilitaDesabilitaArmarDesarmar(true);
        } else{
            //desabilita realiza Armar/Desarmar
            HabilitaDesabilitaArmarDesarmar(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inicia o broadcast receiver se ainda nao está ativo
        if(mDrawerReceiver == null){
            // One receiver instance serves both actions; onReceive tells them apart by the intent
            // action.
            mDrawerReceiver = new DrawerReceiver();
            IntentFilter filterConsultarVersaoApp = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, filterConsultarVersaoApp);
            IntentFilter filterAutomacaoArmadoDesarmado = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, filterAutomacaoArmadoDesarmado);
        }

        // Se usuario logado procura por updates
        if (token != null && !token.equals("") && (modalAtualizacao == null || !modalAtualizacao.isShowing())){
            // Runs on each resume with a non-empty token, so returning to the screen repeats the
            // version and partition-state query.
            ConsultaVersaoApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is registered only between onResume and onPause, so HTTP replies that
        // arrive while the activity is paused are not handled here.
        if(mDrawerReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mDrawerReceiver);
                // Cleared only after a successful unregister, so onResume registers a new receiver
                // on the next resume.
                mDrawerReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("N\u00e3o foi poss\u00edvel remover registro da mDrawerReceiver");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the update dialog here keeps its window from outliving the destroyed
        // activity.
        if(modalAtualizacao != null && modalAtualizacao.isShowing())
            modalAtualizacao.dismiss();
    }


    /**
     * Cancela o alarme VERIFY_BACKGROUND
     */
    protected void CancelAlarm() {

        alarmMgrB = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("VERIFY_BACKGROUND");
        // AlarmManager.cancel matches by Intent.filterEquals plus the request code, so the
        // component, the "VERIFY_BACKGROUND" action and request code 1 must stay equal to those
        // used when the alarm was scheduled; extras are not compared.
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgrB.cancel(alarmIntent);
    }

    public void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The target is the package named in this literal, not getPackageName(), so the settings
        // screen opened depends on this string.
        Uri uri = Uri.fromParts("package", "br.com.tallevel.brazilsecurity.portal", null);
        intent.setData(uri);
        // NEW_TASK opens the system settings in their own task instead of on this activity's back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Verifica se o sistema esta no estado Armado
    protected void VerificaArmadoDesarmado(){

        // Lets subclasses call this before onCreate has found the panels, for example after a
        // refresh broadcast on a layout where they were missing.
        if(armadoLayout == null && desarmadoLayout == null){
            armadoLayout = findViewById(R.id.armado_layout);
            desarmadoLayout = findViewById(R.id.desarmado_layout);
        }

        // The permission check comes first so the images show the current lock state even if the
        // code below throws.
        VerificaPermissaoArmarDesarmar();

        try {
            // Closes a progress dialog left by ConsultaArmadoDesarmado, so this method is what
            // ends that dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            SharedPreferences pref = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            // With no stored state the panel visibility is left as it was; any stored value other
            // than 1 counts as disarmed.
            if (pref.contains("ArmadoDesarmado")) {
                int armadoDesarmado = pref.getInt("ArmadoDesarmado", 0);
                if (armadoDesarmado == 1) {
                    armadoLayout.setVisibility(View.VISIBLE);
                    desarmadoLayout.setVisibility(View.GONE);
                } else {
                    armadoLayout.setVisibility(View.GONE);
                    desarmadoLayout.setVisibility(View.VISIBLE);
                }
            }

            // The label uses the stored preference, not the field, which is why ModalParticoes can
            // commit the preferences and set the fields afterwards; a stored "3" with name "Casa"
            // gives "Casa\nArmado".
            if (!pref.getString("noParticaoAtual", "").equals("-1") && !pref.getString("noParticaoAtual", "").equals("")) {
                ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText(pref.getString("nomeParticaoAtual", "") + "\nArmado");
                ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText(pref.getString("nomeParticaoAtual", "") + "\nDesarmado");
            } else if (pref.getString("noParticaoAtual", "").equals("-1")) {
                ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText("Armado");
                ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText("Desarmado");
            }else{
                ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText("Parti\u00e7\u00e3o n\u00e3o cadastrada");
                ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText("Parti\u00e7\u00e3o n\u00e3o cadastrada");
            }
        }catch(Exception e){
            System.out.println("Houve um erro ao recuperar as informa\u00e7\u00f5es (Exception)");
            System.out.println(e.getMessage());
        }
    }


    /** Fecha o drawer e abre a tela do item escolhido */
    protected void selectItem(int position) {
        // The drawer closes for every position, including those that open no screen.
        mDrawerLayout.closeDrawer(mDrawerList);

        // Only positions 0 and 1 start a screen; a drawer array with more entries would leave the
        // extra rows doing nothing but closing the drawer.
        if(position == 0) // TROCAR DE CONTA
            startActivity(new Intent(getApplicationContext(), TrocarContaActivity.class));
        else if(position == 1) // VALIDAR SENHA
            startActivity(new Intent(getApplicationContext(), ValidarSenhaActivity.class));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            // mDrawerToggle is null on the camera video layout, so each toggle call in these
            // overrides repeats the layout check.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            // When the toggle consumes the home button tap, the event does not reach the
            // superclass.
            if (mDrawerToggle.onOptionsItemSelected(item))
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /** The click listener for ListView in the navigation drawer */
    protected class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Forwards the row position unchanged, so the position in the menu array is what
            // selectItem receives.
            selectItem(position);
        }
    }

    // Limpa as informações do mobile
    public void limpaInformacoesMobile(boolean isPin){
        // Clears the per-account preferences and resets the matching fields so the next account
        // starts with every feature flag at 0.
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only with isPin true are the login keys dropped and "Logado" set to 0; with false the
        // token and company id survive.
        if(isPin) {
            editor.putInt("Logado", 0);
            editor.remove("idEmpresa");
            editor.remove("token");
            editor.remove("code");
        }
        // The partition keys ("nomeParticaoAtual", "noParticaoAtual", "ParticoesContaAtual",
        // "ArmadoDesarmado") are not in this list, so only their fields are reset below.
        editor.remove("Contas");
        editor.remove("indexContaAtiva");
        editor.remove("nomeConta");
        editor.remove("idConta");
        editor.remove("temMakaw");
        editor.remove("temPanico");
        editor.remove("temCamera");
        editor.remove("temOs");
        editor.remove("temHistorico");
        editor.remove("temBoleto");
        editor.remove("temSac");
        editor.remove("temPlano");
        editor.remove("temAutomacao");
        editor.remove("temPgm");
        editor.remove("temComercial");
        editor.remove("temEmergencia");
        editor.remove("temPaneVeicular");
        editor.remove("temEntradaSegura");
        editor.remove("temEntradaAssistida");
        editor.remove("temContrato");
        editor.remove("pushAtiva");
        editor.remove("idMessagePanico");
        editor.remove("temProvidencia");
        editor.remove("temUsuario");
        editor.remove("temZona");
        editor.remove("temFoto");
        editor.remove("moduloAutomacao");

        // commit writes synchronously, so the keys are gone before the fields are reset and before
        // any caller reads them.
        editor.commit();

        // The fields are reset after the preferences so the in-memory state matches what a reload
        // from storage would give.
        idConta = "";
        nomeConta = "";
        temMakaw = 0;
        nomeParticaoAtual = "";
        noParticaoAtual = "";
        temPanico = 0;
        temCamera = 0;
        temOs = 0;
        temHistorico = 0;
        temBoleto = 0;
        temSac = 0;
        temPlano = 0;
        temAutomacao = 0;
        temPgm = 0;
        temComercial = 0;
        temEmergencia = 0;
        temPaneVeicular = 0;
        temEntradaSegura = 0;
        temEntradaAssistida = 0;
        temContrato = 0;
        pushAtiva = 0;
        temProvidencia = 0;
        temUsuario = 0;
        temZona = 0;
        temFoto = 0;
        moduloAutomacao = "";
    }

    // Desfaz o login do app
    public void Logout() {
        // Passes false, so the token and login flag stay and only account data is cleared before
        // the background alarm is cancelled.
        limpaInformacoesMobile(false);
        CancelAlarm();
    }

    // Cria modal de particoes para selecao
    protected void ModalParticoes(){

        // The dialog view and its lists are built fresh on every call, so a partition list changed
        // in the preferences shows up the next time the dialog opens.
        View modalParticao = getLayoutInflater().inflate(R.layout.modal_particao, null);
        ListView particoesModal = modalParticao.findViewById(R.id.list_particoes_modal);
        itensLista = new ArrayList<String>();
        itensListaValorParticao = new ArrayList<String>();
        itensListaValorArmado = new ArrayList<String>();
        // The adapter is bound to itensLista itself, so the rows come from that list and
        // notifyDataSetChanged must run after it is filled.
        final ArrayAdapter<String> adapterParticoesModal = new ArrayAdapter<String>(this, R.layout.modal_list_item, itensLista);
        particoesModal.setAdapter(adapterParticoesModal);

        // LISTENER PARTICOES
        particoesModal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards an empty list; with entries, the position indexes all three parallel
                // lists, which were filled together.
                if(itensListaValorParticao.size() > 0) {
                    // A "-1" row only closes the dialog; it saves nothing and sends no request.
                    if (itensListaValorParticao.get(position).equals("-1")) {
                        modalParticoes.dismiss();
                        return;
                    }
                    ((TextView)armadoLayout.findViewById(R.id.armado_layout_text)).setText(itensLista.get(position) + "\nArmado");
                    ((TextView)desarmadoLayout.findViewById(R.id.desarmado_layout_text)).setText(itensLista.get(position) + "\nDesarmado");

                    // Integer.parseInt below throws on a non-numeric armed state; the catch then
                    // shows the error toast, but the putString calls are never committed.
                    try {
                        Context context = getApplicationContext();
                        SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("nomeParticaoAtual", itensLista.get(position));
                        editor.putString("noParticaoAtual", itensListaValorParticao.get(position));
                        // The armed state is committed with the partition, so
                        // VerificaArmadoDesarmado can show the right panel at once before the
                        // server answers.
                        editor.putInt("ArmadoDesarmado", Integer.parseInt(itensListaValorArmado.get(position)));
                        editor.commit();

                        VerificaArmadoDesarmado();

                        // The fields are set after the refresh; VerificaArmadoDesarmado reads only
                        // the preferences, and the request below needs the new number.
                        noParticaoAtual = itensListaValorParticao.get(position);
                        nomeParticaoAtual = itensLista.get(position);

                        if(isOnline()) {
                            // Asks the server for the chosen partition's state; the reply action
                            // is not one DrawerReceiver handles.
                            Intent service = new Intent(getApplicationContext(), HttpService.class);

                            service.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
                            service.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
                            service.putExtra("Host", "10.0.0.151");
                            service.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            service.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            service.putExtra("idEmpresa", idEmpresa);
                            service.putExtra("idConta", idConta);
                            service.putExtra("noParticao", noParticaoAtual);
                            startService(service);
                        }else{
                            ShowToastMessage("Sem internet dispon\u00edvel no momento");
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Houve um erro ao recuperar as informa\u00e7\u00f5es");
                    }
                    // Reached after success or a caught error, so the dialog closes in both cases;
                    // only the "-1" row leaves earlier.
                    modalParticoes.dismiss();
                }
            }
        });

        // CARREGA AS PARTICOES SALVAS
        try{
            Context context = getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // Without the key the list stays empty and the dialog opens with no rows; taps then do
            // nothing because of the size check.
            if(pref.contains("ParticoesContaAtual")){
                String particoesInfo = pref.getString("ParticoesContaAtual", "");
                // Expects a JSON array of objects holding "nome", "noParticao" and
                // "armadoDesarmado"; for example,
                // [{"nome":"Casa","noParticao":"2","armadoDesarmado":"0"}] gives one row "Casa"
                // with values "2" and "0".
                JSONArray dataPack = new JSONArray(particoesInfo);

                int lenghtJson = dataPack.length();
                String[] nomeParticoes = new String[lenghtJson];
                String[] noParticoes = new String[lenghtJson];
                String[] armadoDesarmado = new String[lenghtJson];

                for (int i = 0; i < lenghtJson; i++) {
                    JSONObject jsonObject = dataPack.getJSONObject(i);
                    // getString throws when a key is missing, which aborts the whole load; no
                    // entry is added because the lists are filled only after the loop.
                    nomeParticoes[i] = jsonObject.getString("nome");
                    noParticoes[i] = jsonObject.getString("noParticao");
                    armadoDesarmado[i] = String.valueOf(jsonObject.getString("armadoDesarmado"));
                }
                // The three lists are filled in the same order from arrays of equal length, so
                // their indexes stay aligned.
                Collections.addAll(itensLista, nomeParticoes);
                Collections.addAll(itensListaValorParticao, noParticoes);
                Collections.addAll(itensListaValorArmado, armadoDesarmado);
                adapterParticoesModal.notifyDataSetChanged();
            }
        }catch(Exception e){
            // A malformed stored list shows this toast, but the empty dialog is still created and
            // shown below.
            ShowToastMessage("Houve um erro ao recuperar as informa\u00e7\u00f5es");
            System.out.println(e.getMessage());
        }

        // SETUP DO MODAL
        AlertDialog.Builder particaoDialog = new AlertDialog.Builder(this);
        particaoDialog.setTitle("Parti\u00e7\u00f5es");
        particaoDialog.setView(modalParticao);
        // Assigned before show, so the row listener's dismiss calls reach this dialog.
        modalParticoes = particaoDialog.create();

        // EXIBE
        modalParticoes.show();

    }

    // Consulta o estado armado/desarmado da particao atual
    protected void ConsultaArmadoDesarmado(){

        // Any failure while starting the request ends in a toast; the progress dialog may already
        // be showing when the exception occurs.
        try {
            if(isOnline()) {
                // Replaces the shared progressDialog; VerificaArmadoDesarmado is what dismisses
                // it, and outside touch can also cancel it here.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Obtendo informa\u00e7\u00f5es");
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();

                // Uses the current partition field; when it is "" or "-1" that value is sent as
                // given, since no check is made here.
                Intent service = new Intent(getApplicationContext(), HttpService.class);

                service.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
                service.putExtra("Url", "https://mobile.portal.example/mobile/armadoDesarmado");
                service.putExtra("Host", "10.0.0.151");
                service.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                service.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                service.putExtra("idEmpresa", idEmpresa);
                service.putExtra("idConta", idConta);
                service.putExtra("noParticao", noParticaoAtual);
                startService(service);
            }else{
                ShowToastMessage("Sem internet dispon\u00edvel no momento");
            }
        }catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informa\u00e7\u00f5es");
        }
    }

    // verifica qual acao clicada
    protected void ArmarDesarmar(int acao) {
        // Values other than 1 or 2 are ignored and open no dialog.
        if(acao == 1)
            ModalArmarDesarmar(1);
        else if(acao == 2)
            ModalArmarDesarmar(2);
    }

    // Habilita/Desabilita o realizar Armar/Desarmar
    protected void HabilitaDesabilitaArmarDesarmar(boolean habilitar){
        // setEnabled and setClickable together stop taps, and the alpha change gives a visual cue;
        // for example, locked images are drawn at 0.5 opacity.
        if(habilitar) {
            imgArmar.setClickable(true);
            imgArmar.setEnabled(true);
            imgArmar.setAlpha(1.0f);
            imgDesarmar.setClickable(true);
            imgDesarmar.setEnabled(true);
            imgDesarmar.setAlpha(1.0f);
        }else{
            // Both images change together, so a lock taken for one action also blocks the opposite
            // action.
            imgArmar.setAlpha(0.5f);
            imgArmar.setClickable(false);
            imgArmar.setEnabled(false);
            imgDesarmar.setAlpha(0.5f);
            imgDesarmar.setClickable(false);
            imgDesarmar.setEnabled(false);
        }
    }

    protected void ModalArmarDesarmar(final int acao) {

        // A new password view is inflated each time, so the field and checkbox start empty and
        // unchecked.
        View modalView = getLayoutInflater().inflate(R.layout.modal_senha, null);

        // The "all partitions" checkbox is shown only for this moduloAutomacao value; otherwise it
        // keeps the layout's own visibility, but its checked state is still read when the form is
        // sent.
        if(moduloAutomacao.equals("intelbras")) {
            CheckBox chkModalSenha = modalView.findViewById(R.id.checkbox_modal_senha);
            chkModalSenha.setVisibility(View.VISIBLE);
            if(acao == 1)
                chkModalSenha.setText("Armar todas as parti\u00e7\u00f5es?");
            else
                chkModalSenha.setText("Desarmar todas as parti\u00e7\u00f5es?");
        }

        // Atribui evento ao botao Enviar
        modalView.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            // The views are looked up from the button's root view, which is the dialog window
            // holding the password field and checkbox.
            @Override
            public void onClick(View v) {

                // focusView and cancel carry the validation result out of the checks so one branch
                // below either focuses the field or sends.
                View focusView = null;
                boolean cancel = false;

                // Recupera campo senha
                EditText editText = v.getRootView().findViewById(R.id.senha_modal);

                // Recupera checkbox
                CheckBox chkModalSenha = v.getRootView().findViewById(R.id.checkbox_modal_senha);

                // Valida a senha
                if (TextUtils.isEmpty(editText.getText().toString())){
                    // An empty field gets the "required" error; the length check runs only for
                    // non-empty input.
                    editText.setError("Este campo \u00e9 obrigat\u00f3rio");
                    focusView = editText;
                    cancel = true;
                } else if(editText.getText().toString().length() < 4){
                    // Only a minimum is checked: "123" is rejected, while "1234" and "12345" both
                    // pass.
                    editText.setError("A senha deve conter 4 d\u00edgitos");
                    focusView = editText;
                    cancel = true;
                }

                if (cancel) {
                    // Houve um erro por causa dos valores dos campos. Foca o formulário
                    focusView.requestFocus();
                } else {
                    // The dialog closes before the command goes out, so the next feedback comes
                    // from the progress dialog or a toast.
                    modalArmarDesarmar.dismiss();
                    String senha = editText.getText().toString();
                    boolean checkArmaTodas = chkModalSenha.isChecked();
                    // The choice is passed as values, so AcaoModal does not depend on the
                    // dismissed dialog's views.
                    AcaoModal(acao, senha, checkArmaTodas);
                }
            }
        });

        // Atribui evento ao botao Cancelar
        modalView.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            // Cancelling sends nothing and leaves the lock and images as they are.
            @Override
            public void onClick(View v) {
                modalArmarDesarmar.dismiss();
            }
        });

        // SETUP DO MODAL
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
        // Action 1 is titled as arming and any other value as disarming, which matches the
        // commands AcaoModal picks.
        singleChoiceDialog.setTitle("Confirmar a\u00e7\u00e3o de "+(acao == 1 ? "armar" : "desarmar"));
        singleChoiceDialog.setView(modalView);
        modalArmarDesarmar = singleChoiceDialog.create();

        // EXIBE
        modalArmarDesarmar.show();
    }

    /**
     * Maps action and checkbox to a command code: acao 1 with the checkbox checked sends "6", acao
     * 2 unchecked sends "2"; any other acao sends nothing.
     */
    private void AcaoModal(int acao, String senha, boolean checkArmaTodas) {
        // Com "todas as particoes" marcado usa os comandos 6/7, senao 1/2
        if(checkArmaTodas) {
            if (acao == 1)
                CriaServiceHttpArmarDesarmar("COMANDO", "6", senha);
            else if (acao == 2)
                CriaServiceHttpArmarDesarmar("COMANDO", "7", senha);
        }else{
            if(acao == 1)
                CriaServiceHttpArmarDesarmar("COMANDO", "1", senha);
            else if(acao == 2)
                CriaServiceHttpArmarDesarmar("COMANDO", "2", senha);
        }
    }

    /**
     * acao is the service verb ("COMANDO") and comando is the code from AcaoModal. The current
     * partition number goes in "parametro". With no partition, nothing is sent and no progress
     * dialog is shown.
     */
    private void CriaServiceHttpArmarDesarmar(String acao, String comando, String senha){
        // The online check runs first, so with no connection the no-internet toast shows even when
        // the partition is also missing.
        if(isOnline()) {
            if(!noParticaoAtual.equals("")){
            // This progress dialog cannot be cancelled by the user; it stays until DrawerReceiver
            // handles the automation reply and dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
                // Cria Intent para executar servico
                Intent service = new Intent(getApplicationContext(), HttpServiceAsync.class);
                // The reply comes back as RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO, which
                // DrawerReceiver handles while registered.
                service.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
                service.putExtra("Url", "https://mobile.portal.example/mobile/automacao");
                service.putExtra("Host", "10.0.0.151");
                service.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                service.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                service.putExtra("idEmpresa", idEmpresa);
                service.putExtra("idConta", idConta);
                service.putExtra("acao", acao);
                service.putExtra("comando", comando);
                // The partition number is sent as "parametro" for both single and all-partition
                // codes.
                service.putExtra("parametro", noParticaoAtual);
                service.putExtra("token", token);
                service.putExtra("senha", senha);
                service.putExtra("zonasBypass", "");
                getApplicationContext().startService(service);

                // Trava armar/desarmar e agenda a liberacao em 20 segundos
                final Handler handler = new Handler();
                // The lock is taken only after the service has started, so a failed start does not
                // leave the images disabled.
                try {
                    // The Handler is created on the thread that calls this method, so the release
                    // runs there too. It is posted before the preference is set to false. Because
                    // the delay is 20 s, the write below always happens before the release.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liberaArmeDesarme();
                        }
                    }, 20000);
                    Context context = getApplicationContext();
                    SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The lock is kept in the preferences rather than a field, so other screens'
                    // VerificaPermissaoArmarDesarmar calls see it too.
                    editor.putBoolean("armadoDesarmadoLiberado", false);
                    editor.commit();
                    //desabilita realiza Armar/Desarmar
                    HabilitaDesabilitaArmarDesarmar(false);
                }catch (Exception e){

                }
            }else{
                ShowToastMessage("N\u00e3o foi poss\u00edvel recuperar a parti\u00e7\u00e3o atual");
            }
        }else{
            ShowToastMessage("Sem internet dispon\u00edvel no momento");
        }
    }

    /**
     * Releases the lock after the 20-second delay; the images are not re-enabled here, only where
     * VerificaPermissaoArmarDesarmar runs again, such as a receiver of the broadcast below.
     */
    protected void liberaArmeDesarme(){
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Setting true even when the server already released the lock leaves the same state, so
        // the timer and the server reply can both run in either order.
        editor.putBoolean("armadoDesarmadoLiberado", true);
        editor.commit();
        // This broadcast uses the same action as the server release, so listeners refresh the
        // same way whether the lock was released by the timer or by the server.
        Intent i = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);  //envia por broadcast local
    }

    /**
     * Queries the latest app version; the reply also carries the partition state, which
     * DrawerReceiver uses to refresh the armed state and the lock.
     */
    protected void ConsultaVersaoApp(){

        try {
            if(isOnline()) {
                // Runs through HttpServiceAsync, whose reply action is one of the two that
                // DrawerReceiver is registered for.
                Intent service = new Intent(getApplicationContext(), HttpServiceAsync.class);

                service.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP");
                service.putExtra("Url", "https://mobile.portal.example/mobile/consultaVersaoApp");
                // The package name and platform let the server pick the version record to answer
                // with.
                service.putExtra("packageName", getPackageName());
                service.putExtra("sistemaOperacional", "ANDROID");
                service.putExtra("Host", "10.0.0.151");
                service.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                service.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                service.putExtra("idEmpresa", idEmpresa);
                service.putExtra("idConta", idConta);
                service.putExtra("noParticao", noParticaoAtual);
                startService(service);
            }else{
                ShowToastMessage("Sem internet dispon\u00edvel no momento");
            }
        }catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informa\u00e7\u00f5es da vers\u00e3o");
        }
    }

    /**
     * An inner class, so it reads and writes the activity's fields and dialogs directly and must
     * be unregistered when the activity pauses.
     */
    public class DrawerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onResume reach this receiver; any other action
            // falls through with no effect.
            String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String jsonRetorno = intent.getStringExtra("HttpResult");
                // An empty reply skips parsing and shows the version error toast.
                if(!jsonRetorno.equals("")){
                    JSONObject dataPack = null;
                    try {
                        // One JSON reply holds a nested "statusParticao" object and top-level
                        // "message" and "ultimaVersao" keys.
                        dataPack = new JSONObject(jsonRetorno);

                        // The partition block has its own catch, so a missing or bad
                        // "statusParticao" does not stop the version check below.
                        try {
                            JSONObject statusParticao = dataPack.getJSONObject("statusParticao");
                            if (statusParticao.length() > 0) {
                                // Nothing is stored unless the nested message is "OK"; an empty
                                // object is skipped by the length check above.
                                if (statusParticao.getString("message").equals("OK")) {
                                    // getInt and getString throw on missing keys, which the inner
                                    // catch reports without touching the stored state.
                                    int ArmadoDesarmado = statusParticao.getInt("armadoDesarmado");
                                    String liberaArmeDesarme =  statusParticao.getString("liberaArmeDesarme");
                                    try {
                                        Context contextPref = getApplicationContext();
                                        SharedPreferences pref = contextPref.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putInt("ArmadoDesarmado", ArmadoDesarmado);

                                        // "1" releases the lock and any other value sets it, so
                                        // a command's lock stays until the server or the timer
                                        // releases it.
                                        editor.putBoolean("armadoDesarmadoLiberado", liberaArmeDesarme.equals("1"));

                                        editor.commit();
                                        Intent i = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);  //envia por broadcast local
                                    }catch (Exception e){
                                        System.out.println("Houve um erro ao salvar as informa\u00e7\u00f5es da particao");
                                        System.out.println(e.getMessage());
                                    }
                                }
                            }
                        }catch (Exception e){
                            System.out.println("Houve um erro ao salvar as informa\u00e7\u00f5es da particao");
                            System.out.println(e.getMessage());
                        }

                        // A top-level message other than "OK" shows the version error toast even
                        // when the partition state was stored above.
                        if (dataPack.getString("message").equals("OK")) {
                            // getPackageInfo on this app's own package supplies the installed
                            // versionName for the comparison.
                            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String ultimaVersao = dataPack.getString("ultimaVersao");

                            // Either version string empty skips the prompt without error.
                            if(!ultimaVersao.isEmpty() && packInfo.versionName != null
                                    && !packInfo.versionName.isEmpty()){
                                // Both names are parsed as single floats: "2.1" against an
                                // installed "2.05" shows the prompt, while a name such as "1.2.3"
                                // throws NumberFormatException, which the outer catch turns into
                                // the error toast.
                                if (Float.valueOf(ultimaVersao) > Float.valueOf(packInfo.versionName)) {

                                    // Built with the activity as context, because a dialog needs
                                    // an activity window.
                                    AlertDialog.Builder ad = new AlertDialog.Builder(DrawerActivity.this);
                                    ad.setTitle("Uma nova vers\u00e3o do app est\u00e1 dispon\u00edvel!");
                                    ad.setMessage("Para continuar, \u00e9 necess\u00e1rio atualizar o aplicativo.");

                                    // The only button opens the store page; AlertDialog buttons
                                    // dismiss the dialog on click, after which the next onResume
                                    // may show it again.
                                    ad.setPositiveButton("Abrir Play Store", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Tenta abrir a pagina do app no app da loja
                                            try {
                                                // The market: link needs an installed store app to
                                                // resolve; without one startActivity throws and the
                                                // web page is tried next.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                            } catch (Exception e) { // Caso nao tenha o play store vai abrir um link do navegador
                                                try {
                                                    System.out.println("N\u00e3o foi poss\u00edvel abrir a Play Store");
                                                    System.out.println(e.getMessage());
                                                    // The fallback web link opens in any browser that
                                                    // handles the URL; if that also fails, a toast
                                                    // reports it.
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                                }catch (Exception ex){
                                                    ShowToastMessage("N\u00e3o foi poss\u00edvel abrir a Play Store");
                                                    System.out.println("N\u00e3o foi poss\u00edvel abrir a Play Store");
                                                    System.out.println(e.getMessage());
                                                }
                                            }
                                        }
                                    });
                                    // Not cancelable, so back and outside taps do not close it;
                                    // only the button does.
                                    ad.setCancelable(false);

                                    // SETUP DO MODAL
                                    modalAtualizacao = ad.create();

                                    // EXIBE
                                    modalAtualizacao.show();
                                }
                            }
                        } else {
                            ShowToastMessage("Erro ao obter informa\u00e7\u00f5es da vers\u00e3o");
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao obter informa\u00e7\u00f5es da vers\u00e3o");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao obter informa\u00e7\u00f5es da vers\u00e3o");
                }
            }else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                // The progress dialog from CriaServiceHttpArmarDesarmar is closed before the reply
                // is parsed, so it ends even on an empty or bad reply.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
                // The result arrives in the same "HttpResult" extra as the version reply.
                String jsonRetorno = intent.getStringExtra("HttpResult");
                if(jsonRetorno != ""){
                    JSONObject dataPack = null;
                    try {
                        // A reply that is not JSON or lacks "message" ends in the catch with the
                        // account error toast.
                        dataPack = new JSONObject(jsonRetorno);
                        String result = dataPack.getString("message");
                        // On "OK" the images stay disabled; any other result re-enables them at
                        // once, while the preference lock stays false until the timer or the
                        // server releases it.
                        if(result.equals("OK")){
                            if(dataPack.has("descricao"))
                                ShowToastMessage(dataPack.getString("descricao"));
                            else
                                ShowToastMessage("Comando enviado com sucesso");
                        } else {
                            //habilita realiza Armar/Desarmar
                            HabilitaDesabilitaArmarDesarmar(true);

                            // Mostra mensagem conforme o retorno
                            if(result.equals("WRONG_PASSWORD"))
                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                            else if(result.equals("COACAO_PASSWORD"))
                                ShowToastMessage("Comando enviado com sucesso");
                            else if(result.equals("ERROR")){
                                // An "ERROR" reply shows the server's "descricao" when present;
                                // unknown results get the generic error toast.
                                if(dataPack.has("descricao"))
                                    ShowToastMessage(dataPack.getString("descricao"));
                                else
                                    ShowToastMessage("Erro ao enviar comando");
                            } else
                                ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        // The stack trace and message go to standard output; the user sees only
                        // the generic toast.
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informa\u00e7\u00f5es da conta");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao recuperar informa\u00e7\u00f5es da conta");
                }
            }
        }
    }
}
