/*
 * Declares a StreamParser subclass with no members, so it inherits every behavior unchanged.
 */
package app.image.stream;

public class EmptyStreamParser extends StreamParser {}
