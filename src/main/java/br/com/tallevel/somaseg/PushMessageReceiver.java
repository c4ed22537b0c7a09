/*
 * Opens a screen for an incoming push broadcast, chosen by its "tipoNotificacao" extra and, for
 * INSPETOR pushes, also by "tipoResposta". Each opened screen starts in a new task that replaces
 * the app's current one. MENSAGEM pushes and unknown types open nothing.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
    public PushMessageReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if("br.com.tallevel.brazilsecurity.portal.action.ACTION_RECEIVE_PUSH".equals(intent.getAction())) {

            // A push without tipoNotificacao, or an INSPETOR push without tipoResposta, opens
            // nothing.
            if("ALARME".equals(intent.getStringExtra("tipoNotificacao")))
            {
                Intent it = new Intent(context, AceiteAlarmeActivity.class);
                // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TASK
                // drops whatever screens were open.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(it);
            }
            else if("CLEAR".equals(intent.getStringExtra("tipoNotificacao")))
            {
                Intent it = new Intent(context, MainActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(it);
            }
            else if("INSPETOR".equals(intent.getStringExtra("tipoNotificacao")))
            {
                // AMBIENTEOK opens the inspection screen, while AMBIENTEVIOLADO goes back to the
                // main screen.
                if("AMBIENTEOK".equals(intent.getStringExtra("tipoResposta"))) {
                    Intent it = new Intent(context, InspecaoActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                else if ("AMBIENTEVIOLADO".equals(intent.getStringExtra("tipoResposta"))){
                    Intent it = new Intent(context, MainActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
            }
            else if("MENSAGEM".equals(intent.getStringExtra("tipoNotificacao")))
            {
                // Mensagens não abrem nenhuma tela
            }
        }
    }
}
