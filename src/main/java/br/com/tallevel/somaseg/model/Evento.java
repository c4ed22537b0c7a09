package br.com.tallevel.somaseg.model;

/**
 * One history event as listed by Historico2Activity; idProvidencia 0 means no providência.
 */
public class Evento {
    public int idMsg;
    /**
     * An unset idProvidencia stays 0, which reads as an event with no providência.
     */
    public int idProvidencia;
    public String dataHora;
    public String descricaoEvento;
    public int numeroUsuario;
    public String nomeUsuario;
    public int numeroZona;
    public String nomeZona;
    public int numeroParticao;
    public String nomeParticao;
    public String alarmeMensagem;
}
