package ads.vast.model;

import org.w3c.dom.Document;

/**
 * Holds a parsed ad answer, VAST or VMAP, for lookups by tag name.
 */
public class VastParser {
	public final Document document;

	public VastParser(Document document) {
		this.document = document;
	}
}
