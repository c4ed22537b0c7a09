package br.com.tallevel.somaseg.model;

/**
 * An alarm user of the account; numeroParticao -1 means no partition.
 */
public class Usuario {
    public int numero;
    public String nome;
    /**
     * An unset numeroParticao is 0, not -1, so "no partition" must be set explicitly.
     */
    public int numeroParticao;
    public String nomeParticao;
}
