/*
 * Shows the users of one account in a list. onCreate reads the company and account ids from the
 * launching intent and registers one local receiver for two broadcast actions. It then starts
 * HttpService with a users request and shows a progress bar until the reply arrives. The receiver
 * parses the JSON reply into Usuario objects and appends them to itensLista, which the adapter
 * reads by position; an empty or failed reply swaps the list for the no-records text. The second
 * action only re-runs VerificaArmadoDesarmado.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.model.Usuario;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsuarioActivity extends DrawerActivity {

	private ListView listView;
	private ProgressBar progressBar;
	private ArrayAdapter<Usuario> mAdapter;
	/**
	 * Backing list shared by the adapter and the receiver; the receiver only appends, so every
	 * reply adds its users after those already shown.
	 */
	private ArrayList<Usuario> itensLista;
	private HttpReceiver mHttpReceiver;
	private TextView text_sem_registros;
	/**
	 * Read from the launching intent in onCreate and forwarded unchanged in the request; null when
	 * the extra is absent.
	 */
	private String idEmpresa;
	private String idConta;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressBar = findViewById(R.id.progress_list_item);
		text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
		listView = findViewById(R.id.list_view_list_item);

		Intent intent = getIntent();
		idEmpresa = intent.getStringExtra("idEmpresa");
		idConta = intent.getStringExtra("idConta");

		// The same receiver instance is registered under both filters, so the single unregister
		// call in onDestroy removes it from both.
		if (mHttpReceiver == null) {
			mHttpReceiver = new HttpReceiver();
			IntentFilter mStatusIntentFilter = new IntentFilter(
					"br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_USUARIOS");
			LocalBroadcastManager.getInstance(this).registerReceiver(
					mHttpReceiver, mStatusIntentFilter);

			IntentFilter filtroArmado = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
			LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtroArmado);
		}

		VerificaArmadoDesarmado();

		showProgress(true);

		// The request starts before itensLista and mAdapter are created; the receiver uses both,
		// so they must exist before any reply is handled.
		CriaServiceHttp();

		itensLista = new ArrayList<Usuario>();

		mAdapter = new ArrayAdapter<Usuario>(this,
				R.layout.card_view_row_usuario, itensLista) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is inflated new, leaving convertView unused, and filled from itensLista
				// at the same position.
				View rowView = getLayoutInflater().inflate(
						R.layout.card_view_row_usuario, parent, false);

				Usuario usuario = itensLista.get(position);
				TextView nomeUsuario = rowView
						.findViewById(R.id.nomeUsuario_card_view_row_usuario);
				TextView particao = rowView
						.findViewById(R.id.particao_card_view_row_usuario);
				LinearLayout linhaparticao = rowView
						.findViewById(R.id.linhaParticao_card_view_row_usuario);

				// For example, numero 3 and nome "Ana" give "Usuário 3 - Ana".
				nomeUsuario.setText("Usuário " + usuario.numero + " - " + usuario.nome);
				particao.setText(usuario.nomeParticao);

				// A numeroParticao of -1 hides the partition row; because every row is freshly
				// inflated, no other row needs its visibility set back to VISIBLE.
				if (usuario.numeroParticao == -1)
					linhaparticao.setVisibility(View.GONE);

				return rowView;

			}

		};

		listView.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The field is set to null only after a successful unregister; on IllegalStateException it
		// keeps its value and a message is printed.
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
	 * Builds the users request for HttpService with the endpoint, connection extras and the ids
	 * taken from the intent; the receiver below handles the RECEIVE_HTTP_USUARIOS broadcast.
	 */
	private void CriaServiceHttp() {
		if (isOnline()) {
			Intent intent = new Intent(this.getApplicationContext(),
					HttpService.class);
			intent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_USUARIOS");
			intent.putExtra("Url", "https://mobile.portal.example/mobile/getUsuariosSContaSomaseg");

			intent.putExtra("Host", "10.0.0.151");
			intent.putExtra("DbUsername",
					"vS0vQB0Ia/AYFw+XT68BMA==");
			intent.putExtra("DbPassword",
					"dEmEVUSkm5DZC135KTOM3w==");

			intent.putExtra("idEmpresa", idEmpresa);
			intent.putExtra("idConta", idConta);

			this.getApplicationContext().startService(intent);
		} else {
			ShowToastMessage("Sem internet disponível no momento");
		}
	}

	private class HttpReceiver extends BroadcastReceiver {
		public HttpReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String responseAPI;
			String action = intent.getAction();

			if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_USUARIOS"
					.equals(action)) {
				// The progress bar is hidden on every reply before parsing, so each branch below
				// starts with it off.
				showProgress(false);
				responseAPI = intent.getStringExtra("HttpResult");
				if (!"".equals(responseAPI)) {

					JSONObject responseObj;
					try {
						responseObj = new JSONObject(responseAPI);
						String message = responseObj.getString("message");

						// Only "OK" loads data; any other message ends with the no-records text
						// and an error toast.
						if (message.equals("OK")) {
							int countUsuarios = responseObj
									.getInt("countUsuarios");

							if (countUsuarios > 0) {
								JSONArray usuariosObj = responseObj
										.getJSONArray("usuarios");

								// The loop runs countUsuarios times, not to the array's length;
								// for example, a count of 2 reads indices 0 and 1.
								for (int indice = 0; indice < countUsuarios; indice++) {
									JSONObject usuarioObj = usuariosObj
											.getJSONObject(indice);

									Usuario u = new Usuario();
									u.numero = usuarioObj.getInt("numero");
									u.nome = usuarioObj.getString("nome");
									u.numeroParticao = usuarioObj
											.getInt("numeroParticao");
									u.nomeParticao = usuarioObj
											.getString("nomeParticao");

									itensLista.add(u);
								}

								// Redraws from itensLista; the list is already visible because
								// showProgress(false) ran above.
								mAdapter.notifyDataSetChanged();
							} else {
								ShowNenhumResultado(true);
							}

						} else {
							ShowNenhumResultado(true);
							ShowToastMessage("Erro ao carregar usuários");
						}

					} catch (Exception e) {
						ShowNenhumResultado(true);
						ShowToastMessage("Erro ao carregar usuários");
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
				} else {
					ShowNenhumResultado(true);
					ShowToastMessage("Erro ao carregar usuários");
				}
			} 
			else if ("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
				// Re-runs the same check that onCreate runs at startup.
				VerificaArmadoDesarmado();
			}
		}
	}

	/**
	 * Both this method and ShowNenhumResultado set listView's visibility, so whichever is called
	 * last decides it.
	 */
	private void showProgress(boolean show) {
		listView.setVisibility(show ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void ShowNenhumResultado(boolean show) {
		listView.setVisibility(show ? View.GONE : View.VISIBLE);
		text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.list_item;
	}
}
