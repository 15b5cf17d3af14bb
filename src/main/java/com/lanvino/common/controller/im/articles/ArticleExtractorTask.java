/*
 * Extracts a preview for one URL on the worker thread. The checks run in order: interruption, a
 * VCCS link reported by the collaboration controller, URL syntax, then content extraction with
 * image fetching turned off. Each exit path posts exactly one ArticleResult through the UI handler
 * and then calls clear. Failure results hold only the url and messageId, so their isSuccess is
 * false. VCCS links are reported without any network extraction.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVccsAccountApi;

import java.net.MalformedURLException;
import java.net.URL;

import me.angrybyte.goose.Article;
import me.angrybyte.goose.Configuration;
import me.angrybyte.goose.ContentExtractor;
import me.angrybyte.goose.images.Image;

/**
 * A worker that runs a single link through article extraction algorithm, and notifies results to listener (via ui handler).
 */
public class ArticleExtractorTask implements Runnable {

    private static final String TAG = "ArticleExtractorTask";
    /**
     * This caps the preview text; for example, a 200-character article body becomes its first 80
     * characters.
     */
    private static final int TEXT_MAX_LENGTH = 80;

    private String mUrl;
    private String mCache;
    private String mMessageId;
    private long mStartTime;
    private Handler mHandler;
    private OnArticleExtractedListener mListener;

    public ArticleExtractorTask(@NonNull String url, @NonNull String cache, String messageId,
                                @NonNull Handler uiHandler, @Nullable OnArticleExtractedListener listener) {
        mUrl = url;
        mCache = cache;
        mMessageId = messageId;
        mHandler = uiHandler;
        mListener = listener;
    }

    @Override
    public void run() {
        // Interruption is checked before and after each slow step, so a cancelled task still
        // reports an empty result instead of staying silent.
        if (Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // check if link is VCCS
        if (BriaGraph.INSTANCE.getCollaborationController().isCollabAvailable()) {
            SipVccsAccountApi.CrackVCCSURLResult vccsResult = BriaGraph.INSTANCE.getCollaborationController().parseLink(mUrl);
            // A parse result only counts as a VCCS link when it carries a non-empty WebSocket URL.
            if (vccsResult != null && !TextUtils.isEmpty(vccsResult.outWebSocketURL)) {
                Log.d(TAG, "Article extraction: found VCCS link");
                notifyListener(new ArticleResult(mUrl, mMessageId, true));
                clear();
                return;
            }
        }

        // handling invalid urls
        try {
            // The object is built only to validate syntax; a malformed URL ends the task before
            // the extractor is ever created.
            new URL(mUrl);
        } catch (MalformedURLException me) {
            Log.w(TAG, "Cannot parse url");
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();
        Article article;
        try {
            // mCache is the cache directory path handed to the extractor's configuration.
            Configuration configuration = new Configuration(mCache);
            configuration.setEnableImageFetching(false);
            article = new ContentExtractor(configuration).extractContent(mUrl);
        } catch (Throwable t) {
            Log.w(TAG, "Cannot load article info " + mUrl, t);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        stopTimer("Article extraction complete. Success: " + (article != null));

        if (article == null || Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();

        // prepare data
        String title = article.getTitle();
        String meta = article.getMetaDescription();
        String content = article.getCleanedArticleText();
        String text;
        // Blank or whitespace-only body text falls back to the meta description, which may itself
        // be null.
        if (content != null && !content.trim().isEmpty()) {
            text = content.substring(0, Math.min(content.length(), TEXT_MAX_LENGTH));
        } else {
            text = meta;
        }

        Image image = article.getTopImage();
        // photoUrl stays null when the article has no top image.
        String photoUrl = image == null ? null : image.getImageSrc();

        stopTimer("Data prepared for given url");

        if (Thread.currentThread().isInterrupted()) {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // Title, text and photo URL may each be null here; isSuccess later depends only on the
        // title being non-empty.
        notifyListener(new ArticleResult(mUrl, mMessageId, photoUrl, title, text));
        clear();
    }

    private void notifyListener(@NonNull final ArticleResult result) {
        // The listener is copied into a local before posting because clear runs right after and
        // nulls mListener before the runnable executes.
        final OnArticleExtractedListener finalListener = mListener;
        if (mHandler != null) mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalListener != null) finalListener.onArticleExtracted(result);
            }
        });
    }

    private void startTimer() {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull String message) {
        long time = System.currentTimeMillis();
        // Each stop resets the start time, so consecutive stops measure consecutive phases. The
        // time is logged only in debug mode.
        if (ClientConfig.get().isDebugMode()) Log.d(TAG, message + " took " + (time - mStartTime) + "ms");
        mStartTime = time;
    }

    /**
     * Drops references to the URL, listener and handler once the result is posted, so the finished
     * task holds none of them.
     */
    private void clear() {
        mUrl = null;
        mListener = null;
        mHandler = null;
    }

}
