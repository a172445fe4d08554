/*
 * Builds the "dref" box. Its body is a version-and-flags word and a child count, followed by the
 * child boxes. A nested registry pairs the "url ", "alis" and "cios" tags with box classes.
 */
package app.mp4;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class DataReferenceBox extends BoxContainer {
  public static final int DEFAULT_INDEX;

  static {
    DEFAULT_INDEX = 0;
    // Runs once when the class loads, so the registry is built before any box is created.
    new DataReferenceRegistry();
  }

  public static final class DataReferenceRegistry extends BoxRegistry {
    public DataReferenceRegistry() {
      HashMap hashMap = new HashMap();
      hashMap.put("url ", UrlBox.class);
      // Reading the field makes sure AliasBox is initialized.
      int i = AliasBox.LOAD_MARKER;
      hashMap.put("alis", AliasBox.class);
      hashMap.put("cios", AliasBox.class);
    }
  }

  public DataReferenceBox() {
    this(new BoxHeader("dref"));
  }

  public DataReferenceBox(BoxHeader boxHeader) {
    super(boxHeader);
  }

  @Override
  public final void writeBody(ByteBuffer byteBuffer) {
    // Four zero bytes stand for the full-box version and flags. The count must come before the
    // children, so it is read from boxes before super writes them.
    byteBuffer.putInt(0);
    byteBuffer.putInt(this.boxes.size());
    super.writeBody(byteBuffer);
  }
}
