/*
 * A mutable holder that HttpRequest.post fills with the reply body.
 */
package net.milavio.common;

/**
 * A server reply; content is "" when the request failed.
 */
public class HttpData {
	public String content = "";
}
