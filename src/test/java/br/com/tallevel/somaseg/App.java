package br.com.tallevel.somaseg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone's part for the tests: starts screens, runs the started HTTP services, waits for replies. */
public final class App {
    /** Services started by the app other than the HTTP ones, in order. */
    public static final List<Intent> services = new ArrayList<>();
    /**
     * Stage codes in lifecycle order. leave() reads a screen's stage to know which of pause and
     * stop it still owes.
     */
    private static final int CREATED = 0, STARTED = 1, RESUMED = 2;
    /** The screens alive, in the stage the phone keeps them in (Robolectric never destroys a finished screen). */
    public static final Map<Activity, Integer> screens = new LinkedHashMap<>();

    private App() {
    }

    /** A clean phone for each test: the portal's state reset and no receiver left from an earlier test. */
    public static void reset() throws Exception {
        Portal.reset();
        services.clear();
        screens.clear();
        // The callbacks keep `screens` in step with each screen's lifecycle, so later calls to
        // leave() see the stage a screen is really in.
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { screens.put(a, CREATED); }
            public void onActivityStarted(Activity a) { screens.put(a, STARTED); }
            public void onActivityResumed(Activity a) { screens.put(a, RESUMED); }
            // A paused screen is back to started, and a stopped one back to created: the stages
            // run back down in the same order.
            public void onActivityPaused(Activity a) { screens.put(a, STARTED); }
            public void onActivityStopped(Activity a) { screens.put(a, CREATED); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
        });
        // Permissions a phone grants at install (normal protection level)
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE);
        // LocalBroadcastManager keeps one static instance. Clearing it makes the next getInstance
        // build a fresh one, so receivers from an earlier test get nothing. The field is looked up
        // by its private name, and this throws if the library renames it.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start, resume and makes the screen visible, so a started screen is left
     * RESUMED.
     */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the app started, opened as the phone would; fails if it is of another class. */
    public static <T extends Activity> T next(Class<T> cls) {
        // This takes the intent off the queue, so each started screen can be opened only once. A
        // null intent fails with "started: null".
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", started: " + intent);
        }
        return start(cls, intent);
    }

    /** Runs every HTTP service the app started (its replies are local broadcasts) until none is left. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        // Idle first so that work a click posted to the main looper has started its services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(HttpService.class.getName()) || name.equals(HttpServiceAsync.class.getName())) {
                try {
                    // handleIntent runs the service's work on the test thread. Its local broadcast
                    // replies are delivered by the idle below.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Other services are only recorded, never run.
                services.add(intent);
            }
            // Idling after each service delivers its replies, which may start further services.
            // The same loop then picks those up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main looper until the condition holds (background tasks included), 15 s at most. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms make about 15 s of sleep. The sleep lets background threads move on
        // between checks.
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
        // The code is the SMS's last 7 characters. A shorter SMS throws here.
        type(codeActivity, R.id.code_ativacao, sms.substring(sms.length() - 7));
        codeActivity.findViewById(R.id.enviar_code).performClick();
        // The code is checked in the background. peek leaves the intent in the queue for next() to
        // take.
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        TrocarSenhaActivity trocarSenha = next(TrocarSenhaActivity.class);
        type(trocarSenha, R.id.nova_senha, "1234");
        trocarSenha.findViewById(R.id.enviar_button).performClick();
        runServices();
        return next(MainActivity.class);
    }

    /** Logs in, then the phone destroys the finished login screens (the logged-out ones would still get broadcasts). */
    public static MainActivity enter(String telefone) throws Exception {
        MainActivity main = login(telefone);
        endFinished();
        return main;
    }

    public static void endFinished() {
        // Iterate a copy: destroying a screen removes it from `screens` through the callback.
        for (Activity a : new ArrayList<>(screens.keySet())) {
            if (a.isFinishing()) {
                leave(a, true);
            }
        }
    }

    /** Leaves a screen as the phone does: pause and stop it, and destroy it if asked. */
    public static void leave(Activity a, boolean destroy) {
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
        // The screen must be in `screens`, or unboxing the null throws. These are two ifs, not
        // else-if: after pause the callback has set STARTED, so a resumed screen is then stopped
        // too.
        if (screens.get(a) == RESUMED) {
            c.pause();
        }
        if (screens.get(a) == STARTED) {
            c.stop();
        }
        if (destroy) {
            c.destroy();
        }
    }

    /** Opens the next screen the app started: a new task clears the screens below it, finished ones end, others stop. */
    public static <T extends Activity> T open(Class<T> cls) {
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        // A CLEAR_TASK start destroys every screen below it. Without it, only finishing screens
        // are destroyed. peek keeps the intent for next().
        boolean newTask = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (Activity a : new ArrayList<>(screens.keySet())) {
            leave(a, newTask || a.isFinishing());
        }
        return next(cls);
    }

    /** The user leaves the app (home): every screen stops. */
    public static void closeApp() {
        for (Activity a : new ArrayList<>(screens.keySet())) {
            leave(a, false);
        }
    }

    /** The central sends a push (the payload the portal answers, less the keys named), which Pushy delivers to PushReceiver; answers it. */
    public static JSONObject push(String body, String... sem) throws Exception {
        JSONObject payload = new JSONObject(Portal.post("/__alarme", body));
        for (String chave : sem) {
            payload.remove(chave);
        }
        Intent intent = new Intent("pushy.me");
        for (Iterator<String> k = payload.keys(); k.hasNext(); ) {
            String key = k.next();
            // getString turns numbers and booleans into text, so every key arrives as a String
            // extra.
            intent.putExtra(key, payload.getString(key));
        }
        app().sendBroadcast(intent);
        // The broadcast is delivered on the main looper. Idling runs the receiver before the
        // payload is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return payload;
    }

    public static SharedPreferences dataFile() {
        return app().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    /** Types the password in the password dialog and sends it. */
    public static void password(Dialog dialog, String senha) {
        ((EditText) dialog.findViewById(R.id.senha_modal)).setText(senha);
        dialog.findViewById(R.id.enviar_button_modal).performClick();
    }

    /** Types the password in the open password dialog, sends it and runs the requests. */
    public static void password(String senha) {
        // Takes the most recently shown dialog. With none shown this throws.
        password(ShadowDialog.getLatestDialog(), senha);
        runServices();
    }

    /** The view and all views below it. */
    public static List<View> views(View root) {
        List<View> list = new ArrayList<>();
        list.add(root);
        // Depth-first, parent before children. button() therefore returns the first match in that
        // order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            list.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return list;
    }

    /** The screen's button showing this text (some of the layouts' buttons have no id). */
    public static View button(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView())) {
            // Button is a TextView, so the cast holds.
            if (v instanceof Button && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
