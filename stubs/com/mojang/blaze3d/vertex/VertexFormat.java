// Stand-in for Blaze3D's VertexFormat: a named vertex layout and the primitive draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    @Override
    public String toString() { return name; }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }

    /** The index types of an index buffer, with their GL type. */
    public enum IndexType {
        SHORT(5123), INT(5125);

        public final int asGLType;

        IndexType(int asGLType) {
            this.asGLType = asGLType;
        }
    }
}
