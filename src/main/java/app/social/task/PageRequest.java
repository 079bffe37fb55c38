/*
 * RemoteCall subtype that adds no fields or behaviour of its own.
 */
package app.social.task;

public final class PageRequest extends RemoteCall {}
