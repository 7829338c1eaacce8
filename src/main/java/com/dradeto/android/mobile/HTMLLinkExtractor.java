package com.dradeto.android.mobile;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links of an HTML text: the href value of each <a> tag, kept with its quotes.
 */
public class HTMLLinkExtractor {

	private static final Pattern patternTag = Pattern.compile(
			"<a\\b[^>]*?\\bhref\\s*=\\s*(\"[^\"]*\"|'[^']*')",
			Pattern.CASE_INSENSITIVE);

	public Vector<HtmlLink> grabHTMLLinks(final String html) {
		Vector<HtmlLink> result = new Vector<HtmlLink>();
		Matcher matcherTag = patternTag.matcher(html);
		while (matcherTag.find()) {
			HtmlLink obj = new HtmlLink();
			obj.link = matcherTag.group(1);
			result.add(obj);
		}
		return result;
	}

	public static class HtmlLink {
		String link;
	}
}
