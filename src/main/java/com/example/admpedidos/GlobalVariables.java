package com.example.admpedidos;

public class GlobalVariables {

    private static GlobalVariables instance;

    // Aqui suas variáveis globais
    private String idUser;
    private String idCliete;
    private String idEmpresa;

    private GlobalVariables() {
        // Construtor privado para o Singleton
    }

    public static synchronized GlobalVariables getInstance() {
        if (instance == null) {
            instance = new GlobalVariables();
        }
        return instance;
    }

    public String getidUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getIdCliete() {
        return idCliete;
    }

    public void setIdCliete(String idCliete) {
        this.idCliete = idCliete;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }
}
