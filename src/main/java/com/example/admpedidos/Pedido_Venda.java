/*
 * Builds a sales order screen. On creation it makes an order number from the client code extra
 * plus a timestamp, loads the client's product catalogue on a worker thread, and shows it through
 * ProdutoAdapter with a live description filter. Quantity and price edits change the Produto
 * objects that listaProdutos also holds, so salvarItens reads them back from there and turns every
 * item with quantity above zero into one JSON order. enviarJsonParaServidor posts that JSON with
 * Volley and, when the reply's sStatus is OK, opens the web activity on the closing page for the
 * same order number.
 */
package com.example.admpedidos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pedido_Venda extends AppCompatActivity {

    private TextView Cliente, txtNPedido, idCli;
    private Button btnUC;
    private RecyclerView recyclerViewProdutos;
    private ProdutoAdapter adapter;
    private List<Produto> listaProdutos;
    private EditText editTextFiltro;
    /**
     * sidTMP holds the full order number shown in txtNPedido and is reused as id_pedido and idped.
     * sclienteID comes from GlobalVariables and goes into the catalogue and closing URLs. sCDCli
     * and sNmCli are the codigo and nome intent extras.
     */
    public String sidTMP, sclienteID,sCDCli,sNmCli;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido_venda);
        Intent intent = getIntent();
        GlobalVariables globalVariables = GlobalVariables.getInstance();
        // Read before carregarProdutos runs, because the catalogue URL embeds this id.
        sclienteID = globalVariables.getIdCliente();

        idCli = findViewById(R.id.idCli);
        txtNPedido = findViewById(R.id.txtNPedido);
        btnUC = findViewById(R.id.btnUC);

        idCli.setText(sclienteID);

        //crio o numero do pedido
        Calendar calendar = Calendar.getInstance();
        // The pattern gives a 14-digit timestamp with one-second resolution.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sidTMP = sdf.format(calendar.getTime()); // Retorna data e hora no formato "yyyyMMddHHmmss"
        //junto depois de formatar a data com numero do cliente.
        txtNPedido.setText(intent.getStringExtra("codigo") + sidTMP);
        // Reading the text back makes sidTMP the prefixed number, not the bare timestamp, so the
        // saved order and the closing page use exactly what the screen shows.
        sidTMP  = txtNPedido.getText().toString();


        Cliente = findViewById(R.id.Cliente);
        listaProdutos = new ArrayList<>();

        Cliente.setText(intent.getStringExtra("codigo")+"-"+intent.getStringExtra("nome"));
        sCDCli = intent.getStringExtra("codigo");
        sNmCli = intent.getStringExtra("nome");

        recyclerViewProdutos = findViewById(R.id.recyclerViewProdutos);
        // The adapter copies the still-empty list into its own lists, so rows appear only after
        // processarProdutos passes the loaded products through setListaProdutos.
        adapter = new ProdutoAdapter(this, listaProdutos);
        recyclerViewProdutos.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewProdutos.setAdapter(adapter);
        //pesquisa
        editTextFiltro = findViewById(R.id.editTextFiltro);
        editTextFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Runs on every keystroke and changes only the adapter's visible list.
                    // listaProdutos here keeps every product, so an item hidden by the filter that
                    // has a quantity set is still saved.
                    adapter.filtrar(s.toString());  // Aplica o filtro
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        adapter.notifyDataSetChanged();
        // Starts the asynchronous load and returns at once; the list fills later on the UI thread.
        carregarProdutos();

        Button btnSalvar = findViewById(R.id.btnSalvar);
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salvarItens();
            }
        });
        btnUC.setOnClickListener(view -> {
            mostraUC(sCDCli);

        });

    }
    /**
     * Takes the client id from GlobalVariables rather than from sclienteID and sends both ids as
     * query parameters in the wpag extra for the web activity.
     */
    private void mostraUC(String cdcli) {

        String   idcli = GlobalVariables.getInstance().getIdCliente();

        Intent intent = new Intent(this, web.class);
        intent.putExtra("wpag", "https://vendas.example/admpedidosmobile/pedido_uc.asp?idcli="+idcli+"&cdcli="+cdcli);
        startActivity(intent);
    }
    private void carregarProdutos(){
        // Network I/O runs off the main thread, because Android rejects HTTP calls made on the UI
        // thread.
        new Thread(() -> {
            try {
                String urlString = "https://vendas.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sclienteID + "&acao=LCPRO";
                URL url = new URL(urlString);

                // Configurar a conexão HTTP
                HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
                conexao.setRequestMethod("GET");


                // Ler resposta da ASP
                BufferedReader reader = new BufferedReader(new InputStreamReader(conexao.getInputStream()));
                StringBuilder resposta = new StringBuilder();
                String linha;

                // readLine drops line breaks, so a multi-line response is joined into one string,
                // which JSON parsing tolerates.
                while ((linha = reader.readLine()) != null) {
                    resposta.append(linha);
                }
                reader.close();
                conexao.disconnect();
                // Chamar o método para processar o JSON e atualizar a lista, na thread de UI, que é
                // a que percorre listaProdutos
                runOnUiThread(() -> processarProdutos(resposta.toString()));

            } catch (Exception e) {
                // Tratar erro de conexão
                e.printStackTrace();
                // On any failure the error is only logged: no toast is shown and the product list
                // stays empty.
                Log.d("DEBUG_CARREGA", "erro: " +e);
            }
        }).start();
    }

    //Processar o JSON e popular a lista de produtos
    private void processarProdutos(String json) {
        Log.d("DEBUG_CARREGA", "api: " +json);
        try {
            // Expects an object shaped like {"produtos":[{"cdpro","dspro","vrv","un"}]}. A missing
            // key or a wrong type throws, which the catch below reports as a toast.
            JSONObject jsonObject = new JSONObject(json);
            JSONArray produtosArray = jsonObject.getJSONArray("produtos");

            listaProdutos.clear(); // Limpa a lista atual para evitar produtos duplicados


            // Preenche a lista de produtos com os dados do JSON
            for (int i = 0; i < produtosArray.length(); i++) {
                JSONObject produtoObj = produtosArray.getJSONObject(i);

                // Every product starts with quantity 0.0, so it is left out of the order until the
                // user raises it.
                Produto produto = new Produto(
                        produtoObj.getString("cdpro"),  // Código
                        produtoObj.getString("dspro"),  // Descrição
                        produtoObj.getDouble("vrv"),    // Valor
                        0.0,                            // Quantidade padrão
                        produtoObj.getString("un")      // Unidade
                );

                listaProdutos.add(produto);
                Log.d("DEBUG_LISTA", "Produto carregado: " + produto.getDescricao() + " " + produto.getCodigo()+" "+produto.getUnidade() + " " + produto.getPrecoUnitario());
            }
            // Atualiza a RecyclerView na thread de UI
            runOnUiThread(() -> {
                Log.d("DEBUG_LISTA", "Quantidade total de produtos carregados:" +listaProdutos.size());
                    adapter.setListaProdutos(listaProdutos);  // Garante que a lista atualizada seja atribuída
                    adapter.notifyDataSetChanged();
                    Log.d("DEBUG_ADAPTER", "notificado para atuliza");
                    recyclerViewProdutos.invalidate();
                    recyclerViewProdutos.requestLayout();
            });

        } catch (Exception e) {
            // Covers JSON errors; the adapter keeps whatever it showed before.
            runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    private void salvarItens() {
        try {
            // Criar um array JSON para os itens
            JSONArray jsonArray = new JSONArray();
            StringBuilder mensagem = new StringBuilder();

            // Percorrer a lista de produtos
            for (Produto produto : listaProdutos) {
                // Only positive quantities count. If none qualify, itens is an empty array and the
                // order is still posted.
                if (produto.getQuantidade() > 0) {
                    JSONObject jsonObject = new JSONObject();

                    // Preenche os dados do produto
                    jsonObject.put("codigo", produto.getCodigo());
                    jsonObject.put("descricao", produto.getDescricao());
                    // Both numbers are sent as hundredths: quantity 3 becomes 300.0 and price 12.5
                    // becomes 1250.0, still as doubles.
                    jsonObject.put("quantidade", produto.getQuantidade() * 100);//redução de 2 digitos
                    jsonObject.put("precoUnitario", produto.getPrecoUnitario() * 100);//redução de 2 digitos

                    jsonArray.put(jsonObject);

                }
            }
            // Criar o objeto JSON final com os dados do cabeçalho
            JSONObject jsonFinal = new JSONObject();
            jsonFinal.put("id_cliente", sclienteID);
            // Matches the number on screen, which is also passed to the closing page.
            jsonFinal.put("id_pedido", sidTMP );
            jsonFinal.put("cd_cliente", sCDCli); 
            jsonFinal.put("itens", jsonArray);        // Adiciona os itens ao JSON final


            String jsonString = jsonFinal.toString();

            System.out.println("JSON Gerado:"+ jsonString);
            // Enviar para o servidor
            enviarJsonParaServidor(jsonString);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void enviarJsonParaServidor(String jsonString) {
        // A new request queue is created on each save.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://vendas.example/admpedidosmobile/pedido_recebe_bkp.asp";

        // Volley delivers both listeners on the main thread, so they can start activities and show
        // toasts directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getString throws if sStatus is missing, and so does the constructor
                        // above for a non-JSON reply; both land in the JSONException branch.
                        String status = jsonResponse.getString("sStatus");

                        if ("OK".equals(status)) {
                            // The client name is URL-encoded, so spaces, "&" or "#" reach the page
                            // as part of the name.
                            String wURL = "https://vendas.example/admpedidosmobile/pedido_encerra.asp?idcli="+sclienteID+"&idped="+sidTMP+"&cdcli="+sCDCli+"&nmcli="+Uri.encode(sNmCli);

                            Intent intent = new Intent(this, web.class);
                            intent.putExtra("wpag", wURL);
                            // nped passes the order number to the web activity apart from the URL.
                            intent.putExtra("nped",sidTMP);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, "Erro: " + status, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Erro ao processar a resposta: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                },
                error -> Toast.makeText(this, "Erro ao enviar o pedido: " + error.getMessage(), Toast.LENGTH_LONG).show()) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return jsonString.getBytes(StandardCharsets.UTF_8);
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
        };

        queue.add(stringRequest);
    }


}
