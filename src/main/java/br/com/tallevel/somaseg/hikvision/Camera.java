/*
 * Base camera type that only stores a display name, read back through getNome.
 */
package br.com.tallevel.somaseg.hikvision;

public class Camera {

    protected String name;

    public Camera(String name){
        this.name = name;
    }

    public String getNome() {
        return name;
    }
}
