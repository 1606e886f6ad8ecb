/*
 * Declares an empty package-private class with no fields, methods or constructors beyond the
 * default.
 */
package unnamed;

class EmptyMarker3 {
}
