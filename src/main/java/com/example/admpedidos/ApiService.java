package com.example.admpedidos;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

// Chamadas do Retrofit ao servidor (BASE_URL da MainActivity)
public interface ApiService {

    // Autentica o usuário da empresa; a resposta traz o xStatus e os dados da empresa
    @GET("admpedidosmobile/login.asp")
    Call<ApiResponseJava> autenticaUsuario(@Query("idcliente") String idCliente,
                                           @Query("usuario") String usuario,
                                           @Query("senha") String senha);
}
