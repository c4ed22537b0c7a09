/*
 * Robolectric tests drive the login flow screen by screen: the phone screen (TokenActivity) sends
 * a number, the code screen (CodeActivity) takes the code cut from the last SMS the Portal helper
 * recorded, and a correct code ends on MainActivity. Each test starts from App.reset(), clicks
 * real views, then calls App.runServices() so the requests the clicks start are answered before
 * the asserts. The failure cases check field errors, toasts, the stored "Logado" and "token"
 * values, and that no further screen was started.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    @Test
    public void loginByPhoneAndCodeEndsOnMainScreenOfFirstAccount() throws Exception {
        MainActivity main = App.login("11987654321");

        // The title is the first account's name, so the login lands on that account rather than
        // asking which one.
        assertEquals("Residência Silva", main.getTitle().toString());
        assertEquals(1, App.dataFile().getInt("Logado", 0));
        assertFalse(App.dataFile().getString("registration", "").isEmpty());
        // Exactly one Pushy entry on the portal shows the push registration ran once for this
        // login.
        JSONObject state = Portal.state();
        assertEquals(1, state.getJSONObject("pushy").length());
    }

    @Test
    public void emptyPhoneIsRefusedInTheField() {
        TokenActivity activity = App.start(TokenActivity.class, new Intent(App.app(), TokenActivity.class));
        activity.findViewById(R.id.enviar_token).performClick();
        App.runServices();

        assertEquals("Este campo é obrigatório", ((EditText) activity.findViewById(R.id.telefone)).getError().toString());
        // No screen is started, so an empty phone never leaves the phone screen.
        assertNull(shadowOf(App.app()).getNextStartedActivity());
    }

    @Test
    public void emptyCodeIsRefusedInTheField() {
        CodeActivity activity = App.start(CodeActivity.class, new Intent(App.app(), CodeActivity.class));
        activity.findViewById(R.id.enviar_code).performClick();
        App.runServices();

        assertEquals("Este campo é obrigatório", ((EditText) activity.findViewById(R.id.code_ativacao)).getError().toString());
    }

    @Test
    public void wrongCodeIsRefusedAndStaysLoggedOut() throws Exception {
        CodeActivity codeActivity = codeScreen();
        String sms = Portal.lastSms();
        // Picks whichever of two codes differs from the last seven characters of the SMS, so the
        // typed code can never be the one that was sent.
        String wrong = sms.endsWith("000-000") ? "111-111" : "000-000";
        App.type(codeActivity, R.id.code_ativacao, wrong);
        codeActivity.findViewById(R.id.enviar_code).performClick();
        App.runServices();

        assertEquals("Código inválido.", ShadowToast.getTextOfLatestToast());
        assertFalse(App.dataFile().getInt("Logado", 0) == 1);
        assertNull(shadowOf(App.app()).getNextStartedActivity());
    }

    @Test
    public void failedPushRegistrationClosesTheWaitOnTheCodeScreen() throws Exception {
        Pushy.setEnterpriseConfig("https://127.0.0.1:1", null, App.app()); // Pushy's API out of reach
        try {
            codeSentWithoutPushRegistration();
        } finally {
            Pushy.setEnterpriseConfig(null, null, App.app()); // Pushy keeps it beyond the test
        }
    }

    /** The phone screen sends the phone; answers the code screen it opens. */
    private static CodeActivity codeScreen() {
        TokenActivity tokenActivity = App.start(TokenActivity.class, new Intent(App.app(), TokenActivity.class));
        App.type(tokenActivity, R.id.telefone, "11987654321");
        tokenActivity.findViewById(R.id.enviar_token).performClick();
        App.runServices();
        return App.next(CodeActivity.class);
    }

    private static void codeSentWithoutPushRegistration() throws Exception {
        CodeActivity codeActivity = codeScreen();
        String sms = Portal.lastSms();
        // The code is the SMS's last seven characters, in the same "123-456" shape the other tests
        // type.
        App.type(codeActivity, R.id.code_ativacao, sms.substring(sms.length() - 7));
        codeActivity.findViewById(R.id.enviar_code).performClick();
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on null.
        App.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Falha ao registrar"));

        // The wait dialog opened by the submit must be closed once registration fails, and no
        // screen may open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(App.app()).getNextStartedActivity());
    }

    @Test
    public void unknownTokenGoesBackToThePhoneScreen() {
        // A token the portal does not know makes the code submit send the user back to enter the
        // phone again, and the stored token must be dropped.
        App.dataFile().edit().putString("token", "desconhecido").commit();
        CodeActivity activity = App.start(CodeActivity.class, new Intent(App.app(), CodeActivity.class));
        App.type(activity, R.id.code_ativacao, "123-456");
        activity.findViewById(R.id.enviar_code).performClick();
        App.runServices();

        assertNotNull(App.next(TokenActivity.class));
        assertFalse(App.dataFile().contains("token"));
    }
}
