/*
 * Tests the main menu and the in-app web screen under Robolectric after Apoio.entrar opens a
 * session, whose company id appears in every expected header and address. The menu test reads the
 * header labels and the loaded panel page, then taps each option and compares the started activity
 * and its extras. The web tests fire the WebView client callbacks by hand and call the JavaScript
 * interface registered as android. They check Bluetooth printing, confirmation dialogs, activity
 * opening and back navigation through Robolectric shadows.
 */
package com.example.admpedidos;

import static com.example.admpedidos.Apoio.esperarToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MenuWebTest {

    private static final String SERVIDOR = "https://servidor-pedidos.example/admpedidosmobile/";
    /**
     * Company id from Apoio.entrar, set before each test and appended as idcli to the expected
     * addresses.
     */
    private String empresa;

    @Before
    public void sessao() throws Exception {
        empresa = Apoio.entrar();
    }

    // Toca no grupo (filho < 0) ou no item do menu e devolve a tela que ele abriu
    private static Intent tocarMenu(ExpandableListView menu, int grupo, int filho) {
        long posicao = ExpandableListView.getPackedPositionForGroup(grupo);
        // A child row has a flat list position only while its group is expanded, so the group is
        // opened before the child's packed position is taken; flat positions are recomputed on
        // every call, so groups left open by earlier taps do not shift later ones.
        if (filho >= 0) {
            menu.expandGroup(grupo);
            posicao = ExpandableListView.getPackedPositionForChild(grupo, filho);
        }
        menu.performItemClick(null, menu.getFlatListPosition(posicao), 0);
        // Null when the tap started no activity, as the exit option below shows.
        return Apoio.proximaActivity();
    }

    @Test
    public void menuMostraACabecaOPainelEAbreCadaOpcao() {
        // xPhone is shown as the device id; the company id, store name and vendor in the header do
        // not come from these extras.
        Intent login = new Intent(RuntimeEnvironment.getApplication(), MenuPrincipal.class)
                .putExtra("xCidade", "Santos").putExtra("xFone", "1333334444").putExtra("xPhone", "13955554444");
        MenuPrincipal tela = Robolectric.buildActivity(MenuPrincipal.class, login).setup().get();
        assertEquals("ID: " + empresa + " Loja Teste", ((TextView) tela.findViewById(R.id.tvIdCliente)).getText().toString());
        assertEquals("Vdor: vendedor", ((TextView) tela.findViewById(R.id.tvUsername)).getText().toString());
        assertEquals("ID Disp.: 13955554444", ((TextView) tela.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals(SERVIDOR + "painelcontrole.asp?idcli=" + empresa,
                shadowOf((WebView) tela.findViewById(R.id.webView)).getLastLoadedUrl());

        ExpandableListView menu = tela.findViewById(R.id.expandableListView);
        // Each row holds the group, the child (-1 taps the group itself), the expected activity
        // and the expected extra: for web, a page name that must arrive in wpag as the full server
        // address plus idcli; for the others, the xdest value; null skips the extra check.
        Object[][] opcoes = {
                {0, 0, CadastroProdutos.class, null},
                {0, 1, CadastroFornecedore.class, null},
                {0, 2, CadastroClientes.class, null},
                {1, 0, web.class, "estoque_entrada_cabeca.asp"},
                {1, 1, web.class, "expedicao_cabeca.asp"},
                {3, 0, web.class, "carteira.asp"},
                {3, 1, web.class, "carteira_relatorio.asp"},
                {4, -1, web.class, "pedido_estorno.asp"},
                {2, -1, cliente_listagem.class, "V"},
        };
        for (Object[] opcao : opcoes) {
            Intent aberta = tocarMenu(menu, (int) opcao[0], (int) opcao[1]);
            assertEquals(((Class<?>) opcao[2]).getName(), aberta.getComponent().getClassName());
            if (opcao[2] == web.class) {
                assertEquals(SERVIDOR + opcao[3] + "?idcli=" + empresa, aberta.getStringExtra("wpag"));
            } else if (opcao[3] != null) {
                assertEquals(opcao[3], aberta.getStringExtra("xdest"));
            }
        }
        // Group 5 starts nothing and finishes the menu, so finishing is checked before and after
        // the tap.
        assertFalse(tela.isFinishing());
        assertNull(tocarMenu(menu, 5, -1));
        assertTrue(tela.isFinishing());
    }

    private static final String PAGINA = SERVIDOR + "pedido_encerra.asp?idcli=1&idped=77";

    /**
     * Opens the web screen with the page in wpag and the order number in nped.
     */
    private web abrirWeb() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), web.class)
                .putExtra("wpag", PAGINA).putExtra("nped", "77");
        return Robolectric.buildActivity(web.class, intent).setup().get();
    }

    // A página termina de carregar: o app instala as funções e passa a julgar a origem por ela
    private static web.WebAppInterface paginaCarregada(web tela, String url) {
        WebView pagina = tela.findViewById(R.id.paginaWeb);
        shadowOf(pagina).getWebViewClient().onPageStarted(pagina, url, null);
        shadowOf(pagina).getWebViewClient().onPageFinished(pagina, url);
        return (web.WebAppInterface) shadowOf(pagina).getJavascriptInterface("android");
    }

    private static BluetoothDevice pareado(String endereco, int classe) {
        // BluetoothClass has no public constructor taking the raw class value, so it is built by
        // reflection; the major class is what separates the printer from the phone in these tests.
        BluetoothDevice dispositivo = ShadowBluetoothDevice.newInstance(endereco);
        shadowOf(dispositivo).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, classe)));
        return dispositivo;
    }

    private static void parear(BluetoothDevice... dispositivos) {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        // LinkedHashSet keeps the given order, so the phone is listed before the printer and the
        // screen must pick the imaging device by its class rather than by position.
        shadowOf(adaptador).setBondedDevices(new LinkedHashSet<>(List.of(dispositivos)));
    }

    private static void permitirBluetooth() {
        // Until this runs, printPage requests the permission instead of printing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void webImprimeNaImpressoraPareada() throws Exception {
        BluetoothDevice impressora = pareado("00:11:22:33:44:02", BluetoothClass.Device.Major.IMAGING);
        parear(pareado("00:11:22:33:44:01", BluetoothClass.Device.Major.PHONE), impressora);
        web tela = abrirWeb();
        assertEquals(PAGINA, shadowOf((WebView) tela.findViewById(R.id.paginaWeb)).getLastLoadedUrl());

        // Sem a permissão, ela é pedida, e os dados da página se imprimem quando ela vem
        paginaCarregada(tela, SERVIDOR + "recibo.asp").printPage("Pedido 77 – R$ 9,90");
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        permitirBluetooth();
        // The grant arrives with request code 1, and the screen answers by printing the text kept
        // from the earlier printPage call.
        tela.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        esperarToast("Impressão concluída!");

        // Reads back through a socket of the printer device what the app wrote: a two-byte
        // command, the page text in UTF-8 followed by three line feeds, then a four-byte command.
        BluetoothSocket socket = impressora.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream enviado = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream esperado = new ByteArrayOutputStream();
        esperado.write(new byte[]{0x1B, 0x40});
        esperado.write("Pedido 77 – R$ 9,90\n\n\n".getBytes(StandardCharsets.UTF_8));
        esperado.write(new byte[]{0x1D, 'V', 0x41, 0x00});
        assertArrayEquals(esperado.toByteArray(), enviado.readNBytes(enviado.available()));
    }

    @Test
    public void webNaoImprimeForaDaOrigemSemPermissaoOuSemImpressora() {
        parear(pareado("00:11:22:33:44:01", BluetoothClass.Device.Major.PHONE));
        web tela = abrirWeb();

        // After a page from another origin, printPage does nothing at all, not even a permission
        // request.
        paginaCarregada(tela, "https://outro.example/recibo.asp").printPage("x");
        assertNull(shadowOf(tela).getLastRequestedPermission());

        // Loading a page from the server origin again makes printing available; with the
        // permission granted and only a phone paired, the screen reports that no printer was
        // found.
        web.WebAppInterface android = paginaCarregada(tela, SERVIDOR + "recibo.asp");
        permitirBluetooth();
        android.printPage("x");
        assertEquals("Impressora não encontrada!", ShadowToast.getTextOfLatestToast());
    }

    // Sim confirma; Voltar, sem tocar em botão, cancela e a página não fica esperando
    @Test
    public void webConfirmaSimEVoltar() {
        WebView pagina = abrirWeb().findViewById(R.id.paginaWeb);
        WebChromeClient cliente = shadowOf(pagina).getWebChromeClient();
        boolean[] confirmou = {false};
        // The JsResult callback records the answer; idling the main looper lets the dialog's
        // queued work run before confirmou is checked.
        cliente.onJsConfirm(pagina, PAGINA, "Encerrar o pedido?", new JsResult(r -> confirmou[0] = r.getResult()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmou[0]);

        JsResult voltar = new JsResult(r -> {});
        cliente.onJsConfirm(pagina, PAGINA, "Encerrar o pedido?", voltar);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(voltar).wasCancelled());
    }

    @Test
    public void webAbreActivityDoAppFechaEVolta() {
        web tela = abrirWeb();
        WebView pagina = tela.findViewById(R.id.paginaWeb);
        web.WebAppInterface android = paginaCarregada(tela, PAGINA);
        // Once the page finishes, the screen redefines window.open so that page calls reach
        // abrirActivity with the given name.
        assertEquals("window.open = function(nome) { android.abrirActivity(nome); }", shadowOf(pagina).getLastEvaluatedJavascript());

        // GlobalVariables starts nothing and leaves this screen running, while MenuPrincipal is
        // started and this screen finishes.
        android.abrirActivity("GlobalVariables");
        assertNull(Apoio.proximaActivity());
        assertFalse(tela.isFinishing());
        android.abrirActivity("MenuPrincipal");
        assertEquals(MenuPrincipal.class.getName(), Apoio.proximaActivity().getComponent().getClassName());
        assertTrue(tela.isFinishing());

        web outra = abrirWeb();
        paginaCarregada(outra, PAGINA).fecharActivity();
        assertTrue(outra.isFinishing());

        web terceira = abrirWeb();
        WebView paginaTerceira = terceira.findViewById(R.id.paginaWeb);
        // Back goes through the dispatcher: with history it calls goBack once and stays; without
        // history the screen finishes.
        shadowOf(paginaTerceira).setCanGoBack(true);
        terceira.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(paginaTerceira).getGoBackInvocations());
        assertFalse(terceira.isFinishing());
        shadowOf(paginaTerceira).setCanGoBack(false);
        terceira.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(terceira.isFinishing());
    }
}
