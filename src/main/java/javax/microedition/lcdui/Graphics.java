/*
 * Both drawing calls ignore their arguments, so nothing is kept.
 */
package javax.microedition.lcdui;

/**
 * The GL surface belongs to Graphics3D, so 2D drawing has no effect.
 */
public class Graphics {
    public void fillRect(int x, int y, int width, int height) {
    }
    public void setColor(int rgb) {
    }
}
