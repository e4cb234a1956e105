/*
 * Stand-in for the platform's Result: the answer of an API call. Not the platform's code.
 */
package net.syralia.appproto;

import org.w3c.dom.Document;

public interface Result {

	Document getDocument();
}
