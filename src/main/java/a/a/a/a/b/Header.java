package a.a.a.a.b;

/**
 * An extra HTTP header for HttpPostRequest. No caller passes any, so it has no members.
 */
public final class Header {}
