package uk.co.norbenex.me_at.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import uk.co.norbenex.me_at.utils.Dp

/**
 * EditText that rules a line under every text line and continues the ruling through the empty
 * space below.
 */
class NotebookEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {
    // the notebook lines paint
    private lateinit var mPaint:Paint
    private var mLinesColor = Color.GRAY

    // the notebook lines rectangle
    private lateinit var mRect:Rect

    private var mLineVerticalOffsetPx = 0f
    private var mLineHorizontalOutInsetPx = 0f
    private var mLineWidthPx = 0f

    init {
        mRect = Rect()
        mPaint = Paint()

        mLineWidthPx = Dp.toPx(1.0)
        // With zero inset and offset, lines span exactly the text bounds and sit on each baseline
        // until the setters change them.
        mLineHorizontalOutInsetPx = Dp.toPx(0.0)
        mLineVerticalOffsetPx = Dp.toPx(0.0)

        mPaint.style = Paint.Style.STROKE
        mPaint.color = mLinesColor
        mPaint.strokeWidth = mLineWidthPx
   }

    // called by the system to do the actual drawing each time EditText changes
    override fun onDraw(canvas: Canvas) {
        val viewHeight = height
        // Integer division, so a 100 px view with 30 px lines gets 3 rules and the partial space
        // is left unruled.
        var linesCount = viewHeight / lineHeight

        // When the text has more lines than fit the height, every text line still gets a rule.
        if (lineCount > linesCount) linesCount = lineCount

        // getLineBounds returns the first line's baseline and fills mRect with its horizontal
        // bounds. Later rules step down by lineHeight from there.
        var baseLine = getLineBounds(0, mRect)

        for (i in 0 until linesCount) {
            canvas.drawLine(
                mRect.left.toFloat() - mLineHorizontalOutInsetPx,
                (baseLine + mLineVerticalOffsetPx),
                (mRect.right.toFloat() + mLineHorizontalOutInsetPx),
                (baseLine + mLineVerticalOffsetPx),
                mPaint
            )

            baseLine += lineHeight
        }

        // Rules are drawn before super.onDraw so the text paints over them.
        super.onDraw(canvas)
    }

    /**********************
     * Public functions
     */

    /**
     * sets the width of the notebook lines
     * @param lineWidthPx
     */
    fun setNotebookLineWidth(lineWidthPx: Float) {
        this.mLineWidthPx = lineWidthPx
        mPaint.strokeWidth = mLineWidthPx

        invalidate()
    }

    /**
     * sets horizontal inset, which added or subtracted from
     * start and end notebook lines X
     * @param shiftPx
     */
    fun setLinesHorizontalOutShift(shiftPx: Float) {
        // Positive values extend lines past both edges, and negative values shorten them.
        mLineHorizontalOutInsetPx = shiftPx
        invalidate()
    }

    /**
     * Defines Y offset in pixels added to the notebook line's default location (line baseline)
     * @param offsetPx
     */
    fun setLinesVerticalOffset(offsetPx: Float) {
        mLineVerticalOffsetPx = offsetPx
        invalidate()
    }

    /**
     * Sets color of the notebook lines. Default color is Color.GRAY
     * @param color could be for example Color.BLUE or other valid color value
     */
    fun setNotebookLineColor(color: Int) {
        mLinesColor = color
        mPaint.color = mLinesColor
        invalidate()
    }
}
