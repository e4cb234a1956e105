/*
 * Stand-in for the platform's ParameterSource: the request of an API call. Not the platform's
 * code.
 */
package net.syralia.appproto;

import org.w3c.dom.Document;

public interface ParameterSource {

	Document getDocument();
}
