package br.com.sellefen.vpmgourmet.data.models
