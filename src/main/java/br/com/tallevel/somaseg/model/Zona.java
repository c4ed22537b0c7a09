package br.com.tallevel.somaseg.model;

/**
 * A zone of the account; anulada and violada are 0/1, numeroParticao -1 means no partition.
 */
public class Zona {
    public int id;
    public int numero;
    public String nome;
    public int anulada;
    public int violada;
    /**
     * An unset numeroParticao is 0, not -1, so "no partition" must be set explicitly.
     */
    public int numeroParticao;
    public String nomeParticao;
}
