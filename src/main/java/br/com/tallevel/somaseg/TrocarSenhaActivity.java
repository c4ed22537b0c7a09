/*
 * Checks a new password of at least 4 characters and sends it, with the stored token and
 * idEmpresa, to HttpService, then waits for a RECEIVE_HTTP_TROCAR_SENHA local broadcast with the
 * answer. While the request runs, showProgress disables the field and the send button and shows
 * the spinner; the receiver turns them back before reading the answer. An OK message shows a toast
 * and replaces the whole task with a new MainActivity; any other or unreadable answer keeps the
 * form for another try.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Sets a new password, of the kind given by the "tipoSenha" extra, on the server. Reached after
 * login (CodeActivity) and after the current password was confirmed (ValidarSenhaActivity); on
 * success the main screen opens on a new task.
 */
public class TrocarSenhaActivity extends BaseAlarmeActivity {

	/**
	 * The three views are found in onCreate; showProgress needs all of them.
	 */
	private View mNovaSenha;
	private View mProgressView;
	private View mButtonEnviarSenha;
	public HttpReceiver mHttpReceiver;
	/**
	 * 0 when the starting intent has no "tipoSenha" extra; the value is passed to the server
	 * unchanged.
	 */
	private int tipoSenha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tipoSenha = getIntent().getIntExtra("tipoSenha", 0);

		mNovaSenha = findViewById(R.id.nova_senha);
		mButtonEnviarSenha = findViewById(R.id.enviar_button);
		mProgressView = findViewById(R.id.trocar_senha_progress);

		// Registered for the life of the screen and unregistered in onDestroy, which also sets the
		// field back to null.
		if (mHttpReceiver == null) {
			mHttpReceiver = new HttpReceiver();
			IntentFilter mStatusIntentFilter = new IntentFilter(
					"br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA");
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mHttpReceiver, mStatusIntentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mHttpReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(
						mHttpReceiver);
				mHttpReceiver = null;
			} catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}

	@Override
	protected void AcaoModal(int resultado) {

	}

	public void TrocarSenha(View view) {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		View focusView = null;
		boolean cancel = false;

		EditText senhaInput = (EditText) mNovaSenha;

		String senha = senhaInput.getText().toString();

		// The password dialogs of the app refuse less than 4 digits, so a shorter one could never
		// be typed there.
		if (TextUtils.isEmpty(senha)) {
			senhaInput.setError("Este campo é obrigatório");
			focusView = senhaInput;
			cancel = true;
		} else if (senha.length() < 4) {
			senhaInput.setError("A senha deve conter 4 dígitos");
			focusView = senhaInput;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// Offline nothing is sent and the form stays enabled.
			if (isOnline()) {
				showProgress(true);
				CriaServiceHttp(senha);
			} else {
				ShowToastMessage("Sem internet disponível no momento");
			}
		}
	}

	private void CriaServiceHttp(String senha) {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"DataFile", MODE_PRIVATE);
		// A missing token or idEmpresa is sent as an empty string.
		String token = pref.getString("token", "");
		String idEmpresa = pref.getString("idEmpresa", "");

		Intent intent = new Intent(this.getApplicationContext(),
				HttpService.class);
		intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_TROCAR_SENHA");
		intent.putExtra("Url", "https://mobile.portal.example/mobile/trocarSenhaMobile");
		intent.putExtra("Host", "10.0.0.151");
		intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
		intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
		intent.putExtra("idEmpresa", idEmpresa);
		intent.putExtra("token", token);
		// Sent as an int extra, the type read in onCreate.
		intent.putExtra("tipoSenha", tipoSenha);
		intent.putExtra("senha", senha);

		this.getApplicationContext().startService(intent);
	}

	private class HttpReceiver extends BroadcastReceiver {
		public HttpReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA"
					.equals(intent.getAction())) {
				// Turned off before parsing, so the form is usable again whatever the answer.
				showProgress(false);
				String responseAPI = intent.getStringExtra("HttpResult");
				try {
					JSONObject responseObj = new JSONObject(responseAPI);
					// An answer without "message" throws and ends in the same toast as a refused
					// change.
					if (responseObj.getString("message").equals("OK")) {
						ShowToastMessage("Senha alterada com sucesso");

						Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
						// CLEAR_TASK with NEW_TASK drops every screen of the task, so back cannot
						// return to the password screens.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mainIntent);
						finish();
					} else {
						ShowToastMessage("Não foi possível alterar a senha, por favor tente novamente");
					}
				} catch (Exception e) {
					ShowToastMessage("Não foi possível alterar a senha, por favor tente novamente");
					System.out.println(e.getMessage());
				}
			}
		}
	}

	private void showProgress(boolean show) {
		// The button stops taking taps while the field is disabled and the spinner shows; passing
		// false restores both.
		mButtonEnviarSenha.setClickable(!show);
		mNovaSenha.setEnabled(!show);
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_trocar_senha;
	}

}
