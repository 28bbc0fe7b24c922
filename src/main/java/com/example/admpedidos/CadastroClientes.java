/*
 * Manages a client register screen: it lists a customer's clients from a remote service, fills a
 * form for creating or editing one client, and deletes or phones a client picked from the list.
 * Each server call is an HTTP GET whose parameters are concatenated into the URL, and each answer
 * is read as one JSON string. The list and detail fetches run one at a time on a shared
 * single-thread executor, while save and delete start their own threads. Every result reaches the
 * views through the main-thread handler or runOnUiThread. The field codigoCli links the steps: a
 * loaded detail sets it, save sends it, and LimpaCampos clears it.
 */
package com.example.admpedidos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastroClientes extends AppCompatActivity {
    /**
     * Form inputs read by isValidaCampos and by the save URL; fetchClienteDetails fills them and
     * LimpaCampos empties them all.
     */
    EditText txtCpf, txtRG, txtNome, txtCep, txtApelido, txtRua, txtNr, txtBairro, txtCidade, txtUF, txtRota, txtFonecel, txtFonecom;
    TextView idCliente, idUsername;
    Button btnNovo, btnSalvar;
    /**
     * sClienteID is set once in onCreate and goes into every request URL. codigoCli holds the code
     * of the client loaded for editing, or "" when the form is for a new client.
     */
    public String sClienteID, codigoCli = "";
    private ListView clientesList;
    /**
     * List and detail fetches queue here and run in submission order, one at a time. The save and
     * delete threads are separate, so they can run at the same time as these fetches.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts work from background threads to the main thread, which is the only place the views may
     * be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Request code passed with the CALL_PHONE permission request.
     */
    private static final int REQUEST_CALL_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_clientes);
        // Read once here, so a later change to the global value does not reach this screen's URLs.
        sClienteID = GlobalVariables.getInstance().getIdCliente();

        // inicia variaveis
        clientesList = findViewById(R.id.clientesList);
        idCliente = findViewById(R.id.idCliente);
        idUsername = findViewById(R.id.idUsername);
        txtCpf = findViewById(R.id.txtCpf);
        txtRG = findViewById(R.id.txtRG);
        txtNome = findViewById(R.id.txtNome);
        txtApelido = findViewById(R.id.txtApelido);
        txtCep = findViewById(R.id.txtCep);
        txtRua = findViewById(R.id.txtRua);
        txtNr = findViewById(R.id.txtNr);
        txtBairro = findViewById(R.id.txtBairro);
        txtCidade = findViewById(R.id.txtCidade);
        txtUF = findViewById(R.id.txtUF);
        txtRota = findViewById(R.id.txtRota);
        txtFonecel = findViewById(R.id.txtFonecel);
        txtFonecom = findViewById(R.id.txtFonecom);
        btnNovo = findViewById(R.id.btnNovo);
        btnSalvar = findViewById(R.id.btnSalvar);

        // entradas
        idCliente.setText(GlobalVariables.getInstance().getIdCliente());
        idUsername.setText(GlobalVariables.getInstance().getIdUser());

        // busca clientes
        fetchClientes("https://servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LC");

        //mascaras
        txtCpf.addTextChangedListener(MaskEditText.insert(txtCpf));
        txtFonecom.addTextChangedListener(MaskEditText.insert(txtFonecom));
        txtFonecel.addTextChangedListener(MaskEditText.insert(txtFonecel));

        // Nothing is sent unless validation passes; the buttons are disabled here and re-enabled
        // by executaChamada's finally block.
        btnSalvar.setOnClickListener(v -> {
            if (isValidaCampos()) {
                btnSalvar.setText("Aguarde...");
                btnNovo.setEnabled(false);
                btnSalvar.setEnabled(false);
                // Remover caracteres não numéricos
                String cpfLimpo = txtCpf.getText().toString().replaceAll("[^0-9]", "");
                String celLimpo = txtFonecel.getText().toString().replaceAll("[^0-9]", "");
                String fixLimpo = txtFonecom.getText().toString().replaceAll("[^0-9]", "");

                // When codigoCli is empty (at the start and after LimpaCampos), the request goes
                // with an empty cdcli, which leads to the "Sucesso!" message below. A client loaded
                // by Editar sends that client's code instead.
                String URL = "https://servidor.example/admpedidosmobile/cadastro.asp?acao=CADCLI&cdcli=" + this.codigoCli +
                        "&idcliete=" + sClienteID +
                        "&cpf=" + cpfLimpo +
                        "&rg=" + codifica(txtRG.getText().toString()) +
                        "&nmcli=" + codifica(txtNome.getText().toString()) +
                        "&nmfant=" + codifica(txtApelido.getText().toString()) +
                        "&rua=" + codifica(txtRua.getText().toString()) +
                        "&nrua=" + codifica(txtNr.getText().toString()) +
                        "&cep=" + codifica(txtCep.getText().toString()) +
                        "&bairro=" + codifica(txtBairro.getText().toString()) +
                        "&cidade=" + codifica(txtCidade.getText().toString()) +
                        "&uf=" + codifica(txtUF.getText().toString()) +
                        "&rota=" + codifica(txtRota.getText().toString()) +
                        "&fonecom=" + fixLimpo +
                        "&fonecel=" + celLimpo;
                // The save runs on its own thread, so this returns as soon as the request has been
                // started; the list is reloaded and the buttons come back after the server's answer.
                executaChamada(URL);
            } else {
                // On failed validation the buttons were never disabled, so nothing needs
                // restoring.
                Toast.makeText(this, "Campos incompletos!", Toast.LENGTH_LONG).show();
            }
        });

        btnNovo.setOnClickListener(v -> {
            LimpaCampos();
        });

        // Seleciona os item para editar
        clientesList.setOnItemClickListener((parent, view, position, id) -> {
            // The item is one of the maps built in fetchClientes, with keys codigo, nome, whatsapp
            // and cidade.
            Map<String, String> selectedItem = (Map<String, String>) parent.getItemAtPosition(position);
            showOptionsDialog(selectedItem);
        });
    }

    // Codifica o valor para uso seguro como parâmetro da URL
    private String codifica(String valor) {
        // URLEncoder uses form encoding: "Rua das Flores" becomes "Rua+das+Flores" and "São"
        // becomes "S%C3%A3o". UTF-8 is a required charset in Java, so the catch branch, which
        // returns the raw text, is only a fallback.
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    private void showOptionsDialog(Map<String, String> selectedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha uma opção:");

        // Array com as opções
        CharSequence[] options = {"Ligar", "Editar", "Excluir"};

        // which is the index into options, so reordering that array changes which case handles
        // each choice.
        builder.setItems(options, (dialog, which) -> {
            String codigo = selectedItem.get("codigo");
            String whatsapp = selectedItem.get("whatsapp");

            // Realiza a ação com base na opção selecionada
            switch (which) {
                // When the permission is missing, this branch only requests it and starts no call.
                case 0:
                    // Ligar para o WhatsApp
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Solicitar permissão
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                                REQUEST_CALL_PHONE);
                    } else {
                        // Permissão concedida, realizar a chamada
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // A "0" is put before the stored cell number, so "11999990000" dials
                        // "tel:011999990000". ACTION_CALL starts the call directly, which is why
                        // CALL_PHONE is checked first.
                        callIntent.setData(Uri.parse("tel:0" + whatsapp));
                        startActivity(callIntent);
                    }
                    break;
                case 1:
                    // This fills the form for editing and stores the code, so the next save is an
                    // update of this client.
                    fetchClienteDetails(codigo);
                    // Editar o cliente
                    break;
                // Nothing is sent until the user confirms with "Sim"; "Não" just closes the
                // dialog.
                case 2:
                    // Excluir o cliente
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Confirma a exclusão?")
                            .setMessage("Cliente código: " + codigo)
                            .setPositiveButton("Sim", (dialogInterface, i) -> {
                                // A plain thread, not the executor, so the delete can overlap a
                                // queued list or detail fetch.
                                new Thread(() -> {
                                    try {
                                        String sURL = "https://servidor.example/admpedidosmobile/cadastro.asp?idcliete=" + sClienteID + "&acao=EX&cdcli=" + codigo;
                                        URL url = new URL(sURL);
                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setRequestMethod("GET");

                                        // getInputStream throws for HTTP error statuses, so those
                                        // responses end in the catch below.
                                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        StringBuilder jsonResponse = new StringBuilder();
                                        String inputLine;

                                        while ((inputLine = in.readLine()) != null) {
                                            jsonResponse.append(inputLine);
                                        }
                                        in.close();
                                        conn.disconnect();

                                        // Processar a resposta JSON
                                        JSONObject jsonObject = new JSONObject(jsonResponse.toString());
                                        // The default "" makes a missing key count as a failed
                                        // delete.
                                        String xRetorno = jsonObject.optString("xRetorno", "");

                                        // Only an exact "S" refreshes the list; fetchClientes is
                                        // called on the UI thread but does its network work on the
                                        // executor.
                                        if ("S".equals(xRetorno)) {
                                            // Atualiza a lista
                                            runOnUiThread(() -> {fetchClientes("https://servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LC");});
                                        } else {
                                            runOnUiThread(() -> {Toast.makeText(this, "Erro ao excluir cliente!", Toast.LENGTH_LONG).show();});
                                        }
                                    } catch (Exception e) {
                                        // Any failure lands here, including bad URLs, network or
                                        // HTTP errors, and a body that is not JSON.
                                        runOnUiThread(() -> Toast.makeText(this, "Falha na conexão! - " + e.getMessage(), Toast.LENGTH_LONG).show());
                                    }
                                }).start();
                            })
                            .setNegativeButton("Não", null)
                            .show();
                    break;
            }
        });

        // Mostrar o pop-up
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void fetchClienteDetails(String codigo) {
        // On the executor, so a pending list fetch finishes before this starts.
        executorService.execute(() -> {
            try {
                // Construa a URL da API com o parâmetro código
                URL url = new URL("https://servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=EDITAR&cdcli=" + codigo);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                conn.disconnect();

                // Parse da resposta JSON
                JSONObject jsonResponse = new JSONObject(response.toString());
                // If "clientes" is missing, getJSONArray throws, a message is shown, and the form
                // keeps its current contents.
                JSONArray clientesArray = jsonResponse.getJSONArray("clientes");

                // Verifica se há resultados
                if (clientesArray.length() > 0) {
                    // Only the first match is used. An empty array leaves the form and codigoCli
                    // unchanged, and no message is shown.
                    JSONObject cliente = clientesArray.getJSONObject(0); // Pega o primeiro item
                    // The views are filled on the main thread.
                    handler.post(() -> {
                        try {
                            // Preenche os campos EditText com os dados do cliente
                            this.txtCpf.setText(cliente.getString("cpf"));
                            this.txtRG.setText(cliente.getString("rg"));
                            this.txtNome.setText(cliente.getString("nmcli"));
                            this.txtApelido.setText(cliente.getString("apelido"));
                            this.txtCep.setText(cliente.getString("cep"));
                            this.txtRua.setText(cliente.getString("rua"));
                            this.txtNr.setText(cliente.getString("nrua"));
                            this.txtBairro.setText(cliente.getString("bairro"));
                            this.txtCidade.setText(cliente.getString("cidade"));
                            this.txtUF.setText(cliente.getString("uf"));
                            this.txtRota.setText(cliente.getString("rota"));
                            this.txtFonecel.setText(cliente.getString("fonecel"));
                            this.txtFonecom.setText(cliente.getString("fonefixo"));
                            // Só com o formulário preenchido o próximo Salvar altera este cliente
                            this.codigoCli = codigo;
                        } catch (JSONException e) {
                            Toast.makeText(this, "Falha ao carregar o cadastro!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Falha ao carregar o cadastro!", Toast.LENGTH_LONG).show());
            }
        });
    }

    private void fetchClientes(String urlString) {
        // Each call builds a new list and adapter, so a refresh replaces the rows instead of
        // adding to them.
        executorService.execute(() -> {
            // The list starts empty, so a failed fetch still shows a list, either empty or holding
            // the rows parsed before the failure, with a message.
            List<Map<String, String>> clientes = new ArrayList<>();
            try {
                // Conexão com a URL
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                // Lê a resposta do servidor
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                conn.disconnect();

                // Faz o parsing do JSON
                JSONObject jsonResponse = new JSONObject(response.toString());
                // getJSONArray throws if "clientes" is missing or is not an array, which leaves
                // the list empty.
                JSONArray clientesArray = jsonResponse.getJSONArray("clientes");

                // Preenche a lista de clientes
                for (int i = 0; i < clientesArray.length(); i++) {
                    JSONObject cliente = clientesArray.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    // Each row needs all four keys. A missing key throws and stops the loop, so
                    // later rows are dropped.
                    map.put("codigo", cliente.getString("cdcli"));
                    map.put("nome", cliente.getString("nmcli"));
                    map.put("whatsapp", cliente.getString("fonecel"));
                    map.put("cidade", cliente.getString("cidade"));
                    clientes.add(map);
                }

            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "Falha ao carregar a lista!", Toast.LENGTH_LONG).show());
            }

            // Always posted, even after an error, so the ListView shows whatever rows were
            // collected.
            handler.post(() -> {
                // Configura o adaptador da ListView
                String[] from = {"codigo", "nome", "whatsapp", "cidade"};
                // from and to are matched by position: key "codigo" goes to R.id.codigo, and so
                // on.
                int[] to = {R.id.codigo, R.id.nome, R.id.whatsapp, R.id.cidade};
                SimpleAdapter adapter = new SimpleAdapter(this, clientes, R.layout.cliente_item, from, to);
                clientesList.setAdapter(adapter);
            });
        });
    }

    private void LimpaCampos(){
        // Cleared first, so the next save goes out with an empty cdcli.
        codigoCli = "";
        txtCpf.setText("");
        txtNome.setText("");
        txtApelido.setText("");
        txtCep.setText("");
        txtRua.setText("");
        txtNr.setText("");
        txtBairro.setText("");
        txtCidade.setText("");
        txtUF.setText("");
        txtRota.setText("");
        txtFonecel.setText("");
        txtFonecom.setText("");
        txtRG.setText("");
        // Focus returns to CPF, the first field of a new entry.
        txtCpf.requestFocus();
    }

    /**
     * Only name, city, UF and cell phone are required. The check uses isEmpty, so a field holding
     * just spaces passes.
     */
    private boolean isValidaCampos() {
        // Validação do nome
        if (txtNome.getText().toString().isEmpty())
            return false;

        // Validação da cidade
        if (txtCidade.getText().toString().isEmpty())
            return false;

        // Validação da UF
        if (txtUF.getText().toString().isEmpty())
            return false;

        // Validação do celular
        if (txtFonecel.getText().toString().isEmpty())
            return false;

        return (true);
    }

    private void executaChamada(String sURL) {
        // Executar em uma nova thread (isso evita bloquear a interface)
        new Thread(() -> {
            try {
                URL url = new URL(sURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                conn.disconnect();

                // Obtém o JSON de retorno como string
                String retorno = response.toString();

                // Processa o JSON de retorno
                int xStatus = parsexStatus(retorno);

                runOnUiThread(() -> {
                    // Only status 2 counts as success. The message checks codigoCli before
                    // LimpaCampos clears it, so swapping these steps would always show "Sucesso!".
                    if (xStatus == 2) {
                        if (this.codigoCli != null && !this.codigoCli.isEmpty()) {
                            // Se o código não estiver vazio
                            Toast.makeText(this, "Cadastro atualizado!", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Sucesso!", Toast.LENGTH_LONG).show();
                        }

                        // The form is cleared only on success, so a failed save keeps the typed
                        // data for a retry.
                        LimpaCampos();
                        // Atualiza a lista após a gravação
                        fetchClientes("https://servidor.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LC");
                    } else {
                        Toast.makeText(this, "Falha! Cadastro não salvo!", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // The exception text is added to the message; the finally block still restores the
                // buttons.
                runOnUiThread(() -> Toast.makeText(this, "Falha na conexão!" + e, Toast.LENGTH_LONG).show());
            } finally {
                // Os botões só voltam com a resposta, para o mesmo cadastro não ir duas vezes
                runOnUiThread(() -> {
                    btnNovo.setEnabled(true);
                    btnSalvar.setEnabled(true);
                    btnSalvar.setText("Salvar");
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tasks already queued still run, while a new execute call after this throws
        // RejectedExecutionException. The save and delete threads are not affected.
        executorService.shutdown();
    }

    private int parsexStatus(String retorno) {
        try {
            JSONObject json = new JSONObject(retorno);
            // getInt also accepts a numeric string, so both {"xStatus":2} and {"xStatus":"2"} give
            // 2. A missing key, a non-numeric value or a body that is not JSON gives -1.
            return json.getInt("xStatus");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;  // Em caso de erro
        }
    }

}
