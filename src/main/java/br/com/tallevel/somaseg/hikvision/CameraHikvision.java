/*
 * Holds one camera's connection data (address, port, login, password and channel) beside the name
 * kept by Camera; every field is set once in the constructor and afterwards only read through its
 * getter, with the channel kept as text.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * Hikvision IP camera, polled through its PSIA snapshot URL (ip may carry http:// or https://).
 */
public class CameraHikvision extends Camera {

    private String ip;
    private int port;
    private String username;
    private String password;
    private String channel;

    public CameraHikvision(String nome, String ip, int port, String username, String password, String channel) {
        super(nome);
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.channel = channel;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsrName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getChannel() {
        return channel;
    }
}
