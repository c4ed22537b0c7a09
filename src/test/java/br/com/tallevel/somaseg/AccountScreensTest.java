/*
 * Robolectric tests that log in through App, open each account screen from MainActivity and check
 * both what the screen shows and what Portal records or changes in the account. The helpers drive
 * the UI: abre clicks a button, takes the started activity and runs pending services; linha
 * scrolls a list row into view; textos flattens the visible texts into one "|"-joined string so
 * whole rows compare at once. conta changes account 1001 on Portal to make lists empty or answers
 * fail, and tiposRegistrados shows which requests reached it.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @Before
    public void setUp() throws Exception {
        App.reset();
    }

    // ------------------------------------------------------------ helpers

    /** Opens a screen from the main screen's button and runs its first request. */
    private static <T extends Activity> T abre(MainActivity main, View botao, Class<T> cls) {
        botao.performClick();
        T activity = App.next(cls);
        App.runServices();
        return activity;
    }

    /** The screen's last button with that text (the plan's and the zones' buttons have no id). */
    private static View botao(Activity activity, String texto) {
        // The loop keeps overwriting, so the last match in tree order wins; with no match the
        // result is null and the caller's click throws.
        View botao = null;
        for (View v : App.views(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) {
                botao = v;
            }
        }
        return botao;
    }

    /** The visible texts of a view tree, in order, joined by "|". */
    private static String textos(View raiz) {
        StringBuilder s = new StringBuilder();
        for (View v : App.views(raiz)) {
            // isShown skips views hidden themselves or inside hidden parents, and empty texts are
            // skipped so blank labels add no extra separators.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                // The separator goes only between texts: "A" then "B" gives "A|B".
                s.append(s.length() > 0 ? "|" : "").append(((TextView) v).getText());
            }
        }
        return s.toString();
    }

    /** The row of the list at that position, scrolled into view as a user would. */
    private static View linha(ListView lista, int posicao) {
        // setSelection plus idling the main looper makes the list lay out the rows around that
        // position before reading them.
        lista.setSelection(posicao);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView holds children only for visible rows, so the child index is the position minus
        // the first visible one; e.g. position 11 with row 8 first gives child 3.
        return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
    }

    private static void conta(String campos) throws Exception {
        // Every change targets account 1001: conta("remover=1") posts "idConta=1001&remover=1",
        // and the helper fails unless the answer's message is "OK".
        assertEquals("OK", new JSONObject(Portal.post("/__conta", "idConta=1001&" + campos)).getString("message"));
    }

    /** The kinds of records the server holds besides the login's, e.g. "os|sac". */
    private static String tiposRegistrados() throws Exception {
        JSONArray registros = Portal.state().getJSONArray("registros");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < registros.length(); i++) {
            String tipo = registros.getJSONObject(i).getString("tipo");
            // Records of kind "trocarSenha" are left out, so an empty result means no screen sent
            // anything to the server.
            if (!tipo.equals("trocarSenha")) {
                s.append(s.length() > 0 ? "|" : "").append(tipo);
            }
        }
        return s.toString();
    }

    private static boolean visivel(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The image shows the server's 64x48 photo, scaled (the error image is square). */
    private static boolean servida(ImageView imagem) {
        // 64x48 passes because 64*3 = 192 = 48*4, while a square image such as the error one fails
        // the 4:3 check.
        return imagem.getDrawable() != null
                && imagem.getDrawable().getIntrinsicWidth() * 3 == imagem.getDrawable().getIntrinsicHeight() * 4;
    }

    // ------------------------------------------------------------ 1. history

    @Test
    public void historyPagesAsTheListScrollsWithAlarmsInRed() throws Exception {
        MainActivity main = App.login("11987654321");
        Historico2Activity historico = abre(main, main.findViewById(R.id.button_historico), Historico2Activity.class);
        ListView lista = historico.findViewById(R.id.list_view_list_historico2);

        // The first page holds 10 events.
        assertEquals(10, lista.getAdapter().getCount());
        View armado = linha(lista, 0);
        assertEquals("10/03/2025 22:15|Armado|Carlos Silva|Garagem", textos(armado));
        assertEquals(Color.BLUE, ((TextView) armado.findViewById(R.id.evento_card_view_row_evento)).getCurrentTextColor());
        View disparo = linha(lista, 2);
        assertEquals("09/03/2025 03:12|Disparo de alarme|Janela do quarto|Casa", textos(disparo));
        assertEquals(Color.RED, ((TextView) disparo.findViewById(R.id.evento_card_view_row_evento)).getCurrentTextColor());

        // Scrolling to row 9, the last of the page, makes the screen ask for the next page, which
        // runServices then answers with 2 more events.
        linha(lista, 9);
        App.runServices();
        assertEquals(12, lista.getAdapter().getCount());
        assertEquals("31/01/2025 18:20|Teste periódico", textos(linha(lista, 11)));
        // at the end of the list the next page comes back empty
        App.runServices();
        assertEquals(12, lista.getAdapter().getCount());
        assertEquals("Não foram encontrados eventos para esta conta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyRowWithProvidenciasOpensThem() throws Exception {
        MainActivity main = App.login("11987654321");
        Historico2Activity historico = abre(main, main.findViewById(R.id.button_historico), Historico2Activity.class);
        ListView lista = historico.findViewById(R.id.list_view_list_historico2);

        // Row 0 has no providência, so a toast appears and no activity is started.
        linha(lista, 0).performClick();
        assertEquals("Não existem providências para este evento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(App.app()).peekNextStartedActivity());

        // Row 2, the alarm, opens ProvidenciaActivity, whose own request runServices answers.
        linha(lista, 2).performClick();
        ProvidenciaActivity providencia = App.next(ProvidenciaActivity.class);
        App.runServices();
        TextView evento = providencia.findViewById(R.id.evento_list_providencia);
        assertEquals("Disparo de alarme", evento.getText().toString());
        assertEquals(Color.RED, evento.getCurrentTextColor());
        assertEquals("Janela do quarto", ((TextView) providencia.findViewById(R.id.zona_list_providencia)).getText().toString());
        ListView providencias = providencia.findViewById(R.id.list_view_list_providencia);
        assertEquals(3, providencias.getAdapter().getCount());
        assertEquals("Central ligou para o cliente", textos(linha(providencias, 0)));
        assertEquals("Alarme encerrado como falso", textos(linha(providencias, 2)));
    }

    @Test
    public void oldHistoryScreenPagesByMonthWhenStarted() throws Exception {
        App.login("11987654321");
        // This screen is started directly with idEmpresa and idConta extras instead of a
        // main-screen button.
        Intent intent = new Intent(App.app(), HistoricoActivity.class).putExtra("idEmpresa", "1").putExtra("idConta", "1001");
        HistoricoActivity historico = App.start(HistoricoActivity.class, intent);
        App.runServices();
        ListView lista = historico.findViewById(R.id.list_alarmes);

        // pages of 10 until an empty one, which takes the loading footer away
        assertEquals(12, lista.getAdapter().getCount());
        assertEquals(0, lista.getFooterViewsCount());
        // Row 0 also carries the column titles and the month heading, which is why they lead its
        // text.
        assertEquals("Data|Evento|Partição|Março/2025|10/03 22:15|Armado|2|Usuário 1 - Carlos Silva", textos(linha(lista, 0)));
        View disparo = linha(lista, 2);
        assertEquals("09/03 03:12|Disparo de alarme|1|Zona 2 - Janela do quarto", textos(disparo));
        assertEquals(Color.RED, ((TextView) disparo.findViewById(R.id.historico_evento)).getCurrentTextColor());
        // Row 10 starts with another month heading, shown where the month of the events changes.
        assertEquals("Janeiro/2025|31/01 23:00|Armado|3|Usuário 2 - Maria Silva", textos(linha(lista, 10)));
    }

    // ------------------------------------------------------------ 2. service order

    @Test
    public void serviceOrderWithPickedDateIsRecorded() throws Exception {
        MainActivity main = App.login("11987654321");
        SomaOsActivity os = abre(main, main.findViewById(R.id.button_os), SomaOsActivity.class);

        botao(os, "Alterar data").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 3 means April: the field shows 04 as the month and the
        // record below holds 04 as well.
        picker.updateDate(2025, 3, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's date callback update the field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/04/2025", ((TextView) os.findViewById(R.id.data)).getText().toString());

        App.type(os, R.id.descricao, "Sensor da sala sem sinal");
        os.findViewById(R.id.enviarButton).performClick();
        App.runServices();

        assertEquals("Ordem de Serviço criada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(os.isFinishing());
        JSONObject registro = Portal.lastRecord();
        assertEquals("os", registro.getString("tipo"));
        assertEquals("1001", registro.getString("idConta"));
        assertEquals("2025-04-05", registro.getString("data"));
        assertEquals("Sensor da sala sem sinal", registro.getString("descricao"));
    }

    @Test
    public void requiredTextsAreRefusedInTheirFields() throws Exception {
        MainActivity main = App.login("11987654321");
        SomaOsActivity os = abre(main, main.findViewById(R.id.button_os), SomaOsActivity.class);
        // All three forms are sent empty; after runServices nothing may have reached the server.
        os.findViewById(R.id.enviarButton).performClick();
        SacActivity sac = abre(main, main.findViewById(R.id.button_sac), SacActivity.class);
        sac.findViewById(R.id.enviarButton).performClick();
        ComercialActivity comercial = abre(main, main.findViewById(R.id.button_comercial), ComercialActivity.class);
        comercial.findViewById(R.id.enviarButton).performClick();
        App.runServices();

        assertEquals("Este campo é obrigatório", ((EditText) os.findViewById(R.id.descricao)).getError().toString());
        assertEquals("Este campo é obrigatório", ((EditText) sac.findViewById(R.id.reclamacao)).getError().toString());
        assertEquals("Este campo é obrigatório", ((EditText) comercial.findViewById(R.id.solicitacao)).getError().toString());
        assertEquals("", tiposRegistrados());
    }

    // ------------------------------------------------------------ 3. SAC and sales

    @Test
    public void sacMessageAndSalesRequestAreSentAndRecorded() throws Exception {
        MainActivity main = App.login("11987654321");
        SacActivity sac = abre(main, main.findViewById(R.id.button_sac), SacActivity.class);
        // &, =, + and % would break a form-encoded body if sent raw, so the record must hold the
        // text exactly as typed.
        App.type(sac, R.id.reclamacao, "Técnico não compareceu & sirene=baixa + bateria 50%");
        sac.findViewById(R.id.enviarButton).performClick();
        App.runServices();
        assertEquals("Mensagem enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(sac.isFinishing());
        JSONObject registro = Portal.lastRecord();
        assertEquals("sac", registro.getString("tipo"));
        assertEquals("1001", registro.getString("idConta"));
        assertEquals("Técnico não compareceu & sirene=baixa + bateria 50%", registro.getString("reclamacao"));

        ComercialActivity comercial = abre(main, main.findViewById(R.id.button_comercial), ComercialActivity.class);
        App.type(comercial, R.id.solicitacao, "Quero mais duas câmeras");
        comercial.findViewById(R.id.enviarButton).performClick();
        App.runServices();
        assertEquals("Solicitação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(comercial.isFinishing());
        registro = Portal.lastRecord();
        assertEquals("comercial", registro.getString("tipo"));
        assertEquals("1001", registro.getString("idConta"));
        assertEquals("Quero mais duas câmeras", registro.getString("solicitacao"));
    }

    // ------------------------------------------------------------ 4. plan, 5. boletos

    @Test
    public void planShowsServicesWithQuantitiesValuesAndTotal() throws Exception {
        MainActivity main = App.login("11987654321");
        // The plan button has no id and is found by its text.
        PlanoActivity plano = abre(main, botao(main, "Plano"), PlanoActivity.class);
        TableLayout tabela = plano.findViewById(R.id.plano_table);

        assertTrue(tabela.isShown());
        // The total row adds the lines: quantities 1 + 4 + 4 = 9 and values 99,90 + 160,00 +
        // 240,00 = 499,90.
        assertEquals("Serviço|Qtd|Valor|Monitoramento 24h|1|R$ 99,90|Sensor de presença|4|R$ 160,00"
                + "|Câmeras na nuvem|4|R$ 240,00|Total|9|R$ 499,90", textos(tabela));
    }

    @Test
    public void boletosOfTheAccount() throws Exception {
        MainActivity main = App.login("11987654321");
        BoletoActivity boleto = abre(main, main.findViewById(R.id.button_boleto), BoletoActivity.class);

        // Each boleto row has its due date, value, status and barcode line, in the order the
        // server sends them.
        assertEquals("Vencimento|Valor|Situação"
                + "|10/04/2025|R$ 199,90|ABERTO|34191.79001 01043.510047 91020.150008 1 10270000019990"
                + "|10/03/2025|R$ 199,90|PAGO|34191.79001 01043.510047 91020.150008 2 10000000019990"
                + "|10/02/2025|R$ 199,90|PAGO|34191.79001 01043.510047 91020.150008 3 09730000019990",
                textos(boleto.findViewById(R.id.boleto_table)));
    }

    // ------------------------------------------------------------ 6. users and zones

    @Test
    public void usersListedWithTheirPartitions() throws Exception {
        MainActivity main = App.login("11987654321");
        UsuarioActivity usuarios = abre(main, main.findViewById(R.id.button_usuario), UsuarioActivity.class);
        ListView lista = usuarios.findViewById(R.id.list_view_list_item);

        assertEquals(3, lista.getAdapter().getCount());
        // "Partição: " and the partition name are separate views, hence the "|" between them.
        assertEquals("Usuário 1 - Carlos Silva|Partição: |Casa", textos(linha(lista, 0)));
        assertEquals("Usuário 3 - Jardineiro|Partição: |Garagem", textos(linha(lista, 2)));
    }

    @Test
    public void zonesListedAndSelectedOnesBypassedWithThePassword() throws Exception {
        MainActivity main = App.login("11987654321");
        ZonaActivity zonas = abre(main, main.findViewById(R.id.button_zona), ZonaActivity.class);
        ListView lista = zonas.findViewById(R.id.list_view_list_item);

        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Zona 2 - Janela do quarto|Partição: |Casa|Violada: |Sim|   Anulada: |Não", textos(linha(lista, 1)));
        assertEquals("Zona 3 - Portão|Partição: |Garagem|Violada: |Não|   Anulada: |Sim", textos(linha(lista, 2)));
        // Zone 3 is already bypassed, so its checkbox is disabled and it cannot be picked again.
        assertFalse(linha(lista, 2).findViewById(R.id.checkBox_card_view_row_zona).isEnabled());

        // Rows 0 and 3 are picked, "Armar" asks for the password and "1234" sends command 3; the
        // account then has zones at indexes 0 and 3 bypassed while index 1 stays as it was.
        linha(lista, 0).findViewById(R.id.checkBox_card_view_row_zona).performClick();
        linha(lista, 3).findViewById(R.id.checkBox_card_view_row_zona).performClick();
        botao(zonas, "Armar").performClick();
        App.password("1234");

        assertEquals("Central acatou o comando", ShadowToast.getTextOfLatestToast());
        JSONObject registro = Portal.lastRecord();
        assertEquals("3", registro.getString("comando"));
        JSONArray estado = Portal.account("1001").getJSONArray("zonas");
        assertEquals(1, estado.getJSONObject(0).getInt("anulada"));
        assertEquals(0, estado.getJSONObject(1).getInt("anulada"));
        assertEquals(1, estado.getJSONObject(3).getInt("anulada"));
        // the list reloaded shows them bypassed, no longer selectable
        assertEquals("Zona 1 - Porta da sala|Partição: |Casa|Violada: |Não|   Anulada: |Sim", textos(linha(lista, 0)));
        assertFalse(linha(lista, 3).findViewById(R.id.checkBox_card_view_row_zona).isEnabled());
        assertTrue(linha(lista, 1).findViewById(R.id.checkBox_card_view_row_zona).isEnabled());
    }

    @Test
    public void zoneCommandNeedsASelectionAndThreeWrongPasswordsClearTheAccount() throws Exception {
        MainActivity main = App.login("11987654321");
        ZonaActivity zonas = abre(main, main.findViewById(R.id.button_zona), ZonaActivity.class);
        ListView lista = zonas.findViewById(R.id.list_view_list_item);
        // With nothing selected no password dialog opens, only the toast.
        botao(zonas, "Armar").performClick();
        assertEquals("Selecione pelo menos uma zona", ShadowToast.getTextOfLatestToast());

        linha(lista, 0).findViewById(R.id.checkBox_card_view_row_zona).performClick();
        // Three wrong passwords in a row; before each try the account data is still present.
        for (int i = 1; i <= 3; i++) {
            assertTrue(App.dataFile().contains("idConta"));
            botao(zonas, "Armar").performClick();
            App.password("0000");
            assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        }
        // the third one clears the active account's data (DrawerActivity.Logout)
        assertFalse(App.dataFile().contains("idConta"));
        // The login flag stays 1, so only the active account's data is gone.
        assertEquals(1, App.dataFile().getInt("Logado", 0));
        // The bypass never reaches the central, so the zone is still not bypassed.
        assertEquals(0, Portal.account("1001").getJSONArray("zonas").getJSONObject(0).getInt("anulada"));
    }

    // ------------------------------------------------------------ 7. automation

    @Test
    public void automationOutputsSwitchedOnAndOffWithThePassword() throws Exception {
        MainActivity main = App.login("11987654321");
        AutomacaoActivity automacao = abre(main, main.findViewById(R.id.button_automacao), AutomacaoActivity.class);
        ListView lista = automacao.findViewById(R.id.list_view_list_item);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("PORTÃO DA GARAGEM|Ligar|Desligar", textos(linha(lista, 0)));

        // "Ligar" on row 0 must send command 4 with parametro "1"; "Desligar" on row 1 later sends
        // command 5 with parametro "2".
        linha(lista, 0).findViewById(R.id.btnLigarPgm_card_view_row_automacao).performClick();
        assertEquals("CONFIRMAR AÇÃO DE LIGAR",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo_modal_senha)).getText().toString());
        App.password("1234");
        assertEquals("Central acatou o comando", ShadowToast.getTextOfLatestToast());
        JSONObject registro = Portal.lastRecord();
        assertEquals("4", registro.getString("comando"));
        assertEquals("1", registro.getString("parametro"));
        assertEquals(1, Portal.account("1001").getJSONArray("pgms").getJSONObject(0).getInt("ligada"));

        linha(lista, 1).findViewById(R.id.btnDesligarPgm_card_view_row_automacao).performClick();
        assertEquals("CONFIRMAR AÇÃO DE DESLIGAR",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo_modal_senha)).getText().toString());
        App.password("1234");
        registro = Portal.lastRecord();
        assertEquals("5", registro.getString("comando"));
        assertEquals("2", registro.getString("parametro"));
        assertEquals(0, Portal.account("1001").getJSONArray("pgms").getJSONObject(1).getInt("ligada"));
    }

    @Test
    public void passwordWithSymbolsReachesTheCentralAsTyped() throws Exception {
        MainActivity main = App.login("11987654321");
        // The account's password on Portal is changed to one with &, = and +, URL-encoded so those
        // characters arrive as part of the value.
        Portal.post("/__conta", "idConta=1001&senha=" + URLEncoder.encode("\"1&2=3+4\"", "UTF-8"));
        AutomacaoActivity automacao = abre(main, main.findViewById(R.id.button_automacao), AutomacaoActivity.class);
        ListView lista = automacao.findViewById(R.id.list_view_list_item);

        linha(lista, 0).findViewById(R.id.btnLigarPgm_card_view_row_automacao).performClick();
        // The command is only accepted if the typed symbols reach the central unchanged.
        App.password("1&2=3+4");

        assertEquals("Central acatou o comando", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Portal.account("1001").getJSONArray("pgms").getJSONObject(0).getInt("ligada"));
    }

    // ------------------------------------------------------------ 8. photos

    @Test
    public void photosInAGridEachOpeningFullScreen() throws Exception {
        MainActivity main = App.login("11987654321");
        ImagemActivity imagem = abre(main, main.findViewById(R.id.button_foto), ImagemActivity.class);
        GridView grade = imagem.findViewById(R.id.grid_imagem);
        // Idling lets the grid lay out its children before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grade.getAdapter().getCount());
        assertEquals("09/03/2025 03:13", textos(grade.getChildAt(1)));
        ImageView miniatura = (ImageView) ((ViewGroup) grade.getChildAt(1)).getChildAt(0);
        // The thumbnail loads in the background, so App.until waits until it shows the server's
        // photo and not the error image.
        App.until(() -> servida(miniatura));

        // Tapping position 1 must open the full-screen pager on page 1 of 3.
        grade.performItemClick(grade.getChildAt(1), 1, 1);
        FotoActivity foto = App.next(FotoActivity.class);
        ViewPager pager = foto.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        for (Fragment f : foto.getSupportFragmentManager().getFragments()) {
            // Only the fragment of the current page is checked; the pager may hold fragments of
            // neighbouring pages too.
            if (((FotoFragment) f).getPageNumber() == pager.getCurrentItem()) {
                ImageView tela = f.getView().findViewById(R.id.imgDisplay);
                App.until(() -> servida(tela));
                assertTrue(tela.isShown());
            }
        }
    }

    // ------------------------------------------------------------ empty lists and error answers

    @Test
    public void emptyListsShowTheirEmptyState() throws Exception {
        MainActivity main = App.login("11987654321");
        // Every list of account 1001 is emptied in one call.
        conta("eventos=[]&servicos=[]&boletos=[]&usuarios=[]&zonas=[]&pgms=[]&fotos=[]");

        Historico2Activity historico = abre(main, main.findViewById(R.id.button_historico), Historico2Activity.class);
        assertTrue(visivel(historico, R.id.text_sem_registros_list_historico2));
        assertFalse(visivel(historico, R.id.list_view_list_historico2));
        HistoricoActivity antigo = App.start(HistoricoActivity.class,
                new Intent(App.app(), HistoricoActivity.class).putExtra("idEmpresa", "1").putExtra("idConta", "1001"));
        App.runServices();
        ListView lista = antigo.findViewById(R.id.list_alarmes);
        // The old history screen shows a single row with its empty message instead of a separate
        // empty-state view.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Data|Evento|Partição|Não há eventos para esta conta", textos(linha(lista, 0)));

        PlanoActivity plano = abre(main, botao(main, "Plano"), PlanoActivity.class);
        assertEquals("Serviço|Qtd|Valor|Não há serviços para este contrato", textos(plano.findViewById(R.id.plano_table)));
        BoletoActivity boleto = abre(main, main.findViewById(R.id.button_boleto), BoletoActivity.class);
        assertEquals("Vencimento|Valor|Situação|Não há boletos para esta conta", textos(boleto.findViewById(R.id.boleto_table)));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_usuario), UsuarioActivity.class), R.id.text_sem_registros_list_item));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_automacao), AutomacaoActivity.class), R.id.text_sem_registros_list_item));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_zona), ZonaActivity.class), R.id.text_sem_registros_list_item));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_foto), ImagemActivity.class), R.id.text_sem_registros_grid_imagem));
    }

    @Test
    public void errorAnswersOfTheListsAreReported() throws Exception {
        MainActivity main = App.login("11987654321");
        // From here the list requests get error answers, which the toasts below check.
        conta("remover=1");

        Historico2Activity historico = abre(main, main.findViewById(R.id.button_historico), Historico2Activity.class);
        assertTrue(ShadowToast.showedToast("Falha ao carregar os eventos"));
        assertTrue(visivel(historico, R.id.text_sem_registros_list_historico2));
        HistoricoActivity antigo = App.start(HistoricoActivity.class,
                new Intent(App.app(), HistoricoActivity.class).putExtra("idEmpresa", "1").putExtra("idConta", "1001"));
        App.runServices();
        assertTrue(ShadowToast.showedToast("Erro ao carregar os eventos"));
        // The old history screen closes on an error, while the new one stays open with its empty
        // state.
        assertTrue(antigo.isFinishing());

        abre(main, botao(main, "Plano"), PlanoActivity.class);
        assertTrue(ShadowToast.showedToast("Erro ao carregar os serviços da conta"));
        abre(main, main.findViewById(R.id.button_boleto), BoletoActivity.class);
        assertTrue(ShadowToast.showedToast("Erro ao carregar os boletos da conta"));
        abre(main, main.findViewById(R.id.button_automacao), AutomacaoActivity.class);
        // The automation screen reports its failed load with the command error text.
        assertTrue(ShadowToast.showedToast("Erro ao enviar comando"));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_usuario), UsuarioActivity.class), R.id.text_sem_registros_list_item));
        assertTrue(ShadowToast.showedToast("Erro ao carregar usuários"));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_zona), ZonaActivity.class), R.id.text_sem_registros_list_item));
        assertTrue(ShadowToast.showedToast("Erro ao carregar zonas"));
        assertTrue(visivel(abre(main, main.findViewById(R.id.button_foto), ImagemActivity.class), R.id.text_sem_registros_grid_imagem));
        assertTrue(ShadowToast.showedToast("Erro ao carregar fotos"));
    }

    @Test
    public void errorAnswersToSentTextsKeepTheForm() throws Exception {
        MainActivity main = App.login("11987654321");
        SomaOsActivity os = abre(main, main.findViewById(R.id.button_os), SomaOsActivity.class);
        SacActivity sac = abre(main, main.findViewById(R.id.button_sac), SacActivity.class);
        ComercialActivity comercial = abre(main, main.findViewById(R.id.button_comercial), ComercialActivity.class);
        // The forms were opened while the account still answered, so only their sends fail.
        conta("remover=1");

        App.type(os, R.id.descricao, "Sensor da sala sem sinal");
        os.findViewById(R.id.enviarButton).performClick();
        App.type(sac, R.id.reclamacao, "Técnico não compareceu");
        sac.findViewById(R.id.enviarButton).performClick();
        App.type(comercial, R.id.solicitacao, "Quero mais duas câmeras");
        comercial.findViewById(R.id.enviarButton).performClick();
        App.runServices();

        assertTrue(ShadowToast.showedToast("Erro ao criar Ordem de Serviço"));
        assertTrue(ShadowToast.showedToast("Erro ao enviar mensagem"));
        assertTrue(ShadowToast.showedToast("Erro ao enviar solicitação, por favor tente novamente"));
        // Failed sends keep each form open with its button enabled for another try, and nothing is
        // recorded.
        assertFalse(os.isFinishing() || sac.isFinishing() || comercial.isFinishing());
        assertTrue(os.findViewById(R.id.enviarButton).isEnabled());
        assertEquals("", tiposRegistrados());
    }
}
