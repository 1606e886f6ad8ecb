/*
 * Pairs a compression mode with a bit depth and the ImageFileReader that made it. Equality and
 * hashing look only at mode and bit depth, so specs from different readers can compare equal.
 */
package unnamed;

public class CompressionSpec {

    // instance fields
    private final CompressionMode compression;
    private final int bitDepth;
    final ImageFileReader owner;

    public CompressionSpec(ImageFileReader owner, CompressionMode compression, int bitDepth) {
        this.owner = owner;
        this.compression = compression;
        this.bitDepth = bitDepth;
    }

    // fields are immutable
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance never equals a plain
        // CompressionSpec.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CompressionSpec other = (CompressionSpec) obj;
        if (this.compression == other.compression &&
            this.bitDepth == other.bitDepth) {
            return true;
        } else {
            return false;
        }
    }

    // fields are immutable
    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal specs get equal hashes.
        int hash = 7;
        hash = 47 * hash + this.compression.hashCode();
        hash = 47 * hash + this.bitDepth;
        return hash;
    }

    // to string
    @Override
    public String toString() {
        // For bitDepth 16 and LOSSLESS this gives "[16 bits, LOSSLESS".
        return String.format("[%d bits, %s", this.bitDepth, this.compression);
    }
}
