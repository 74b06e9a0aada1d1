package app.html

/**
 * contains methods to process HTML markup
 */
class HtmlProcessor(private val htmlAnalyzer: HtmlLinkExtractor) {
    companion object {
        private const val HEAD_TAG="<head>"
    }

    /**
     * wraps a given HTML content into a HTML document with the given style
     *
     * The body always gets an empty ontouchstart attribute.
     */
    fun wrapHtml(html: String, styleContent: String?)
    = "<html><body ontouchstart=\"\">"+html+
        (if (styleContent!=null) "<style>"+styleContent+"</style>" else "")+
        "</body></html>"
    /**
     * wraps a given HTML content into a HTML document
     */
    fun wrapHtml(html: String)
            = wrapHtml(html, null)

    /**
     * adds a viewport meta to the given HTML content
     *
     * The viewport will only be added if the given HTML string contains exactly one head tag
     * followed by further markup, because the meta tag has to be added to the header.
     * If this is not the case then it's not changed at all and the unmodified raw input content
     * gets returned.
     *
     * @param html The HTML source content
     * @param contentDensityDpi The DPI value that shall be set for the content
     * @return modified document if possible, else the raw HTML
     */
    fun addViewportMeta(html: String, contentDensityDpi: Int): String {
        // The pattern has no regex metacharacters, so this is a literal, case-sensitive split.
        // Trailing empty parts are dropped, so a document ending in "<head>" yields one part and
        // stays unchanged.
        val markupParts = html.split(Regex(HEAD_TAG))
            .reversed()
            .dropWhile { it.isEmpty() }
            .reversed()
            .toTypedArray()

        // For example, "<html><head><title>" splits into two parts, and the meta tag goes right
        // after "<head>". Two head tags give three parts, and the input is returned as-is.
        return if (markupParts.size==2) markupParts[0]+HEAD_TAG+
                "<meta name=\"viewport\" content=\"target-densitydpi=$contentDensityDpi\" />"+
                markupParts[1]
                else html
    }

    /**
     * Strips any link from the given HTML source that is not explicitly a contact link
     *
     * If it is a contact link, then it won't be stripped from the HTML markup, else it will be
     * removed completely.
     *
     * @param html the HTML content to process
     * @return the HTML content with removed links
     */
    fun stripDisallowedLinks(html: String): String {
        var textContent = html

        // check the extracted links
        for (link in htmlAnalyzer.extractLinks(html)) {
            // Each extracted link is checked against the original html, not the progressively
            // stripped text.
            if (!htmlAnalyzer.isContactLink(link.link, link.linkText)) {
                // This removes every occurrence of this exact tag text.
                textContent = textContent.replace(link.htmlTag, "")
            }
        }
        return textContent
    }
}
