/*
 * Loads the signed-in client's pending orders in a WebView and their client list from a JSON web
 * service. The list can be filtered by name as the user types. The WebView's window.open is
 * replaced after each page load so that the page's calls reach editaPedido through the "android"
 * bridge, which opens the web activity on an order-closing page. The full list and the displayed
 * subset are kept in separate lists. The displayed subset stays index-aligned with the adapter
 * rows, so a tapped row maps back to its Cliente. Tapping a client opens Pedido_Venda while the
 * destination field holds "V".
 */
package com.example.admpedidos;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class cliente_listagem extends AppCompatActivity {

    private EditText edtIdCliente, edtIdDestino, edtPesquisaNome;
    private WebView wvPed;
    private ListView listViewClientes;
    /**
     * Full result of the last non-empty fetch; filterClientes always filters from this list, so
     * earlier filters never shrink later results.
     */
    private List<Cliente> listaClientes;
    /**
     * Kept in the same order as the adapter's strings; both are rebuilt together in filterClientes
     * and onPostExecute.
     */
    private final List<Cliente> clientesExibidos = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_listagem);
        // This id comes from the app-wide GlobalVariables singleton and goes into both request
        // URLs below through edtIdCliente.
        String sIdCliente = GlobalVariables.getInstance().getIdCliente();

        // Inicializar elementos da interface
        edtIdCliente = findViewById(R.id.edtIdCliente);
        edtIdDestino = findViewById(R.id.edtIdDestino);
        edtPesquisaNome = findViewById(R.id.edtPesquinaNome);
        listViewClientes = findViewById(R.id.listViewClientes);

        edtIdCliente.setText(sIdCliente);
        // "V" is the only destination code the item click reacts to, so this default makes taps
        // open the sales order screen.
        edtIdDestino.setText("V");

        // PEDIDOS EM ABERTO
        wvPed = findViewById(R.id.wvPed);
        wvPed.getSettings().setDomStorageEnabled(true);
        wvPed.getSettings().setJavaScriptEnabled(true);
        wvPed.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-run on every finished load because a new page brings a fresh window object;
                // page calls to window.open(dados) then go to editaPedido instead of opening a
                // window.
                wvPed.evaluateJavascript("window.open = function(dados) { android.abrirActivity(dados); }", null);
            }
        });
        wvPed.loadUrl("https://pedidos.example/admpedidosmobile/pedido_pendentes.asp?idcli=" + edtIdCliente.getText().toString().trim());
        // Registered under "android", the object name the injected window.open script calls.
        wvPed.addJavascriptInterface(new WebAppInterface(), "android");

        // Inicializar lista de clientes
        listaClientes = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listViewClientes.setAdapter(adapter);

        // Buscar clientes na API (WebService)
        String url = "https://pedidos.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + edtIdCliente.getText().toString().trim() + "&acao=LC";
        Log.d("ClienteListagem", "URL: " + url);
        // The fetch runs off the main thread; onPostExecute then fills both lists and the adapter
        // on the main thread.
        new BuscarClientesTask().execute(url);

        // Quando clicar em um cliente da lista
        listViewClientes.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes clientesExibidos, the clients of the rows on screen, filtered or
            // not.
            Cliente clienteSelecionado = clientesExibidos.get(position);
            String idDestino = edtIdDestino.getText().toString().trim();

            // Any other destination value makes the tap do nothing.
            if ("V".equals(idDestino)) {
                Intent intentPedido = new Intent(this, Pedido_Venda.class);
                intentPedido.putExtra("codigo", clienteSelecionado.getCodigo());
                intentPedido.putExtra("nome", clienteSelecionado.getNome());
                startActivity(intentPedido);
            }
        });

        // Adicionando filtragem na EditText
        edtPesquisaNome.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every text change, so each keystroke rebuilds the visible list from
                // listaClientes.
                filterClientes(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    /**
     * Runs from the page's window.open through WebAppInterface, on the WebView's bridge thread
     * rather than the UI thread.
     */
    public void editaPedido(String dados) {
        // dados is pipe-separated: order id, client name, client code. For example, "123|Loja
        // A&B|45" gives idped=123, cdcli=45 and nmcli=Loja%20A%26B. Input with fewer than three
        // fields throws ArrayIndexOutOfBoundsException.
        String[] partes = dados.split("\\|");

        String xPED = partes[0];
        String xCLI = partes[1];
        String xCCL = partes[2];

        // Obter ID do cliente
        String sclienteID = GlobalVariables.getInstance().getIdCliente();

        // The name is URL-encoded, so a name with spaces, "&" or "#" reaches the page whole.
        String wURL = "https://pedidos.example/admpedidosmobile/pedido_encerra.asp?"
                + "idcli=" + sclienteID
                + "&idped=" + xPED
                + "&cdcli=" + xCCL
                + "&nmcli=" + Uri.encode(xCLI);

        // Criar um Intent para iniciar a nova activity com a URL
        Intent intent = new Intent(this, web.class);
        // web reads "wpag" as the page to load and takes its scheme and host as the origin for its
        // own bridge checks.
        intent.putExtra("wpag", wURL);
        intent.putExtra("nped", xPED);
        startActivity(intent);
    }

    // Método para Filtrar os Clientes
    private void filterClientes(String text) {
        // Builds the visible rows and clientesExibidos in one pass, so row i always describes
        // clientesExibidos.get(i).
        List<String> filteredClientes = new ArrayList<>();
        clientesExibidos.clear();
        for (Cliente cliente : listaClientes) {
            // This is a case-insensitive substring match on the name only. Empty text matches
            // every client, and "sil" matches "Silva".
            if (cliente.getNome().toLowerCase().contains(text.toLowerCase())) {
                clientesExibidos.add(cliente);
                filteredClientes.add(cliente.getCodigo() + " - " + cliente.getNome() + " - " + cliente.getCnpj() + " - " + cliente.getCidade());
            }
        }
        // Clearing and re-adding through the adapter replaces its internal list, which the
        // ListView then redraws.
        adapter.clear();
        adapter.addAll(filteredClientes);
        adapter.notifyDataSetChanged();
    }

    // Classe AsyncTask para buscar clientes do WebService
    private class BuscarClientesTask extends AsyncTask<String, Void, List<Cliente>> {

        /**
         * The response must be a JSON object with a "clientes" array whose items hold string
         * fields cdcli, nmcli, fonecel and cidade. Any exception is caught: a network error, a
         * non-JSON body or a missing key. The clients parsed before it are returned, so if item 3
         * lacks "cidade", items 0 to 2 come back.
         */
        @Override
        protected List<Cliente> doInBackground(String... urls) {
            List<Cliente> clientes = new ArrayList<>();
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connecting and reading each wait at most 5 seconds before throwing, which ends
                // in the catch below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Converter JSON para lista de clientes
                JSONObject jsonResponse = new JSONObject(response.toString());
                JSONArray jsonArray = jsonResponse.getJSONArray("clientes");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Cliente cliente = new Cliente(
                            obj.getString("cdcli"),
                            obj.getString("nmcli"),
                            obj.getString("fonecel"),
                            obj.getString("cidade")
                    );
                    clientes.add(cliente);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clientes;
        }

        @Override
        protected void onPostExecute(List<Cliente> clientes) {
            // An empty result leaves listaClientes, clientesExibidos and the adapter unchanged. A
            // failed or empty fetch shows only the toast.
            if (clientes.isEmpty()) {
                Toast.makeText(cliente_listagem.this, "Nenhum cliente encontrado", Toast.LENGTH_SHORT).show();
            } else {
                listaClientes.clear();
                listaClientes.addAll(clientes);
                clientesExibidos.clear();
                clientesExibidos.addAll(clientes);

                List<String> nomesClientes = new ArrayList<>();
                for (Cliente c : clientes) {
                    // Same "codigo - nome - cnpj - cidade" format as filterClientes, so rows look
                    // alike whether filtered or not.
                    nomesClientes.add(c.getCodigo() + " - " + c.getNome() + " - " + c.getCnpj() + " - " + c.getCidade());
                }

                adapter.clear();
                adapter.addAll(nomesClientes);
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Classe Interna para Representar um Cliente
    static class Cliente {
        /**
         * All four fields are final and set only by the constructor, so a Cliente never changes
         * after parsing.
         */
        private final String codigo;
        private final String nome;
        private final String cnpj;
        private final String cidade;

        public Cliente(String codigo, String nome, String cnpj, String cidade) {
            this.codigo = codigo;
            this.nome = nome;
            this.cnpj = cnpj;
            this.cidade = cidade;
        }

        public String getCodigo() { return codigo; }
        public String getNome() { return nome; }
        public String getCnpj() { return cnpj; }
        public String getCidade() { return cidade; }
    }

    /**
     * Its methods are invoked by page JavaScript through the "android" object, on the WebView's
     * bridge thread.
     */
    public class WebAppInterface {

        @JavascriptInterface
        public void abrirActivity(String dados) {
            editaPedido(dados);
        }

    }
}
