/*
 * Asks for the current password before opening the change-password screen. EnviarSenha checks that
 * the field is filled and that a network is available, then starts HttpService with the password
 * plus a token and company id read from the "DataFile" shared preferences. The reply arrives as a
 * local broadcast. On "OK" it opens TrocarSenhaActivity and finishes; on "ERRO" it counts the
 * failure, and on the third it erases stored data and logs out.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ValidarSenhaActivity extends BaseAlarmeActivity {

	/**
	 * The same view that EnviarSenha reads as senhaInput; showProgress disables it while a request
	 * is pending.
	 */
	private View mSenhaAtual;
	private View mProgressView;
	private View mButtonEnviarSenha;
	public HttpReceiver mHttpReceiver;
	private String token;
	private String idEmpresa;
	/**
	 * Kept only in this field, so a new instance starts from zero; a success resets it.
	 */
	private int numTentativas = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSenhaAtual = findViewById(R.id.senha_atual);

		mButtonEnviarSenha = findViewById(R.id.enviar_button);
		mProgressView = findViewById(R.id.validar_senha_progress);

		if (mHttpReceiver == null) {
			mHttpReceiver = new HttpReceiver();
			IntentFilter mStatusIntentFilter = new IntentFilter(
					"br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA");
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mHttpReceiver, mStatusIntentFilter);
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
				LocalBroadcastManager.getInstance(this).unregisterReceiver(
						mHttpReceiver);
				mHttpReceiver = null;
			} catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}

	/**
	 * Left empty, so modal results have no effect on this screen.
	 */
	@Override
	protected void AcaoModal(int resultado) {

	}

	public void EnviarSenha(View view) {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation so an error or toast is not covered.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		View focusView = null;
		boolean cancel = false;

		EditText senhaInput = findViewById(R.id.senha_atual);

		String senha = senhaInput.getText().toString();

		// Only an empty field is rejected; there are no length or format checks.
		if (TextUtils.isEmpty(senha)) {
			senhaInput.setError("Este campo é obrigatório");
			focusView = senhaInput;
			cancel = true;
		}

		if (cancel) {
			// focusView is always set when cancel is true, because both are assigned in the same
			// branch.
			focusView.requestFocus();
		} else {

			if (isOnline()) {
				showProgress(true);
				CriaServiceHttp(senhaInput.getText().toString());
			} else {
				ShowToastMessage("Sem internet disponível no momento");
			}
		}

	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network yields false.
	 */
	@Override
	public boolean isOnline() {
		// Recuperando o status de conectividade das redes.
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		if ((netInfo != null) && (netInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}

	private void CriaServiceHttp(String senha) {

		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"DataFile", MODE_PRIVATE);
		// When a key is absent, token and idEmpresa keep their earlier values; on the first call
		// they stay null and are sent as null extras.
		if (pref.contains("token")) {
			token = pref.getString("token", "");
		}

		if (pref.contains("idEmpresa")) {
			idEmpresa = pref.getString("idEmpresa", "");
		}

		Intent intent = new Intent(this.getApplicationContext(),
				HttpService.class);
		intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_VALIDAR_SENHA");
		intent.putExtra("Url", "https://mobile.portal.example/mobile/validaSenhaMobile");

		intent.putExtra("Host", "10.0.0.151");
		intent.putExtra("DbUsername",
				"vS0vQB0Ia/AYFw+XT68BMA==");
		intent.putExtra("DbPassword",
				"dEmEVUSkm5DZC135KTOM3w==");

		intent.putExtra("idEmpresa", idEmpresa);
		intent.putExtra("token", token);
		intent.putExtra("senha", senha);

		this.getApplicationContext().startService(intent);
	}

	private class HttpReceiver extends BroadcastReceiver {
		public HttpReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String responseAPI;
			String action = intent.getAction();

			if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA"
					.equals(action)) {
				// Runs before parsing, so the button and field are re-enabled whatever the
				// outcome.
				showProgress(false);
				responseAPI = intent.getStringExtra("HttpResult");
				if (!"".equals(responseAPI)) {

					JSONObject responseObj;
					try {
						responseObj = new JSONObject(responseAPI);
						String message = responseObj.getString("message");

						System.out.println(responseObj.toString());

						if (message.equals("OK")) {
							numTentativas = 0;

							Intent trocarSenhaIntent = new Intent(
									getApplicationContext(),
									TrocarSenhaActivity.class);
							trocarSenhaIntent.putExtra("tipoSenha", 0);
							// CLEAR_TOP removes activities above an existing TrocarSenhaActivity
							// in the task, and finish() drops this screen so Back does not return
							// here.
							trocarSenhaIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(trocarSenhaIntent);
							finish();

						} else if (message.equals("ERRO")) {
							// For example, the first two "ERRO" replies raise the count to 1 and 2
							// and show a toast; the third makes it 3 and triggers the erase and
							// logout.
							numTentativas++;
							// Após três tentativas incorretas, apaga os dados locais e encerra a sessão
							if (numTentativas >= 3) {
								ApagarInfoAlarme();
								ApagarInfoInspetor();
								Logout();
							} else {
								ShowToastMessage("Senha incorreta, por favor tente novamente");
							}
						} else {
							// Any other message value leaves numTentativas unchanged.
							ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
						}

					} catch (Exception e) {
						// Parse failures and a missing "message" key land here without counting as
						// an attempt.
						ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
						System.out.println(e.getMessage());
					}
				} else {
					ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
				}
			}

		}
	}

	/**
	 * Locks input while waiting: the button stops accepting clicks, the field is disabled and the
	 * spinner shows.
	 */
	private void showProgress(boolean show) {
		mButtonEnviarSenha.setClickable(!show);
		mSenhaAtual.setEnabled(!show);
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_validar_senha;
	}

}
