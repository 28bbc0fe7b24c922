/*
 * Shows the page named by the "wpag" extra in a WebView and records that URL's scheme and host as
 * the origin. The WebViewClient tracks the current page URL in urlAtual and, after each load,
 * replaces window.print, window.close and window.open with calls into the "android" bridge. Print
 * and open are honoured only while the current page matches the origin. Printing may first ask for
 * the Bluetooth connect permission, parking the data in dadosPendentes until the result arrives.
 * It then sends reset, text, line breaks and a cut command to the first bonded device of imaging
 * class found. JavaScript confirm and alert are shown as native dialogs, and Back walks the
 * WebView history before closing.
 */
package com.example.admpedidos;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class web extends AppCompatActivity {

    private WebView paginaWeb;
    private String nPed;
    // Dados da página guardados enquanto a permissão de Bluetooth é pedida
    private String dadosPendentes;
    /**
     * Set once from the starting URL and left null when no "wpag" extra arrives, which makes
     * paginaDaOrigem always false.
     */
    private String esquemaOrigem;
    private String hostOrigem;
    /**
     * Written by WebViewClient callbacks on the UI thread and read by bridge methods on another
     * thread; volatile makes the latest write visible there.
     */
    private volatile String urlAtual;
    private static final String TAG = "BluetoothPrinter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Recuperar a URL do Intent
        Intent intent = getIntent();
        String URL = intent.getStringExtra("wpag");

        nPed = intent.getStringExtra("nped");

        if (URL != null) {
            Uri uriOrigem = Uri.parse(URL);
            esquemaOrigem = uriOrigem.getScheme();
            hostOrigem = uriOrigem.getHost();
        }

        // Inicializar o WebView
        paginaWeb = findViewById(R.id.paginaWeb);
        paginaWeb.getSettings().setJavaScriptEnabled(true);
        paginaWeb.getSettings().setDomStorageEnabled(true);

        // Configurar o cliente WebView
        paginaWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updated at load start as well as at finish, so bridge calls during a load are
                // checked against the page now loading.
                urlAtual = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                urlAtual = url;
                // A new page resets window, so the three overrides are injected again after every
                // load; they call the bridge methods of the same names.
                paginaWeb.evaluateJavascript("window.print = function(dados) { android.printPage(dados); }", null);
                paginaWeb.evaluateJavascript("window.close = function() { android.fecharActivity(); }", null);
                paginaWeb.evaluateJavascript("window.open = function(nome) { android.abrirActivity(nome); }", null);
            }
        });

        paginaWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // The JsResult must be resolved exactly once. Sim confirms, while Não, Back or a
                // touch outside cancels, so the page's confirm() returns true or false.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("--- ATENÇÃO ---")
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("Sim", (dialogInterface, i) -> result.confirm())
                        .setNegativeButton("Não", (dialogInterface, i) -> result.cancel())
                        .setOnCancelListener(dialogInterface -> result.cancel())
                        .create()
                        .show();
                // Returning true means the app owns the dialog and must call confirm or cancel,
                // which the buttons do, and Back or a touch outside cancels.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Non-cancelable, so OK is the only way out and always calls confirm, releasing
                // the page's alert().
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Atenção")
                        .setMessage(message)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("OK", (dialog, which) -> result.confirm())
                        .show();
                return true;
            }
        });

        // Carregar a URL no WebView
        paginaWeb.loadUrl(URL);
        // The name "android" must match the object the injected window functions call.
        paginaWeb.addJavascriptInterface(new WebAppInterface(), "android");

        // Voltar navega no histórico do WebView; sem histórico, fecha a activity
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first steps through pages visited inside the WebView; finish runs only when
                // there is no history left.
                if (paginaWeb.canGoBack()) {
                    paginaWeb.goBack();
                } else {
                    finish();
                }
            }
        });

    }

    public class WebAppInterface {

        @JavascriptInterface
        public void printPage(String dados) {
            // Print requests from a page whose scheme or host differs from the starting URL are
            // logged and dropped.
            if (!paginaDaOrigem()) {
                Log.w(TAG, "Impressão ignorada para página fora da origem: " + urlAtual);
                return;
            }
            imprimirBluetooth(dados);
        }

        @JavascriptInterface
        public void fecharActivity() {
            // finish is posted to the UI thread because bridge calls arrive on another thread.
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void abrirActivity(String sActivity) {
            if (!paginaDaOrigem()) {
                Log.w("ERROR", "Abertura de activity ignorada para página fora da origem: " + urlAtual);
                return;
            }
            try {
                // Constrói a classe completa incluindo o pacote
                String packageName = "com.example.admpedidos";
                // The page sends a simple class name resolved inside the app package. For example,
                // "cliente_listagem" becomes com.example.admpedidos.cliente_listagem.
                Class<?> activityClass = Class.forName(packageName + "." + sActivity);
                // A class that exists but is not an Activity is logged and ignored, so no Intent
                // is built for it.
                if (!Activity.class.isAssignableFrom(activityClass)) {
                    Log.e("ERROR", "Classe não é uma Activity: " + sActivity);
                    return;
                }

                // Intent para abrir a Activity dinâmica
                Intent intent = new Intent(web.this, activityClass);
                // If the target activity is already in the task, the activities above it are
                // finished and it comes to the top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Limpa a pilha de atividades
                startActivity(intent);
                // This screen closes after starting the target, so Back does not return to it.
                finish(); // Fecha a activity atual
            } catch (ClassNotFoundException e) {
                Log.e("ERROR", "Activity não encontrada: " + sActivity, e);
            }
        }

    }

    // Verifica se a página atual tem o mesmo esquema e host da URL recebida
    private boolean paginaDaOrigem() {
        // Reads the volatile field once, so the null check and the parse see the same value.
        String atual = urlAtual;
        if (atual == null || esquemaOrigem == null || hostOrigem == null) {
            return false;
        }
        Uri uri = Uri.parse(atual);
        // Scheme and host must both match, ignoring case. With an https origin, an http page on
        // the same host returns false.
        return esquemaOrigem.equalsIgnoreCase(uri.getScheme())
                && hostOrigem.equalsIgnoreCase(uri.getHost());
    }

    public void imprimirBluetooth(String dados) {
        // BLUETOOTH_CONNECT is checked before any adapter or device call. Without it, the data
        // waits in dadosPendentes for the permission result.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {

            // Solicita permissão se ainda não foi concedida
            dadosPendentes = dados;
            // Request code 1 is the value onRequestPermissionsResult tests. A second print before
            // the answer overwrites dadosPendentes, so only the last data is printed.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else {
            // Se já tem permissão, executa a impressão
            imprimirBluetoothComPermissao(dados);
        }
    }

    // Método do Resultado dos Processos Bluetooth
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Prints the data saved by imprimirBluetooth; a denial or an empty result only
                // shows a toast and does not print.
                imprimirBluetoothComPermissao(dadosPendentes);  // Permissão concedida → Agora pode usar Bluetooth
            } else {
                Toast.makeText(this, "Permissão de Bluetooth não concedida!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each failure step ends the attempt with a log entry and, except for the no-bonded-devices
     * case, a toast: no adapter, Bluetooth off, no imaging device or no connection.
     */
    public void imprimirBluetoothComPermissao(String dados) {
        Log.d(TAG, "Iniciando impressão: " + dados);

        // Verificar o adaptador Bluetooth
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth não suportado!");
            Toast.makeText(this, "Bluetooth não suportado!", Toast.LENGTH_LONG).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Bluetooth não está ativado!");
            Toast.makeText(this, "Ative o Bluetooth!", Toast.LENGTH_LONG).show();
            return;
        }

        // Buscar impressora emparelhada
        BluetoothDevice dispositivo = null;
        // Only devices already paired are searched; no discovery is run.
        Set<BluetoothDevice> dispositivosEmparelhados = bluetoothAdapter.getBondedDevices();

        if (dispositivosEmparelhados == null || dispositivosEmparelhados.isEmpty()) {
            Log.e(TAG, "Nenhum dispositivo emparelhado encontrado!");
            return;
        }
        // The first bonded device of imaging major class wins. With several, the choice follows
        // the set's iteration order.
        for (BluetoothDevice device : dispositivosEmparelhados) {
            Log.d(TAG, "Verificando dispositivo: " + device.getName());

            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null) {
                int majorDeviceClass = deviceClass.getMajorDeviceClass();

                // Buscar por classes de dispositivo compatíveis com impressoras
                if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING) {
                    dispositivo = device;
                    Log.d(TAG, "Impressora encontrada: " + device.getName());
                    break;
                }
            }
        }

        if (dispositivo == null) {
            Log.e(TAG, "Impressora não encontrada!");
            Toast.makeText(this, "Impressora não encontrada!", Toast.LENGTH_LONG).show();
            return;
        }

        // UUID padrão para Serial Port
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket socket = null;

        // The first attempt connects through the service record for the UUID. Any IOException
        // falls back to a socket on RFCOMM channel 1 made by criarSocketAlternativo.
        try {
            // Tentativa normal de criar o socket e conectar
            socket = dispositivo.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Erro na conexão normal, tentando método alternativo...");
            try {
                // Usar método alternativo para conectar sem SDP
                socket = criarSocketAlternativo(dispositivo);
                socket.connect();
            } catch (IOException ex) {
                Log.e(TAG, "Falha ao conectar: " + ex.getMessage());
                Toast.makeText(this, "Falha ao conectar: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }

        try {
            Log.d(TAG, "Conexão estabelecida com a impressora: " + dispositivo.getName());
            Toast.makeText(this, "Imprimindo....", Toast.LENGTH_LONG).show();

            // Obtendo o fluxo de saída para enviar dados para impressora
            OutputStream outputStream = socket.getOutputStream();

            // Reset da impressora
            outputStream.write(0x1B);
            outputStream.write(0x40);

            // Enviando dados para impressão
            outputStream.write(dados.getBytes("UTF-8"));
            // Three line breaks are sent after the text and before the cut command.
            outputStream.write("\n\n\n".getBytes("UTF-8"));

            // Comando de corte do papel (GS V)
            outputStream.write(0x1D);
            outputStream.write('V');
            outputStream.write(0x41);
            outputStream.write(0x00);

            // Finalizando o fluxo de dados
            outputStream.flush();
            // Flushed before closing so buffered bytes reach the printer before the stream and
            // socket shut.
            outputStream.close();

            // Fechando o socket após a impressão
            socket.close();
            Log.d(TAG, "Impressão concluída!");
            Toast.makeText(this, "Impressão concluída!", Toast.LENGTH_LONG).show();

        } catch (IOException e) {
            Log.e(TAG, "Falha ao imprimir: " + e.getMessage());
            Toast.makeText(this, "Falha ao imprimir: " + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            try {
                // Guards the close because socket stays null if the connection was never set up.
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException closeException) {
                Log.e(TAG, "Falha ao fechar socket: " + closeException.getMessage());
            }
        }
    }

    // Método alternativo de criação do socket para evitar SDP
    private BluetoothSocket criarSocketAlternativo(BluetoothDevice dispositivo) throws IOException {
        try {
            // Looks up the public createRfcommSocket(int) method on the device's runtime class.
            // Any failure in lookup or invocation becomes an IOException, which the caller's
            // second catch handles.
            Method method = dispositivo.getClass().getMethod("createRfcommSocket", int.class);
            return (BluetoothSocket) method.invoke(dispositivo, 1); // Canal 1
        } catch (Exception e) {
            Log.e(TAG, "Erro ao criar socket alternativo", e);
            throw new IOException("Erro ao criar socket alternativo");
        }
    }

}
