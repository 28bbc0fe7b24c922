package com.example.admpedidos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import loja.ServidorLoja;

// Apoio dos testes: o servidor substituto de stubs/, a sessão do login e a espera pelas respostas
final class Apoio {

    private Apoio() {}

    // Sobe o servidor substituto e abre a sessão de uma empresa nova, como o login a deixa
    static String entrar() throws Exception {
        // Every test starts here, and the substitute server needs the key store under target/stubs
        // to exist.
        ServidorLoja.iniciar("target/stubs/loja.p12");
        // A random company per test keeps one test's records out of another's lists, which the
        // tests expect to start empty.
        String empresa = "E" + UUID.randomUUID().toString().substring(0, 8);
        GlobalVariables.getInstance().setIdCliente(empresa);
        GlobalVariables.getInstance().setIdUser("vendedor");
        GlobalVariables.getInstance().setIdEmpresa("Loja Teste");
        return empresa;
    }

    // Um GET ao servidor, como as telas o fazem
    static String chamar(String url) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conexao.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Roda a fila da thread principal até a condição valer (as respostas chegam de outras threads)
    static void esperar(BooleanSupplier condicao) {
        // Gives up after 20 s. Each turn runs 20 ms of queued main-thread work, then sleeps so the
        // server threads can answer.
        long limite = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("a condição não veio a tempo");
    }

    static void esperarToast(String texto) {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Digita um caractere por vez, como o teclado
    static void digitar(EditText campo, String texto) {
        for (char c : texto.toCharArray()) {
            // One insert per character fires the text watchers once per keystroke, as the masks
            // need; setText would fire them once for the whole string.
            campo.getText().insert(campo.getText().length(), String.valueOf(c));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clicar(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Toca na linha de uma ListView
    static void tocarLinha(ListView lista, int posicao) {
        // The position is also passed as the id, so a listener that reads the id gets the
        // position.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Escolhe um item do último diálogo de opções
    static void escolherOpcao(int posicao) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The cast assumes the screens build their option dialogs with the AndroidX AlertDialog.
        ListView itens = ((androidx.appcompat.app.AlertDialog) dialogo).getListView();
        // No row view is passed; the dialog's item listener is driven by the position alone.
        itens.performItemClick(null, posicao, posicao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Toca no botão de texto dado do último diálogo
    static void tocarBotaoDoDialogo(String texto) {
        View raiz = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View v : views(raiz)) {
            if (v instanceof Button && texto.contentEquals(((Button) v).getText())) {
                clicar(v);
                return;
            }
        }
        fail("botão não encontrado: " + texto);
    }

    static List<EditText> camposDoDialogo() {
        List<EditText> campos = new ArrayList<>();
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof EditText) campos.add((EditText) v);
        }
        return campos;
    }

    /**
     * Depth first, parent before children, so the first matching button in that order is the one
     * clicked.
     */
    private static List<View> views(View raiz) {
        List<View> todas = new ArrayList<>();
        todas.add(raiz);
        if (raiz instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) raiz;
            for (int i = 0; i < grupo.getChildCount(); i++) todas.addAll(views(grupo.getChildAt(i)));
        }
        return todas;
    }

    static Intent proximaActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
