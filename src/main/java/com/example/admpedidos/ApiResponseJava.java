package com.example.admpedidos;

// Resposta do login, lida pelo Gson: xStatus 0 licença inválida, 1 usuário inválido, 2 sucesso
public class ApiResponseJava {

    /**
     * Gson fills these by field name, so renaming a field stops it from matching the server's
     * response.
     */
    private int xStatus;
    private String xNome;
    private String xCidade;
    private String xFone;

    public int getxStatus() {
        return xStatus;
    }

    public String getxNome() {
        return xNome;
    }

    public String getxCidade() {
        return xCidade;
    }

    public String getxFone() {
        return xFone;
    }
}
