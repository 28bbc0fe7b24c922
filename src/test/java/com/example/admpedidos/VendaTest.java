/*
 * Tests the sales flow against the store server that Apoio.entrar brings up, after two clients and
 * three products are registered for the session's company. The client list is filtered, and
 * tapping a row opens Pedido_Venda; the pending orders page reopens an order's closing page
 * through the android interface. In Pedido_Venda the products are filtered, quantities and a price
 * are changed, and saving must open the closing page and leave the order in the server's memory
 * for that company. An order with no items must come back as an error toast.
 */
package com.example.admpedidos;

import static com.example.admpedidos.Apoio.clicar;
import static com.example.admpedidos.Apoio.digitar;
import static com.example.admpedidos.Apoio.esperar;
import static com.example.admpedidos.Apoio.esperarToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.List;

import loja.ServidorLoja;

@RunWith(RobolectricTestRunner.class)
public class VendaTest {

    private String empresa;

    // Clientes e produtos gravados no servidor como os cadastros os gravam
    @Before
    public void cadastros() throws Exception {
        empresa = Apoio.entrar();
        String cadastro = "https://pedidos.example/admpedidosmobile/cadastro.asp?idcliete=" + empresa;
        // Clients get codes in registration order, so Maria is 1 and Jose 2, which the list and
        // order assertions rely on; products are kept under their codes P1 to P3.
        Apoio.chamar(cadastro + "&acao=CADCLI&cdcli=&nmcli=Maria+Souza&cidade=Santos&uf=SP&fonecel=13911112222");
        Apoio.chamar(cadastro + "&acao=CADCLI&cdcli=&nmcli=Jose+Lima&cidade=Campinas&uf=SP&fonecel=19933334444");
        Apoio.chamar(cadastro + "&acao=CADPRO&idpro=&cdpro=P1&dspro=Arroz&un=PC&vrc=10.00&percen=50.00&vrv=15.00");
        Apoio.chamar(cadastro + "&acao=CADPRO&idpro=&cdpro=P2&dspro=Feijao&un=KG&vrc=6.00&percen=50.00&vrv=9.00");
        Apoio.chamar(cadastro + "&acao=CADPRO&idpro=&cdpro=P3&dspro=Sal&un=PC&vrc=2.00&percen=50.00&vrv=3.00");
    }

    private cliente_listagem abrirListagem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cliente_listagem.class).putExtra("xdest", "V");
        return Robolectric.buildActivity(cliente_listagem.class, intent).setup().get();
    }

    @Test
    public void escolherClienteFiltradoAbreOPedido() {
        cliente_listagem tela = abrirListagem();
        ListView lista = tela.findViewById(R.id.listViewClientes);
        // The list fills asynchronously, so the test waits for both clients before reading a row.
        esperar(() -> lista.getAdapter().getCount() == 2);
        assertEquals("1 - Maria Souza - 13911112222 - Santos", lista.getAdapter().getItem(0));

        // The name filter applies as each character is typed and ignores case: jos keeps only Jose
        // Lima.
        digitar(tela.findViewById(R.id.edtPesquinaNome), "jos");
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("2 - Jose Lima - 19933334444 - Campinas", lista.getAdapter().getItem(0));

        // Row 0 of the filtered list is Jose, so the order opens with code 2; the tap follows the
        // filtered rows.
        Apoio.tocarLinha(lista, 0);
        Intent pedido = Apoio.proximaActivity();
        assertEquals(Pedido_Venda.class.getName(), pedido.getComponent().getClassName());
        assertEquals("2", pedido.getStringExtra("codigo"));
        assertEquals("Jose Lima", pedido.getStringExtra("nome"));
    }

    @Test
    public void pedidoPendenteReabreSuaPaginaDeEncerramento() {
        WebView pendentes = abrirListagem().findViewById(R.id.wvPed);
        ShadowWebView sombra = shadowOf(pendentes);
        String url = "https://pedidos.example/admpedidosmobile/pedido_pendentes.asp?idcli=" + empresa;
        assertEquals(url, sombra.getLastLoadedUrl());

        // Finishing the page makes the screen redefine window.open; the string given to
        // abrirActivity holds order number, client name and client code split on the pipe, which
        // become idped, nmcli and cdcli in the closing address, while nped carries the order
        // number alone.
        sombra.getWebViewClient().onPageFinished(pendentes, url);
        assertEquals("window.open = function(dados) { android.abrirActivity(dados); }", sombra.getLastEvaluatedJavascript());
        ((cliente_listagem.WebAppInterface) sombra.getJavascriptInterface("android")).abrirActivity("2024001|Maria|1");
        Intent web = Apoio.proximaActivity();
        assertEquals(web.class.getName(), web.getComponent().getClassName());
        assertEquals("https://pedidos.example/admpedidosmobile/pedido_encerra.asp?idcli=" + empresa
                + "&idped=2024001&cdcli=1&nmcli=Maria", web.getStringExtra("wpag"));
        assertEquals("2024001", web.getStringExtra("nped"));
    }

    /**
     * Opens the order for client 1, Maria, and waits until the three products arrive.
     */
    private Pedido_Venda abrirPedido() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pedido_Venda.class)
                .putExtra("codigo", "1").putExtra("nome", "Maria");
        Pedido_Venda tela = Robolectric.buildActivity(Pedido_Venda.class, intent).setup().get();
        RecyclerView produtos = tela.findViewById(R.id.recyclerViewProdutos);
        esperar(() -> produtos.getAdapter().getItemCount() == 3);
        return tela;
    }

    private static View linha(RecyclerView produtos, int posicao) {
        // Measuring and laying out at a fixed size makes the list create holders for its rows;
        // doing it on every lookup lets a read after a click see the rows as they are rebound.
        produtos.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        produtos.layout(0, 0, 480, 1600);
        return produtos.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private static String quantidade(View linha) {
        return ((TextView) linha.findViewById(R.id.tvQuantidade)).getText().toString();
    }

    @Test
    public void pedidoComQuantidadesEPrecoEditadoEEnviado() throws Exception {
        // The order number stops at whole seconds, so the lower bound is truncated too: at
        // 12:00:00.700 antes is 12:00:00.000, and a number stamped in that same second still
        // passes.
        long antes = System.currentTimeMillis() / 1000 * 1000;
        Pedido_Venda tela = abrirPedido();
        String numero = ((TextView) tela.findViewById(R.id.txtNPedido)).getText().toString();
        // A leading 1 followed by a 14-digit yyyyMMddHHmmss stamp, which is parsed without its
        // first character.
        assertTrue(numero.matches("1\\d{14}"));
        long quando = new SimpleDateFormat("yyyyMMddHHmmss").parse(numero.substring(1)).getTime();
        assertTrue(quando >= antes && quando <= System.currentTimeMillis());

        RecyclerView produtos = tela.findViewById(R.id.recyclerViewProdutos);
        EditText filtro = tela.findViewById(R.id.editTextFiltro);
        // FEI matches Feijao, so the product filter also ignores case; clearing it brings all
        // three back.
        digitar(filtro, "FEI");
        assertEquals(1, produtos.getAdapter().getItemCount());
        assertEquals("Feijao", ((TextView) linha(produtos, 0).findViewById(R.id.tvNomeProduto)).getText().toString());
        filtro.setText("");
        assertEquals(3, produtos.getAdapter().getItemCount());

        // Row 0 goes up twice and down once, ending at 1.0; on row 2, already at zero, the minus
        // button leaves 0.0, so quantity does not go below zero.
        clicar(linha(produtos, 0).findViewById(R.id.btnAumentar));
        clicar(linha(produtos, 0).findViewById(R.id.btnAumentar));
        clicar(linha(produtos, 0).findViewById(R.id.btnDiminuir));
        assertEquals("1.0", quantidade(linha(produtos, 0)));
        clicar(linha(produtos, 2).findViewById(R.id.btnDiminuir));
        assertEquals("0.0", quantidade(linha(produtos, 2)));

        // A long press opens a dialog whose first field is the price and second the quantity; the
        // price field reads digits as cents, so 1250 becomes 12.50.
        linha(produtos, 1).performLongClick();
        List<EditText> campos = Apoio.camposDoDialogo();
        campos.get(0).setText("");
        digitar(campos.get(0), "1250");
        campos.get(1).setText("");
        digitar(campos.get(1), "3");
        Apoio.tocarBotaoDoDialogo("Ok");
        assertEquals("3.0", quantidade(linha(produtos, 1)));
        assertEquals("12.50", ((TextView) linha(produtos, 1).findViewById(R.id.tvPrecoUnitario)).getText().toString());

        // Saving opens the closing page asynchronously, so the test polls until an activity has
        // started.
        clicar(tela.findViewById(R.id.btnSalvar));
        Intent[] aberta = new Intent[1];
        esperar(() -> (aberta[0] = Apoio.proximaActivity()) != null);
        assertEquals("https://vendas.example/admpedidosmobile/pedido_encerra.asp?idcli=" + empresa + "&idped=" + numero
                + "&cdcli=1&nmcli=Maria", aberta[0].getStringExtra("wpag"));
        assertEquals(numero, aberta[0].getStringExtra("nped"));

        // The server keeps the order under its number, and only the two products with a quantity
        // are sent. Quantity and price arrive multiplied by 100, so 1.0 of Arroz at 15.00 becomes
        // 100 and 1500, and 3.0 of Feijao at 12.50 becomes 300 and 1250.
        JsonObject pedido = ServidorLoja.empresa(empresa).pedidos.get(numero);
        assertEquals("1", pedido.get("cd_cliente").getAsString());
        JsonArray itens = pedido.getAsJsonArray("itens");
        assertEquals(2, itens.size());
        assertEquals("P1", itens.get(0).getAsJsonObject().get("codigo").getAsString());
        assertEquals(100.0, itens.get(0).getAsJsonObject().get("quantidade").getAsDouble(), 0.001);
        assertEquals(1500.0, itens.get(0).getAsJsonObject().get("precoUnitario").getAsDouble(), 0.001);
        assertEquals("P2", itens.get(1).getAsJsonObject().get("codigo").getAsString());
        assertEquals(300.0, itens.get(1).getAsJsonObject().get("quantidade").getAsDouble(), 0.001);
        assertEquals(1250.0, itens.get(1).getAsJsonObject().get("precoUnitario").getAsDouble(), 0.001);
    }

    @Test
    public void pedidoRecusadoMostraErroEUltimasComprasAbreAPagina() {
        Pedido_Venda tela = abrirPedido();
        // With every quantity at zero, saving is refused with the Pedido sem itens error.
        clicar(tela.findViewById(R.id.btnSalvar));
        esperarToast("Erro: Pedido sem itens");

        // Last purchases opens the web screen on the page for client 1.
        clicar(tela.findViewById(R.id.btnUC));
        assertEquals("https://vendas.example/admpedidosmobile/pedido_uc.asp?idcli=" + empresa + "&cdcli=1",
                Apoio.proximaActivity().getStringExtra("wpag"));
    }
}
