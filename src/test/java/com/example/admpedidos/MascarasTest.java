/*
 * Types digits one at a time through Apoio.digitar into the client registration fields and into a
 * plain field given DecimalMaskUtil, then reads the text back, so each assertion pins down what a
 * mask makes of a digit sequence.
 */
package com.example.admpedidos;

import static com.example.admpedidos.Apoio.digitar;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// As máscaras dos campos, dígito a dígito como o teclado os põe
@RunWith(RobolectricTestRunner.class)
public class MascarasTest {

    private final CadastroClientes tela = Robolectric.buildActivity(CadastroClientes.class).setup().get();

    /**
     * Clearing the field first makes every call start from an empty mask.
     */
    private String digitado(int id, String digitos) {
        EditText campo = tela.findViewById(id);
        campo.setText("");
        digitar(campo, digitos);
        return campo.getText().toString();
    }

    @Test
    public void cpfCnpjETelefones() {
        assertEquals("123.", digitado(R.id.txtCpf, "123"));
        assertEquals("123.456.789-01", digitado(R.id.txtCpf, "12345678901"));
        // Fourteen digits in the same field switch it to the CNPJ layout.
        assertEquals("12.345.678/0001-95", digitado(R.id.txtCpf, "12345678000195"));
        assertEquals("(11) 3333-4444", digitado(R.id.txtFonecom, "1133334444"));
        assertEquals("(11) 98765-4321", digitado(R.id.txtFonecel, "11987654321"));
    }

    @Test
    public void decimalLeDigitosComoCentavos() {
        EditText campo = new EditText(tela);
        DecimalMaskUtil.applyMask(campo);
        digitar(campo, "1");
        assertEquals("0.01", campo.getText().toString());
        // Digits shift in from the cents: 1 gives 0.01, and adding 23456 makes 123456 cents, shown
        // as 1,234.56.
        digitar(campo, "23456");
        assertEquals("1,234.56", campo.getText().toString());
        campo.setText("");
        assertEquals("", campo.getText().toString());
    }
}
