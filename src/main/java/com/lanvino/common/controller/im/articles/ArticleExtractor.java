/*
 * Fetches link previews off the main thread and caches them by URL. loadArticleData posts an
 * ArticleExtractorTask to a private HandlerThread. The task posts its result through a main-looper
 * handler back to onArticleExtracted, which stores it in an LRU cache and forwards it to the
 * listener. A listener must be set before any load. After finish clears the handlers and thread,
 * loadArticleData throws, and getArticleInfo reads only the cache.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.lanvino.common.util.Log;

public class ArticleExtractor implements OnArticleExtractedListener {

    private static final String TAG = "ArticleExtractor";

    /**
     * The listener receives each result on the main thread, since tasks post through mUiHandler;
     * loadArticleData refuses to run while it is null.
     */
    @Nullable private OnArticleExtractedListener mListener;

    private LruCache<String, ArticleResult> mCache;

    private String mCacheDir;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Handler mUiHandler;

    public ArticleExtractor(@IntRange(from = 0) int cacheSize, @NonNull String cacheDir) {
        mCacheDir = cacheDir;
        // The androidx LruCache counts entries by default, so cacheSize is the number of results
        // kept. A cacheSize of 0 is rejected by that library's constructor.
        mCache = new LruCache<>(cacheSize);
        mUiHandler = new Handler(Looper.getMainLooper());
        mWorkerThread = new HandlerThread("ArticleExtractor_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(@Nullable OnArticleExtractedListener listener) {
        mListener = listener;
    }

    public boolean loadArticleData(@NonNull String url, String messageId) {
        if (mListener == null) {
            Log.w(TAG, "Cannot do article extraction, listener needs to be set prior to this call");
            return false;
        }

        // finish nulls the handlers, so this check is what turns a load after teardown into an
        // exception.
        if (mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted()) {
            throw new RuntimeException("Cannot load article data after #finish() has been called");
        }

        // This object is passed as the task's listener, so results come back through
        // onArticleExtracted to be cached before the outside listener sees them.
        ArticleExtractorTask wrapper = new ArticleExtractorTask(url, mCacheDir, messageId, mUiHandler, ArticleExtractor.this);
        Log.d(TAG, "Starting worker for URL ");
        // Posting at the front of the queue means the newest request runs before requests that are
        // already waiting.
        mWorkerHandler.postAtFrontOfQueue(wrapper);

        return true; // enqueued for processing
    }

    @CheckResult
    public ArticleResult getArticleInfo(String url) {
        // Returns null after finish, or when the URL was never extracted or has been evicted.
        return (mCache == null) ? null : mCache.get(url);
    }

    @Override
    public void onArticleExtracted(@NonNull ArticleResult result) {
        Log.d(TAG, "Extracted ");
        // put to cache and notify listener
        if (mCache != null) {
            // Results are cached by url, which getArticleInfo looks them up by.
            mCache.put(result.url, result);
        }

        if (mListener != null) mListener.onArticleExtracted(result);
    }

    public void stop(boolean clearCache) {
        // Drops queued tasks only; a task already running still posts its result.
        mWorkerHandler.removeCallbacksAndMessages(null);
        if (clearCache && mCache != null) mCache.evictAll();
    }

    public boolean finish() {
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler = null;
        // quit discards pending messages and ends the looper; it returns false if the looper was
        // already quitting.
        boolean interrupted = mWorkerThread.quit();

        mUiHandler = null;
        if (mCache != null) {
            mCache.evictAll();
            mCache = null;
        }

        mListener = null;
        return interrupted;
    }

}
