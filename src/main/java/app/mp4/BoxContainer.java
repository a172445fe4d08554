/*
 * Represents a box whose payload is a list of nested child boxes kept in insertion order. Writing
 * outputs each child's own encoding back to back. Describing prints the box's own description,
 * then the children inside braces, indented one level.
 */
package app.mp4;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class BoxContainer extends Box {
    public final LinkedList children = new LinkedList();

    public BoxContainer(final BoxHeader header) {
        super(header);
        int i = BoxRegistry.count;

    }

    @Override
    public void appendDescription(final StringBuilder sb) {
        super.appendDescription(sb);
        sb.append(": {\n");
        appendChildren(sb);
        sb.append("\n}");
    }

    @Override
    public void writePayload(ByteBuffer buffer) {
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            // The list is raw, so its elements are cast here; a non-Box element throws
            // ClassCastException.
            Box box = (Box) iterator.next();
            box.write(buffer);
        }
    }

    /**
     * Joins the child descriptions with ",\n" and indents each newline-terminated line by two
     * spaces; any final line without a trailing newline is left unindented.
     */
    public final void appendChildren(StringBuilder sb) {
        StringBuilder childBuilder = new StringBuilder();
        Iterator iterator = children.iterator();

        while (iterator.hasNext()) {
            Box box = (Box) iterator.next();
            box.appendDescription(childBuilder);
            if (iterator.hasNext()) {
                // Delimiter after all boxes except the last one.
                childBuilder.append(",\n");
            }
        }
        // Apply a further indentation level to the child boxes.
        sb.append(childBuilder.toString().replaceAll("([^\n]*)\n", "  $1\n"));
    }

}
