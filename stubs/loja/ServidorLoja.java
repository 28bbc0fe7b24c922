/*
 * STAND-IN: substituto do servidor da loja, que não se pode ter aqui. Atende os endereços
 * https://...example/admpedidosmobile/ do app (stubs/hosts os aponta para esta máquina) com o
 * servidor HTTPS do próprio JDK em 127.0.0.1:443, com o certificado que stubs/certificado.sh gera.
 * Guarda em memória, separados por ID da empresa, clientes, fornecedores, produtos e pedidos.
 * O login é um servidor de licenças: sempre recusa (xStatus 0).
 * As páginas mostradas nos WebViews são do servidor real e não são refeitas aqui.
 * Sobe nos testes (Apoio.entrar) e no início do app (iniciar.sh), no mesmo processo do app.
 */
package loja;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorLoja {

    private static final String[] CAMPOS_CLIENTE = {"nmcli", "cidade", "uf", "fonecel"};
    private static final String[] CAMPOS_PRODUTO = {"cdpro", "dspro", "un", "vrc", "percen", "vrv"};

    // Dados de uma empresa (o ID que o app guarda em idCliente.txt)
    public static class Empresa {
        final Map<String, Map<String, String>> clientes = new LinkedHashMap<>();
        final Map<String, Map<String, String>> fornecedores = new LinkedHashMap<>();
        final Map<String, Map<String, String>> produtos = new LinkedHashMap<>();
        public final Map<String, JsonObject> pedidos = new LinkedHashMap<>();
        int proximoCodigo = 1;
    }

    private static final Map<String, Empresa> empresas = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();
    private static HttpsServer servidor;

    public static synchronized void iniciar(String arquivoChaves) throws Exception {
        if (servidor != null) return;
        char[] senha = "admpedidos".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(arquivoChaves)) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/admpedidosmobile/", ServidorLoja::atender);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        servidor = s;
    }

    public static Empresa empresa(String id) {
        return empresas.computeIfAbsent(id == null ? "" : id, k -> new Empresa());
    }

    private static void atender(HttpExchange troca) throws IOException {
        Object resposta;
        int codigo = 200;
        try {
            String caminho = troca.getRequestURI().getPath();
            Map<String, String> p = parametros(troca.getRequestURI().getRawQuery());
            switch (caminho.substring(caminho.lastIndexOf('/') + 1)) {
                case "login.asp":
                    resposta = Map.of("xStatus", 0); // licença sempre recusada
                    break;
                case "cadastro_lista.asp":
                    resposta = lista(empresa(p.get("idcliente")), p);
                    break;
                case "cadastro.asp":
                    resposta = cadastro(empresa(p.get("idcliete")), p);
                    break;
                case "pedido_recebe_bkp.asp":
                    resposta = recebePedido(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    break;
                default:
                    codigo = 404;
                    resposta = Map.of("erro", "página não encontrada");
            }
        } catch (RuntimeException e) {
            codigo = 400;
            resposta = Map.of("erro", String.valueOf(e.getMessage()));
        }
        byte[] corpo = gson.toJson(resposta).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            String nome = i < 0 ? par : par.substring(0, i);
            String valor = i < 0 ? "" : par.substring(i + 1);
            p.put(URLDecoder.decode(nome, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static Object lista(Empresa e, Map<String, String> p) {
        synchronized (e) {
            String acao = p.getOrDefault("acao", "");
            switch (acao) {
                case "LC":
                case "LCF": {
                    List<Map<String, String>> linhas = new ArrayList<>();
                    for (Map<String, String> c : (acao.equals("LC") ? e.clientes : e.fornecedores).values()) {
                        linhas.add(campos(c, "cdcli", "cdcli", "nmcli", "nmcli", "fonecel", "fonecel", "cidade", "cidade"));
                    }
                    return Map.of("clientes", linhas);
                }
                case "EDITAR":
                case "EDITARF": {
                    Map<String, String> c = (acao.equals("EDITAR") ? e.clientes : e.fornecedores).get(p.get("cdcli"));
                    List<Map<String, String>> linhas = new ArrayList<>();
                    if (c != null) {
                        linhas.add(campos(c, "cpf", "cpf", "rg", "rg", "nmcli", "nmcli", "apelido", "nmfant",
                                "cep", "cep", "rua", "rua", "nrua", "nrua", "bairro", "bairro", "cidade", "cidade",
                                "uf", "uf", "rota", "rota", "fonecel", "fonecel", "fonefixo", "fonecom"));
                    }
                    return Map.of("clientes", linhas);
                }
                case "LCPRO": {
                    List<Map<String, String>> linhas = new ArrayList<>();
                    for (Map<String, String> pr : e.produtos.values()) {
                        linhas.add(campos(pr, "cdpro", "cdpro", "dspro", "dspro", "un", "un", "vrv", "vrv"));
                    }
                    return Map.of("produtos", linhas);
                }
                case "EDITARPRO": {
                    Map<String, String> pr = e.produtos.get(p.get("cdpro"));
                    List<Map<String, String>> linhas = new ArrayList<>();
                    if (pr != null) {
                        linhas.add(campos(pr, "cdpro", "cdpro", "dspro", "dspro", "un", "un", "vrc", "vrc",
                                "percen", "percen", "vrv", "vrv"));
                    }
                    return Map.of("produtos", linhas);
                }
                default:
                    throw new IllegalArgumentException("acao desconhecida: " + acao);
            }
        }
    }

    // Monta a linha da resposta: pares (nome na resposta, nome guardado)
    private static Map<String, String> campos(Map<String, String> registro, String... pares) {
        Map<String, String> linha = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            linha.put(pares[i], registro.getOrDefault(pares[i + 1], ""));
        }
        return linha;
    }

    private static Object cadastro(Empresa e, Map<String, String> p) {
        synchronized (e) {
            String acao = p.getOrDefault("acao", "");
            switch (acao) {
                case "CADCLI":
                case "CADFOR": {
                    if (falta(p, CAMPOS_CLIENTE)) return Map.of("xStatus", 1);
                    Map<String, Map<String, String>> tabela = acao.equals("CADCLI") ? e.clientes : e.fornecedores;
                    // cdcli vazio é um cadastro novo; um código que não existe não se altera
                    String cdcli = p.getOrDefault("cdcli", "");
                    if (!cdcli.isEmpty() && !tabela.containsKey(cdcli)) return Map.of("xStatus", 1);
                    if (cdcli.isEmpty()) cdcli = String.valueOf(e.proximoCodigo++);
                    Map<String, String> registro = new HashMap<>(p);
                    registro.put("cdcli", cdcli);
                    tabela.put(cdcli, registro);
                    return Map.of("xStatus", 2);
                }
                case "CADPRO": {
                    if (falta(p, CAMPOS_PRODUTO)) return Map.of("xStatus", 1);
                    // idpro é o produto escolhido na lista (vazio num novo); cdpro é o código que ele passa a ter
                    String idpro = p.getOrDefault("idpro", "");
                    if (!idpro.isEmpty() && !e.produtos.containsKey(idpro)) return Map.of("xStatus", 1);
                    Map<String, String> anterior = e.produtos.remove(idpro);
                    Map<String, String> registro = anterior == null ? new HashMap<>() : anterior;
                    for (String campo : CAMPOS_PRODUTO) registro.put(campo, p.get(campo));
                    e.produtos.put(p.get("cdpro"), registro);
                    return Map.of("xStatus", 2);
                }
                case "EX":
                    return Map.of("xRetorno", e.clientes.remove(p.get("cdcli")) != null ? "S" : "N");
                case "EXF":
                    return Map.of("xRetorno", e.fornecedores.remove(p.get("cdcli")) != null ? "S" : "N");
                case "EXPRO":
                    return Map.of("xRetorno", e.produtos.remove(p.get("cdpro")) != null ? "S" : "N");
                default:
                    throw new IllegalArgumentException("acao desconhecida: " + acao);
            }
        }
    }

    private static boolean falta(Map<String, String> p, String[] campos) {
        for (String campo : campos) {
            String valor = p.get(campo);
            if (valor == null || valor.isEmpty()) return true;
        }
        return false;
    }

    // O pedido do Pedido_Venda: id_cliente, id_pedido, cd_cliente e itens (quantidade e preço ×100)
    private static Object recebePedido(String corpo) {
        JsonObject pedido;
        try {
            pedido = gson.fromJson(corpo, JsonObject.class);
        } catch (RuntimeException ex) {
            pedido = null;
        }
        if (pedido == null || !pedido.has("id_pedido") || !pedido.has("itens") || !pedido.get("itens").isJsonArray()) {
            return Map.of("sStatus", "Pedido inválido");
        }
        if (pedido.getAsJsonArray("itens").size() == 0) {
            return Map.of("sStatus", "Pedido sem itens");
        }
        for (JsonElement item : pedido.getAsJsonArray("itens")) {
            JsonObject i = item.isJsonObject() ? item.getAsJsonObject() : null;
            if (i == null || !i.has("codigo") || !i.has("quantidade") || !i.has("precoUnitario")) {
                return Map.of("sStatus", "Item inválido");
            }
        }
        Empresa e = empresa(pedido.has("id_cliente") ? pedido.get("id_cliente").getAsString() : "");
        synchronized (e) {
            e.pedidos.put(pedido.get("id_pedido").getAsString(), pedido);
        }
        return Map.of("sStatus", "OK");
    }
}
