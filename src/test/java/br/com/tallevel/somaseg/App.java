package br.com.tallevel.somaseg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the phone's part for the tests: starts screens, runs the started HTTP services, waits for replies. */
public final class App {
    /** Services started by the app other than the HTTP ones, in order. */
    public static final List<Intent> services = new ArrayList<>();

    private App() {
    }

    /** A clean phone for each test: the portal's state reset and no receiver left from an earlier test. */
    public static void reset() throws Exception {
        Portal.reset();
        services.clear();
        // Permissions a phone grants at install (normal protection level)
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the app started, opened as the phone would; fails if it is of another class. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", started: " + intent);
        }
        return start(cls, intent);
    }

    /** Runs every HTTP service the app started (its replies are local broadcasts) until none is left. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(HttpService.class.getName()) || name.equals(HttpServiceAsync.class.getName())) {
                try {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                services.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main looper until the condition holds (background tasks included), 15 s at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the app's screens with the code read from the SMS outbox; answers the main screen. */
    public static MainActivity login(String telefone) throws Exception {
        start(MainActivity.class, new Intent(app(), MainActivity.class));
        TokenActivity tokenActivity = next(TokenActivity.class);
        type(tokenActivity, R.id.telefone, telefone);
        tokenActivity.findViewById(R.id.enviar_token).performClick();
        runServices();
        CodeActivity codeActivity = next(CodeActivity.class);
        String sms = Portal.lastSms();
        type(codeActivity, R.id.code_ativacao, sms.substring(sms.length() - 7));
        codeActivity.findViewById(R.id.enviar_code).performClick();
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        TrocarSenhaActivity trocarSenha = next(TrocarSenhaActivity.class);
        type(trocarSenha, R.id.nova_senha, "1234");
        trocarSenha.findViewById(R.id.enviar_button).performClick();
        runServices();
        return next(MainActivity.class);
    }
}
