/*
 * Wraps a file name in a stylesheet link tag under the relative css folder.
 */
package app.html;

public final class StylesheetLinkBuilder {
	public final String buildStylesheetLink(String str) {
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/" + str + "\" />";
	}
}
