/*
 * Draws a vertical column of letters, one per cluster, and scrolls a linked LinearLayoutManager to
 * a cluster's item position when touched. The generic updateClusters forms take each item's first
 * character and keep the first item per letter. Every cluster gets an equal slice of the view
 * height, recomputed on resize and on update, and a touch's y divided by that slice picks the
 * cluster.
 */
package com.lanvino.common.customelements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvino.common.util.Log

import kotlin.math.max
import kotlin.math.min

class IndexLettersAZ: View {
    /**
     * index is the list position of the first item starting with letter, used as the scroll
     * target.
     */
    class Cluster(val letter: String, val index: Int)

    private var clusters = listOf<Cluster>()
    private lateinit var paint: Paint
    private var heightPerCluster = 0f
    private var letterHeight = 0f
    private var recyclerLayoutManager: LinearLayoutManager? = null

    constructor(context: Context) : super(context) { init(context, null, 0, 0) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs, 0, 0) }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr, 0) }


    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        paint = Paint()
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.MAGENTA
        paint.textSize = (16 * context.resources.displayMetrics.scaledDensity)
        paint.measureText("A",0, "A".length)
        val mTextBounds = Rect()
        paint.getTextBounds("A", 0, "A".length, mTextBounds)
        letterHeight = mTextBounds.height().toFloat()

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // max with 1 avoids division by zero when there are no clusters; 520 px over 26 clusters
        // gives 20 px each.
        heightPerCluster = h / max(clusters.size, 1).toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = (width / 2f)
        clusters.indices.forEach {
            // Centers the baseline in the slice: with 20 px slices and 12 px letters, cluster 2
            // gets 40 + 4 + 12 = 56.
            val y = (it * heightPerCluster) + ((heightPerCluster - letterHeight) / 2) + letterHeight
            canvas.drawText(clusters[it].letter, 0, clusters[it].letter.length, x, y, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)

        // Nothing to scroll to before clusters are set
        if (clusters.isEmpty()) return true

        var index = (event.y / heightPerCluster).toInt()
        // Clamps touches above, below or at the bottom edge to the first or last cluster.
        index = min(max(index, 0), clusters.size - 1)

        val cluster = clusters[index]
        Log.w(TAG, cluster.letter)
        recyclerLayoutManager?.scrollToPositionWithOffset(cluster.index, 0)

        return true
    }

    fun setRecyclerLayoutManager(recyclerLayoutManager: LinearLayoutManager) {
        this.recyclerLayoutManager = recyclerLayoutManager
    }


    fun <T> updateClusters(items: List<T>, selector: (T) -> String) =
            updateClusters(items.calcClusters(selector))


    fun <T> updateClusters(items: Sequence<T>, selector: (T) -> String) =
            updateClusters(items.calcClusters(selector))

    fun updateClusters(clusters: List<Cluster>) {
        this.clusters = clusters
        // Recomputed here since onSizeChanged does not run when only the clusters change.
        heightPerCluster = height / max(clusters.size, 1).toFloat()
        invalidate()
    }
}
