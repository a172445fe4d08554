/*
 * Abstract base that passes null and zero to BaseBox.
 */
package app.mp4;

public abstract class SizedBox extends BaseBox {

    protected SizedBox() {
        super(null, 0);
    }
}
