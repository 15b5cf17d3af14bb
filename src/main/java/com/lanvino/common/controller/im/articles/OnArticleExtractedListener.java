/*
 * Callback that receives the ArticleResult produced for one link.
 */
package com.lanvino.common.controller.im.articles;

import androidx.annotation.NonNull;

public interface OnArticleExtractedListener {

    void onArticleExtracted(@NonNull ArticleResult result);

}
