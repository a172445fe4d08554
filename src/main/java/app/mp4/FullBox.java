/*
 * Abstract box base whose constructor passes a null header to Box.
 */
package app.mp4;

public abstract class FullBox extends Box {

    protected FullBox() {
        super(null);
    }
}
