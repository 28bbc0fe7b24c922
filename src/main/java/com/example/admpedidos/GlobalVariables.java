/*
 * Holds the user, client and company ids in one lazily created, process-wide instance. Callers
 * fill them through the setters; CadastroProdutos reads the client and user ids in onCreate.
 */
package com.example.admpedidos;

public class GlobalVariables {

    private static GlobalVariables instance;

    // Aqui suas variáveis globais
    private String idUser;
    private String idCliente;
    private String idEmpresa;

    private GlobalVariables() {
        // Construtor privado para o Singleton
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GlobalVariables getInstance() {
        if (instance == null) {
            instance = new GlobalVariables();
        }
        return instance;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }
}
