// Stand-in for the unserved goose article extraction library (me.angrybyte.goose): only the members
// the app calls, with the page work done by jsoup.
package me.angrybyte.goose;

/** Extraction settings: the cache folder given by the caller and whether images are fetched. */
public class Configuration {
    private final String mCacheDirectory;
    private boolean mEnableImageFetching = true;

    public Configuration(String cacheDirectory) {
        mCacheDirectory = cacheDirectory;
    }

    public String getCacheDirectory() {
        return mCacheDirectory;
    }

    public boolean isEnableImageFetching() {
        return mEnableImageFetching;
    }

    public void setEnableImageFetching(boolean enableImageFetching) {
        mEnableImageFetching = enableImageFetching;
    }
}
