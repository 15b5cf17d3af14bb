// Stand-in for the unserved goose article extraction library (me.angrybyte.goose): only the members
// the app calls, with the page work done by jsoup.
package me.angrybyte.goose;

import me.angrybyte.goose.images.Image;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Loads a page with jsoup and reads its title (og:title, else the title element), description
 * (og:description or the description meta tag), main text (the longest run of paragraphs under one
 * element) and lead image (og:image, else the first image of the main text).
 */
public class ContentExtractor {
    private static final int TIMEOUT_MS = 10000;

    private final Configuration mConfiguration;

    public ContentExtractor(Configuration configuration) {
        mConfiguration = configuration;
    }

    /** Null when the page cannot be loaded. */
    public Article extractContent(String url) {
        Document document;
        try {
            document = Jsoup.connect(url).timeout(TIMEOUT_MS).followRedirects(true).get();
        } catch (Exception e) {
            return null;
        }
        return extractContent(document);
    }

    Article extractContent(Document document) {
        String title = meta(document, "og:title");
        if (title.isEmpty()) {
            title = document.title().trim();
        }
        String description = meta(document, "og:description");
        if (description.isEmpty()) {
            description = meta(document, "description");
        }
        Element body = bestTextElement(document);
        String text = body == null ? "" : paragraphsText(body);
        String imageSrc = meta(document, "og:image");
        if (imageSrc.isEmpty() && body != null) {
            Element img = body.selectFirst("img[src]");
            if (img != null) {
                imageSrc = img.absUrl("src");
            }
        }
        Image image = imageSrc.isEmpty() ? null : new Image(imageSrc);
        return new Article(title, description, text, image);
    }

    private static String meta(Document document, String name) {
        Element element = document.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return element == null ? "" : element.attr("content").trim();
    }

    /** The element whose own paragraphs hold the most text. */
    private static Element bestTextElement(Document document) {
        Element best = null;
        int bestLength = 0;
        for (Element paragraph : document.select("p")) {
            Element parent = paragraph.parent();
            if (parent == null) {
                continue;
            }
            int length = paragraphsText(parent).length();
            if (length > bestLength) {
                best = parent;
                bestLength = length;
            }
        }
        return best;
    }

    private static String paragraphsText(Element element) {
        StringBuilder builder = new StringBuilder();
        for (Element paragraph : element.children()) {
            if (!paragraph.tagName().equals("p")) {
                continue;
            }
            String text = paragraph.text().trim();
            if (!text.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                builder.append(text);
            }
        }
        return builder.toString();
    }
}
