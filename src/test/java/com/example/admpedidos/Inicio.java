/*
 * Runs the app as an interactive text session. main runs this class through JUnit, and its single
 * test loops: settle the app, print the top screen or open dialog with numbered targets, read one
 * command and carry it out. mostrar fills the two parallel lists alvos and linhas, and executar
 * reads them, so the numbers are valid only for the screen printed last. Activity controllers are
 * kept in a stack so that screens the app opens can be set up with their intent, and finished
 * screens can be torn down.
 */
package com.example.admpedidos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import loja.ServidorLoja;

/*
 * O início do app (iniciar.sh), com o Robolectric no lugar do aparelho: sobe o servidor substituto
 * de stubs/, abre a MainActivity como o launcher e mostra no terminal a tela de cima, cada view com
 * um número. Comandos: N toca na view (botão, linha, grupo do menu); N = texto digita no campo;
 * N longo é o toque longo; voltar; sair. As telas que o app abre entram na pilha e as permissões que
 * ele pede são concedidas, como o usuário as concederia.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    /**
     * Exits with 0 only if the test passed; each failure's stack trace is printed first.
     */
    public static void main(String[] args) {
        Result resultado = JUnitCore.runClasses(Inicio.class);
        resultado.getFailures().forEach(falha -> System.out.println(falha.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    /**
     * The top is the screen being shown. Keeping the controllers, not just the activities, allows
     * a finished screen to be paused, stopped and destroyed.
     */
    private final Deque<ActivityController<? extends Activity>> pilha = new ArrayDeque<>();
    private final List<View> alvos = new ArrayList<>();
    /**
     * Parallel to alvos: target number i+1 is alvos[i], with its ListView row index here, or -1
     * when the target is a view to click.
     */
    private final List<Integer> linhas = new ArrayList<>();
    /**
     * How many toasts have already been printed, so each new toast is reported once.
     */
    private int toastsVistos;

    @Test
    public void iniciar() throws Exception {
        ServidorLoja.iniciar("target/stubs/loja.p12");
        pilha.push(Robolectric.buildActivity(MainActivity.class).setup());
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            atualizar();
            if (pilha.isEmpty()) return;
            mostrar();
            System.out.print("> ");
            String linha = entrada.readLine();
            // End of input (null) or "sair" ends the test normally, so main exits with 0.
            if (linha == null || linha.trim().equals("sair")) return;
            try {
                executar(linha.trim());
            } catch (RuntimeException e) {
                System.out.println("Comando não entendido: " + linha);
            }
        }
    }

    // Deixa as respostas do servidor chegarem e segue o que o app fez: avisos, telas e permissões
    private void atualizar() throws InterruptedException {
        // Thirty rounds of 50 ms of looper time plus 50 ms of real sleep, about 1.5 s per turn,
        // leave time for server responses from other threads to post back to the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (ShadowToast.shownToastCount() > toastsVistos) {
            toastsVistos = ShadowToast.shownToastCount();
            System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        }
        Intent intent;
        // Drains every activity start recorded since the last turn, in order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                Activity tela = pilha.peek().get();
                ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
                int[] concedidas = new int[pedido.requestedPermissions.length];
                System.out.println("Permissão concedida: " + Arrays.toString(pedido.requestedPermissions));
                // The request is taken to come from the top screen. It receives an array of zeros,
                // and 0 is PackageManager.PERMISSION_GRANTED, so every permission it asked for
                // reads as granted.
                tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, concedidas);
            } else if (intent.getComponent() != null) {
                try {
                    Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // The screen is loaded by class name and set up with the same intent, so its
                    // extras reach it.
                    pilha.push(Robolectric.buildActivity(classe, intent).setup());
                } catch (ClassNotFoundException e) {
                    System.out.println("Tela não encontrada: " + intent);
                }
            } else {
                // Intents with no component, such as a phone call, are only printed.
                System.out.println("O app pediu ao aparelho: " + intent);
            }
        }
        // Pops finished screens from the top down and stops at the first one still running.
        while (!pilha.isEmpty() && pilha.peek().get().isFinishing()) {
            pilha.pop().pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialogoAberto() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so isShowing decides
        // whether it is on screen.
        return dialogo != null && dialogo.isShowing() ? dialogo : null;
    }

    private void mostrar() {
        alvos.clear();
        linhas.clear();
        Activity tela = pilha.peek().get();
        Dialog dialogo = dialogoAberto();
        System.out.println();
        System.out.println("=== " + tela.getClass().getSimpleName() + (dialogo != null ? " (diálogo)" : "") + " ===");
        // While a dialog is showing, only its views are numbered, so commands act on the dialog
        // and not on the screen behind it.
        mostrar(dialogo != null ? dialogo.getWindow().getDecorView() : tela.getWindow().getDecorView());
    }

    private void mostrar(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView lista = (ListView) view;
            // Each ListView row becomes its own target, printed from a fresh adapter view. The
            // ListView's own children are not walked.
            for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
                alvos.add(lista);
                linhas.add(i);
                System.out.println("  [" + alvos.size() + "] " + textos(lista.getAdapter().getView(i, null, lista)));
            }
        } else if (view instanceof WebView) {
            System.out.println("  (página " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        } else if (view instanceof TextView) {
            TextView texto = (TextView) view;
            // An empty field shows its hint in parentheses.
            String mostrado = texto.getText().length() == 0 && texto.getHint() != null ? "(" + texto.getHint() + ")" : texto.getText().toString();
            // Fields and clickable or long-clickable texts get a number. Other texts are printed
            // only when they are not empty.
            if (view instanceof EditText || view.isClickable() || view.isLongClickable()) {
                alvos.add(view);
                linhas.add(-1);
                System.out.println("  [" + alvos.size() + "] " + mostrado);
            } else if (!mostrado.isEmpty()) {
                System.out.println("      " + mostrado);
            }
        } else if (view instanceof ViewGroup) {
            // A long-clickable container gets a number so that "N longo" can reach it, and its
            // children are still walked.
            if (view.isLongClickable()) {
                alvos.add(view);
                linhas.add(-1);
                System.out.println("  [" + alvos.size() + "] (linha: toque longo)");
            }
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) mostrar(grupo.getChildAt(i));
        }
    }

    /**
     * Joins the non-empty texts under a row, depth-first, with " | ". For example, a row with a
     * name and a city prints as "Maria | Santos".
     */
    private static String textos(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder junto = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                String parte = textos(grupo.getChildAt(i));
                if (!parte.isEmpty()) junto.append(junto.length() > 0 ? " | " : "").append(parte);
            }
        }
        return junto.toString();
    }

    private void executar(String comando) {
        if (comando.isEmpty()) return;
        if (comando.equals("voltar")) {
            Dialog dialogo = dialogoAberto();
            if (dialogo != null) {
                // Closes the dialog the way the back key would.
                dialogo.cancel();
            } else {
                ((ComponentActivity) pilha.peek().get()).getOnBackPressedDispatcher().onBackPressed();
            }
            return;
        }
        // Example: "3 = Maria" splits into "3" and "Maria", and "5 longo" gives the number 5 and
        // the word "longo". Numbers start at 1.
        String[] partes = comando.split("\\s*=\\s*", 2);
        String[] numero = partes[0].split("\\s+");
        int indice = Integer.parseInt(numero[0]) - 1;
        View alvo = alvos.get(indice);
        if (partes.length == 2) {
            EditText campo = (EditText) alvo; // só campos recebem texto
            // The field is cleared first so the text replaces what was there. Typing it character
            // by character lets watchers such as the decimal mask see each key.
            campo.setText("");
            Apoio.digitar(campo, partes[1]);
        } else if (numero.length > 1 && numero[1].equals("longo")) {
            alvo.performLongClick();
        } else if (linhas.get(indice) >= 0) {
            ListView lista = (ListView) alvo;
            int linha = linhas.get(indice);
            // Passes the adapter's item id, as a real tap on the row would.
            lista.performItemClick(lista.getAdapter().getView(linha, null, lista), linha, lista.getAdapter().getItemId(linha));
        } else {
            alvo.performClick();
        }
    }
}
