/*
 * Holds the outcome of extracting one link, keyed by url and tagged with the chat messageId.
 * Failure results leave photoUrl, title and details null. A VCCS result sets only isVccs, and
 * isSuccess counts either a non-empty title or that flag as success.
 */
package com.lanvino.common.controller.im.articles;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ArticleResult {

    @Nullable public String photoUrl, title, details;
    @NonNull public String url;
    public String messageId;
    @NonNull public boolean isVccs;

    public ArticleResult(@NonNull String url, String messageId) {
        this.url = url;
        this.photoUrl = this.title = this.details = null;
        this.messageId = messageId;
    }

    public ArticleResult(@NonNull String url, String messageId, @Nullable String photoUrl, @NonNull String title, @Nullable String details) {
        this.url = url;
        this.photoUrl = photoUrl;
        this.title = title;
        this.details = details;
        this.messageId = messageId;
    }

    public ArticleResult(@NonNull String url, String messageId, boolean isVccs) {
        this.url = url;
        this.isVccs = isVccs;
        this.messageId = messageId;
    }

    public boolean isSuccess() {
        // For example, a result with an empty title and isVccs false counts as failed.
        return !TextUtils.isEmpty(title) || isVccs;
    }

    @Override
    public String toString() {
        return "ArticleResult{" +
                "messageId=" + messageId +
                ", photoUrl='" + photoUrl + '\'' +
                ", title='" + title + '\'' +
                ", details='" + details + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

}
