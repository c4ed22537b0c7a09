package br.com.tallevel.somaseg.model;

/**
 * A photo of the account; url is a path relative to the photo server.
 */
public class Foto {
    /**
     * Public fields filled directly; unset strings stay null.
     */
    public String url;
    public String dataHora;
}
