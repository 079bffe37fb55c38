package net.jalvovia;

/**
 * Content type of the POSTed requests, whose bodies are SOAP 1.2 envelopes.
 */
public final class HttpMethod
{
	public static final String POST = "application/soap+xml; charset=utf-8";
}
