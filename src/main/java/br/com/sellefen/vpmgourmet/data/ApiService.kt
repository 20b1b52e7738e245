/*
 * Declares the server's REST endpoints for Retrofit. ApiClient builds the implementation against
 * the saved server URL with a trailing slash added, and every call goes through its interceptor,
 * which adds x-auth-token and clears the session on 401. Each method is suspend and returns
 * Response<T>, so HTTP error statuses do not throw; callers unwrap them with corpoOuErro, which
 * turns a non-2xx status into ErroApi carrying the server's "message". Every GET takes an
 * idEmpresa query parameter.
 */
package br.com.sellefen.vpmgourmet.data

import br.com.sellefen.vpmgourmet.data.models.ConfiguracaoResponse
import br.com.sellefen.vpmgourmet.data.models.DividirContaRequest
import br.com.sellefen.vpmgourmet.data.models.DividirContaResponse
import br.com.sellefen.vpmgourmet.data.models.EnviarFecharRequest
import br.com.sellefen.vpmgourmet.data.models.EnviarPedidoRequest
import br.com.sellefen.vpmgourmet.data.models.FormasPagamentoResponse
import br.com.sellefen.vpmgourmet.data.models.GarconsAtivosResponse
import br.com.sellefen.vpmgourmet.data.models.ImpressorasResponse
import br.com.sellefen.vpmgourmet.data.models.ImprimirResumoRequest
import br.com.sellefen.vpmgourmet.data.models.LoginRequest
import br.com.sellefen.vpmgourmet.data.models.LoginResponse
import br.com.sellefen.vpmgourmet.data.models.MesaAbertaResponse
import br.com.sellefen.vpmgourmet.data.models.MesasResponse
import br.com.sellefen.vpmgourmet.data.models.ModulosResponse
import br.com.sellefen.vpmgourmet.data.models.ObservacoesResponse
import br.com.sellefen.vpmgourmet.data.models.OperacaoResponse
import br.com.sellefen.vpmgourmet.data.models.ProdutosResponse
import br.com.sellefen.vpmgourmet.data.models.RemoverItemRequest
import br.com.sellefen.vpmgourmet.data.models.SalvarRotuloRequest
import br.com.sellefen.vpmgourmet.data.models.SalvarRotuloResponse
import br.com.sellefen.vpmgourmet.data.models.SubgruposResponse
import br.com.sellefen.vpmgourmet.data.models.UltimosPedidosResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Paths have no leading slash, so they append to the base URL's path; a leading slash would
     * resolve from the host root and drop any path prefix.
     */
    @GET("configuracao")
    suspend fun buscarConfiguracao(@Query("idEmpresa") idEmpresa: Int): Response<ConfiguracaoResponse>

    /**
     * No token exists yet, so no header is added; a 401 here still clears the session and sets
     * sessaoExpirada.
     */
    @POST("garcons/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @GET("modulos-disponiveis")
    suspend fun modulosDisponiveis(@Query("idEmpresa") idEmpresa: Int): Response<ModulosResponse>

    @GET("mesas")
    suspend fun listarMesas(@Query("idEmpresa") idEmpresa: Int): Response<MesasResponse>

    /**
     * For example, idMesas 12 and idEmpresa 1 request mesas/12?idEmpresa=1.
     */
    @GET("mesas/{id}")
    suspend fun abrirMesa(
        @Path("id") idMesas: Int,
        @Query("idEmpresa") idEmpresa: Int,
    ): Response<MesaAbertaResponse>

    /**
     * Retrofit omits null query values, so a call with only idEmpresa 1 requests
     * produtos?idEmpresa=1.
     */
    @GET("produtos")
    suspend fun listarProdutos(
        @Query("idEmpresa") idEmpresa: Int,
        @Query("busca") busca: String? = null,
        @Query("idGrupo") idGrupo: Int? = null,
    ): Response<ProdutosResponse>

    @GET("subgrupos")
    suspend fun listarSubgrupos(@Query("idEmpresa") idEmpresa: Int): Response<SubgruposResponse>

    @GET("produtos/{id}/observacoes")
    suspend fun listarObservacoes(
        @Path("id") idProduto: Int,
        @Query("idEmpresa") idEmpresa: Int,
    ): Response<ObservacoesResponse>

    /**
     * Returns the same response type as listarProdutos.
     */
    @GET("produtos-sabores")
    suspend fun listarSabores(
        @Query("idEmpresa") idEmpresa: Int,
        @Query("idProdutoBase") idProdutoBase: Int,
    ): Response<ProdutosResponse>

    @POST("pedido/itens")
    suspend fun enviarPedido(@Body body: EnviarPedidoRequest): Response<OperacaoResponse>

    /**
     * Answers with the table's state in the same type as abrirMesa, not with OperacaoResponse.
     */
    @POST("pedido/item/remover")
    suspend fun removerItem(@Body body: RemoverItemRequest): Response<MesaAbertaResponse>

    /**
     * The body is serialized to JSON by the Gson converter that ApiClient installs.
     */
    @POST("mesas/{id}/dividir")
    suspend fun dividirConta(
        @Path("id") idMesas: Int,
        @Body body: DividirContaRequest,
    ): Response<DividirContaResponse>

    @GET("pedidos/ultimos")
    suspend fun ultimosPedidos(
        @Query("idEmpresa") idEmpresa: Int,
        @Query("idGarcom") idGarcom: Int,
    ): Response<UltimosPedidosResponse>

    @GET("garcons/ativos")
    suspend fun garconsAtivos(@Query("idEmpresa") idEmpresa: Int): Response<GarconsAtivosResponse>

    @GET("impressoras-resumo")
    suspend fun listarImpressoras(@Query("idEmpresa") idEmpresa: Int): Response<ImpressorasResponse>

    @POST("imprimir-resumo")
    suspend fun imprimirResumo(@Body body: ImprimirResumoRequest): Response<OperacaoResponse>

    @GET("formas-pagamento")
    suspend fun listarFormasPagamento(@Query("idEmpresa") idEmpresa: Int): Response<FormasPagamentoResponse>

    @POST("mesas/{id}/rotulo")
    suspend fun salvarRotulo(
        @Path("id") idMesas: Int,
        @Body body: SalvarRotuloRequest,
    ): Response<SalvarRotuloResponse>

    @POST("mesas/enviar-fechar")
    suspend fun enviarEFechar(@Body body: EnviarFecharRequest): Response<OperacaoResponse>
}
