/*
 * Checks the login screen under Robolectric against the stub server started in the setup. It
 * covers the opening permission request, saving the ID through the parameter dialog, local
 * validation before any request, and the waiting state of the Enter button during a request. Each
 * test opens a fresh MainActivity. The saved ID is read back by opening a second one.
 */
package com.example.admpedidos;

import static com.example.admpedidos.Apoio.clicar;
import static com.example.admpedidos.Apoio.esperarToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void servidor() throws Exception {
        // Starts the stub server and fills the session globals.
        Apoio.entrar();
    }

    private MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void definirId(MainActivity tela, String id) {
        // Opens the parameter dialog, types into its first field and taps its "Salvar" button.
        clicar(tela.findViewById(R.id.btnParam));
        Apoio.camposDoDialogo().get(0).setText(id);
        Apoio.tocarBotaoDoDialogo("Salvar");
    }

    @Test
    public void inicioMostraATelaDeLoginPedeOEstadoDoTelefoneEFechar() {
        MainActivity tela = abrir();
        assertEquals("Entrar", ((Button) tela.findViewById(R.id.btnEntrar)).getText().toString());
        assertTrue(tela.findViewById(R.id.etUsername) instanceof EditText);
        // Opening the screen already requests READ_PHONE_STATE.
        assertTrue(Arrays.asList(shadowOf(tela).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        clicar(tela.findViewById(R.id.btnFecha));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void idSalvaPeloParamApareceNoProximoInicio() {
        definirId(abrir(), "4321");
        assertEquals("ID salva com sucesso!", ShadowToast.getTextOfLatestToast());
        // A second, fresh screen shows the ID, so the value is kept outside the activity that
        // saved it.
        assertEquals("ID: 4321", ((TextView) abrir().findViewById(R.id.tvLoginTitle)).getText().toString());
    }

    @Test
    public void idVazioERecusado() {
        definirId(abrir(), "  ");
        assertEquals("Por favor, insira um ID válido!", ShadowToast.getTextOfLatestToast());
        // A blank ID, two spaces here, is rejected, and nothing is saved, so the title shows no
        // ID.
        assertEquals("ID:", ((TextView) abrir().findViewById(R.id.tvLoginTitle)).getText().toString());
    }

    @Test
    public void entrarSemSenhaAvisaENaoEnvia() throws Exception {
        MainActivity tela = abrir();
        definirId(tela, "4321");
        ((EditText) tela.findViewById(R.id.etUsername)).setText("joao");
        clicar(tela.findViewById(R.id.btnEntrar));
        assertEquals("Usuário e/ou senha não preenchido!", ShadowToast.getTextOfLatestToast());
        // Uma resposta do servidor chegaria neste tempo
        Thread.sleep(1500);
        // Runs whatever would have been posted back. The toast and the button text are unchanged,
        // which shows that no request went out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Usuário e/ou senha não preenchido!", ShadowToast.getTextOfLatestToast());
        assertEquals("Entrar", ((Button) tela.findViewById(R.id.btnEntrar)).getText().toString());
    }

    @Test
    public void entrarPerguntaAoServidorDeLicencas() {
        MainActivity tela = abrir();
        definirId(tela, "4321");
        ((EditText) tela.findViewById(R.id.etUsername)).setText("joao");
        ((EditText) tela.findViewById(R.id.etPassword)).setText("segredo");
        Button entrar = tela.findViewById(R.id.btnEntrar);
        clicar(entrar);
        // While the request is pending, the button shows "Aguarde..." instead of "Entrar".
        assertEquals("Aguarde...", entrar.getText().toString());
        esperarToast("Licença inválida");
        // The button text returns to "Entrar" once the server's answer has been handled.
        assertEquals("Entrar", entrar.getText().toString());
    }
}
