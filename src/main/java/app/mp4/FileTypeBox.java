/*
 * Builds an "ftyp" box whose payload is the encoded major brand, a fixed minor version of 0x200,
 * and then each compatible brand in list order.
 */
package app.mp4;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * File type box ("ftyp") with a brand, a minor version and compatible brands.
 */
public final class FileTypeBox extends Box {
    public final String brand;
    public final int minorVersion;
    public final Collection<String> compatibleBrands;

    public FileTypeBox(final String brand, final List<String> compatibleBrands) {
        super(new BoxHeader("ftyp"));
        new LinkedList<>();
        this.brand = brand;
        this.minorVersion = 0x200;
        // The caller's list is stored by reference, so later changes to it appear in the written
        // payload.
        this.compatibleBrands = compatibleBrands;
    }

    @Override
    public void writePayload(final ByteBuffer buffer) {
        buffer.put(StringEncoder.encode(brand));
        buffer.putInt(minorVersion);
        for (final String brand : compatibleBrands) {
            buffer.put(StringEncoder.encode(brand));
        }
    }
}
