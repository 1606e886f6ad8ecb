/*
 * Declares ReservedHolder, a package-private class with no members.
 */
package unnamed;

class ReservedHolder
    {
    }
