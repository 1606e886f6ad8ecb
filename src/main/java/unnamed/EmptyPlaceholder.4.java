package unnamed;

/**
 * Has no members.
 */
class EmptyPlaceholder
{
}
