/*
 * A view that covers a page with a stretch-open folder grid. Construction snapshots the parent's
 * first child and the tapped folder icon, computes an anchor point and an opening direction, and
 * fills a NavGridView with every ImageLink from the card's tables. It then swaps itself into the
 * parent in place of that child. In stretch mode each frame splits the snapshot at the anchor: the
 * part above is shifted by mScrollUp, the part below by mScrollDn, and the grid is drawn in a band
 * between them with a triangle pointer. A Scroller running from 0 to ANIMATION_DISTANCE yields a
 * 0..1 ratio that grows those offsets to their maxima on open and shrinks them on close. State
 * goes PENDING, OPEN, NONE; then a touch-up calls close, moving to CLOSE and then NONE, at which
 * point the original child is put back in the parent.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.mellario.browser.maopaobrw1942.R;

import java.util.ArrayList;
import java.util.List;

// 常用网址 --- 二级页
public class ChildGridPage extends LinearLayout {

    /**
     * Milliseconds added to the animation length for each grid item.
     */
    private static final int SCROLL_DURATION_INCREMENT = 10;

    /**
     * In STRETCH_MODE, dispatchDraw does the three-part custom drawing; otherwise it draws
     * children normally. setViewLayout switches to stretch mode and nothing switches back.
     */
    private static final int NORMAL_MODE = 0;
    private static final int STRETCH_MODE = 1;

    private static final int ANIMATION_STATE_NONE = 0;
    private static final int ANIMATION_STATE_OPEN = 1;
    private static final int ANIMATION_STATE_CLOSE = 2;
    /**
     * Set at construction. The first draw turns it into an open animation, by which point the grid
     * has been laid out and has a height.
     */
    private static final int ANIMATION_STATE_PENDING = 3;

    // triangle border
    private static final int TRIANGLE_WIDTH = 16;
    /**
     * Size in pixels of the pointer joining the grid band to the tapped cell.
     */
    private static final int TRIANGLE_HEIGHT = 8;

    private int mMode = NORMAL_MODE;

    /**
     * The Scroller's x runs from 0 to this value, so currX divided by it gives the animation ratio
     * from 0 to 1.
     */
    private int ANIMATION_DISTANCE = 100;

    // animation current state
    private int mAnimationState;

    /**
     * Max and current vertical shifts. A negative mScrollUp moves the top snapshot part up and a
     * positive mScrollDn moves the bottom part down. The current values are the max times the
     * ratio.
     */
    private int mScrollUpMax, mScrollUp, mScrollDnMax, mScrollDn;
    /**
     * Anchor of the pointer, in mFolderParent coordinates with its scroll offset included.
     */
    private int mPopupX, mPopupY;
    private int mFolderIconX, mFolderIconY;
    /**
     * True when the tapped cell's centre lies in the lower half of the parent; the grid then opens
     * above the cell.
     */
    private boolean mDirectionUp;
    List<ImageLink> mImgLinks = new ArrayList<ImageLink>();

    ViewGroup mFolderParent;
    /**
     * Picture of the covered page taken at construction, with a translucent overlay drawn over it.
     */
    private Bitmap mParentShot;
    private Bitmap mFolderIconShot;

    // contains bottom navigation gridview
    LinearLayout mPageContent;
    // bottom navigation grid view
    NavGridView mGridView;

    /**
     * Accelerate-decelerate easing, so the shifts start and end slowly.
     */
    private Scroller mScroller = new Scroller(getContext(),
            new AccelerateDecelerateInterpolator());
    /**
     * Base of 50 ms. For example, 12 items give 50 + 12 × 10 = 170 ms.
     */
    private int mScrollDuration = 50;

    private Rect mRectSrc = new Rect();
    private Rect mRectDst = new Rect();
    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    // 弹出窗口距父视图上下边缘的最小间距
    private static int BORDERMIN = 0;

    View mReplace;
    /**
     * Container whose single child is swapped between mFolderParent and this view.
     */
    ViewGroup mViewParent;

    public ChildGridPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildGridPage(Context context) {
        super(context);

    }

    /**
     * view is the tapped folder cell and parent holds the page to cover. Both must already be laid
     * out, because Bitmap.createBitmap throws IllegalArgumentException for a zero width or height.
     */
    public ChildGridPage(Context context, View view, ViewGroup parent,
            Card card, View.OnClickListener listener) {
        super(context);
        mViewParent = parent;
        init(context, view, parent, card, listener);
    }

    private void init(final Context context, View view, ViewGroup parent,
            Card card, OnClickListener onGridClickListener) {
        setViewLayout(context, view, parent, card, onGridClickListener);
    }

    private void setViewLayout(Context context, View view, ViewGroup parent,
            Card card, OnClickListener listener) {
        mPageContent = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.childgridpage, null);
        addView(mPageContent, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        mGridView = (NavGridView) mPageContent.findViewById(R.id.childgridview);
        mGridView.setOnGridClickListener(listener);
        // The page being covered. It is kept so close can put it back.
        mFolderParent = (ViewGroup) parent.getChildAt(0);

        mParentShot = Bitmap.createBitmap(mFolderParent.getWidth(),
                mFolderParent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mParentShot);
        // Renders the page as it currently looks into the snapshot bitmap.
        mFolderParent.draw(canvas);
        Paint paint = new Paint();
        // setAlpha after setColor replaces the alpha, giving an overlay at 58/255, about 23%
        // opacity.
        paint.setColor(7367);
        paint.setAlpha(58);
        canvas.drawRect(mFolderParent.getLeft(), mFolderParent.getTop(),
                mFolderParent.getWidth(), mFolderParent.getHeight(), paint);
        ImageView iv = (ImageView) view.findViewById(R.id.navgridicon);
        mFolderIconShot = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(),
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(mFolderIconShot);
        iv.draw(canvas);
        int[] loc1 = new int[2], loc2 = new int[2], loc3 = new int[2];
        mFolderParent.getLocationOnScreen(loc1);
        iv.getLocationOnScreen(loc2);
        view.getLocationOnScreen(loc3);
        // Icon position relative to mFolderParent: the parent's own left/top plus the on-screen
        // gap between icon and parent. Y also adds the parent's scroll offset.
        mFolderIconX = mFolderParent.getLeft() + loc2[0] - loc1[0];
        mFolderIconY = mFolderParent.getTop() + loc2[1] - loc1[1]
                + mFolderParent.getScrollY();

        // find popup anchor of the window
        if (mFolderParent.getTop() + loc3[1] - loc1[1] + view.getHeight() / 2 > parent
                .getHeight() / 2) {
            // Example: parent height 800, cell top 500 relative to the page, cell height 100. The
            // centre is 550, which is more than 400, so the grid opens upward.
            mDirectionUp = true;
        } else {
            mDirectionUp = false;
        }
        // The pointer sits at the horizontal centre of the tapped cell.
        mPopupX = mFolderParent.getLeft() + loc3[0] - loc1[0]
                + view.getWidth() / 2;
        // Opening upward, the anchor is the cell's top plus the triangle height; opening downward,
        // it is the cell's bottom edge.
        if (mDirectionUp) {
            mPopupY = mFolderParent.getTop() + loc3[1] - loc1[1] + TRIANGLE_HEIGHT
                    + mFolderParent.getScrollY();
        } else {
            mPopupY = mFolderParent.getTop() + loc3[1] - loc1[1]
                    + view.getHeight() + mFolderParent.getScrollY();
        }

        // Flattens the image links of all rows of all tables, keeping their order, into one grid
        // data list.
        List<Object> imglinks=new ArrayList<Object>();
        List<Table> lstTable = card.getTables();
        for (Table table : lstTable) {
            List<TableRow> lstTr = table.getRows();
            for (TableRow tr : lstTr) {

                List<ImageLink> links = tr.getImgLinks();
                for (ImageLink link : links) {
                    imglinks.add(link);
                }
            }
        }
        mGridView.setData(new NavGridData(imglinks));

        // 动画时长随网格项数增加
        mScrollDuration += imglinks.size() * SCROLL_DURATION_INCREMENT;
        // Zeroes the offsets and marks the animation pending, so the first draw computes the max
        // offsets from the laid-out grid height.
        restoreState();
        mMode = STRETCH_MODE;
        mAnimationState = ANIMATION_STATE_PENDING;
        // The parent now shows only this view. mFolderParent is detached but kept for closing.
        mViewParent.removeAllViews();
        mViewParent.addView(this, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    private void restoreState() {
        mAnimationState = ANIMATION_STATE_NONE;
        mScrollDn = 0;
        mScrollUp = 0;
    }

    /**
     * Restarts the Scroller over the same distance and duration. The CLOSE branch of drawing
     * reverses the ratio, so the offsets shrink back to zero.
     */
    public void close() {
        mScroller.abortAnimation();
        mScroller.startScroll(0, 0, ANIMATION_DISTANCE, 0, mScrollDuration);
        mAnimationState = ANIMATION_STATE_CLOSE;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawMyself())
            drawMyself(canvas);
        else
            super.dispatchDraw(canvas);
    }

    private boolean drawMyself() {
        return (mMode == STRETCH_MODE);
    }

    /**
     * Each frame advances the Scroller, updates the offsets, and requests another frame. It then
     * draws the three parts in an order that depends on the opening direction.
     */
    private void drawMyself(Canvas canvas) {
        if (canvas == null)
            return;
        canvas.save();

        float ratio;
        switch (mAnimationState) {
        case ANIMATION_STATE_OPEN:
            // computeScrollOffset returns false once the scroll has finished. The state becomes
            // NONE and the offsets stay at their maxima, so the grid stays open.
            if (mScroller == null || !mScroller.computeScrollOffset()) {
                mAnimationState = ANIMATION_STATE_NONE;
            } else {
                // Example: currX 50 of 100 gives ratio 0.5, so an mScrollUpMax of -300 gives
                // mScrollUp -150.
                ratio = mScroller.getCurrX() * 1f
                        / ANIMATION_DISTANCE;
                mScrollDn = (int) (mScrollDnMax * ratio);
                mScrollUp = (int) (mScrollUpMax * ratio);


                // Scrolling the content to a negative y pushes the grid down to the anchor and
                // past the triangle, then by -mScrollUp, so it follows the moving top edge. While
                // mScrollUp is 0, the position set in startFolderOpenAnimation stays.
                if (mScrollUp != 0 && mPageContent != null) {
                    if (mDirectionUp) {
                        mPageContent.scrollTo(0, -mPopupY + TRIANGLE_HEIGHT
                                - mScrollUp);
                    } else {
                        mPageContent.scrollTo(0, -mPopupY - TRIANGLE_HEIGHT
                                - mScrollUp);
                    }
                }

            }
            postInvalidate();
            break;
        case ANIMATION_STATE_CLOSE:
            // Close has finished: offsets are reset and the original page is put back in place of
            // this view.
            if (mScroller == null || !mScroller.computeScrollOffset()) {
                restoreState();
                mViewParent.removeAllViews();
                mViewParent.addView(mFolderParent, new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            } else {

                ratio = mScroller.getCurrX() * 1f
                        / ANIMATION_DISTANCE;
                // Reversed ratio: at ratio 0 the offsets are at their maxima, and at ratio 1 they
                // are 0.
                mScrollDn = (int) ((1 - ratio) * mScrollDnMax);
                mScrollUp = (int) ((1 - ratio) * mScrollUpMax);


                if (mScrollUp != 0 && mPageContent != null) {
                    if (mDirectionUp) {
                        mPageContent.scrollTo(0, -mPopupY + TRIANGLE_HEIGHT
                                - mScrollUp);
                    } else {
                        mPageContent.scrollTo(0, -mPopupY - TRIANGLE_HEIGHT
                                - mScrollUp);
                    }
                }
            }
            postInvalidate();
            break;
        // Only starts the open animation and draws nothing this frame; startFolderOpenAnimation
        // posts the next frame.
        case ANIMATION_STATE_PENDING:
            startFolderOpenAnimation();
            canvas.restore();
            return;
        default:
        }
        if (mDirectionUp) {
            // if popup up, draw [3 parts] of view window
            drawBelowPart(canvas);
            drawMiddlePart(canvas);
            drawAbovePart(canvas);
        } else {
            drawAbovePart(canvas);
            drawMiddlePart(canvas);
            drawBelowPart(canvas);
        }
        canvas.restore();
    }

    // 开始展开动画，启动 scroller
    private void startFolderOpenAnimation() {		
        boolean portrait = true;
        int h = mViewParent.getHeight();
        int gh = mGridView.getHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        }
        if (mDirectionUp) {
            int p = mPopupY - gh;
            int d = p - BORDERMIN;
            // Enough room: only the side the grid opens toward moves, by the full grid height.
            if (d > 0) {
                mScrollUpMax = -gh;
                mScrollDnMax = 0;
            } else {
                if (portrait) {
                    mScrollUpMax = BORDERMIN - mPopupY;
                    mScrollDnMax = -d;
                } else {
                    // Landscape upward example: h 400, mPopupY 300, gh 200. The bottom part moves
                    // down 60 and the top part moves up 140.
                    if (mPopupY < h - 40) {
                        mScrollUpMax = -gh + (h - 40 - mPopupY);
                        mScrollDnMax = h - 40 - mPopupY;
                    } else {
                        mScrollUpMax = -gh;
                        mScrollDnMax = 0;
                    }
                }
            }
        } else {
            int p = mPopupY + gh;
            int d = h - BORDERMIN - p;
            if (d > 0) {
                mScrollDnMax = gh;
                mScrollUpMax = 0;
            } else {
                if (portrait) {
                    mScrollDnMax = h - BORDERMIN - mPopupY;
                    mScrollUpMax = d;
                } else {
                    // Landscape downward example: mPopupY 100, gh 200. The top part moves up 60
                    // and the bottom part moves down 140.
                    if (mPopupY > 40) {
                        mScrollDnMax = gh - (mPopupY - 40);
                        mScrollUpMax = -(mPopupY - 40);
                    } else {
                        mScrollDnMax = gh;
                        mScrollUpMax = 0;
                    }
                }
            }
        }
        // Starting content position: the grid sits just past the triangle at the anchor, before
        // any part has moved.
        if (!mDirectionUp) {
            mPageContent.scrollTo(0, -mPopupY - TRIANGLE_HEIGHT);
        } else {
            mPageContent.scrollTo(0, -mPopupY + TRIANGLE_HEIGHT);
        }
        mScroller.abortAnimation();
        // x goes from 0 to ANIMATION_DISTANCE over mScrollDuration milliseconds.
        mScroller.startScroll(0, 0, ANIMATION_DISTANCE, 0, mScrollDuration);
        mAnimationState = ANIMATION_STATE_OPEN;
        postInvalidate();
    }

    /**
     * Opening downward, it draws the page rows above the anchor shifted by mScrollUp. The source
     * starts at -mScrollUp, so rows pushed off the top are dropped. It then draws the triangle
     * strip clipped by a path whose notch leaves the pointer uncovered. Opening upward, it draws
     * only the rows down to the triangle's base.
     */
    private void drawAbovePart(Canvas canvas) {
        Bitmap bm = mParentShot;
        Paint paint = mPaint;
        if (bm == null) {
            return;
        }

        if (mRectDst == null || mRectSrc == null || mPath == null) {
            return;
        }

        if (!mDirectionUp) {
            int w = getWidth();
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = 0;
            mRectDst.bottom = mPopupY + mScrollUp;
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = -mScrollUp;
            mRectSrc.bottom = mPopupY;
            canvas.save();
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
            //draw triangle window
            int py = mPopupY + TRIANGLE_HEIGHT + mScrollUp;
            mPath.reset();
            mPath.moveTo(0, py);
            mPath.lineTo(mPopupX - TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(mPopupX, mPopupY + mScrollUp);
            mPath.lineTo(mPopupX + TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(w, py);
            mPath.lineTo(w, 0);
            mPath.lineTo(0, 0);
            mPath.close();
            canvas.save();
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = mPopupY + mScrollUp;
            mRectDst.bottom = py;
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = mPopupY;
            mRectSrc.bottom = py - mScrollUp;
            canvas.clipPath(mPath);
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
        } else {
            int w = getWidth();
            int py = mPopupY - TRIANGLE_HEIGHT + mScrollUp;
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = 0;
            mRectDst.bottom = py;
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = -mScrollUp;
            mRectSrc.bottom = mPopupY - TRIANGLE_HEIGHT;
            canvas.save();
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
        }

        // draw folder
        if (!mDirectionUp && mFolderIconShot != null) {
            canvas.save();
            canvas.drawBitmap(mFolderIconShot, mFolderIconX, mFolderIconY + mScrollUp,
                    null);
            canvas.restore();
        }
    }

    /**
     * Clips to the band between the shifted parts, with the pointer attached, and draws the
     * children there. The band height is mScrollDn - mScrollUp; for example, -100 and 200 give
     * 300.
     */
    private void drawMiddlePart(Canvas canvas) {
        int w = getWidth();
        canvas.save();
        if (!mDirectionUp) {
            int py = mPopupY + TRIANGLE_HEIGHT + mScrollUp;
            mPath.reset();
            mPath.moveTo(0, py);
            mPath.lineTo(mPopupX - TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(mPopupX, mPopupY + mScrollUp);
            mPath.lineTo(mPopupX + TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(w, py);
            py = py + mScrollDn - mScrollUp;
            mPath.lineTo(w, py);
            mPath.lineTo(0, py);
            mPath.close();
            canvas.clipPath(mPath);
        } else {
            int py = mPopupY - TRIANGLE_HEIGHT + mScrollUp;
            mPath.reset();
            mPath.moveTo(0, py);
            mPath.lineTo(w, py);
            py = py + mScrollDn - mScrollUp;
            mPath.lineTo(w, py);
            mPath.lineTo(mPopupX + TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(mPopupX, mPopupY + mScrollDn);
            mPath.lineTo(mPopupX - TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(0, py);
            mPath.close();
            canvas.clipPath(mPath);
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Draws the page rows below the anchor shifted down by mScrollDn; rows pushed past the bottom
     * are dropped from the source. Opening upward, the triangle strip is first drawn clipped
     * around the pointer, which points down at the cell.
     */
    private void drawBelowPart(Canvas canvas) {
        Bitmap bm = mParentShot;
        Paint paint = mPaint;
        if (bm == null)
            return;
        if (!mDirectionUp) {
            int w = getWidth();
            int h = getHeight();
            int py = mPopupY + TRIANGLE_HEIGHT + mScrollDn;
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = mPopupY + TRIANGLE_HEIGHT;
            mRectSrc.bottom = h - mScrollDn;
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = py;
            mRectDst.bottom = h;
            canvas.save();
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
        } else {
            int w = getWidth();
            int h = getHeight();
            int py = mPopupY - TRIANGLE_HEIGHT + mScrollDn;
            mPath.reset();
            mPath.moveTo(0, py);
            mPath.lineTo(mPopupX - TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(mPopupX, mPopupY + mScrollDn);
            mPath.lineTo(mPopupX + TRIANGLE_WIDTH / 2, py);
            mPath.lineTo(w, py);
            mPath.lineTo(w, mPopupY + mScrollDn);
            mPath.lineTo(0, mPopupY + mScrollDn);
            mPath.close();
            canvas.save();
            canvas.clipPath(mPath);
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = mPopupY - TRIANGLE_HEIGHT;
            mRectSrc.bottom = mPopupY;
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = py;
            mRectDst.bottom = mPopupY + mScrollDn;
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
            mRectSrc.left = 0;
            mRectSrc.right = w;
            mRectSrc.top = mPopupY;
            mRectSrc.bottom = h - mScrollDn;
            mRectDst.left = 0;
            mRectDst.right = w;
            mRectDst.top = mPopupY + mScrollDn;
            mRectDst.bottom = h;
            canvas.save();
            canvas.drawBitmap(bm, mRectSrc, mRectDst, paint);
            canvas.restore();
        }
        // Opening upward, the folder icon rides on the bottom part.
        if (mDirectionUp && mFolderIconShot != null) {
            canvas.drawBitmap(mFolderIconShot, mFolderIconX, mFolderIconY + mScrollDn,
                    null);
        }
    }

    /**
     * While animating, it returns false and does not consume the event. Otherwise the layout
     * handles the event, and any touch-up anywhere on the view closes the grid.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating())
            return false;
        else {
            super.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                close();
            }
        }
        return true;
    }

    private boolean isAnimating() {
        return mAnimationState != ANIMATION_STATE_NONE;
    }
}
