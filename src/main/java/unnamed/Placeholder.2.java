package unnamed;

/**
 * Has no members and is used by nothing in this package.
 */
class Placeholder {}
