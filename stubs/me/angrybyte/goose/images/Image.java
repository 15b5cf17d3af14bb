// Stand-in for the unserved goose article extraction library (me.angrybyte.goose): only the members
// the app calls, with the page work done by jsoup.
package me.angrybyte.goose.images;

/** The lead image of an article, by its absolute address. */
public class Image {
    private final String mImageSrc;

    public Image(String imageSrc) {
        mImageSrc = imageSrc;
    }

    public String getImageSrc() {
        return mImageSrc;
    }
}
