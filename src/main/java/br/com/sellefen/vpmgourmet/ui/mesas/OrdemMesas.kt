package br.com.sellefen.vpmgourmet.ui.mesas

/** Modos de ordenação da lista de mesas. */
enum class OrdemMesas(val rotulo: String) {
    /**
     * rotulo is the text shown to the user for each mode.
     */
    NUMERO("Ordem numérica"),
    SEM_ATENDIMENTO("Sem atendimento há mais tempo"),
    RECENTES("Atendidas mais recentemente"),
}
