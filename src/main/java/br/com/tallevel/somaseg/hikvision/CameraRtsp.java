package br.com.tallevel.somaseg.hikvision;

/**
 * Camera played through libvlc from its "link" (normally rtsp://...).
 */
public class CameraRtsp extends Camera {

    private String url;

    /**
     * The link is kept unchanged and used as the stream URL.
     */
    public CameraRtsp(String nome, String link) {
        super(nome);
        this.url = link;
    }

    public String getUrl() {
        return url;
    }
}
