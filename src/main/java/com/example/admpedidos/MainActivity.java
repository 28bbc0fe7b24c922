/*
 * Login screen. On start it checks connectivity, loads the saved client ID from a private file and
 * asks for READ_PHONE_STATE so the device line number can be read into phoneNumber. The ID can be
 * set or replaced through a dialog that rewrites the file. Entrar sends idCliente, user and
 * password to the server through Retrofit. When the reply status is 2, it stores the session
 * values in GlobalVariables and opens MenuPrincipal with city, phone and device number as extras.
 * The Entrar text doubles as a busy flag: "Aguarde..." while a request runs, reset by the outcome
 * handlers.
 */
package com.example.admpedidos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the reply to the request made at the end
     * of onCreate.
     */
    private static final int REQUEST_CODE_READ_PHONE_STATE = 100;

    private static final String TAG = "MainActivity";

    /**
     * Retrofit base URL; Retrofit rejects a base URL that does not end in "/", so keep the
     * trailing slash.
     */
    private static final String BASE_URL =  "https://servidor-pedidos.example/" ;
    /**
     * Kept in app-private storage; written by writeToFile and read back once in onCreate.
     */
    private static final String FILE_NAME = "idCliente.txt";
    private EditText etUsername;
    private EditText etPassword;
    private Button btnEntrar;
    private Button btnFecha;
    private Button btnParam;

    /**
     * Client ID sent with every login and copied into GlobalVariables; null until the file is read
     * or the dialog saves one.
     */
    private String idCliente;
    /**
     * Device identifier forwarded as the xPhone extra; stays null until the permission callback
     * fills it, so a login before that sends null.
     */
    private String phoneNumber;

    private TextView tvLoginTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnEntrar = findViewById(R.id.btnEntrar);
        btnFecha = findViewById(R.id.btnFecha);
        btnParam = findViewById(R.id.btnParam);
        tvLoginTitle = findViewById(R.id.tvLoginTitle);

        // Connectivity is checked only here, so later network changes do not re-enable or disable
        // the buttons.
        boolean conectado = isConnected();
        if (!conectado) {
            Toast.makeText(this, "Sem conexão com a internet", Toast.LENGTH_LONG).show();
            btnEntrar.setEnabled(false);
            btnParam.setEnabled(false);
        }else{btnParam.setEnabled(true);}

        // readFromFile returns null when the file is absent or unreadable. An empty file gives "",
        // which passes the null check below and is shown as the ID.
        idCliente = readFromFile(FILE_NAME);

        if (idCliente!=null) {
            tvLoginTitle.setText("ID: "+idCliente);
            // Entrar is enabled only when both an ID exists and the device was online at start.
            btnEntrar.setEnabled(conectado);
        }
        else {Toast.makeText(this, "ID não definida!", Toast.LENGTH_LONG).show();}
        btnParam.setOnClickListener(v -> {
            // Abrir o diálogo para definir a ID
            showFirstAccessDialog();
        });
        btnEntrar.setOnClickListener(v -> {
            // Exemplo de ação no clique do botão de login
            autenticarUsuario();
        });
        btnFecha.setOnClickListener(v -> {
            // Fechar todas as atividades do aplicativo
            finishAffinity();
        });
        // O ID do dispositivo vem do resultado desta permissão (onRequestPermissionsResult)
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_READ_PHONE_STATE);
    }

    /**
     * If the request is interrupted, grantResults is empty, the loop never runs and allGranted
     * stays true. getPhoneNumber then runs anyway and shows its own failure toast, because it
     * rechecks the permissions itself.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_READ_PHONE_STATE:
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    getPhoneNumber();
                } else {
                    Toast.makeText(this, "Falha ao acessar ID do dispositivo!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Writes the Wi-Fi MAC into phoneNumber, the same field the line number uses.
     */
    private void getMacAddress() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // The failure branch needs both Wi-Fi permissions missing; either one granted lets
                // getConnectionInfo run.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Falha ao acessar o endereço MAC!", Toast.LENGTH_SHORT).show();
                } else {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    phoneNumber = wifiInfo.getMacAddress();
                }
            } else {
                Toast.makeText(this, "Falha ao acessar o endereço MAC!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Erro ao obter o endereço MAC: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills phoneNumber with the SIM line number. It runs from the permission callback, so it can
     * finish after the user has already logged in.
     */
    private void getPhoneNumber() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Basta uma das permissões concedida para ler o número
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Falha ao acessar ID do dispositivo!", Toast.LENGTH_SHORT).show();
                } else {
                    phoneNumber = telephonyManager.getLine1Number();
                }
            } else {
                Toast.makeText(this, "Falha ao acessar ID do dispositivo!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from the telephony call, ends as a toast
            // instead of crashing the screen.
            Toast.makeText(this, "Erro ao obter o ID do dispositivo: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * gives false.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Lines are joined without separators, so a file holding "12\n34" yields "1234". Any
     * exception, including a missing file, yields null rather than propagating.
     */
    private String readFromFile(String filename) {
        try (FileInputStream fis = openFileInput(filename);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr)) {

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier content. idCliente is updated only after the write
     * returns; on failure the error is only logged and no toast is shown.
     */
    private void writeToFile(String filename, String data) {
        try (FileOutputStream fos = openFileOutput(filename, MODE_PRIVATE)) {

            // getBytes uses the platform default charset, and readFromFile decodes with the same
            // default.
            fos.write(data.getBytes());

            // Exibir mensagem informando que a operação foi bem-sucedida
            Toast.makeText(this, "ID salva com sucesso!", Toast.LENGTH_LONG).show();
            idCliente = data;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar o arquivo", e);
        }
    }

    /**
     * Reached only from btnParam, which onCreate enables only when online.
     */
    private void showFirstAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Digite sua ID - Caso não saiba ligue (00) 90000-0000");

        final EditText input = new EditText(this);

        builder.setView(input);

        builder.setPositiveButton("Salvar", (dialog, which) -> {
            String idClienteInput = input.getText().toString().trim();
            // Whitespace-only input trims to empty and is rejected. The dialog still closes, so
            // the user must reopen it.
            if (idClienteInput.isEmpty()) {
                Toast.makeText(this, "Por favor, insira um ID válido!", Toast.LENGTH_LONG).show();
            } else {
                // idCliente and the title are also set here, so the new ID is used for this
                // session even when writeToFile only logs a failure.
                writeToFile(FILE_NAME, idClienteInput);
                idCliente = idClienteInput;
                tvLoginTitle.setText("ID: "+idCliente);
                btnEntrar.setEnabled(true);
            }
        });

        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * Validates the fields, then posts the login asynchronously. The reply is handled in the
     * callback below, and success hands off to chamarMenuPrincipal.
     */
    private void autenticarUsuario() {
        // Alterar o texto do botão para "Aguarde..."
        btnEntrar.setText("Aguarde...");
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Values are trimmed first, so "   " counts as empty. The button text is restored because
        // no request will run.
        if (username.isEmpty() || password.isEmpty()) {
            btnEntrar.setText("Entrar");
            Toast.makeText(this, "Usuário e/ou senha não preenchido!", Toast.LENGTH_LONG).show();
        } else {
            // A new Retrofit instance is built on each click. The main-thread executor makes the
            // callbacks run on the UI thread, which their Toast and setText calls need.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build();

            ApiService apiService = retrofit.create(ApiService.class);

            Call<ApiResponseJava> call = apiService.autenticaUsuario(idCliente, username, password);


            call.enqueue(new Callback<ApiResponseJava>() {
                @Override
                public void onResponse(Call<ApiResponseJava> call, Response<ApiResponseJava> response) {
                    // A non-2xx HTTP status or an empty body both fall to the generic error
                    // branch.
                    if (response.isSuccessful() && response.body() != null) {
                        ApiResponseJava apiResponse = response.body();
                        // Status 0 and 1 are rejections with their own messages; only 2 proceeds
                        // to the menu.
                        switch (apiResponse.getxStatus()) {
                            case 0:
                                Toast.makeText(MainActivity.this, "Licença inválida", Toast.LENGTH_LONG).show();
                                btnEntrar.setText("Entrar");
                                break;
                            case 1:
                                Toast.makeText(MainActivity.this, "Usuário inválido!", Toast.LENGTH_LONG).show();
                                btnEntrar.setText("Entrar");
                                break;
                            case 2:
                                chamarMenuPrincipal(apiResponse);
                                break;
                            // Any other status shows nothing and leaves the button reading
                            // "Aguarde...".
                            default:
                                break;
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "Erro interno - falha na conexão!", Toast.LENGTH_LONG).show();
                        btnEntrar.setText("Entrar");
                    }
                }

                // Called for network-level failures, such as no route or a timeout, not for HTTP
                // error codes.
                @Override
                public void onFailure(Call<ApiResponseJava> call, Throwable t) {
                    btnEntrar.setText("Entrar");
                    Toast.makeText(MainActivity.this, "Erro de conexão: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Passes city, phone and device number as extras. Session IDs go through GlobalVariables,
     * where MenuPrincipal reads them back.
     */
    private void chamarMenuPrincipal(ApiResponseJava apiResponse) {
        // Criar intenção para abrir o menu principal e enviar os dados
        Intent intent = new Intent(MainActivity.this, MenuPrincipal.class);
        intent.putExtra("xCidade", apiResponse.getxCidade());
        intent.putExtra("xFone", apiResponse.getxFone());
        intent.putExtra("xPhone", phoneNumber);
        // Must run before the fields are cleared below. It stores the untrimmed text, while the
        // request used the trimmed value.
        GlobalVariables.getInstance().setIdUser(etUsername.getText().toString());
        GlobalVariables.getInstance().setIdCliente(idCliente);
        GlobalVariables.getInstance().setIdEmpresa(apiResponse.getxNome());

        // Clears the form so it is empty when this screen shows again after MenuPrincipal
        // finishes.
        etPassword.setText("");
        etUsername.setText("");
        btnEntrar.setText("Entrar");



        // Chamar a atividade usando a intenção
        Toast.makeText(this, "Sucesso! Carregando APP!", Toast.LENGTH_SHORT).show();
        startActivity(intent);
    }
}
