/*
 * Keeps a list of supplier records held by a remote web service, plus a form to create or edit
 * one. On creation the list is fetched as JSON and bound to the ListView, and tapping a row offers
 * call, edit or delete. Edit fills the form and stores the row's code in codigoCli, which Salvar
 * sends as cdcli; an empty codigoCli means a new record. List and detail loads share one
 * single-thread executor and post results through a main-looper Handler, while save and delete use
 * their own threads and runOnUiThread.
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

public class CadastroFornecedore extends AppCompatActivity  {
    EditText txtCpf, txtNome, txtApelido, txtCep, txtRua, txtNr, txtBairro, txtCidade, txtUF, txtFonecel, txtFonecom, txtRG;
    private ListView clientesList;
    /**
     * sClienteID is copied once in onCreate and goes into every request URL; codigoCli starts
     * empty, is set only after an edit load fills every field, and is cleared by LimpaCampos.
     */
    public String sClienteID, codigoCli = "";
    TextView idCliente, idUsername;
    /**
     * A single worker thread, so fetchClientes and fetchClienteDetails run one at a time in the
     * order they were submitted; onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(); // Para gerenciar threads
    /**
     * Used by the executor tasks; the save and delete threads reach the main thread through
     * runOnUiThread instead.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // Para atualizar UI
    Button btnNovo, btnSalvar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_fornecedore);
        // Read once here, so later changes in GlobalVariables are not seen by the URLs this screen
        // builds.
        sClienteID = GlobalVariables.getInstance().getIdCliente();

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
        txtFonecel = findViewById(R.id.txtFonecel);
        txtFonecom = findViewById(R.id.txtFonecom);
        btnNovo = findViewById(R.id.btnNovo);
        btnSalvar = findViewById(R.id.btnSalvar);

        idCliente.setText(GlobalVariables.getInstance().getIdCliente());
        idUsername.setText(GlobalVariables.getInstance().getIdUser());
        // The first list load runs in the background, and the ListView stays empty until the task
        // posts its adapter; acao=LCF is the list action used for every reload in this class.
        fetchClientes("https://pedidos.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LCF");
        // Máscara para o campo CPF
        txtCpf.addTextChangedListener(MaskEditText.insert(txtCpf));
        // Máscara para o campo Telefone Fixo
        txtFonecom.addTextChangedListener(MaskEditText.insert(txtFonecom));
        // Máscara para o campo Telefone Móvel
        txtFonecel.addTextChangedListener(MaskEditText.insert(txtFonecel));

        // When validation fails nothing is sent and the buttons stay enabled.
        btnSalvar.setOnClickListener(v -> {
            if (isValidaCampos()) {
                // Both buttons are disabled before the request so Novo cannot clear codigoCli
                // while a save is pending; executaChamada's finally block restores them.
                btnSalvar.setText("Aguarde...");
                btnNovo.setEnabled(false);
                btnSalvar.setEnabled(false);

                // Masked inputs are reduced to digits, so a value like "123.456.789-01" becomes
                // "12345678901"; that is why these three go into the URL without encode, unlike
                // the free-text fields.
                String cpf = txtCpf.getText().toString().replaceAll("[^0-9]", "");
                String fonecel = txtFonecel.getText().toString().replaceAll("[^0-9]", "");
                String fonecom = txtFonecom.getText().toString().replaceAll("[^0-9]", "");
                // Every field is sent as a GET query parameter; cdcli is empty for a new record
                // and holds the edited row's code otherwise.
                String URL = "https://pedidos.example/admpedidosmobile/cadastro.asp?" +
                        "acao=CADFOR&" +
                        "cdcli=" + codigoCli + "&" +
                        "idcliete=" + sClienteID + "&" +
                        "cpf=" + cpf + "&" +
                        "rg=" + encode(txtRG.getText().toString()) + "&" +
                        "nmcli=" + encode(txtNome.getText().toString()) + "&" +
                        "nmfant=" + encode(txtApelido.getText().toString()) + "&" +
                        "rua=" + encode(txtRua.getText().toString()) + "&" +
                        "nrua=" + encode(txtNr.getText().toString()) + "&" +
                        "cep=" + encode(txtCep.getText().toString()) + "&" +
                        "bairro=" + encode(txtBairro.getText().toString()) + "&" +
                        "cidade=" + encode(txtCidade.getText().toString()) + "&" +
                        "uf=" + encode(txtUF.getText().toString()) + "&" +
                        "fonecom=" + fonecom + "&" +
                        "fonecel=" + fonecel;
                // executaChamada only starts a background thread and returns at once; the buttons
                // are re-enabled and the list is reloaded after the server's answer.
                executaChamada(URL);
            } else {
                // Shown when any of Nome, Cidade, UF or celular is blank.
                Toast.makeText(this, "Campos incompletos!", Toast.LENGTH_LONG).show();
            }
        });

        // Listener para o botão Novo
        btnNovo.setOnClickListener(v -> {
            // Clearing also resets codigoCli, so the next Salvar creates a record instead of
            // updating the one loaded for editing.
            LimpaCampos();
        });


        // Each row item is one of the HashMaps built in fetchClientes, so the cast holds and the
        // keys codigo and whatsapp are present.
        clientesList.setOnItemClickListener((parent, view, position, id) -> {
            Map<String, String> selectedItem = (Map<String, String>) parent.getItemAtPosition(position);
            showOptionsDialog(selectedItem);
        });
    }

    // Codifica um valor para uso como parâmetro de URL
    private static String encode(String value) {
        // UTF-8 is a required charset on Java platforms, so the fallback in the catch is not
        // reached in practice; for example "São Paulo" becomes "S%C3%A3o+Paulo".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Request code passed when asking for CALL_PHONE in the Ligar option.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private void showOptionsDialog(Map<String, String> selectedItem) {
        // Cria um AlertDialog para exibir as opções
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha uma opção:");

        // Define as opções do AlertDialog
        CharSequence[] opcoes = {"Ligar", "Editar", "Excluir"};

        // which is the index in opcoes: 0 is Ligar, 1 is Editar and 2 is Excluir.
        builder.setItems(opcoes, (dialog, which) -> {
            String codigo = selectedItem.get("codigo");
            String whatsapp = selectedItem.get("whatsapp");
            switch (which) {
                case 0: // Ligar
                    // Without the permission, a tap only asks for it and places no call; the call
                    // is made on a later tap once the permission is granted.
                    if (ContextCompat.checkSelfPermission(CadastroFornecedore.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(CadastroFornecedore.this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The stored fonecel gets a leading 0, so 11987654321 dials
                        // tel:011987654321.
                        callIntent.setData(Uri.parse("tel:0" + whatsapp));
                        startActivity(callIntent);
                    }
                    break;
                case 1: // Editar
                    fetchClienteDetails(codigo);
                    break;
                case 2: // Excluir
                    // Deletion needs a second confirmation; Não closes the dialog without sending
                    // anything.
                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Confirma a exclusão?")
                            .setMessage("Cliente código: " + codigo)
                            .setPositiveButton("Sim", (dialogInterface, i) -> {
                                // A plain thread rather than the executor, so the delete does not
                                // wait behind list loads; the reload it triggers still goes
                                // through the executor.
                                new Thread(() -> {
                                    try {
                                        URL url = new URL("https://pedidos.example/admpedidosmobile/cadastro.asp?idcliete=" + sClienteID + "&acao=EXF&cdcli=" + codigo);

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

                                        JSONObject obj = new JSONObject(json.toString());
                                        String xRetorno = obj.optString("xRetorno", "");

                                        // Only xRetorno equal to "S" counts as success; a missing
                                        // key yields "" and is reported as an error.
                                        if ("S".equals(xRetorno)) {
                                            runOnUiThread(() -> {
                                                // Após sucesso, recarrega a lista de clientes
                                                fetchClientes("https://pedidos.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LCF");
                                            });
                                        } else {
                                            runOnUiThread(() -> {
                                                Toast.makeText(CadastroFornecedore.this, "Erro ao excluir cliente!", Toast.LENGTH_LONG).show();
                                            });
                                        }

                                    } catch (Exception e) {
                                        // Catches both network failures and replies that are not a
                                        // JSON object, adding the exception message to the text.
                                        runOnUiThread(() -> {
                                            Toast.makeText(CadastroFornecedore.this, "Falha na conexão! - " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        });
                                    }
                                }).start();
                            })
                            .setNegativeButton("Não", null)
                            .show();

                    break;
            }
        });

        // Exibe o AlertDialog
        builder.create().show();
    }


    private void fetchClienteDetails(String codigo) {
        // Runs on the single-thread executorService, so it queues behind any pending list load.
        // Network and JSON errors show a message, and the form is left unchanged.
        executorService.execute(() -> {
            try {
                // acao=EDITARF returns the same clientes array layout as the list, and only its
                // first element is read.
                URL url = new URL("https://pedidos.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=EDITARF&cdcli=" + codigo);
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

                JSONObject jsonObject = new JSONObject(json.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("clientes");
                // An empty array leaves the form and codigoCli untouched and shows no message.
                if (jsonArray.length() > 0) {
                    JSONObject cliente = jsonArray.getJSONObject(0);
                    // View updates must run on the main thread. If any field is missing, getString
                    // throws, and the fields before it stay filled while the rest keep their old
                    // text; codigoCli is only set once every field is filled.
                    handler.post(() -> {
                        try {
                            txtCpf.setText(cliente.getString("cpf"));
                            txtRG.setText(cliente.getString("rg"));
                            txtNome.setText(cliente.getString("nmcli"));
                            txtApelido.setText(cliente.getString("apelido"));
                            txtCep.setText(cliente.getString("cep"));
                            txtRua.setText(cliente.getString("rua"));
                            txtNr.setText(cliente.getString("nrua"));
                            txtBairro.setText(cliente.getString("bairro"));
                            txtCidade.setText(cliente.getString("cidade"));
                            txtUF.setText(cliente.getString("uf"));
                            txtFonecel.setText(cliente.getString("fonecel"));
                            txtFonecom.setText(cliente.getString("fonefixo"));
                            // Só com o formulário preenchido o próximo Salvar altera este registro
                            codigoCli = codigo;
                        } catch (JSONException e) {
                            Toast.makeText(CadastroFornecedore.this, "Falha ao carregar o cadastro!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(CadastroFornecedore.this, "Falha ao carregar o cadastro!", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Rebuilds the whole list on each call, so every reload replaces the adapter instead of adding
     * to it.
     */
    private void fetchClientes(String urlString) {
        executorService.execute(() -> {
            List<Map<String, String>> clientesData = new ArrayList<>();
            try {
                URL url = new URL(urlString);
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

                JSONObject jsonObject = new JSONObject(json.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("clientes");
                // Each JSON entry becomes a map keyed by the names that the row layout and
                // showOptionsDialog read; the server's fonecel is stored under whatsapp.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject cliente = jsonArray.getJSONObject(i);
                    Map<String, String> item = new HashMap<>();
                    item.put("codigo", cliente.getString("cdcli"));
                    item.put("nome", cliente.getString("nmcli"));
                    item.put("whatsapp", cliente.getString("fonecel"));
                    item.put("cidade", cliente.getString("cidade"));
                    clientesData.add(item);
                }
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(CadastroFornecedore.this, "Falha ao carregar a lista!", Toast.LENGTH_LONG).show());
            }

            // Runs after both success and failure, so the ListView is always replaced; if the
            // first entry fails to parse, the list shows empty.
            handler.post(() -> {
                // from and to are paired by position, so codigo goes to R.id.codigo and cidade to
                // R.id.cidade inside R.layout.cliente_item.
                String[] from = new String[]{"codigo", "nome", "whatsapp", "cidade"};
                int[] to = new int[]{R.id.codigo, R.id.nome, R.id.whatsapp, R.id.cidade};
                SimpleAdapter adapter = new SimpleAdapter(this, clientesData, R.layout.cliente_item, from, to);
                clientesList.setAdapter(adapter);
            });
        });
    }

    /**
     * Resetting codigoCli here puts the form back into create mode before the fields are emptied.
     */
    private void LimpaCampos() {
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
        txtFonecel.setText("");
        txtFonecom.setText("");
        txtRG.setText("");
        // Focus returns to the first field so a new record can be typed at once.
        txtCpf.requestFocus();
    }

    private boolean isValidaCampos() {
        // Only these four fields are required; text made only of spaces counts as filled, since
        // nothing is trimmed.
        return !txtNome.getText().toString().isEmpty() && !txtCidade.getText().toString().isEmpty() &&
                !txtUF.getText().toString().isEmpty() && !txtFonecel.getText().toString().isEmpty();
    }

    private void executaChamada(final String sURL) {
        // Called only from Salvar; it uses its own thread, not the executor, and the list reload
        // on success is queued on the executor.
        new Thread(() -> {
            try {
                URL url = new URL(sURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();
                connection.disconnect();

                String retorno = content.toString();
                // Only xStatus 2 means saved; parsexStatus returns -1 for a reply without a usable
                // xStatus, which is reported as a failure.
                int xStatus = parsexStatus(retorno);
                runOnUiThread(() -> {
                    if (xStatus == 2) {
                        // codigoCli is read before LimpaCampos clears it, which picks the update
                        // or the create message.
                        if (codigoCli != null && !codigoCli.isEmpty()) {
                            Toast.makeText(CadastroFornecedore.this, "Cadastro atualizado!", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(CadastroFornecedore.this, "Sucesso!", Toast.LENGTH_LONG).show();
                        }
                        // After a save the form goes back to create mode and the list reloads to
                        // show the change.
                        LimpaCampos();
                        // Recarrega a lista de clientes
                        fetchClientes("https://pedidos.example/admpedidosmobile/cadastro_lista.asp?idcliente=" + sClienteID + "&acao=LCF");
                    } else {
                        Toast.makeText(CadastroFornecedore.this, "Falha! Cadastro não salvo!", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                // The exception's toString is appended directly after the message text.
                runOnUiThread(() -> Toast.makeText(CadastroFornecedore.this, "Falha na conexão!" + e, Toast.LENGTH_LONG).show());
            } finally {
                // Os botões só voltam com a resposta, para o mesmo registro não ir duas vezes
                runOnUiThread(() -> {
                    btnNovo.setEnabled(true);  // Reativa o botão Novo
                    btnSalvar.setEnabled(true);  // Reativa o botão Salvar
                    btnSalvar.setText("Salvar");  // Redefine o texto do botão Salvar
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks; a load already running still finishes and
        // posts to the Handler, and the save and delete threads are not tied to it.
        executorService.shutdown();
    }

    /**
     * Returns -1 for text that is not JSON or has no numeric xStatus; Android's getInt converts
     * numeric strings, so {"xStatus":"2"} still yields 2.
     */
    private int parsexStatus(String retorno) {
        try {
            JSONObject obj = new JSONObject(retorno);
            return obj.getInt("xStatus");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}
