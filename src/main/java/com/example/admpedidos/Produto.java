/*
 * Code, description and unit are fixed when the object is built. Unit price and quantity have
 * setters, so they can change later. None of the values is checked.
 */
package com.example.admpedidos;

// Produto da lista do pedido de venda
public class Produto {

    private final String codigo;
    private final String descricao;
    /**
     * These are plain doubles, so amounts like 0.1 are binary approximations, and a price times a
     * quantity carries that rounding.
     */
    private double precoUnitario;
    private double quantidade;
    private final String unidade;

    public Produto(String codigo, String descricao, double precoUnitario, double quantidade, String unidade) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.precoUnitario = precoUnitario;
        this.quantidade = quantidade;
        this.unidade = unidade;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public double getPrecoUnitario() {
        return precoUnitario;
    }

    public void setPrecoUnitario(double precoUnitario) {
        this.precoUnitario = precoUnitario;
    }

    public double getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(double quantidade) {
        this.quantidade = quantidade;
    }

    public String getUnidade() {
        return unidade;
    }
}
