/*
 * Wraps a DOM Document as a Result; getDocument returns the reference given to the constructor.
 */
package net.syralia.dbrepl;

import net.syralia.appproto.Result;

import org.w3c.dom.Document;

/**
 * The answer of a handler.
 */
public class ResultImpl implements Result {
	private Document document;

	public ResultImpl(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
