/*
 * Extension functions on View and ViewGroup for common Android UI work: visibility toggles,
 * RelativeLayout rule edits, size, margin and padding changes, property animations, child
 * searches, screen-coordinate maths and drawing a view into a bitmap. Each function acts only on
 * its receiver, or on its children for the searches, and keeps no shared state. Most layout edits
 * change the view's current LayoutParams and assign them back, so they need the view to already
 * hold params of the right type. The animation helpers build and start an animator in one call and
 * return no handle, so completion can only be seen through the optional onEndAction callbacks
 * where they are offered.
 */
package uk.co.norbenex.me_at.ext

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.RelativeLayout

import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.children

fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * The block is evaluated once per call; true gives VISIBLE, and false gives GONE rather than
 * INVISIBLE, so the surrounding layout closes the gap.
 */
fun View.showOnlyIf(block: () -> Boolean) {
    if (block()) {
        show()
    } else {
        hide()
    }
}

/**
 * INVISIBLE and GONE both count as not visible here, so either state is turned into VISIBLE; a
 * view that is already visible is left untouched.
 */
fun View.showIfNotVisible() {
    if (this.visibility == View.VISIBLE) {
        return
    }

    show()
}

/**
 * Only a VISIBLE view is changed; an INVISIBLE view returns early and stays INVISIBLE instead of
 * becoming GONE.
 */
fun View.hideIfNotHidden() {
    if (this.visibility != View.VISIBLE) {
        return
    }

    hide()
}

/**
 * GONE takes the view out of layout entirely, unlike invisible(), which keeps its measured space.
 */
fun View.hide() {
    this.visibility = View.GONE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}


/**
 * Passing false does not leave the visibility alone: it forces VISIBLE, so a GONE view becomes
 * shown.
 */
fun View.invisibleOnlyIf(setInvisible: Boolean) {
    if (setInvisible) {
        this.invisible()
    } else
        this.show()
}

/**
 * This helper and the other rule helpers act only when the params are RelativeLayout.LayoutParams;
 * for any other params the as? cast yields null and nothing happens. The rule stores view.id, so
 * the anchor is looked up by id among the same RelativeLayout's children, and the params are
 * edited in place without being reassigned.
 */
fun View.below(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.BELOW, view.id)
    }
}

fun View.above(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.ABOVE, view.id)
    }
}

fun View.leftOf(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.LEFT_OF, view.id)
    }
}

fun View.rightOf(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.RIGHT_OF, view.id)
    }
}

fun View.startOf(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.START_OF, view.id)
    }
}

fun View.endOf(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.END_OF, view.id)
    }
}

fun View.bottomToBottomOf(view: View) {
    (layoutParams as? RelativeLayout.LayoutParams)?.apply {
        addRule(RelativeLayout.ALIGN_BOTTOM, view.id)
    }
}

/**
 * Delegates to alightParentIs with the right-edge rule; the End variant below does the same with
 * the layout-direction-aware rule.
 */
fun View.alightParentRightIs(aligned: Boolean) {
    alightParentIs(aligned, RelativeLayout.ALIGN_PARENT_RIGHT)
}

fun View.alightParentEndIs(aligned: Boolean) {
    alightParentIs(aligned, RelativeLayout.ALIGN_PARENT_END)
}

/**
 * addRule with one argument switches the rule on, while an anchor of 0 clears it; assigning the
 * params back goes through setLayoutParams, which requests a new layout so the change shows.
 */
private fun View.alightParentIs(aligned: Boolean, rule: Int) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(rule)
    else
        layoutParams?.addRule(rule, 0)
    this.layoutParams = layoutParams
}

/**
 * Same set-or-clear pattern as alightParentIs, written out for the top edge; the other
 * alightParent and centerInRelativeLayoutParent helpers follow it with their own rule constant.
 */
fun View.alightParentTopIs(aligned: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_TOP)
    else
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
    this.layoutParams = layoutParams
}

fun View.alightParentBottomIs(aligned: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    else
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
    this.layoutParams = layoutParams
}

fun View.alightParentLeftIs(aligned: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    else
        layoutParams?.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
    this.layoutParams = layoutParams
}

fun View.alightParentCenterHorizontallyIs(aligned: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(RelativeLayout.CENTER_HORIZONTAL)
    else
        layoutParams?.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
    this.layoutParams = layoutParams
}

fun View.alightParentCenterVerticallyIs(aligned: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (aligned)
        layoutParams?.addRule(RelativeLayout.CENTER_VERTICAL)
    else
        layoutParams?.addRule(RelativeLayout.CENTER_VERTICAL, 0)
    this.layoutParams = layoutParams
}

/**
 * CENTER_IN_PARENT centres on both axes at once; clearing it does not touch a CENTER_HORIZONTAL or
 * CENTER_VERTICAL rule set by the helpers above.
 */
fun View.centerInRelativeLayoutParent(center: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (center)
        layoutParams?.addRule(RelativeLayout.CENTER_IN_PARENT)
    else
        layoutParams?.addRule(RelativeLayout.CENTER_IN_PARENT, 0)

    this.layoutParams = layoutParams
}

fun View.centerInRelativeLayoutParentHorizontally(center: Boolean) {
    val layoutParams: RelativeLayout.LayoutParams? =
        layoutParams as? RelativeLayout.LayoutParams
    if (center)
        layoutParams?.addRule(RelativeLayout.CENTER_HORIZONTAL)
    else
        layoutParams?.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)

    this.layoutParams = layoutParams
}

/**
 * The tint goes onto the background drawable the view holds now, not onto one set later.
 */
fun View.tintBackground(@ColorInt color: Int) {
    DrawableCompat.setTint(background, color)
}

/**
 * Does nothing when the view has no parent or its parent is not a ViewGroup.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Wraps the callback in SafeClickListener and installs that as the view's single click listener,
 * replacing any earlier one.
 */
fun View.setSafeOnClickListener(
    onSafeClick: (v: View) -> Unit
) {
    setOnClickListener(SafeClickListener {
        onSafeClick(it)
    })
}

@JvmOverloads
fun View.animateAlpha(
    alpha: Float,
    duration: Long = 800L,
    onEndAction: ((animator: Animator) -> Unit)? = null
) {
    val viewOpeningAnimator =
        ObjectAnimator.ofFloat(
            this,
            "alpha",
            alpha
        )
    viewOpeningAnimator.duration = duration
    // The listener is attached only when a callback is given; onAnimationEnd is the one hook used,
    // and the framework also calls it after a cancel.
    onEndAction?.let {
        viewOpeningAnimator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    onEndAction(animator)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                }
            }
        )
    }
    viewOpeningAnimator.start()
}

/**
 * The three keyframes are spread evenly over the duration: with 800 ms the view reaches alpha 0 at
 * 400 ms and is back at 1 at 800 ms, starting from 1 even if the view was partly faded.
 */
fun View.fadeOutThenIn(
    duration: Long = 800L,
    onEndAction: ((animator: Animator) -> Unit)? = null
) {
    val viewOpeningAnimator =
        ObjectAnimator.ofFloat(
            this,
            "alpha",
            1f,
            0f,
            1f
        )
    viewOpeningAnimator.duration = duration
    onEndAction?.let {
        viewOpeningAnimator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    onEndAction(animator)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                }
            }
        )
    }
    viewOpeningAnimator.start()
}

/**
 * Starts from 0 whatever the current alpha is, so a view that is already visible first jumps to
 * transparent; visibility is not changed, so a GONE view stays unseen.
 */
fun View.fadeIn(
    duration: Long = 800L,
    onEndAction: ((animator: Animator) -> Unit)? = null
) {
    val viewOpeningAnimator =
        ObjectAnimator.ofFloat(
            this,
            "alpha",
            0f,
            1f
        )
    viewOpeningAnimator.duration = duration
    onEndAction?.let {
        viewOpeningAnimator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    onEndAction(animator)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                }
            }
        )
    }
    viewOpeningAnimator.start()
}


/**
 * ValueAnimator.ofInt yields whole pixel heights; with the default accelerate-decelerate timing,
 * going from 0 to 300 over 600 ms gives about 150 at 300 ms. The view must already have layout
 * params.
 */
fun View.animateHeight(
    startHeight: Int,
    endHeight: Int,
    duration: Long = 600L
) {
    val animator = ValueAnimator.ofInt(startHeight, endHeight).apply {
        addUpdateListener { valueAnimator ->
            val currentAnimatedValue: Int = valueAnimator.animatedValue as Int
            // Reassigning the params on each frame goes through setLayoutParams, which requests a
            // new layout; editing height alone would not redraw the view at its new size.
            this@animateHeight.layoutParams = this@animateHeight.layoutParams.apply {
                height = currentAnimatedValue
            }
        }
    }
    animator.duration = duration
    animator.start()
}

/**
 * Same per-frame layout update as animateHeight, applied to the width.
 */
fun View.animateWidth(
    startWidth: Int,
    endWidth: Int,
    duration: Long = 600L
) {
    val animator = ValueAnimator.ofInt(startWidth, endWidth).apply {
        addUpdateListener { valueAnimator ->
            val currentAnimatedValue: Int = valueAnimator.animatedValue as Int
            this@animateWidth.layoutParams = this@animateWidth.layoutParams.apply {
                width = currentAnimatedValue
            }
        }
    }
    animator.duration = duration
    animator.start()
}

/**
 * Fills in the 800 ms duration and the accelerate-decelerate curve for the full overload below;
 * naming onEndAction selects that four-parameter version.
 */
fun View.animateTranslateY(
    translateY: Float
) {
    animateTranslateY(translateY, interpolator = AccelerateDecelerateInterpolator(), onEndAction = null)
}

fun View.animateTranslateY(
    translateY: Float,
    duration: Long
) {
    animateTranslateY(translateY, duration, AccelerateDecelerateInterpolator(), onEndAction = null)
}

fun View.animateTranslateY(
    translateY: Float,
    duration: Long,
    interpolator: Interpolator
) {
    animateTranslateY(translateY, duration, interpolator, onEndAction = null)
}

fun View.animateTranslateY(
    translateY: Float,
    duration: Long = 800L,
    interpolator: Interpolator = AccelerateDecelerateInterpolator(),
    onEndAction: ((animator: Animator) -> Unit)? = null
) {
    // translationY is an offset from the view's laid-out top, not an absolute position; with one
    // value the animation starts from the current offset, so passing 0 returns the view to its
    // layout position.
    val animator = ObjectAnimator.ofFloat(
        this,
        "translationY",
        translateY
    )
    animator.duration = duration
    animator.interpolator = interpolator
    onEndAction?.let {
        animator.addListener(
            object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    onEndAction(animator)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                }
            }
        )
    }
    animator.start()
}

/**
 * Needs existing layout params; the values are pixels or the MATCH_PARENT and WRAP_CONTENT
 * constants, and the assignment requests a new layout.
 */
fun View.updateWidthAndHeight(width: Int, height: Int) {
    this.layoutParams = this.layoutParams.apply {
        this.width = width
        this.height = height
    }
}

fun View.updateWidth(width: Int) {
    this.layoutParams = this.layoutParams.apply {
        this.width = width
    }
}

fun View.updateHeight(height: Int) {
    this.layoutParams = this.layoutParams.apply {
        this.height = height
    }
}

/**
 * The as cast throws ClassCastException when the params are not MarginLayoutParams; margins are in
 * pixels, and the other margins keep their values.
 */
fun View.updateBottomMargin(bottomMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.bottomMargin = bottomMargin
    }
}

fun View.updateLeftMargin(leftMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.leftMargin = leftMargin
    }
}


fun View.updateRightMargin(rightMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.rightMargin = rightMargin
    }
}

fun View.updateTopMargin(topMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.topMargin = topMargin
    }
}

fun View.updateTopAndBottomMargin(topMargin: Int, bottomMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.topMargin = topMargin
        this.bottomMargin = bottomMargin
    }
}

fun View.updateLeftAndRightMargin(leftMargin: Int, rightMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin
    }
}

/**
 * The arguments run left, right, top, bottom, unlike the left, top, right, bottom order of
 * setMargins.
 */
fun View.updateMargins(leftMargin: Int, rightMargin: Int, topMargin: Int, bottomMargin: Int) {
    this.layoutParams = (this.layoutParams as ViewGroup.MarginLayoutParams).apply {
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin
        this.topMargin = topMargin
        this.bottomMargin = bottomMargin
    }
}

/**
 * Depth-first pre-order search that checks the receiver before its children. For a root holding a
 * TextView A and a FrameLayout B that contains a Button C, a Button predicate visits root, A, B
 * and C, then returns C; the first match found wins.
 */
fun View.firstOrNull(predicate: (view: View) -> Boolean): View? {
    val currentItemValue = if (predicate(this)) this else null
    // A plain View has no children, so its own match, or null, is the result.
    if (this !is ViewGroup) return currentItemValue
    if (currentItemValue != null) return this
    for (i in this.children) {
        val resultItem = i.firstOrNull(predicate)
        if (resultItem != null) return resultItem
    }
    return null
}

/**
 * Returns absolute screen coordinates in pixels as (x, y), read from the array the framework
 * fills.
 */
fun View.getLocationOnScreen(): Pair<Int, Int> {
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return location[0] to location[1]
}

/**
 * rotation is an absolute angle, so the default call turns the view from its current angle to 180;
 * a second call with the same target leaves the view in place.
 */
fun View.rotate(to: Float = 180f, duration: Long = 500) {
    ObjectAnimator.ofFloat(this, "rotation", to)
        .apply {
            interpolator = AccelerateInterpolator()
            this.duration = duration
            start()
        }
}

/**
 * Runs scaleX and scaleY together from their current values back to 1, undoing scaleDown or
 * scaleUp.
 */
fun View.scaleOriginal(duration: Long = 500) {
    val scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1f)
    val scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1f)

    scaleX.duration = duration
    scaleY.duration = duration

    AnimatorSet().apply {
        play(scaleX).with(scaleY)
        start()
    }
}

/**
 * Shrinks the view to 90 percent of its laid-out size on both axes; repeated calls do not
 * compound, because the target is absolute.
 */
fun View.scaleDown(duration: Long = 500) {
    val scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.9f)
    val scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.9f)

    scaleX.duration = duration
    scaleY.duration = duration

    AnimatorSet().apply {
        play(scaleX).with(scaleY)
        start()
    }
}

/**
 * Both axes start at from even if the view was at another scale; the interpolator set on the
 * AnimatorSet applies to both child animators.
 */
fun View.scaleUp(from: Float, to: Float, duration: Long = 500) {
    val scaleX = ObjectAnimator.ofFloat(this, "scaleX", from, to)
    val scaleY = ObjectAnimator.ofFloat(this, "scaleY", from, to)
    scaleX.duration = duration
    scaleY.duration = duration

    AnimatorSet().apply {
        interpolator = DecelerateInterpolator()
        play(scaleX).with(scaleY)
        start()
    }
}

fun View.getLocationOnScreenAsPoint(): Point {
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return Point(location[0], location[1])
}

/**
 * Subtracts the two screen positions: a view at (120, 400) with a reference at (20, 100) gives
 * (100, 300). Both views must be laid out for the numbers to be meaningful.
 */
fun View.getLocationRelativeToView(referenceView: View): Point {
    val viewLocationOnScreen = this.getLocationOnScreenAsPoint()
    val referenceViewLocationOnScreen = referenceView.getLocationOnScreenAsPoint()

    val relativeX = viewLocationOnScreen.x - referenceViewLocationOnScreen.x
    val relativeY = viewLocationOnScreen.y - referenceViewLocationOnScreen.y

    return Point(relativeX, relativeY)
}

/**
 * Adds the view's height to its top offset from the parent: a view at y 500, a parent at y 200 and
 * a height of 80 give 380. The as cast throws when the parent is not a ViewGroup.
 */
fun View.getBottomRelativeToParentView(): Int {
    val viewLocationOnScreen = this.getLocationOnScreenAsPoint()
    val parentViewLocationOnScreen = (this.parent as ViewGroup).getLocationOnScreenAsPoint()

    val bottomRelativeToParent =
        (viewLocationOnScreen.y - parentViewLocationOnScreen.y) + this.height
    return bottomRelativeToParent
}

fun ViewGroup.removeChildWhere(predicate: (view: View) -> Boolean) {
    // iterate over a copy so removals don't skip the following child
    for (i in this.children.toList()) {
        if (predicate(i)) {
            this.removeView(i)
        }
    }
}

/**
 * The runnable runs once per matching child and is not given that child, so three matches mean
 * three runs of the same work.
 */
fun ViewGroup.applyRunnableWhere(predicate: (view: View) -> Boolean, runnable: Runnable) {
    for (i in this.children) {
        if (predicate(i)) {
            runnable.run()
        }
    }
}

/**
 * Only direct children are tested; the result is a read-only snapshot, so later changes to the
 * group do not alter it.
 */
fun ViewGroup.getChildrenWhere(predicate: (view: View) -> Boolean): List<View> {
    val list: MutableList<View> = mutableListOf()
    for (i in this.children) {
        if (predicate(i)) {
            list.add(i)
        }
    }

    return list.toList()
}

/**
 * Returns the direct children in child-index order, copied into a read-only list.
 */
fun ViewGroup.getAllChildren(): List<View> {
    val list: MutableList<View> = mutableListOf()
    for (i in this.children) {
        list.add(i)
    }

    return list.toList()
}

/**
 * The group comes first, followed by its direct children only; grandchildren are not included.
 */
fun ViewGroup.getAllChildrenIncludingParent(): List<View> {
    val list: MutableList<View> = mutableListOf(this)
    for (i in this.children) {
        list.add(i)
    }

    return list.toList()
}

/**
 * Bitmap.createBitmap throws IllegalArgumentException when width or height is 0, as happens before
 * the first layout pass. ARGB_8888 uses 4 bytes per pixel, so a 1080 by 200 view takes 864,000
 * bytes.
 */
fun View.screenshotToBitmap(): Bitmap {
    val bitmap =
        Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    //bind a canvas to it
    val canvas = Canvas(bitmap)
    // draw the view on the canvas
    this.draw(canvas)
    //return the bitmap
    return bitmap
}

/**
 * Replaces the pixel padding on one side and keeps the current left, right and bottom values;
 * setPadding uses absolute left and right, not start and end.
 */
fun View.setTopPaddingPx(topPadding: Int) {
    setPadding(
        paddingLeft,
        topPadding,
        paddingRight,
        paddingBottom
    )
}

fun View.setBottomPaddingPx(bottomPadding: Int) {
    setPadding(
        paddingLeft,
        paddingTop,
        paddingRight,
        bottomPadding
    )
}

fun View.setLeftPaddingPx(leftPadding: Int) {
    setPadding(
        leftPadding,
        paddingTop,
        paddingRight,
        paddingBottom
    )
}

fun View.setRightPaddingPx(rightPadding: Int) {
    setPadding(
        paddingLeft,
        paddingTop,
        rightPadding,
        paddingBottom
    )
}
