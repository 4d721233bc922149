/*
 * Draws a flight's progress as a horizontal track, with a dot at each end and an airplane bitmap
 * between them; the plane's position and tint come from the flight's status. setFlight picks a
 * PlanePosition and a colour filter. startAnimation turns that position into a target x through
 * updatePlaneCenter and animates the "planeCenter" property, and each step redraws through
 * setPlaneCenter and onDraw. onSizeChanged supplies the width, the centre and the dot rectangles
 * that the positions depend on, and it starts the animation itself. Calling setFlight alone only
 * changes state; the plane moves on the next startAnimation.
 */
package net.dalrerel.sacal.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.ObjectAnimator;

import net.dalrerel.sacal.R;
import net.dalrerel.sacal.Utils;
import net.dalrerel.sacal.data.entity.flights.Flight;

public class DialogPlane extends View
{

    /**
     * Nothing happens for an undefined position or a target at or left of x=0. The first run
     * animates from the left position, for a time proportional to the distance across the view: a
     * 300 px target in a 600 px view takes 300*1000/600 = 500 ms. The time uses long integer
     * arithmetic. Later runs reuse the animator: they cancel it and go from the current centre to
     * the new target, and they keep the first run's duration.
     */
    public void startAnimation() {
        float oldPlaneCenter = planeCenter;
        updatePlaneCenter();
        if(planePos != PlanePosition.PlanePositionUndefined && planeCenter > 0) {
            if (animator != null) {
                animator.cancel();
                animator.setFloatValues(oldPlaneCenter, planeCenter);
            } else {
                // ObjectAnimator finds the setter and getter by the property name, so
                // "planeCenter" must keep matching setPlaneCenter/getPlaneCenter.
                animator = ObjectAnimator.ofFloat(this, "planeCenter", planeW / 2 + kMargin + kDotSize, planeCenter);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration((long) planeCenter * 1000 / viewWidth);
            }
            animator.start();
        }
    }

    /**
     * Each animation frame calls this, and invalidate makes onDraw run with the new x.
     */
    public void setPlaneCenter(float planeCenter) {
        this.planeCenter = planeCenter;
        invalidate();
    }

    public float getPlaneCenter() {
        return planeCenter;
    }

    /**
     * colore holds a colour resource ID, where 0 means no filter, so the paint keeps its own
     * green. isDelayed overrides any status colour with orange, so a delayed BOARDING flight sits
     * centre-right but is orange. The filter is set on foregroundPaint only, so it tints the
     * progress line, the left dot and the plane.
     */
    public void setFlight(Flight flight) {
        int colore = 0;
        switch (flight.getStatus()) {
            case CANCELED:
                colore = R.color.rosso;
                planePos = PlanePosition.PlanePositionLeft;
                break;
            case CHECKIN:
                planePos = PlanePosition.PlanePositionLeft;
                break;
            case SECURITY:
                planePos = PlanePosition.PlanePositionCenterLeft;
                break;
            case BOARDING:
            case CLOSED:
                planePos = PlanePosition.PlanePositionCenterRight;
                break;
            case DEPARTED:
            case LANDED:
                planePos = PlanePosition.PlanePositionRight;
                break;
            case DELAYED:
                planePos = PlanePosition.PlanePositionCenter;
                colore = R.color.arancione;
                break;
            default:
                planePos = PlanePosition.PlanePositionUndefined;
                colore = R.color.grigio;
                break;
        }
        if(flight.isDelayed())
            colore = R.color.arancione;

        if(colore != 0)
            foregroundPaint.setColorFilter(new PorterDuffColorFilter(ctx.getResources().getColor(colore), PorterDuff.Mode.SRC_ATOP));
        else
            foregroundPaint.setColorFilter(null);
    }

    /**
     * The ordinal order is part of the layout attribute: the constructor maps the integer
     * planePosition attribute through values(), so 0 is Undefined and 5 is Right.
     */
    private enum PlanePosition {
        PlanePositionUndefined,
        PlanePositionLeft,
        PlanePositionCenterLeft,
        PlanePositionCenter,
        PlanePositionCenterRight,
        PlanePositionRight
    }
    //region PRIVATE METHODS
    private void updatePlaneCenter() {
        switch (planePos) {
            case PlanePositionLeft: //CHECKIN, CANCELED
                planeCenter = planeW / 2 + kMargin + kDotSize;
                break;
            case PlanePositionCenterLeft: //SECURITY
                planeCenter = (viewWidth / 3) - (planeW / 2);
                break;
            case PlanePositionCenter: //DELAYED
                planeCenter = centerW;
                break;
            case PlanePositionCenterRight: //BOARDING, CLOSED
                planeCenter = (viewWidth * 2 / 3) - (planeW / 2);
                break;
            case PlanePositionRight: //LANDED, DEPARTED
            {
                planeCenter = viewWidth - (planeW / 2) - kDotSize - kMargin;
                break;
            }
            default: //UNDEFINED
                planeCenter = -planeW / 2 + kMargin + kDotSize;
                break;
        }

    }

    /**
     * A missing attribute gives 0, which is Undefined, and an integer outside 0..5 throws from the
     * values() lookup. Sizes are raw pixels in the layout editor and go through Utils.toDip
     * otherwise. backgroundPaint is copied from foregroundPaint so that it shares the antialiasing
     * and stroke width, and then it turns grey.
     */
    public DialogPlane(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DialogPlane, 0, 0);
        planePos = PlanePosition.values()[a.getInt(R.styleable.DialogPlane_planePosition, 0)];
        a.recycle();
        foregroundPaint = new Paint();
        kMargin = 0;
        kDotSize = isInEditMode() ? 7.5f : Utils.toDip(7.5f);
        kStrokeWidth = isInEditMode() ? 2 : Utils.toDip(2f);
        foregroundPaint.setColor(getResources().getColor(R.color.verde));
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStrokeWidth(kStrokeWidth);
        backgroundPaint = new Paint(foregroundPaint);
        backgroundPaint.setColor(getResources().getColor(R.color.grigio));

        airplane = BitmapFactory.decodeResource(getResources(), R.drawable.airplane);
        planeH = airplane.getHeight();
        planeW = airplane.getWidth();
    }

    /**
     * defStyle is ignored, and the view is built exactly as with the two-argument constructor.
     */
    public DialogPlane(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Every position depends on the width, so the cached sizes and the dot rectangles are rebuilt
     * here and the plane is re-animated. Each dot is a kDotSize square centred vertically, one at
     * the left margin and one flush with the right edge.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        centerH = viewHeight / 2;
        centerW = viewWidth / 2;
        leftDotRect = new RectF(kMargin, centerH - kDotSize / 2, kMargin + kDotSize, centerH + kDotSize / 2);
        rightDotRect = new RectF(w - kMargin - kDotSize, centerH - kDotSize / 2, w - kMargin, centerH + kDotSize / 2);
        startAnimation();
    }

    /**
     * The width is always the size offered. The height follows the bitmap unless the parent
     * demands an exact size: AT_MOST 200 with a 48 px plane gives 48, and UNSPECIFIED gives 48.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int reqW = MeasureSpec.getSize(widthMeasureSpec);
        int reqH = MeasureSpec.getSize(heightMeasureSpec);
        int h;
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (hMode == MeasureSpec.AT_MOST) {
            h = Math.min(reqH, planeH);
        } else if (hMode == MeasureSpec.UNSPECIFIED) {
            h = planeH;
        } else {
            h = reqH;
        }

        setMeasuredDimension(reqW, h);
    }

    /**
     * The coloured line runs from the left dot to the plane's left edge, and the grey line from
     * the plane's right edge to the right dot. The bitmap is drawn last so that it sits on top.
     * For an undefined position only the grey line and both dots appear.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(planePos != PlanePosition.PlanePositionUndefined)
            canvas.drawLine(kMargin + kDotSize, centerH, planeCenter - planeW / 2, centerH, foregroundPaint);
        canvas.drawLine(planeCenter + planeW / 2, centerH, viewWidth - kMargin - kDotSize, centerH, backgroundPaint);
        canvas.drawOval(rightDotRect, backgroundPaint);
        canvas.drawOval(leftDotRect, foregroundPaint);
        if(planePos != PlanePosition.PlanePositionUndefined)
            canvas.drawBitmap(airplane, planeCenter - planeW / 2, centerH - planeH / 2, foregroundPaint);
    }

    private ObjectAnimator animator;
    private int viewWidth;
    private int viewHeight;
    private int centerW;
    private int centerH;
    private float planeCenter;
    private RectF leftDotRect;
    private RectF rightDotRect;
    private PlanePosition planePos = PlanePosition.PlanePositionUndefined;
    private final Paint foregroundPaint;
    private final Paint backgroundPaint;
    private final float kDotSize;
    private final float kStrokeWidth;
    /**
     * Always 0, so the dots touch the view edges.
     */
    private final float kMargin;
    private final Bitmap airplane;
    private final int planeH;
    private final int planeW;
    private final Context ctx;
}
