/*
 * Drives the customer, supplier and product registration screens under Robolectric against the
 * stub server that Apoio.entrar starts. Each test gets a fresh company id, so the server's lists
 * start empty. The tests fill in fields, tap rows and dialog options, and then wait for the list
 * to be reloaded from the server. Some steps change the server directly with Apoio.chamar, to act
 * like another device, and then check what the screen does with a row that has gone stale.
 */
package com.example.admpedidos;

import static com.example.admpedidos.Apoio.clicar;
import static com.example.admpedidos.Apoio.digitar;
import static com.example.admpedidos.Apoio.escolherOpcao;
import static com.example.admpedidos.Apoio.esperar;
import static com.example.admpedidos.Apoio.esperarToast;
import static com.example.admpedidos.Apoio.tocarLinha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CadastrosTest {

    /**
     * The random company id from Apoio.entrar, used for the direct server calls so they reach the
     * same data as the screen.
     */
    private String empresa;

    @Before
    public void sessao() throws Exception {
        empresa = Apoio.entrar();
    }

    private static EditText campo(Activity tela, int id) {
        return tela.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static String linha(ListView lista, int posicao, String chave) {
        // Each row of the list adapters is a map of strings. Products reuse the same keys, so
        // "cidade" holds a product's sale price.
        return ((Map<String, String>) lista.getAdapter().getItem(posicao)).get(chave);
    }

    private static int linhas(ListView lista) {
        // Returns -1 while no adapter has been set, so waiting for 0 passes only after the first
        // load from the server, even when the list is empty.
        return lista.getAdapter() == null ? -1 : lista.getAdapter().getCount();
    }

    private static void preencherPessoa(Activity tela, String nome, String cidade) {
        // CPF and phones are typed one character at a time so their input masks run. The plain
        // fields are set directly.
        digitar(campo(tela, R.id.txtCpf), "12345678901");
        campo(tela, R.id.txtNome).setText(nome);
        campo(tela, R.id.txtApelido).setText("Apelido");
        campo(tela, R.id.txtCidade).setText(cidade);
        campo(tela, R.id.txtUF).setText("SP");
        digitar(campo(tela, R.id.txtFonecel), "11987654321");
        digitar(campo(tela, R.id.txtFonecom), "1133334444");
    }

    // Salvar (sem Novo antes), Ligar e um cadastro novo, Editar, Novo, Editar e Salvar, Excluir e o
    // Editar de um registro que outro aparelho excluiu, com a lista vinda do servidor a cada passo
    private void cadastroCompleto(Class<? extends Activity> classe, String exclusao) throws Exception {
        Activity tela = Robolectric.buildActivity(classe).setup().get();
        ListView lista = tela.findViewById(R.id.clientesList);
        Button salvar = tela.findViewById(R.id.btnSalvar);
        esperar(() -> linhas(lista) == 0);

        preencherPessoa(tela, "Maria da Silva", "São Paulo");
        salvar.performClick();
        // The button is disabled synchronously on click. Only the server's answer enables it
        // again, which blocks a second save while one is still in progress.
        assertFalse(salvar.isEnabled()); // só volta com a resposta do servidor
        esperarToast("Sucesso!");
        esperar(() -> linhas(lista) == 1 && salvar.isEnabled());
        // A successful save clears the form.
        assertEquals("", campo(tela, R.id.txtNome).getText().toString());
        assertEquals("Maria da Silva", linha(lista, 0, "nome"));
        assertEquals("São Paulo", linha(lista, 0, "cidade"));

        tocarLinha(lista, 0);
        // Option 0 of the row menu dials the number. Choosing it must not load the row into the
        // form, so the next save still creates a second record and the list grows to 2.
        escolherOpcao(0); // Ligar: o próximo Salvar continua um cadastro novo
        preencherPessoa(tela, "João Souza", "Santos");
        clicar(salvar);
        esperar(() -> linhas(lista) == 2);

        tocarLinha(lista, 0);
        escolherOpcao(1); // Editar
        esperar(() -> campo(tela, R.id.txtNome).getText().toString().equals("Maria da Silva"));
        // The values loaded for editing come back masked: 12345678901 shows as "123.456.789-01"
        // and 1133334444 shows as "(11) 3333-4444".
        assertEquals("123.456.789-01", campo(tela, R.id.txtCpf).getText().toString());
        assertEquals("Apelido", campo(tela, R.id.txtApelido).getText().toString());
        assertEquals("(11) 3333-4444", campo(tela, R.id.txtFonecom).getText().toString());
        // The New button clears the loaded record, so editing has to be opened again before the
        // update.
        clicar(tela.findViewById(R.id.btnNovo));
        assertEquals("", campo(tela, R.id.txtNome).getText().toString());

        tocarLinha(lista, 0);
        escolherOpcao(1);
        esperar(() -> campo(tela, R.id.txtNome).getText().toString().equals("Maria da Silva"));
        campo(tela, R.id.txtCidade).setText("Campinas");
        clicar(salvar);
        esperarToast("Cadastro atualizado!");
        // An update shows its own message, and the changed city replaces the old one in row 0
        // without adding a row.
        esperar(() -> "Campinas".equals(linha(lista, 0, "cidade")));
        assertEquals(2, linhas(lista));

        tocarLinha(lista, 1);
        escolherOpcao(2); // Excluir
        // Deleting asks for confirmation first, and only the positive button sends the request.
        clicar(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        esperar(() -> linhas(lista) == 1);

        // Deletes the remaining record on the server behind the screen's back. The action is "EX"
        // for customers and "EXF" for suppliers. The row stays in the list until the next reload.
        Apoio.chamar("https://pedidos.example/admpedidosmobile/cadastro.asp?idcliete=" + empresa + "&acao=" + exclusao
                + "&cdcli=" + linha(lista, 0, "codigo"));
        tocarLinha(lista, 0);
        // Editing a record that no longer exists fills nothing in. The following save must create
        // a new record, leaving exactly one row, "Ana Lima".
        escolherOpcao(1); // não traz nada, e o Salvar é um cadastro novo
        preencherPessoa(tela, "Ana Lima", "Santos");
        clicar(salvar);
        esperarToast("Sucesso!");
        esperar(() -> linhas(lista) == 1 && "Ana Lima".equals(linha(lista, 0, "nome")));
    }

    @Test
    public void clientesNovoEditarExcluir() throws Exception {
        cadastroCompleto(CadastroClientes.class, "EX");
    }

    @Test
    public void fornecedoresNovoEditarExcluir() throws Exception {
        cadastroCompleto(CadastroFornecedore.class, "EXF");
    }

    @Test
    public void clienteIncompletoNaoESalvo() throws Exception {
        CadastroClientes tela = Robolectric.buildActivity(CadastroClientes.class).setup().get();
        ListView lista = tela.findViewById(R.id.clientesList);
        esperar(() -> linhas(lista) == 0);
        // An empty city is enough for the save to be refused with a toast.
        preencherPessoa(tela, "Maria", "");
        clicar(tela.findViewById(R.id.btnSalvar));
        assertEquals("Campos incompletos!", ShadowToast.getTextOfLatestToast());
        // Asks the server directly, confirming that no request was sent and the customer list is
        // still empty.
        assertTrue(Apoio.chamar("https://servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + empresa + "&acao=LC")
                .contains("\"clientes\":[]"));
    }

    @Test
    public void ligarPedePermissaoEDiscaComZero() throws Exception {
        // Creates the customer on the server before the screen opens, so the first load brings one
        // row with mobile 13999998888.
        Apoio.chamar("https://servidor.example/admpedidosmobile/cadastro.asp?acao=CADCLI&cdcli=&idcliete=" + empresa
                + "&nmcli=Jose&cidade=Santos&uf=SP&fonecel=13999998888");
        CadastroClientes tela = Robolectric.buildActivity(CadastroClientes.class).setup().get();
        ListView lista = tela.findViewById(R.id.clientesList);
        esperar(() -> linhas(lista) == 1);

        tocarLinha(lista, 0);
        escolherOpcao(0);
        // Without the CALL_PHONE permission, dialing only requests it, and no call intent starts.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CALL, Apoio.proximaActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tocarLinha(lista, 0);
        escolherOpcao(0);
        Intent chamada = Apoio.proximaActivity();
        assertEquals(Intent.ACTION_CALL, chamada.getAction());
        // Once the permission is granted, the call goes to the stored number with a leading zero:
        // 13999998888 becomes tel:013999998888.
        assertEquals("tel:013999998888", chamada.getDataString());
    }

    private static void preencherProduto(Activity tela, String codigo, String descricao) {
        campo(tela, R.id.txtCdPro).setText(codigo);
        campo(tela, R.id.txtDsPro).setText(descricao);
        campo(tela, R.id.txtUN).setText("PC");
        // Typed through the decimal mask: 2000 becomes 20.00 for the cost and 5000 becomes 50.00
        // for the margin.
        digitar(campo(tela, R.id.txtVrc), "2000");
        digitar(campo(tela, R.id.txtPercen), "5000");
    }

    @Test
    public void produtosPrecoPelaMargemSalvarEditarExcluir() throws Exception {
        CadastroProdutos tela = Robolectric.buildActivity(CadastroProdutos.class).setup().get();
        ListView lista = tela.findViewById(R.id.produtosList);
        Button salvar = tela.findViewById(R.id.btnSalvar);
        esperar(() -> linhas(lista) == 0);

        preencherProduto(tela, "P1", "Arroz 5kg");
        assertEquals("20.00", campo(tela, R.id.txtVrc).getText().toString());
        assertEquals("50.00", campo(tela, R.id.txtPercen).getText().toString());
        // The sale price is worked out from cost and margin: 20.00 plus 50% gives 30.00.
        assertEquals("30.00", campo(tela, R.id.txtVrv).getText().toString());

        salvar.performClick();
        assertFalse(salvar.isEnabled()); // só volta com a resposta do servidor
        esperarToast("Sucesso!");
        esperar(() -> linhas(lista) == 1 && salvar.isEnabled());
        assertEquals("Arroz 5kg", linha(lista, 0, "nome"));
        // The product row shows its sale price under the "cidade" key.
        assertEquals("30.00", linha(lista, 0, "cidade"));

        tocarLinha(lista, 0);
        escolherOpcao(0); // Editar
        esperar(() -> campo(tela, R.id.txtDsPro).getText().toString().equals("Arroz 5kg"));
        assertEquals("20.00", campo(tela, R.id.txtVrc).getText().toString());
        campo(tela, R.id.txtDsPro).setText("Arroz 1kg");
        clicar(salvar);
        esperarToast("Cadastro atualizado!");
        esperar(() -> "Arroz 1kg".equals(linha(lista, 0, "nome")));

        // Outro aparelho exclui o P1: o Editar da linha velha não traz nada, e o Salvar é um produto novo
        Apoio.chamar("https://api-servidor.example/admpedidosmobile/cadastro.asp?idcliete=" + empresa + "&acao=EXPRO&cdpro=P1");
        tocarLinha(lista, 0);
        escolherOpcao(0);
        preencherProduto(tela, "P2", "Feijão");
        clicar(salvar);
        esperarToast("Sucesso!");
        // The save after the stale edit created P2 as a new product, and the list reloaded with
        // only P2, since P1 had already been deleted.
        esperar(() -> linhas(lista) == 1 && "P2".equals(linha(lista, 0, "codigo")));

        tocarLinha(lista, 0);
        // The product menu has no dial option, so Edit is option 0 and Delete is option 1.
        escolherOpcao(1); // Excluir
        clicar(ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        esperar(() -> linhas(lista) == 0);
    }

    @Test
    public void produtoIncompletoNaoESalvo() throws Exception {
        CadastroProdutos tela = Robolectric.buildActivity(CadastroProdutos.class).setup().get();
        campo(tela, R.id.txtCdPro).setText("P1");
        // 100 through the mask gives a cost of 1.00. The missing description and unit make the
        // save fail with "Dados incompletos!".
        digitar(campo(tela, R.id.txtVrc), "100");
        clicar(tela.findViewById(R.id.btnSalvar));
        assertEquals("Dados incompletos!", ShadowToast.getTextOfLatestToast());
        assertTrue(Apoio.chamar("https://api-servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + empresa + "&acao=LCPRO")
                .contains("\"produtos\":[]"));
    }
}
