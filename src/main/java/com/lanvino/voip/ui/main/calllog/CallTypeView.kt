/*
 * Draws a row of call type icons side by side. add() appends a type and grows a cached width and
 * height, and onMeasure reports exactly that size. onDraw lays the icons out left to right with
 * the same margin, so measuring and drawing agree. Drawables and the margin are loaded into a
 * companion-level cache when the first instance is built and shared by all later instances.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.voip.R

import java.util.ArrayList

/**
 * Custom view which draws the call type icons for a call entry.
 */
class CallTypeView : View {
    /**
     * The 3 is only an initial capacity; add() can append any number of types.
     */
    private val mCallTypes = ArrayList<CallType>(3)
    private var mWidth: Int = 0
    private var mHeight: Int = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The first constructed instance fills the shared cache from its own context, and later
        // instances reuse it unchanged.
        if (sResources == null) {
            sResources = Resources(context)
        }
    }

    fun clear() {
        mCallTypes.clear()
        mWidth = 0
        mHeight = 0
        invalidate()
    }

    fun add(callType: CallType) {
        mCallTypes.add(callType)

        // Update width and height with new values.
        val drawable = getCallTypeDrawable(callType)
        // The margin is added after every icon, including the last; two 24px icons with a 2px
        // margin give width 52.
        mWidth += drawable.intrinsicWidth + sResources!!.iconMargin
        mHeight = Math.max(mHeight, drawable.intrinsicHeight)

        invalidate()
    }

    private fun getCallTypeDrawable(callType: CallType): Drawable {
        return when (callType) {
            // Several types share the outgoing drawable, so they look identical once drawn.
            CallType.INCOMING -> sResources!!.incoming
            CallType.OUTGOING -> sResources!!.outgoing
            CallType.MISSED -> sResources!!.missed
            CallType.VOICE_MAIL -> sResources!!.outgoing
            CallType.CONFERENCE -> sResources!!.outgoing
            CallType.FORWARDED -> sResources!!.forwarded
            CallType.COMPLETED_ELSEWHERE -> sResources!!.answeredElsewhere
            CallType.BLOCKED -> sResources!!.blocked
            CallType.CONFERENCE_HOSTED -> sResources!!.outgoing
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored, so the view always takes the width and height
        // summed in add().
        setMeasuredDimension(mWidth, mHeight)
    }

    override fun onDraw(canvas: Canvas) {
        var offset = 0
        for (callType in mCallTypes) {
            val start = offset

            // Draw the icon.
            val drawable = getCallTypeDrawable(callType)
            val end = offset + drawable.intrinsicWidth
            drawable.setBounds(
                start,
                0,
                end,
                drawable.intrinsicHeight
            )
            drawable.draw(canvas)

            // Increment the offset.
            offset = end + sResources!!.iconMargin
        }
    }

    /** Simple struct for cached display resources.  */
    private class Resources(context: Context) {
        val incoming: Drawable
        val outgoing: Drawable
        val missed: Drawable
        val blocked: Drawable
        val answeredElsewhere: Drawable
        val forwarded: Drawable
        val iconMargin: Int

        init {
            val resources = context.resources

            incoming = resources.getDrawable(R.drawable.ic_history_call_incoming)
            outgoing = resources.getDrawable(R.drawable.ic_history_call_outgoing)
            missed = resources.getDrawable(R.drawable.ic_history_call_missed)
            blocked = resources.getDrawable(R.drawable.ic_history_call_blocked)
            answeredElsewhere = resources.getDrawable(R.drawable.ic_history_call_ans_else)
            forwarded = resources.getDrawable(R.drawable.ic_history_call_forwarding)
            iconMargin = resources.getDimensionPixelSize(R.dimen.spacing_micro)
        }
    }

    companion object {
        /**
         * Shared by every instance, so it holds drawables loaded from whichever context created
         * the first view.
         */
        private var sResources: Resources? = null
    }
}
