package app.taskqueue;

/**
 * A Reply subtype that adds no members beyond the base Reply class.
 */
public final class SoapRequest extends Reply {
}
