/*
 * Mutable integer rectangle with its origin at x and y, used for geometry, clipping and centering.
 * intersect clips this rectangle in place to another one and reports whether any area remains,
 * while intersects only tests for overlap. applyClip and isClipNonEmpty narrow a Graphics clip to
 * the rectangle.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plain old rectangle class
 */
public final class Rect {

    public Rect(int px, int py, int w, int h)
    {
        y = py;
        x = px;
        width = w;
        height = h;
    }

    public Rect(Rect copy)
    {
        y = copy.y;
        x = copy.x;
        width = copy.width;
        height = copy.height;
    }

    public final Rect copy()
    {
        return new Rect(this);
    }

    public final void translate(int dx, int dy)
    {
        if(dx != 0)
            x += dx;
        if(dy != 0)
            y += dy;
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public final void setSize(int w, int h)
    {
        // Negative sizes are ignored, so setSize(-1, 20) changes only the height.
        if(w >= 0)
            width = w;
        if(h >= 0)
            height = h;
    }

    public final int getRight()
    {
        return x + width;
    }

    public final int getBottom()
    {
        return y + height;
    }

    public final boolean intersect(Rect r)
    {
        if(r == null)
            return false;
        // Each side is cut to r in place: for this (0,0,10,10) and r (5,5,10,10), the top and left
        // move to 5, leaving 5x5 and returning true; disjoint rectangles end with a dimension
        // clamped to 0 and return false.
        if(y < r.y) {
            height -= r.y - y;
            y = r.y;
        }
        if(x < r.x) {
            width -= r.x - x;
            x = r.x;
        }
        if(y + height > r.y + r.height)
            height = (r.y + r.height) - y;
        if(x + width > r.x + r.width)
            width = (r.x + r.width) - x;
        if(height < 0)
            height = 0;
        if(width < 0)
            width = 0;
        if(width * height != 0)
            return true;
        else
            return false;
    }

    public final void set(int px, int py, int w, int h)
    {
        x = px;
        y = py;
        width = w;
        height = h;
    }

    public final boolean intersects(int px, int py, int w, int h)
    {
        // Edges are exclusive, so rectangles that only share a border, such as x 0 width 10
        // against px 10, do not overlap.
        if(y + height > py && y < py + h && (x + width > px && x < px + w))
            return true;
        else
            return false;
    }

    public final void applyClip(Graphics g)
    {
        // The clip is reset to a fixed 176 by 208 area before it is narrowed, so any earlier clip
        // is discarded.
        g.setClip(0, 0, 176, 208);
        g.clipRect(x, y, width, height);
    }

    public final boolean isClipNonEmpty(Graphics g)
    {
        // Unlike applyClip, this intersects with the existing clip and leaves the narrowed clip
        // set on g.
        g.clipRect(x, y, width, height);
        if(g.getClipWidth() * g.getClipHeight() != 0)
            return true;
        else
            return false;
    }

    public final void centerX(Rect r, boolean relativeToRect)
    {
        // With relativeToRect set, x becomes an offset inside r: for r width 100 and width 30 it
        // gives 35, and r.x is added when the flag is false.
        x = (relativeToRect ? 0 : r.x) + (r.width - width) / 2;
    }

    public final void centerY(Rect r, boolean relativeToRect)
    {
        y = (relativeToRect ? 0 : r.y) + (r.height - height) / 2;
    }

    public final void centerIn(Rect r)
    {
        centerX(r, false);
        centerY(r, false);
    }

    public final boolean sameAs(Rect other)
    {
        if(x == other.x && y == other.y && width == other.width && height == other.height)
            return true;
        else
            return false;
    }

    public int x;
    public int y;
    public int width;
    public int height;
}
