/*
 * Two compression choices, lossy or lossless, held by CompressionSpec.
 */
package unnamed;

public enum CompressionMode {

    LOSSY,
    LOSSLESS
}
