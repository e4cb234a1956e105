/*
 * Stand-in for the platform's Handler: answers the API requests whose root element is its name
 * and whose app attribute is its application name. Not the platform's code.
 */
package net.syralia.appproto;

public interface Handler {

	String getName();

	String getAppName();

	Result execute(ParameterSource ps) throws BadParameterException;
}
