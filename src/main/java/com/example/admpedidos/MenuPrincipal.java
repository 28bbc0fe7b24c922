/*
 * Main menu shown after login. It fills a header text from GlobalVariables and the xPhone extra,
 * and loads a control-panel page into an embedded WebView. It builds the group and child lists for
 * an ExpandableListView, then reacts to clicks by matching the clicked label text. Most entries
 * open a form activity or the web activity with a server URL carrying the client ID, "Vendas"
 * opens cliente_listagem, and LogOff finishes this screen.
 */
package com.example.admpedidos;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuPrincipal extends AppCompatActivity {

    ExpandableListView expListView;
    CustomExpandableListAdapter listAdapter;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    TextView tvIdCliente;
    TextView tvUsername;
    TextView tvPhone;

    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);

        // May be null when the permission callback had not run or failed before login; the header
        // then reads "null".
        String phoneNumber = getIntent().getStringExtra("xPhone");
        String idCliente = GlobalVariables.getInstance().getIdCliente();
        String idUser = GlobalVariables.getInstance().getIdUser();
        String idEmpresa = GlobalVariables.getInstance().getIdEmpresa();

        expListView = findViewById(R.id.expandableListView);
        webView = findViewById(R.id.webView);
        tvIdCliente = findViewById(R.id.tvIdCliente);
        tvIdCliente.setText("ID: "+idCliente + " "+idEmpresa);
        tvUsername = findViewById(R.id.tvUsername);
        tvUsername.setText("Vdor: "+idUser);
        tvPhone = findViewById(R.id.tvPhone);
        tvPhone.setText("ID Disp.: "+phoneNumber);



        // Must run before the adapter is built, since it creates the lists the adapter receives.
        prepareListData();

        listAdapter = new CustomExpandableListAdapter(this, listDataHeader, listDataChild);

        expListView.setAdapter(listAdapter);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true); // Habilita JavaScript se necessário
        // The client ID is appended as-is to the query string.
        webView.loadUrl("https://servidor-pedidos.example/admpedidosmobile/painelcontrole.asp?idcli="+idCliente);

        // Items are matched by their display text, so these strings must equal those added in
        // prepareListData. Returning true marks the click handled; an unmatched item returns
        // false.
        expListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            String selectedItem = (String) listAdapter.getChild(groupPosition, childPosition);
            if (selectedItem.equals("Clientes")) {
                // Iniciar nova atividade para a opção "Clientes"
                Intent intent = new Intent(MenuPrincipal.this, CadastroClientes.class);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Fornecedores")) {
                // Iniciar nova atividade para a opção "Fornecedores"
                Intent intent = new Intent(MenuPrincipal.this, CadastroFornecedore.class);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Produtos")) {
                // Iniciar nova atividade para a opção "Produtos"
                Intent intent = new Intent(MenuPrincipal.this, CadastroProdutos.class);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Vendedores")) {
                // This item only shows a toast and opens nothing.
                Toast.makeText(this, "Recurso ainda não disponivel!", Toast.LENGTH_SHORT).show();
                return true;
            } else if (selectedItem.equals("Compra")) {
                // Iniciar nova atividade para a opção "Compra" dentro de "Estoque"
                Intent intent = new Intent(MenuPrincipal.this, web.class);
                String wURL = "https://servidor-pedidos.example/admpedidosmobile/estoque_entrada_cabeca.asp?idcli="+idCliente;
                intent.putExtra("wpag",wURL);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Expedição")) {
                // Iniciar nova atividade para a opção "Expedição" dentro de "Estoque"
                Intent intent = new Intent(MenuPrincipal.this, web.class);
                String wURL = "https://servidor-pedidos.example/admpedidosmobile/expedicao_cabeca.asp?idcli="+idCliente;
                intent.putExtra("wpag",wURL);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Recebimento")) {

                // Reads the client ID again at click time from the same GlobalVariables source as
                // idCliente above.
                String sclienteID = GlobalVariables.getInstance().getIdCliente();
                String wURL = "https://servidor-pedidos.example/admpedidosmobile/carteira.asp?idcli="+sclienteID;

                Intent intent = new Intent(MenuPrincipal.this, web.class);
                intent.putExtra("wpag",wURL);
                intent.putExtra("nped",sclienteID);
                startActivity(intent);
                return true;
            } else if (selectedItem.equals("Listagem")) {

                String sclienteID = GlobalVariables.getInstance().getIdCliente();
                String wURL = "https://servidor-pedidos.example/admpedidosmobile/carteira_relatorio.asp?idcli="+sclienteID;
                Intent intent = new Intent(MenuPrincipal.this, web.class);
                intent.putExtra("wpag",wURL);
                intent.putExtra("nped",sclienteID);
                startActivity(intent);
                return true;
            }
            return false;
        });


        // Handles groups with no children. Returning true consumes the click, so those groups
        // never expand.
        expListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            String selectedGroup = (String) listAdapter.getGroup(groupPosition);
            if (selectedGroup.equals("LogOff")) {
                // Chame a função para encerrar a atividade
                Toast.makeText(getApplicationContext(), "Encerrando!", Toast.LENGTH_SHORT).show();
                // MainActivity starts this screen without finishing itself, so closing it returns
                // to the cleared login form.
                finish();
                return true;
            } else if (selectedGroup.equals("Vendas")) {
                // Iniciar nova atividade para a opção "Vendas"
                Intent intent = new Intent(MenuPrincipal.this, cliente_listagem.class);
                // The "V" value under xdest is passed unchanged to cliente_listagem.
                intent.putExtra("xdest","V");
                startActivity(intent);
                return true;
        }  else if (selectedGroup.equals("Relatórios")) {

            String sclienteID = GlobalVariables.getInstance().getIdCliente();
            String wURL = "https://servidor-pedidos.example/admpedidosmobile/pedido_estorno.asp?idcli="+sclienteID;

            Intent intent = new Intent(MenuPrincipal.this, web.class);
            intent.putExtra("wpag",wURL);
            intent.putExtra("nped",sclienteID);
            startActivity(intent);
            return true;
        }
        // Cadastro, Estoque and Carteira fall through to false, which keeps the list's default
        // expand and collapse.
        return false;
        });
    }


    /**
     * Header order defines display order. Each header maps to its child list, and the click
     * handlers compare against these same strings.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        listDataHeader.add("Cadastro");
        listDataHeader.add("Estoque");
        listDataHeader.add("Vendas");
        listDataHeader.add("Carteira");
        listDataHeader.add("Relatórios");
        listDataHeader.add("LogOff");

        List<String> cadastro = new ArrayList<>();
        cadastro.add("Produtos");
        cadastro.add("Fornecedores");
        cadastro.add("Clientes");

        List<String> estoque = new ArrayList<>();
        estoque.add("Compra");
        estoque.add("Expedição");

        List<String> carteira = new ArrayList<>();
        carteira.add("Recebimento");
        carteira.add("Listagem");

        // Vendas, Relatórios and LogOff get empty lists because they act on a group click instead
        // of expanding.
        List<String> vendas = new ArrayList<>();

        List<String> relatorios = new ArrayList<>();

        List<String> logoff = new ArrayList<>();

        // Keys come from the header list by index, so reordering the header adds above changes
        // which list each header receives.
        listDataChild.put(listDataHeader.get(0), cadastro); // Cadastro
        listDataChild.put(listDataHeader.get(1), estoque); // Estoque
        listDataChild.put(listDataHeader.get(2), vendas); // Vendas
        listDataChild.put(listDataHeader.get(3), carteira); // Carteira
        listDataChild.put(listDataHeader.get(4), relatorios); // Relatórios
        listDataChild.put(listDataHeader.get(5), logoff); // LogOff
    }


}
