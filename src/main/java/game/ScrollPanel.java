/*
 * Lays child Scenes in one vertical column, moves that column by scrollOffset, and paints only the
 * children that reach into the viewport, with a scrollbar and optional arrows. addChild records
 * each child's column offset and calls layoutChildren, which clamps scrollOffset, gives every
 * child its position and width, and recomputes firstVisible and lastVisible. Up and down keys go
 * first to the focused child; if it doesn't consume them, scrollForward and scrollBackward either
 * move focus to a nearby focusable child or shift the view by scrollStep and pick focus from what
 * is then visible. needsPaint is raised by changes and cleared by paint, which passes it to
 * children as a forced redraw.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertically scrolling list of Scenes. scrollOffset stays between height - contentHeight and 0.
 * Focus moves only to children whose isFocusable() is true and that lie wholly inside the viewport.
 * A 3-pixel scrollbar runs down the right edge.
 */
public final class ScrollPanel implements Scene
{
    /**
     * Supplies the canvas size and the arrow image.
     */
    GameContext owner;

    Vector children;
    /**
     * Column y of each child relative to the content top, taken from contentHeight when the child
     * was added; it is not updated if a child's height changes later.
     */
    Vector childOffsets;
    int height;
    int width;
    int x;
    int y;
    boolean needsPaint;
    /**
     * Pixel shift of the content: 0 shows the top, height - contentHeight the bottom, and it is
     * never positive after layout.
     */
    int scrollOffset;
    /**
     * Index range of children that reach into the viewport; both are -1 when there are no
     * children.
     */
    int firstVisible;
    int lastVisible;
    int contentHeight;
    /**
     * Index of focusedChild in children, -1 when nothing is chosen.
     */
    int focusedIndex;
    Scene focusedChild;

    Image arrowImage = null;
    int arrowHeight;
    int arrowWidth;
    int arrowX;
    /**
     * Two frames' height, used to pick frame 0 or 2 for the up arrow and 1 or 3 for the down
     * arrow.
     */
    int arrowOffset;
    int upArrowY;
    int downArrowY;
    /**
     * Set on a scroll key press and cleared on any key release; they choose which arrow frame
     * paintScrollbar shows.
     */
    boolean scrollingUp;
    boolean scrollingDown;

    int thumbColor;
    int trackColor;
    int thumbHighlightColor;
    int scrollStep;

    public ScrollPanel(GameContext owner)
    {
        this.owner = owner;
        
        children = new Vector();
        childOffsets = new Vector();
        y = 0;
        x = 0;
        width = owner.getCanvasWidth();
        height = owner.getCanvasHeight();
        needsPaint = true;
        focusedIndex = -1;
        focusedChild = null;
        contentHeight = 0;
        // Packed RGB values for setColor.
        thumbHighlightColor = 16777215;
        trackColor = 12112269;
        thumbColor = 4873529;
        scrollOffset = 0;
        firstVisible = -1;
        lastVisible = -1;
        scrollStep = 10;

        try
        {
            // The arrow image holds four vertically stacked frames
            arrowImage = owner.topArrowImage;
            // A missing image throws here and is ignored, leaving arrowImage null and the arrow
            // sizes at 0, so arrows are never drawn.
            arrowWidth = arrowImage.getWidth();
            arrowHeight = arrowImage.getHeight() >> 2;
        }
        catch (RuntimeException e)
        {
        }

        // Subtraction binds before the shift, so this centers the arrow across the canvas.
        arrowX = owner.getCanvasWidth() - arrowWidth >> 1;
        arrowOffset = arrowHeight << 1;
    }

    /**
     * Forwards to every child and forgets focusedChild, so the next onFocus chooses again;
     * focusedIndex keeps its old value.
     */
    public final void onShow()
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            ((Scene)children.elementAt(i)).onShow();
        }
        focusedChild = null;
        needsPaint = true;
    }

    /**
     * Children stack in insertion order; each offset is the total height of those before it.
     * Example: heights 30 and 50 give offsets 0 and 30 and a contentHeight of 80.
     */
    public final void addChild(Scene child)
    {
        children.addElement(child);
        childOffsets.addElement(new Integer(contentHeight));
        contentHeight += child.getHeight();
        layoutChildren();
    }

    public final boolean isFocusable()
    {
        return true;
    }

    public final void onHide()
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            ((Scene)children.elementAt(i)).onHide();
        }
    }

    /**
     * Leaves the clip set to the panel's rectangle for the children; paintScrollbar widens it only
     * when it draws.
     */
    public final void paint(Graphics g, boolean forceRedraw)
    {
        g.setClip(x, y, width, height);

        if (firstVisible != -1)
        {
            for (int i = firstVisible; i <= lastVisible; i++)
            {
                ((Scene)children.elementAt(i)).paint(g, forceRedraw || needsPaint);
            }
        }

        paintScrollbar(g, forceRedraw || needsPaint);
        needsPaint = false;
    }

    /**
     * Draws only on a forced or dirty paint and only when content overflows, so the divisions
     * below never see a zero height - contentHeight.
     */
    private void paintScrollbar(Graphics g, boolean forceRedraw)
    {
        if (forceRedraw && contentHeight > height)
        {
            int barH = height;
            int barX = x + width - 3;
            int barY = y;

            g.setColor(trackColor);
            g.fillRect(barX, barY, 3, barH);

            // The arrows sit outside the panel, one arrowHeight above it and one pixel below it;
            // each is drawn with the clip set to its own rectangle.
            upArrowY = barY - arrowHeight;
            downArrowY = barY + barH + 1;

            int scrollFrame = scrollingUp ? 0 : 1;
            // The up arrow appears only with content above, the down arrow only with content
            // below, and neither without an arrow image.
            if (scrollOffset < 0 && arrowImage != null)
            {
                g.setClip(arrowX, upArrowY, arrowWidth, arrowHeight);
                // Shifting the strip up by arrowOffset shows frame 2 instead of frame 0 when the
                // up key is not held.
                g.drawImage(arrowImage, arrowX, upArrowY - arrowOffset * scrollFrame, 0);
            }

            scrollFrame = scrollingDown ? 0 : 1;
            if (scrollOffset > height - contentHeight && arrowImage != null)
            {
                g.setClip(arrowX, downArrowY, arrowWidth, arrowHeight);
                // The extra arrowHeight shift selects frame 1 while the down key is held and frame
                // 3 otherwise.
                g.drawImage(arrowImage, arrowX, downArrowY - arrowHeight - arrowOffset * scrollFrame, 0);
            }

            g.setClip(0, 0, owner.getCanvasWidth(), owner.getCanvasHeight());

            // Thumb size is the visible share of the content, its position the scrolled share of
            // the free track. Example: height 100, contentHeight 400, scrollOffset -150 give
            // thumbH 25 and thumbY 75 * -150 / -300 = 37.
            int thumbH = barH * height / contentHeight;
            int thumbY = (barH - thumbH) * scrollOffset / (height - contentHeight);

            g.setColor(thumbColor);
            g.fillRect(barX, barY + thumbY, 3, thumbH);
            g.setColor(thumbHighlightColor);
            // One-pixel highlight lines at the thumb's top and bottom edges.
            g.fillRect(barX, barY + thumbY, 3, 1);
            g.fillRect(barX, barY + thumbY + thumbH - 1, 3, 1);
        }
    }

    /**
     * Returns focus to the child that had it, or else to the first focusable child lying wholly in
     * the viewport; with neither, nothing is focused.
     */
    public final void onFocus()
    {
        if (focusedChild != null)
        {
            focusedChild.onFocus();
        }
        else if (firstVisible != -1)
        {
            for (int i = firstVisible; i <= lastVisible; i++)
            {
                Scene child = (Scene)children.elementAt(i);
                if (child.isFocusable() && isVisibleChild(child))
                {
                    focusedChild = child;
                    focusedIndex = i;
                    focusedChild.onFocus();
                    break;
                }
            }
        }

        needsPaint = true;
    }

    /**
     * Width left once the 3-pixel scrollbar and a 1-pixel gap are taken, the same width - 4 that
     * layoutChildren assigns.
     */
    final int getContentWidth()
    {
        return width - 3 - 1;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    /**
     * The focused child gets the key first. Key -1 scrolls backward and -2 forward; each returns
     * false at its end of the content when focus is absent or already on the first or last child,
     * so the caller can handle the key instead.
     */
    public final boolean keyPressed(int keyCode)
    {
        if (focusedChild != null && focusedChild.keyPressed(keyCode))
        {
            return true;
        }

        switch (keyCode)
        {
            case -1:
                if (scrollOffset == 0 && (focusedIndex == -1 || focusedIndex == 0))
                {
                    return false;
                }
                scrollingUp = true;
                scrollBackward();
                return true;

            case -2:
                // When contentHeight is no larger than height this test holds at scrollOffset 0,
                // so a short list uses the key only while focus can still move down.
                if (scrollOffset <= height - contentHeight
                        && (focusedIndex == -1 || focusedIndex == children.size() - 1))
                {
                    return false;
                }
                scrollingDown = true;
                scrollForward();
                return true;

            default:
                return false;
        }
    }

    /**
     * Any release stops both arrow highlights, whichever key it was.
     */
    public final boolean keyReleased(int keyCode)
    {
        scrollingUp = false;
        scrollingDown = false;

        if (focusedChild != null)
        {
            return focusedChild.keyReleased(keyCode);
        }
        else
        {
            return false;
        }
    }

    /**
     * True only when the child lies wholly within the viewport's vertical span; horizontal
     * position is not checked.
     */
    private boolean isVisibleChild(Scene child)
    {
        if (child.getY() >= y && child.getY() + child.getHeight() <= y + height)
        {
            return true;
        }
        return false;
    }

    /**
     * Clamps scrollOffset to height - contentHeight .. 0, with 0 whenever the content fits.
     * Example: height 100 and contentHeight 60 give a lower limit of 40, so the offset goes to 40
     * and then back to 0.
     */
    private void layoutChildren()
    {
        if (scrollOffset > 0)
        {
            scrollOffset = 0;
        }
        else if (scrollOffset < height - contentHeight)
        {
            scrollOffset = height - contentHeight;
            if (contentHeight <= height)
            {
                scrollOffset = 0;
            }
        }

        // Children are laid from y + scrollOffset downward, each given the panel's x and its width
        // minus 4.
        int yPos = y + scrollOffset;
        firstVisible = -1;
        lastVisible = -1;

        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            Scene child = (Scene)children.elementAt(i);
            child.setX(x);
            child.setY(yPos);
            child.setWidth(width - 4);
            yPos += child.getHeight();

            // firstVisible is the first child whose bottom lies below the panel top, lastVisible
            // the first whose bottom reaches the panel bottom. Example: y 0, height 100, four
            // 40-pixel children at offset -30 have bottoms 10, 50, 90, 130, giving 0 and 3.
            if (firstVisible == -1 && yPos > y)
            {
                firstVisible = i;
            }
            if (firstVisible != -1 && lastVisible == -1 && yPos - y >= height)
            {
                lastVisible = i;
            }
        }

        // If the content ends inside the viewport the range runs to the last child; with no
        // children this gives -1.
        if (lastVisible == -1)
        {
            lastVisible = count - 1;
        }

        needsPaint = true;
    }

    public final void invalidate()
    {
        needsPaint = true;
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            ((Scene)children.elementAt(i)).invalidate();
        }
    }

    /**
     * Without focus it scrolls by scrollStep and focuses the first wholly visible focusable child.
     * With focus it first tries a later wholly visible focusable child without scrolling; failing
     * that, a focusable next child is focused and scrolled into view; otherwise it scrolls by
     * scrollStep, searches again, and drops focus if the focused child has left the viewport.
     */
    private void scrollForward()
    {
        if (children.size() == 0)
        {
            return;
        }

        if (focusedChild == null)
        {
            scrollOffset -= scrollStep;
            layoutChildren();

            if (firstVisible != -1)
            {
                for (int i = firstVisible; i <= lastVisible; i++)
                {
                    Scene child = (Scene)children.elementAt(i);
                    if (child.isFocusable() && isVisibleChild(child))
                    {
                        focusedChild = child;
                        focusedIndex = i;
                        focusedChild.onFocus();
                        return;
                    }
                }
            }
        }
        else
        {
            boolean handled = false;

            if (firstVisible != -1)
            {
                for (int i = focusedIndex + 1; i <= lastVisible; i++)
                {
                    Scene child = (Scene)children.elementAt(i);
                    if (child.isFocusable() && isVisibleChild(child))
                    {
                        focusedChild.onBlur();
                        focusedChild = child;
                        focusedIndex = i;
                        focusedChild.onFocus();
                        handled = true;
                        break;
                    }
                }
            }

            if (!handled)
            {
                boolean moved = false;

                // Jump to the next focusable child and scroll it into view
                if (focusedIndex < children.size() - 1
                        && ((Scene)children.elementAt(focusedIndex + 1)).isFocusable())
                {
                    focusedChild.onBlur();
                    focusedIndex++;
                    focusedChild = (Scene)children.elementAt(focusedIndex);
                    focusedChild.onFocus();
                    // Aligns the new child's bottom with the panel bottom. Example: height 100,
                    // offset 120 and child height 40 give -60, placing the child from y + 60 to y
                    // + 100; layoutChildren then clamps the value.
                    scrollOffset = height - ((Integer)childOffsets.elementAt(focusedIndex)).intValue()
                            - ((Scene)children.elementAt(focusedIndex)).getHeight();
                    layoutChildren();
                    moved = true;
                }

                if (!moved)
                {
                    scrollOffset -= scrollStep;
                    layoutChildren();

                    if (firstVisible != -1)
                    {
                        // Starts after the focused child but not before the first visible one.
                        int startIdx = focusedIndex + 1;
                        if (firstVisible > startIdx)
                        {
                            startIdx = firstVisible;
                        }

                        boolean found = false;
                        for (int i = startIdx; i <= lastVisible; i++)
                        {
                            Scene child = (Scene)children.elementAt(i);
                            if (child.isFocusable() && isVisibleChild(child))
                            {
                                focusedChild.onBlur();
                                focusedChild = child;
                                focusedIndex = i;
                                focusedChild.onFocus();
                                found = true;
                                break;
                            }
                        }

                        // Focus is kept while the old child is still wholly visible, even with no
                        // new target.
                        if (!found && !isVisibleChild(focusedChild))
                        {
                            focusedChild.onBlur();
                            focusedChild = null;
                            focusedIndex = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of scrollForward going up: searches run from the end of the visible range toward
     * firstVisible, and a jump puts the new child's top at the panel top.
     */
    private void scrollBackward()
    {
        if (children.size() == 0)
        {
            return;
        }

        if (focusedChild == null)
        {
            scrollOffset += scrollStep;
            layoutChildren();

            if (firstVisible != -1)
            {
                for (int i = lastVisible; i >= firstVisible; i--)
                {
                    Scene child = (Scene)children.elementAt(i);
                    if (child.isFocusable() && isVisibleChild(child))
                    {
                        focusedChild = child;
                        focusedIndex = i;
                        focusedChild.onFocus();
                        return;
                    }
                }
            }
        }
        else
        {
            boolean handled = false;

            if (firstVisible != -1)
            {
                for (int i = focusedIndex - 1; i >= firstVisible; i--)
                {
                    Scene child = (Scene)children.elementAt(i);
                    if (child.isFocusable() && isVisibleChild(child))
                    {
                        focusedChild.onBlur();
                        focusedChild = child;
                        focusedIndex = i;
                        focusedChild.onFocus();
                        handled = true;
                        break;
                    }
                }
            }

            if (!handled)
            {
                boolean moved = false;

                // Jump to the previous focusable child and scroll it into view
                if (focusedIndex > 0
                        && ((Scene)children.elementAt(focusedIndex - 1)).isFocusable())
                {
                    focusedChild.onBlur();
                    focusedIndex--;
                    focusedChild = (Scene)children.elementAt(focusedIndex);
                    focusedChild.onFocus();
                    // The negated column offset puts the child's top at the panel top; offset 120
                    // gives -120, clamped by layoutChildren.
                    scrollOffset = -((Integer)childOffsets.elementAt(focusedIndex)).intValue();
                    layoutChildren();
                    moved = true;
                }

                if (!moved)
                {
                    scrollOffset += scrollStep;
                    layoutChildren();

                    if (firstVisible != -1)
                    {
                        // Starts just above the focused child but no lower than the last visible
                        // one.
                        int startIdx = focusedIndex - 1;
                        if (lastVisible < startIdx)
                        {
                            startIdx = lastVisible;
                        }

                        boolean found = false;
                        for (int i = startIdx; i >= firstVisible; i--)
                        {
                            Scene child = (Scene)children.elementAt(i);
                            if (child.isFocusable() && isVisibleChild(child))
                            {
                                focusedChild.onBlur();
                                focusedChild = child;
                                focusedIndex = i;
                                focusedChild.onFocus();
                                found = true;
                                break;
                            }
                        }

                        if (!found && !isVisibleChild(focusedChild))
                        {
                            focusedChild.onBlur();
                            focusedChild = null;
                            focusedIndex = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only marks the panel dirty; the scroll clamp and visible range are recomputed when
     * layoutChildren next runs, as it does after addChild, setWidth, setX or setY.
     */
    public final void setHeight(int h)
    {
        if (height != h)
        {
            height = h;
            needsPaint = true;
        }
    }

    /**
     * Pixels moved per scroll key when focus can't simply move to another child; the default is
     * 10.
     */
    public final void setScrollStep(int step)
    {
        scrollStep = step;
    }

    public final void setWidth(int w)
    {
        if (width != w)
        {
            width = w;
            layoutChildren();
        }
    }

    public final void setX(int newX)
    {
        if (x != newX)
        {
            x = newX;
            layoutChildren();
        }
    }

    public final void setY(int newY)
    {
        if (y != newY)
        {
            y = newY;
            layoutChildren();
        }
    }

    public final void onPause()
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            ((Scene)children.elementAt(i)).onPause();
        }
    }

    public final void onBlur()
    {
        // Only the focused child receives onBlur.
        if (focusedChild != null)
        {
            focusedChild.onBlur();
        }
    }

    /**
     * Passes the value to every child, visible or not.
     */
    public final void update(int val)
    {
        int count = children.size();
        for (int i = 0; i < count; i++)
        {
            ((Scene)children.elementAt(i)).update(val);
        }
    }
}
