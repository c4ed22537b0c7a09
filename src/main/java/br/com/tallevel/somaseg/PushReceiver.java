/*
 * Saves the data of each incoming push broadcast, then shows it to the user. Every extra is first
 * copied into the private "DataFile" preferences. After that, open screens are told through a
 * local broadcast, or a system notification is posted. The tipoNotificacao extra drives every
 * branch: ALARME, INSPETOR and MENSAGEM raise flags, while CLEAR lowers the alarm flag and then
 * wipes the stored alarm details. When the app is not in the foreground, each type except CLEAR
 * produces one notification. Its title, channel, insistence and tap target depend on the type, the
 * response and the message text.
 */
package br.com.tallevel.somaseg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps no fields of its own; each call works only from its Intent and from what is stored in the
 * preferences.
 */
public class PushReceiver extends BroadcastReceiver
{
    //Canais de notificação (usados a partir da API 26)
    public static final String ANDROID_CHANNEL_ID_ALARME = "br.com.tallevel.somaseg.FIRSTPLANE_ALARME";
    /**
     * The system keeps sound, vibration and importance per channel id, so these ids tie alarm and
     * message notifications to their own settings on API 26 and above.
     */
    public static final String ANDROID_CHANNEL_ID_MENSAGEM = "br.com.tallevel.somaseg.FIRSTPLANE_MENSAGEM";
    /**
     * These names are the labels the user sees for each channel in the app's notification
     * settings.
     */
    public static final String ANDROID_CHANNEL_NAME_ALARME = "Receber notificações de alarmes";
    public static final String ANDROID_CHANNEL_NAME_MENSAGEM = "Receber notificações de mensagens";


    /**
     * Looks up a drawable named ic_notification by name at run time. getIdentifier returns 0 when
     * no such resource exists, and the launcher icon is used instead, so setSmallIcon always gets
     * a real id.
     */
    private int getNotificationIcon(Context context) {
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if(resId == 0){
            resId = R.mipmap.ic_launcher;
        }
        return resId;
    }

    /**
     * Runs on the main thread for each push. If saving throws, the error is only printed, and the
     * display step still goes ahead using the intent's own extras.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        //PROCESSA OS DADOS SALVOS

        //*******************Recupera as informações que vieram no Intent**********************
        try {
            // "DataFile" is the same store the activities read the push data back from.
            SharedPreferences settings = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // All puts below share this one editor and are written together by the single commit
            // at the end of the block; if anything throws first, none of them is saved.
            SharedPreferences.Editor mEditor = settings.edit();

            // Salva o tipodeNotificacao
            mEditor.putString("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));

            // Salva o alarme
            if("ALARME".equals(intent.getStringExtra("tipoNotificacao")))
            {
                // Marks a pending alarm and resets acceptance, so an alarm that arrives after an
                // accepted one must be accepted again.
                mEditor.putInt("alarme", 1);
                mEditor.putInt("alarmeAceito", 0);
                mEditor.putString("tipoAlarme", intent.getStringExtra("tipoAlarme"));
            }
            else if("CLEAR".equals(intent.getStringExtra("tipoNotificacao")))
            {
                // CLEAR only lowers the flag here; the stored alarm details are removed later by
                // ApagarInfoAlarme, after this commit.
                mEditor.putInt("alarme", 0);
            }
            else if("INSPETOR".equals(intent.getStringExtra("tipoNotificacao")))
            {
                // Raises the inspection flag and keeps the inspector's response;
                // ApagarInfoInspecao is the method that lowers this flag again.
                mEditor.putInt("inspetor", 1);
                mEditor.putString("tipoResposta", intent.getStringExtra("tipoResposta"));
            }
            else if("MENSAGEM".equals(intent.getStringExtra("tipoNotificacao"))) {
                // Any other type sets no flag; only its tipoNotificacao string and the detail
                // fields below are stored.
                mEditor.putInt("mensagem", 1);
            }

            // Salva o perfil da Conta
            if (intent.getStringExtra("idConta") != null && !intent.getStringExtra("idConta").equals("null") && !intent.getStringExtra("idConta").isEmpty()) {
                mEditor.putString("push_idConta", intent.getStringExtra("idConta"));
            }
            // Salva o perfil da Empresa
            if (intent.getStringExtra("idEmpresa") != null && !intent.getStringExtra("idEmpresa").equals("null") && !intent.getStringExtra("idEmpresa").isEmpty()) {
                mEditor.putString("push_idEmpresa", intent.getStringExtra("idEmpresa"));
            }
            //Salva a mensagem
            if (intent.getStringExtra("mensagem") != null && !intent.getStringExtra("mensagem").equals("null") && !intent.getStringExtra("mensagem").isEmpty()) {
                mEditor.putString("push_mensagem", intent.getStringExtra("mensagem"));
            }
            //Salva o nome da conta
            if (intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty()) {
                mEditor.putString("push_nomeconta", intent.getStringExtra("nomeConta"));
            }
            //Salva o protocolo da mensagem
            if (intent.getStringExtra("protocoloCodigoEvento") != null && !intent.getStringExtra("protocoloCodigoEvento").equals("null") && !intent.getStringExtra("protocoloCodigoEvento").isEmpty()) {
                mEditor.putString("push_protocoloCodigoEvento", intent.getStringExtra("protocoloCodigoEvento"));
            }
            //Salva o identificado da mensagem no banco
            if (intent.getStringExtra("idsMsgMobileApp") != null && !intent.getStringExtra("idsMsgMobileApp").equals("null") && !intent.getStringExtra("idsMsgMobileApp").isEmpty()) {
                // The stored key differs from the extra name: idsMsgMobileApp is saved as
                // push_idMsg.
                mEditor.putString("push_idMsg", intent.getStringExtra("idsMsgMobileApp"));
            }
            //Salva o id do painel
            if (intent.getStringExtra("idPainel") != null && !intent.getStringExtra("idPainel").equals("null") && !intent.getStringExtra("idPainel").isEmpty()) {
                mEditor.putString("push_idPainel", intent.getStringExtra("idPainel"));
            }
            //salva o numero da partição
            if (intent.getStringExtra("noParticao") != null && !intent.getStringExtra("noParticao").equals("null") && !intent.getStringExtra("noParticao").isEmpty()) {
                mEditor.putString("push_noParticao", intent.getStringExtra("noParticao"));
            }
            //salva o nome da partição
            if (intent.getStringExtra("nomeParticao") != null && !intent.getStringExtra("nomeParticao").equals("null") && !intent.getStringExtra("nomeParticao").isEmpty()) {
                mEditor.putString("push_nomeParticao", intent.getStringExtra("nomeParticao"));
            }
            //salva o numero da zona
            if (intent.getStringExtra("noZona") != null && !intent.getStringExtra("noZona").equals("null") && !intent.getStringExtra("noZona").isEmpty()) {
                mEditor.putString("push_noZona", intent.getStringExtra("noZona"));
            }
            //salva o nome da zona
            if (intent.getStringExtra("nomeZona") != null && !intent.getStringExtra("nomeZona").equals("null") && !intent.getStringExtra("nomeZona").isEmpty()) {
                mEditor.putString("push_nomeZona", intent.getStringExtra("nomeZona"));
            }
            //Se teve fotos na mensagem de inspecao
            if (intent.getStringExtra("temFotoInspecao") != null && !intent.getStringExtra("temFotoInspecao").equals("null") && !intent.getStringExtra("temFotoInspecao").isEmpty()) {
                mEditor.putString("push_temFotoInspecao", intent.getStringExtra("temFotoInspecao"));
            }
            //token da mensagem
            if (intent.getStringExtra("token") != null && !intent.getStringExtra("token").equals("null") && !intent.getStringExtra("token").isEmpty()) {
                mEditor.putString("push_token", intent.getStringExtra("token"));
            }
            //Se permite armar
            if (intent.getStringExtra("permiteArmar") != null && !intent.getStringExtra("permiteArmar").equals("null") && !intent.getStringExtra("permiteArmar").isEmpty()) {
                mEditor.putString("push_permiteArmar", intent.getStringExtra("permiteArmar"));
            }
            //Dados da partição
            if (intent.getStringExtra("dadosParticao") != null && !intent.getStringExtra("dadosParticao").equals("null") && !intent.getStringExtra("dadosParticao").isEmpty()) {
                mEditor.putString("push_dadosParticao", intent.getStringExtra("dadosParticao"));
            }
            //latitude
            if (intent.getStringExtra("latitude") != null && !intent.getStringExtra("latitude").equals("null") && !intent.getStringExtra("latitude").isEmpty()) {
                // The location and estimated address extras go under keys ending in Panico.
                // ApagarInfoAlarme does not remove these keys, nor the token, permission,
                // partition-data or photo keys, so they survive a CLEAR.
                mEditor.putString("push_latitudePanico", intent.getStringExtra("latitude"));
            }
            //longitude
            if (intent.getStringExtra("longitude") != null && !intent.getStringExtra("longitude").equals("null") && !intent.getStringExtra("longitude").isEmpty()) {
                mEditor.putString("push_longitudePanico", intent.getStringExtra("longitude"));
            }
            //ruaEstimada
            if (intent.getStringExtra("ruaEstimada") != null && !intent.getStringExtra("ruaEstimada").equals("null") && !intent.getStringExtra("ruaEstimada").isEmpty()) {
                mEditor.putString("push_ruaEstimadaPanico", intent.getStringExtra("ruaEstimada"));
            }
            //numeroEstimado
            if (intent.getStringExtra("numeroEstimado") != null && !intent.getStringExtra("numeroEstimado").equals("null") && !intent.getStringExtra("numeroEstimado").isEmpty()) {
                mEditor.putString("push_numeroEstimadoPanico", intent.getStringExtra("numeroEstimado"));
            }
            //bairroEstimado
            if (intent.getStringExtra("bairroEstimado") != null && !intent.getStringExtra("bairroEstimado").equals("null") && !intent.getStringExtra("bairroEstimado").isEmpty()) {
                mEditor.putString("push_bairroEstimadoPanico", intent.getStringExtra("bairroEstimado"));
            }
            //cidadeEstimada
            if (intent.getStringExtra("cidadeEstimada") != null && !intent.getStringExtra("cidadeEstimada").equals("null") && !intent.getStringExtra("cidadeEstimada").isEmpty()) {
                mEditor.putString("push_cidadeEstimadaPanico", intent.getStringExtra("cidadeEstimada"));
            }
            //salva o estado estimado
            if (intent.getStringExtra("estadoEstimado") != null && !intent.getStringExtra("estadoEstimado").equals("null") && !intent.getStringExtra("estadoEstimado").isEmpty()) {
                mEditor.putString("push_estadoEstimadoPanico", intent.getStringExtra("estadoEstimado"));
            }
            // commit() writes synchronously, so the values are on disk before the broadcast or
            // notification below reaches any screen.
            mEditor.commit();


        } catch (Exception e) {
            // A failure while saving is only logged to standard output, and processing continues
            // with the display step.
            System.out.println("Houve um erro ao salvar as informações - PushReceiver");
            System.out.println(e.getMessage());
        }
        // Runs after the commit above, so its removals win over any alarm details that this CLEAR
        // push has just saved.
        if("CLEAR".equals(intent.getStringExtra("tipoNotificacao")))
        {
           ApagarInfoAlarme(context);
        }

        //Se o aplicativo estiver em primeiro plano (Aberto & Visivel), avisa as telas abertas
        // por broadcast local.
        if (MyLifecycleHandler.isApplicationInForeground()) {
            // Local listeners get only the type, alarm type and response; they read the rest from
            // DataFile. In this branch no notification is posted for any type, and a CLEAR is
            // forwarded too.
            Intent i = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH");
            i.putExtra("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));
            i.putExtra("tipoAlarme", intent.getStringExtra("tipoAlarme"));
            i.putExtra("tipoResposta", intent.getStringExtra("tipoResposta"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
        //Se mensagem não for do tipo CLEAR gerar a notificação para o usuário
        else if(!"CLEAR".equals(intent.getStringExtra("tipoNotificacao"))) {


            //Notificação para o usuário
            NotificationCompat.Builder mBuilder = null;
            // Chooses the alarm channel in getNotificationBuilder and, further down, the insistent
            // flag on the notification.
            boolean alarme;
            //Notificação do tipo INSPEÇÃO
            if("INSPETOR".equals(intent.getStringExtra("tipoNotificacao")))
            {
                //Ambiente ok, inspetor informou a situação da inspeção
                if("AMBIENTEOK".equals(intent.getStringExtra("tipoResposta")))
                {
                    // Both answered inspection outcomes use the alarm channel and the insistent
                    // flag; any other response uses the message channel without insistence.
                    alarme = true;
                    mBuilder = getNotificationBuilder(context, "INSPEÇÃO", "Inspetor informou situação da inspeção", alarme);

                }
                //Ambiente violado, um operador entrará em contato
                else if("AMBIENTEVIOLADO".equals(intent.getStringExtra("tipoResposta")))
                {
                    alarme = true;
                    mBuilder = getNotificationBuilder(context, "INSPEÇÃO", "Informamos que, a vistoria do local foi realizada e, em breve, você será contactado por um operador", alarme);
                }
                else
                {
                    alarme = false;
                    mBuilder = getNotificationBuilder(context, "INSPEÇÃO", "Inspetor informou situação da inspeção", alarme);
                }
            }
            //Notificação do tipo MENSAGEM
            else if("MENSAGEM".equals(intent.getStringExtra("tipoNotificacao"))){
                String titulo;
                // The tests run in order and the first match wins. Since indexOf must be greater
                // than 0, a phrase found at the very start of the text does not count. The leading
                // space keeps a word like "DESARMADO" from matching " ARMAD", so that text reaches
                // the disarmed test. Only the panic phrase uses the alarm channel.
                if(intent.getStringExtra("mensagem").indexOf(" ARMAD")>0) {
                    titulo = "ALARME ARMADO";
                    alarme = false;
                }
                else if(intent.getStringExtra("mensagem").indexOf(" DESARMAD")>0) {
                    titulo = "ALARME DESARMADO";
                    alarme = false;
                }
                else if(intent.getStringExtra("mensagem").indexOf("ESTÁ EM PÂNICO")>0) {
                    titulo = "ALARME PÂNICO";
                    alarme = true;
                }
                else
                {
                    titulo = "MENSAGEM";
                    alarme = false;
                }
                mBuilder = getNotificationBuilder(context, titulo, intent.getStringExtra("mensagem"), alarme);
            }
            //Notificação do tipo PANICOFORABASE
            else if("PANICOFORABASE".equals(intent.getStringExtra("tipoAlarme")) && intent.getStringExtra("nomeConta") != null &&
                    !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty()) {
                // Reached by any type other than INSPETOR or MENSAGEM, including ALARME, when
                // tipoAlarme is PANICOFORABASE and the account name is usable; the title then
                // becomes "ALARME - " followed by that name.
                mBuilder = getNotificationBuilder(context, "ALARME - " + intent.getStringExtra("nomeConta"), intent.getStringExtra("mensagem"), true);
                alarme = true;
            }
            //Notificação do tipo OUTRO
            else
            {

                // The fallback for every remaining non-CLEAR type, including ALARME without a
                // usable account name and unknown types: a generic title, the alarm channel and
                // the insistent flag.
                mBuilder = getNotificationBuilder(context, "ALARME", intent.getStringExtra("mensagem"), true);
                alarme = true;
            }


            // Create an explicit intent for an Activity in your app
            Intent intentNotification;
            // Only a stored "Logado" equal to 1 opens a content screen. A missing key, any other
            // value or any exception sends the user to TokenActivity.
            try {
                SharedPreferences settings = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                if (settings.contains("Logado")) {
                    if (settings.getInt("Logado", 0) == 1) {
                        // Direciona para o activity correto baseada no tipo da notificação
                        if ("ALARME".equals(intent.getStringExtra("tipoNotificacao"))) {
                            // ALARME opens AceiteAlarmeActivity; INSPETOR opens InspecaoActivity
                            // only for AMBIENTEOK; every other case opens MainActivity.
                            intentNotification = new Intent(context, AceiteAlarmeActivity.class);
                        } else if ("INSPETOR".equals(intent.getStringExtra("tipoNotificacao"))) {
                            //Se o inspetor informou o ambiente correto, direcionar para página de inspeção
                            if ("AMBIENTEOK".equals(intent.getStringExtra("tipoResposta"))) {
                                intentNotification = new Intent(context, InspecaoActivity.class);
                            } else {
                                intentNotification = new Intent(context, MainActivity.class);
                            }

                        } else if ("MENSAGEM".equals(intent.getStringExtra("tipoNotificacao"))) {
                            intentNotification = new Intent(context, MainActivity.class);
                        }
                        else {
                            intentNotification = new Intent(context, MainActivity.class);
                        }

                    } else {
                        intentNotification = new Intent(context, TokenActivity.class);
                    }
                } else {
                    intentNotification = new Intent(context, TokenActivity.class);
                }
            } catch (Exception e) {
                intentNotification = new Intent(context, TokenActivity.class);
            }

            //Abre a janela do app numa tarefa nova, limpando as janelas anteriores
            intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent slot, whose extras the latest push replaces. This matches the single
            // notification id used below.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            // Set the intent that will fire when the user taps the notification
            mBuilder.setContentIntent(contentIntent);
            // Set properties to cancel the notification when the user taps the notification
            mBuilder.setAutoCancel(true);

            // gerenciador notificador
            Notification mNotification = mBuilder.build();
            // FLAG_INSISTENT repeats the sound until the notification is opened or cancelled. It
            // is set on the built Notification object, after build().
            if(alarme){
                // Set Insistent Flag to repeat sound until activity is opened
                mNotification.flags |= Notification.FLAG_INSISTENT;
            }

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the one shown before, so only the
            // latest push stays visible.
            notificationManager.notify(1, mNotification);
        }
    }

    /**
     * Lowers the alarm flag and resets acceptance. It also removes the alarm type and the account,
     * company, message, event, message id, panel, partition, zone and account-name keys. Errors
     * are only printed.
     */
    private void ApagarInfoAlarme(Context context)
    {
        try {
            SharedPreferences settings = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = settings.edit();

            mEditor.putInt("alarme", 0);
            mEditor.remove("tipoAlarme");
            mEditor.remove("push_idConta");
            mEditor.remove("push_idEmpresa");
            mEditor.remove("push_mensagem");
            mEditor.remove("push_protocoloCodigoEvento");
            mEditor.remove("push_idMsg");
            mEditor.remove("push_idPainel");
            mEditor.remove("push_noParticao");
            mEditor.remove("push_nomeParticao");
            mEditor.remove("push_noZona");
            mEditor.remove("push_nomeZona");
            mEditor.remove("push_nomeconta");
            mEditor.putInt("alarmeAceito", 0);

            mEditor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Lowers the inspection flag and removes the response, plus the account, company, message,
     * message id and account-name keys. These keys are shared with alarm data, so clearing an
     * inspection also erases those details of a stored alarm.
     */
    private void ApagarInfoInspecao(Context context)
    {
        try {
            SharedPreferences settings = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = settings.edit();

            mEditor.putInt("inspetor", 0);
            mEditor.remove("tipoResposta");
            mEditor.remove("push_idConta");
            mEditor.remove("push_idEmpresa");
            mEditor.remove("push_mensagem");
            mEditor.remove("push_idMsg");
            mEditor.remove("push_nomeconta");
            mEditor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns a builder with icon, title and text set; the caller adds the tap intent and
     * auto-cancel. On API 26 and above, both channels are registered on every call and alarme
     * picks which one is used. Below that, sound and vibration are set on the builder itself.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String titulo, String mensagem, boolean alarme) {
        NotificationCompat.Builder mBuilder = null;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //Configura - Só funciona o código abaixo se o SO for da versão API >= APIO8 do android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            //Configura Canais de mensagem
            NotificationChannel android_channel_mensagem = new NotificationChannel(ANDROID_CHANNEL_ID_MENSAGEM, ANDROID_CHANNEL_NAME_MENSAGEM, NotificationManager.IMPORTANCE_DEFAULT);
            android_channel_mensagem.enableVibration(true);
            android_channel_mensagem.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose id already exists does not reset its sound or vibration.
            // Once a channel has been created, later changes to those settings in this code do not
            // reach it.
            notificationManager.createNotificationChannel(android_channel_mensagem);

            //Configura canais de alarme
            NotificationChannel android_channel_alarme = new NotificationChannel(ANDROID_CHANNEL_ID_ALARME, ANDROID_CHANNEL_NAME_ALARME, NotificationManager.IMPORTANCE_DEFAULT);
            android_channel_alarme.enableVibration(true);
            android_channel_alarme.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            //Som de alarme do app
            android_channel_alarme.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarme), null);
            // The pattern is in milliseconds and alternates off and on: wait 0, vibrate 2000,
            // pause 500, vibrate 2000. It is set only on the alarm channel.
            android_channel_alarme.setVibrationPattern(new long[]{0, 2000, 500, 2000});
            notificationManager.createNotificationChannel(android_channel_alarme);


            if(alarme){
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_ALARME);
            }
            else
            {
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);
            }

            mBuilder.setSmallIcon(getNotificationIcon(context));
            mBuilder.setContentTitle(titulo);
            mBuilder.setContentText(mensagem);

        }else {
            // Before API 26 both kinds share the vibration pattern and the default notification
            // sound; alarme only swaps the sound for the app's raw alarme resource.
            mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);
            mBuilder.setSmallIcon(getNotificationIcon(context));
            mBuilder.setVibrate(new long[] { 0, 2000, 500, 2000 });
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            mBuilder.setContentTitle(titulo);
            mBuilder.setContentText(mensagem);
            if(alarme){
                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarme));
            }
        }

        return mBuilder;
    }
}
