/*
 * Concrete StreamParser that adds nothing, so it keeps every default behavior.
 */
package app.image.stream;

public class BasicStreamParser extends StreamParser {}
