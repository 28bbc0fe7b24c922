/*
 * Runs a product registration screen for one client. On start it takes the client and user ids
 * from the GlobalVariables singleton and loads the product list into a ListView. Tapping a row
 * offers edit, which fills the form and stores the product code in codigoPro, or delete, which
 * asks for confirmation, calls the service and reloads the list. Salvar sends all form fields as
 * GET query parameters, with codigoPro as idpro. List and edit loads share one single-thread
 * executor, save and delete each start their own thread, and every screen update goes back to the
 * main thread.
 */
package com.example.admpedidos;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CadastroProdutos extends AppCompatActivity {

    ListView produtosList;
    TextView idCliente,idUsername;
    EditText txtCdPro, txtDsPro, txtUN, txtVrc, txtPercen, txtVrv;
    Button btnNovo,btnSalvar;

    /**
     * Code of the product loaded for editing; empty means the next save creates a new product.
     * Only buscaPro sets it, on the main thread, and LimpaDados clears it.
     */
    public String codigoPro = "";
    public String xidCli;
    /**
     * Runs listaProdutos and buscaPro tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts results from the executor back to the main thread, where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_produtos);

        produtosList = findViewById(R.id.produtosList);
        idCliente    = findViewById(R.id.idCliente);
        idUsername   = findViewById(R.id.idUsername);
        txtCdPro     = findViewById(R.id.txtCdPro);
        txtDsPro     = findViewById(R.id.txtDsPro);
        txtUN        = findViewById(R.id.txtUN);
        txtVrc       = findViewById(R.id.txtVrc);
        txtPercen    = findViewById(R.id.txtPercen);
        txtVrv       = findViewById(R.id.txtVrv);
        btnNovo      = findViewById(R.id.btnNovo);
        btnSalvar    = findViewById(R.id.btnSalvar);

        // Read once at creation, so a later change to the singleton does not reach xidCli or the
        // URLs built from it. The id is put into URLs without encoding.
        xidCli = GlobalVariables.getInstance().getIdCliente();

        idCliente.setText(xidCli);
        idUsername.setText(GlobalVariables.getInstance().getIdUser());

        // aplica a máscara
        DecimalMaskUtil.applyMask(txtVrc);
        DecimalMaskUtil.applyMask(txtVrv);
        DecimalMaskUtil.applyMask(txtPercen);

        // Adiciona TextWatcher para calcular valor de venda automaticamente
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every change to cost or percentage, including the setText calls in
                // buscaPro and LimpaDados. txtVrv has no watcher, so writing it from
                // calculaVrVenda does not loop.
                calculaVrVenda();
            }
        };
        txtVrc.addTextChangedListener(textWatcher);
        txtPercen.addTextChangedListener(textWatcher);

        String uLista="https://api-servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente="+xidCli+"&acao=LCPRO";
        listaProdutos(uLista);

        // BOTÃO NOVO
        btnNovo.setOnClickListener(v->{
            LimpaDados();
        });

        // BOTÃO SALVAR
        btnSalvar.setOnClickListener(v->{

            // When any field is empty, only the toast is shown and no request is made.
            if (isvalidaCampos()){

                // Both buttons stay disabled until the finally block in executaChamada turns them
                // back on.
                btnSalvar.setText("Aguarde...");
                btnSalvar.setEnabled(false);
                btnNovo.setEnabled(false);

                // An empty codigoPro is sent as an empty idpro. Each field is Uri-encoded exactly
                // as the user sees it.
                String URL ="https://api-servidor.example/admpedidosmobile/cadastro.asp?idcliete="+xidCli+"&acao=CADPRO&idpro="+Uri.encode(codigoPro)+"&cdpro="+Uri.encode(txtCdPro.getText().toString())
                        +"&dspro="+Uri.encode(txtDsPro.getText().toString())+"&un="+Uri.encode(txtUN.getText().toString())+"&vrc="+Uri.encode(txtVrc.getText().toString())+"&percen="+Uri.encode(txtPercen.getText().toString())+"&vrv="
                        +Uri.encode(txtVrv.getText().toString());

                // os botões voltam com a resposta do servidor (executaChamada)
                executaChamada(URL);

            }else{

                Toast.makeText(this,"Dados incompletos!",Toast.LENGTH_LONG).show();

            }

        });

        // Evento de clique em um item da lista
        produtosList.setOnItemClickListener((parent, view, position, id) -> {

            // Rows come from the HashMaps built in listaProdutos, so this cast matches what the
            // adapter holds.
            @SuppressWarnings("unchecked")
            Map<String, String> selectedItem = (Map<String, String>) parent.getItemAtPosition(position);

            // Exibe o menu de opções
            showOptionsDialog(selectedItem);

        });


    }

    private void showOptionsDialog(Map<String, String> selectedItem) {
        // Cria o diálogo de escolha de ação
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha uma opção:");

        // Opções do menu (apenas Editar e Excluir)
        String[] options = new String[]{"Editar", "Excluir"};

        builder.setItems(options, (dialog, which) -> {
            // The codigo key holds the product's cdpro value, set by listaProdutos.
            String xcodpro = selectedItem.get("codigo");
            switch (which) {
                case 0: // Editar
                    buscaPro(xcodpro);
                    break;

                case 1: // Excluir
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Confirma a exclusão?")
                            .setMessage("Código: "+xcodpro)
                            .setPositiveButton("Sim", (d, b) -> {

                                // Runs the request off the main thread; the reload and the toasts
                                // return through runOnUiThread.
                                new Thread(() -> {

                                    try{

                                        URL url = new URL("https://api-servidor.example/admpedidosmobile/cadastro.asp?idcliete="+xidCli+"&acao=EXPRO&cdpro="+Uri.encode(xcodpro));

                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        connection.setRequestMethod("GET");

                                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                        StringBuilder json = new StringBuilder();
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            json.append(line);
                                        }
                                        reader.close();
                                        connection.disconnect();

                                        JSONObject responseObject = new JSONObject(json.toString());
                                        String xRetorno = responseObject.optString("xRetorno", "");

                                        // Only the exact string S counts as deleted. A missing
                                        // xRetorno falls back to the empty default, which shows
                                        // the failure toast.
                                        if ("S".equals(xRetorno)) {
                                            runOnUiThread(() -> {
                                                String uLista="https://api-servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente="+xidCli+"&acao=LCPRO";
                                                listaProdutos(uLista);
                                            });
                                        } else {
                                            runOnUiThread(() -> Toast.makeText(CadastroProdutos.this, "Falha ao excluir!", Toast.LENGTH_LONG).show());
                                        }

                                    } catch (Exception e){

                                        // Any exception, including unparsable JSON, shows its
                                        // message in a toast.
                                        runOnUiThread(()->Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show());

                                    }


                                }).start();

                            })
                            .setNegativeButton("Não", null)
                            .show();

                    break;
            }
        });

        // Mostra o diálogo de escolha
        builder.create().show();
    }

    // Busca o produto selecionado para edição
    private void buscaPro(String codigo){

        executorService.execute(() -> {
            try {
                URL url = new URL("https://api-servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente="+xidCli+"&acao=EDITARPRO&cdpro="+Uri.encode(codigo));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");

// Ler resposta
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                connection.disconnect();

// Converte JSON → campos da tela
                JSONObject root = new JSONObject(json.toString());
                JSONArray jsonArray = root.getJSONArray("produtos");

                // Only the first entry is used. An empty array leaves the form and codigoPro
                // unchanged and shows no message.
                if (jsonArray.length() > 0) {
                    JSONObject produto = jsonArray.getJSONObject(0);

                    // Setting txtVrc and txtPercen triggers calculaVrVenda, which writes a
                    // computed price into txtVrv. txtVrv is set last, so the price stored on the
                    // server is the one left on screen.
                    handler.post(()->{

                        try{
                            txtCdPro.setText(produto.getString("cdpro"));
                            txtDsPro.setText(produto.getString("dspro"));
                            txtUN.setText(produto.getString("un"));
                            txtVrc.setText(produto.getString("vrc"));
                            txtPercen.setText(produto.getString("percen"));
                            txtVrv.setText(produto.getString("vrv"));
                            // só com os campos preenchidos o próximo Salvar altera este produto
                            codigoPro = codigo;

                        } catch (Exception e){
                            // getString throws on a missing key. Fields set before it keep their
                            // new text, and codigoPro is not assigned.
                            Toast.makeText(this,"Falha ao carregar o cadastro!",Toast.LENGTH_LONG).show();
                        }


                    });
                }

            } catch (Exception e){
                handler.post(()->Toast.makeText(this,"Falha ao carregar o cadastro!",Toast.LENGTH_LONG).show());
            }

        });

    }

    // Valida campos preenchidos
    private boolean isvalidaCampos(){
        // Only fully empty text fails this check; a field holding just spaces passes.
        if (txtCdPro.getText().toString().isEmpty() || txtDsPro.getText().toString().isEmpty() || txtUN.getText().toString().isEmpty() || txtVrc.getText().toString().isEmpty() ||
                txtPercen.getText().toString().isEmpty() || txtVrv.getText().toString().isEmpty()){
            return false;
        }

        return true;
    }

    // Lista os produtos
    private void listaProdutos(String sURL){
        executorService.execute(() -> {
            // Created before the request, so a failed load still ends with an adapter over an
            // empty list. That clears the rows shown before.
            List<Map<String, String>> produtos = new ArrayList<>();
            try {
                URL url = new URL(sURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                connection.disconnect();

                JSONObject root = new JSONObject(json.toString());
                JSONArray jsonArray = root.getJSONArray("produtos");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject produto = jsonArray.getJSONObject(i);
                    Map<String, String> item = new HashMap<>();
                    // These keys match the from array and the row layout ids below. un goes into
                    // the whatsapp slot and vrv into cidade. optString yields an empty string for
                    // a missing field.
                    item.put("codigo", produto.optString("cdpro"));
                    item.put("nome", produto.optString("dspro"));
                    item.put("whatsapp", produto.optString("un"));
                    item.put("cidade", produto.optString("vrv"));
                    produtos.add(item);
                }

            }  catch (Exception e){
                handler.post(()->Toast.makeText(CadastroProdutos.this,"Falha ao carregar a lista!",Toast.LENGTH_LONG).show());
            }

            // Posted on both success and failure, so the list is always replaced.
            handler.post(() -> {
                String[] from = {"codigo", "nome", "whatsapp", "cidade"};
                int[] to = {R.id.codigo, R.id.nome, R.id.whatsapp, R.id.cidade};

                SimpleAdapter adapter = new SimpleAdapter(CadastroProdutos.this, produtos, R.layout.cliente_item, from, to);
                produtosList.setAdapter(adapter);
            });
        });
    }

    // Calcula valor venda
    private void calculaVrVenda() {
        String vrcString = txtVrc.getText().toString();
        String percenString = txtPercen.getText().toString();

        if (!vrcString.isEmpty() && !percenString.isEmpty()) {
            try {
                // Parses with the device locale, so the decimal separator must match the one the
                // user typed.
                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                Number parsedVrc = format.parse(vrcString);
                Number parsedPercen = format.parse(percenString);

                double vrc = parsedVrc.doubleValue();
                double percen = parsedPercen.doubleValue();

                // Adds the percentage on top of the cost. For example, vrc 10 and percen 25 give
                // 10 + 10 × 0.25 = 12.5, shown as 12.50, or 12,50 in locales that use a comma,
                // because String.format also uses the default locale.
                double vrvValor = vrc + (vrc * (percen / 100));

                txtVrv.setText(String.format("%.2f", vrvValor));
            } catch (Exception e) {
                // Text that cannot be parsed leaves txtVrv as it was.
                e.printStackTrace();
            }
        } else {
            txtVrv.setText(""); // Limpa o valor do vrv se os campos estiverem vazios
        }
    }

    // Limpa os dados da tela
    private void LimpaDados(){

        // Cleared first, so the next save is treated as a new product.
        codigoPro="";

        txtCdPro.setText("");
        txtDsPro.setText("");
        txtUN.setText("");
        // Clearing txtVrc fires calculaVrVenda, which already empties txtVrv before the next line.
        txtVrc.setText("");
        txtPercen.setText("");
        txtVrv.setText("");

        txtCdPro.requestFocus();

    }

    // Executa a chamada GET únicas de API
    private void executaChamada(String sURL){

        new Thread(() -> {
            try {

                URL url = new URL(sURL);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                );
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();
                connection.disconnect();

                String retorno = content.toString();
                // Becomes -1 when the reply is not JSON or has no usable xStatus, so it takes the
                // failure branch.
                int xStatus = parsexStatus(retorno);

                runOnUiThread(()->{

                    // Only xStatus 2 counts as a successful save.
                    if (xStatus==2){

                        // codigoPro still holds the edited code here, because LimpaDados runs only
                        // after this message.
                        if ((codigoPro!= null)&&(!codigoPro.isEmpty())){
                            Toast.makeText(this,"Cadastro atualizado!",Toast.LENGTH_LONG).show();
                        } else{
                            Toast.makeText(this,"Sucesso!",Toast.LENGTH_LONG).show();
                        }

                        // Clears both the form and codigoPro, so the following save creates a new
                        // product.
                        LimpaDados();

                        String uLista2="https://api-servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente="+xidCli+"&acao=LCPRO";
                        listaProdutos(uLista2);
                    } else{
                        Toast.makeText(this,"Falha! Cadastro não salvo!",Toast.LENGTH_LONG).show();
                    }

                });

            } catch (Exception e) {
                // Appends the exception's toString to the message.
                runOnUiThread(() ->
                        Toast.makeText(this,"Falha na conexão!"+e,Toast.LENGTH_LONG).show()
                );
            } finally {
                // os botões só voltam com a resposta, para o mesmo produto não ir duas vezes
                runOnUiThread(()->{
                    // The finally block posts this after the result runnable, and the main queue
                    // runs them in order, so the buttons come back only after the outcome is
                    // handled.
                    btnSalvar.setText("Salvar");
                    btnSalvar.setEnabled(true);
                    btnNovo.setEnabled(true);
                });
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued tasks still finish, but the executor accepts no new ones. Threads started
        // directly for save and delete are not affected.
        executorService.shutdown();
    }

    /**
     * Reads the xStatus integer from the reply. Invalid JSON or a missing or non-numeric xStatus
     * returns -1.
     */
    private int parsexStatus(String retorno) {

        try {
            JSONObject responseObject = new JSONObject(retorno);
            return responseObject.getInt("xStatus");
        } catch (Exception e){
            e.printStackTrace();
            return -1; // Retorna -1 em caso de erro
        }

    }

}
