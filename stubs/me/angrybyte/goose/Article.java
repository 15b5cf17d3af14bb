// Stand-in for the unserved goose article extraction library (me.angrybyte.goose): only the members
// the app calls, with the page work done by jsoup.
package me.angrybyte.goose;

import me.angrybyte.goose.images.Image;

/** What was read from a page: title, description, main text and the lead image. */
public class Article {
    private final String mTitle;
    private final String mMetaDescription;
    private final String mCleanedArticleText;
    private final Image mTopImage;

    Article(String title, String metaDescription, String cleanedArticleText, Image topImage) {
        mTitle = title;
        mMetaDescription = metaDescription;
        mCleanedArticleText = cleanedArticleText;
        mTopImage = topImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMetaDescription() {
        return mMetaDescription;
    }

    public String getCleanedArticleText() {
        return mCleanedArticleText;
    }

    /** Null when the page names no image. */
    public Image getTopImage() {
        return mTopImage;
    }
}
