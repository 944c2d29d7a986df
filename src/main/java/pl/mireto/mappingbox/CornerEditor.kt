/*
 * Lets the user place the four corners of a projection quad, kept as eight 0..1 coordinates in x,y
 * order, by touch drag, by nudgeCorner calls or with D-pad keys. Every change builds a new array
 * and assigns it through the points setter, which validates it, redraws and fires onChange. onDraw
 * warps a 4x4 grid through the quad's homography and marks the selected corner with short arms
 * along its two edges.
 */
package pl.mireto.mappingbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/** Projective four-corner editor. Drag corners by touch or cycle them with D-pad center/Enter; arrow keys move the selected corner. */
class CornerEditor(context: Context) : View(context) {
    /**
     * Stores a copy of the assigned array; an array failing ProjectiveWarp.isValid is ignored with
     * no redraw and no callback.
     */
    var points: FloatArray = ProjectiveWarp.UNIT_QUAD.copyOf(); set(value) { if (ProjectiveWarp.isValid(value)) { field = value.copyOf(); invalidate(); onChange?.invoke() } }
    /**
     * selected is the corner index 0..3 that drags and arrow keys move; onChange runs after each
     * accepted assignment to points.
     */
    var selected = 0; private set; var onChange: (() -> Unit)? = null
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dragging = false
    /**
     * Focusable in touch mode too, so the view keeps key events after a tap.
     */
    init { isFocusable = true; isFocusableInTouchMode = true }
    fun selectCorner(index: Int) { if (index in 0..3) { selected = index; invalidate() } }
    fun nudgeCorner(index: Int, dxPx: Float, dyPx: Float): Boolean {
        if (index !in 0..3) return false; selected = index
        // Before layout the view size is 0, so the screen size is the divisor instead; dxPx = 10
        // on a 1000 px wide view adds 0.01.
        val w = if (width > 0) width.toFloat() else resources.displayMetrics.widthPixels.toFloat().coerceAtLeast(1f)
        val h = if (height > 0) height.toFloat() else resources.displayMetrics.heightPixels.toFloat().coerceAtLeast(1f)
        val next = points.copyOf(); next[index * 2] = (next[index * 2] + dxPx / w).coerceIn(0f, 1f); next[index * 2 + 1] = (next[index * 2 + 1] + dyPx / h).coerceIn(0f, 1f)
        // An invalid quad returns false and leaves points unchanged.
        if (!ProjectiveWarp.isValid(next)) return false
        points = next
        return true
    }
    fun selectNext() { selected = (selected + 1) % 4; invalidate(); requestFocus() }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); if (width <= 0 || height <= 0) return; val d = resources.displayMetrics.density
        // If the quad yields no homography, nothing is drawn, not even the outline.
        val h = ProjectiveWarp.homography(points) ?: return
        val path = Path(); for (i in 0 until 4) { val x=points[i*2]*width; val y=points[i*2+1]*height; if (i==0) path.moveTo(x,y) else path.lineTo(x,y) }; path.close()
        // Lines at u or v = 0.25, 0.5 and 0.75 split the quad into a 4x4 grid warped the same way
        // as the quad.
        for (i in 1..3) { val t=i/4.0; drawGridLine(h, d, canvas, t, 0.0, t, 1.0); drawGridLine(h, d, canvas, 0.0, t, 1.0, t) }
        pen.style = Paint.Style.STROKE; pen.strokeCap = Paint.Cap.BUTT; pen.strokeJoin = Paint.Join.MITER; pen.strokeWidth = 2.5f*d; pen.color = Color.CYAN; canvas.drawPath(path, pen)
        val x=points[selected*2]*width; val y=points[selected*2+1]*height
        // (selected+3)%4 and (selected+1)%4 are the previous and next corners along the outline.
        val p=Path(); arm(x,y,d,p,(selected+3)%4); arm(x,y,d,p,(selected+1)%4)
        // Clipping to the quad hides the outer half of the thick stroke, so the marker shows only
        // inside the shape.
        canvas.save(); canvas.clipPath(path); pen.strokeCap=Paint.Cap.SQUARE; pen.strokeWidth=13f*d; pen.color=Color.YELLOW; canvas.drawPath(p,pen); canvas.restore()
    }
    /**
     * A wide black stroke under a thin green one keeps each line visible on light and dark
     * backgrounds.
     */
    private fun drawGridLine(h: DoubleArray, d:Float, canvas: Canvas, u1:Double, v1:Double, u2:Double, v2:Double) { val start=ProjectiveWarp.project(h,u1,v1)?:return; val end=ProjectiveWarp.project(h,u2,v2)?:return; val x1=start[0]*width; val y1=start[1]*height; val x2=end[0]*width; val y2=end[1]*height; pen.style=Paint.Style.STROKE; pen.strokeCap=Paint.Cap.ROUND; pen.color=Color.BLACK; pen.strokeWidth=5f*d; canvas.drawLine(x1,y1,x2,y2,pen); pen.color=Color.rgb(50,255,90); pen.strokeWidth=2.2f*d; canvas.drawLine(x1,y1,x2,y2,pen) }
    /**
     * Arm length is 52 dp capped at 38% of the edge; at density 2 a 200 px edge gives min(104, 76)
     * = 76 px. Edges under 1 px get no arm.
     */
    private fun arm(x:Float,y:Float,d:Float,path:Path,i:Int){ val cx=points[i*2]*width; val cy=points[i*2+1]*height; val dx=cx-x; val dy=cy-y; val len=hypot(dx.toDouble(), dy.toDouble()).toFloat(); if(len<1f) return; val r=min(52f*d,len*.38f); path.moveTo(x,y); path.lineTo(x+dx*r/len,y+dy*r/len) }
    override fun performClick(): Boolean { super.performClick(); return true }
    private fun movePoint(x: Float, y: Float) { if (width <= 0 || height <= 0) return; val next = points.copyOf(); next[selected*2]=(x/width).coerceIn(0f,1f); next[selected*2+1]=(y/height).coerceIn(0f,1f); points=next }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (width <= 0 || height <= 0) return true
        when (e.actionMasked) {
            // Only a touch within 72 dp of the nearest corner starts a drag and changes the
            // selection; a farther touch keeps the old selection.
            MotionEvent.ACTION_DOWN -> { val nearest=(0..3).minByOrNull { kotlin.math.hypot((e.x-points[it*2]*width).toDouble(),(e.y-points[it*2+1]*height).toDouble()) } ?: 0; val d=kotlin.math.hypot((e.x-points[nearest*2]*width).toDouble(),(e.y-points[nearest*2+1]*height).toDouble()).toFloat(); dragging=d < resources.displayMetrics.density*72f; if(dragging){selected=nearest;invalidate()} ; requestFocus() }
            MotionEvent.ACTION_MOVE -> if (dragging) movePoint(e.x, e.y)
            // The lift position is applied too before the drag ends.
            MotionEvent.ACTION_UP -> { if(dragging) movePoint(e.x,e.y); dragging=false; performClick() }
            MotionEvent.ACTION_CANCEL -> dragging=false
        }
        return true
    }
    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        // Repeats are ignored, so holding the key cycles only once.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (e.repeatCount == 0) selectNext(); return true }
        // Steps are normalized: 0.005 is 9.6 px on a 1920 px wide view, and Shift makes it five
        // times larger.
        val p = points.copyOf(); val step=if(e.isShiftPressed) .025f else .005f
        when(code){ KeyEvent.KEYCODE_DPAD_LEFT->p[selected*2]-=step; KeyEvent.KEYCODE_DPAD_RIGHT->p[selected*2]+=step; KeyEvent.KEYCODE_DPAD_UP->p[selected*2+1]-=step; KeyEvent.KEYCODE_DPAD_DOWN->p[selected*2+1]+=step; else -> return super.onKeyDown(code,e)}
        p[selected*2]=p[selected*2].coerceIn(0f,1f); p[selected*2+1]=p[selected*2+1].coerceIn(0f,1f); points=p; return true
    }
}
