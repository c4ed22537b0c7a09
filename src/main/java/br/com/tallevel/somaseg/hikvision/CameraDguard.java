package br.com.tallevel.somaseg.hikvision;

/**
 * Camera reached through a D-Guard server (/camera.cgi); ip carries the scheme, and an empty
 * server or receiver is left out of the URL.
 */
public class CameraDguard extends Camera {

    private String ip;
    private int port;
    private String username;
    private String password;
    private String channel;
    private String server;
    private String receiver;

    /**
     * Every parameter is stored as given, with no validation or trimming. So ip must already carry
     * its scheme, and port must be the exact one to use in the URL.
     */
    public CameraDguard(String nome, String ip, int port, String username, String password, String channel,
                        String server, String receiver) {
        super(nome);
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
        this.channel = channel;
        this.server = server;
        this.receiver = receiver;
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

    public String getServer() {
        return server;
    }

    public String getReceiver() {
        return receiver;
    }
}
