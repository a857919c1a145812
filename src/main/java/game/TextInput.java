/*
 * Edits a single line of text with phone-style multi-tap keys. Digit key codes 48 to 57 insert a
 * character, and pressing the same key again within READY_TIME_1 replaces it with the next one
 * from a table. '#' uppercases the next letter, '*' inserts a space and -3 deletes. setMode
 * advances the timers that end a multi-tap run and blink the cursor, and paint redraws only when
 * dirty or forced. Every edit keeps the cursor's pixel position and the scroll offset in step.
 * setFont has to come before text, cursor movement, getCount or paint are used, since they call
 * font.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TextInput implements Lifecycle
{
    private static final int CURSOR_INTERVAL = 300; /** (ms) Độ chớp nhảy của con trỏ chuột */
    /**
     * Idle time after a digit press before the next press starts a new character; paint hides the
     * cursor during that window.
     */
    private static final int READY_TIME_1 = 1000; 
    private static final int MARGIN = 1; /** khoảng cách giữa viền khung và nội dung text */
    private static final int BORDER = 1; /** độ dày của đường viền */
    private static final String PINNED = new String();
    /**
     * The character '0', so in numeric mode key code 48 + n inserts the digit n.
     */
    private static final int CHARACTER_MATRIX_INDEX = 48;
    // next character for a repeated key press, indexed by the previous character - 33
    private static final String CHARACTER_MATRIX_STRING = "1$+.*/-):#<?_,%0@adgjmptw;&=>\"!'BC2EF3HI4KL5NO6QRS7UV8XYZ9    ( bc2ef3hi4kl5no6qrs7uv8xyz9";
    // first character for each digit key
    private static final String SYMBOL_MATRIX = "0.adgjmptw";

    int x;
    int y;
    int width;
    String text;
    BitmapFont font = null;
    boolean active;
    boolean cursorVisible;
    boolean dirty;
    /**
     * Index of the cursor in text. cursorX is the pixel width of the text before it, and
     * scrollOffset is how far the text is shifted left inside the box.
     */
    int cursorPos;
    int scrollOffset;
    int cursorX;

    /**
     * A digit press that matches this key within READY_TIME_1 counts as a repeat tap.
     */
    int lastKey;
    boolean keyPending;
    /**
     * Set by '#' and cleared after the next new digit character, so it affects one letter; shifted
     * then keeps repeat taps of that letter uppercase.
     */
    boolean symbolMode;
    boolean shifted;
    /**
     * -1 means no length limit.
     */
    int maxLength;
    boolean allowSpace;
    boolean textMode;


    int blinkTimer; /** Time since the last key press */
    int toggleTimer; /** Time towards the next cursor blink */

    public TextInput(GameContext context)
    {
        text = new String();
        width = context.getCanvasWidth();
        cursorX = 0;
        cursorPos = 0;
        blinkTimer = 0;
        toggleTimer = 0;
        maxLength = -1;
        cursorVisible = true;
        dirty = true;
        scrollOffset = 0;
        lastKey = -1;
        keyPending = false;
        symbolMode = false;
        shifted = false;
        allowSpace = true;
        textMode = true;
        active = false;
    }

    public final boolean isActive()
    {
        return true;
    }

    public final void setText(String newText)
    {
        text = newText;
        if (cursorPos > text.length())
            cursorPos = text.length();

        // cursorX is the pixel width of the text before the cursor, so font must be set before
        // any text or cursor change.
        cursorX = 0;
        for (int i = 0; i < cursorPos; i++)
            cursorX += font.charWidth(text.charAt(i));

        updateScroll();
        dirty = true;
    }

    public void onShow()
    {
        symbolMode = false;
        shifted = false;
        blinkTimer = READY_TIME_1;
        keyPending = true;
        cursorVisible = true;
        dirty = true;
        active = true;
    }

    public int getCount()
    {
        // font height, 2*2 for margin and border, and 2 more
        return font.getLineHeight() + 4 + 2;
    }

    public void paint(Graphics g, boolean force)
    {
        // dirty is cleared below, so an unchanged field is not redrawn unless force is set.
        if ((!force) && (!dirty))
            return;

        int saveClipX = g.getClipX();
        int saveClipY = g.getClipY();
        int saveClipWidth  = g.getClipWidth();
        int saveClipHeight = g.getClipHeight();

        dirty = false;

        // draw background
        g.setColor(0xFFFFFF);
        if (active)
            g.fillRect(x + BORDER, y + BORDER, width - 2 * BORDER, getCount() - 2 * BORDER);

        // draw border
        g.setColor(0xB8D18D);
        g.drawRect(x, y, width - 1, getCount() - 1);

        int innerX = x + BORDER + MARGIN;
        int innerY = y + BORDER + MARGIN;
        int innerWidth  = width - 2 * (BORDER + MARGIN);
        int innerHeight = getCount() - 2 * (BORDER + MARGIN);
        // Clips to the inner area so that text shifted by scrollOffset cannot draw over the
        // border.
        g.setClip(innerX, innerY, innerWidth, innerHeight);

        // draw text
        font.drawString(g, text, innerX - scrollOffset, innerY);

        // draw '|'
        if ((cursorVisible) && (blinkTimer >= READY_TIME_1) && active)
            g.fillRect(innerX - scrollOffset + cursorX, innerY, 1, innerHeight);

        // Puts back the caller's clip.
        g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
    }

    /**
     * Advances the timers by dt. Until blinkTimer reaches READY_TIME_1, the cursor stays visible
     * and does not toggle. After that, keyPending is set once and the cursor toggles every
     * CURSOR_INTERVAL: visible for 300, then hidden for 300.
     */
    public final void setMode(int dt)
    {
        if(!active)
            return;
        
        blinkTimer += dt;
        if(blinkTimer >= READY_TIME_1)
        {
            if (!keyPending)
            {
                keyPending = true;
                dirty = true;
            }
            toggleTimer += dt;
            if (toggleTimer >= CURSOR_INTERVAL)
            {
                toggleTimer = 0;
                cursorVisible = !cursorVisible;
                dirty = true;
            }
        }
        else
        {
            toggleTimer = 0;
            cursorVisible = true;
        }
    }

    public void reset()
    {
        symbolMode = false;
        shifted = false;
        // Starting blinkTimer at READY_TIME_1 makes the next digit begin a fresh character instead
        // of a repeat tap.
        blinkTimer = READY_TIME_1;
        keyPending = true;
        cursorVisible = true;
        dirty = true;
    }

    public void tick()
    {
    }

    public void setMaxLength(int len)
    {
        maxLength = len;
    }

    public void dispose()
    {
    }

    public void onHide()
    {
    }

    public int getMode()
    {
        return y;
    }

    public String getText()
    {
        return text;
    }

    public void setFont(BitmapFont f)
    {
        font = f;
    }

    public void setSpeed(int w)
    {
        if (w != width)
        {
            width = w;
            dirty = true;
        }
    }

    public void setOffset(int x)
    {
        if (this.x != x)
        {
            this.x = x;
            dirty = true;
        }
    }

    public void setPosition(int y)
    {
        if (this.y != y)
        {
            this.y = y;
            dirty = true;
        }
    }

    public void onResume()
    {
        // Keys are ignored and the background is not filled until onShow sets active again.
        active = false;
        dirty = true;
    }

    private void deleteAtCursor()
    {
        if (cursorPos == 0)
            return;
        moveCursorLeft();

        // moveCursorLeft has already stepped back and shrunk cursorX, so the character cut here is
        // the one that was before the cursor: "abc" with the cursor at 3 becomes "ab" with the
        // cursor at 2.
        String first_sub  = text.substring(0, cursorPos);
        String second_sub = text.substring(cursorPos + 1);
        text = first_sub + second_sub;
    }

    private static char toUpperLetter(char c)
    {
        if (c >= 'a' && c <= 'z')
        {
            // Uppercases through String.toUpperCase on a one-character string; characters outside
            // a to z come back unchanged.
            return (PINNED + c).toUpperCase().charAt(0);
        }
        return c;
    }

    // move the cursor to the left
    private void moveCursorLeft()
    {
        if (cursorPos == 0)
            return;

        --cursorPos;
        // Subtracts the width of the character the cursor has just moved back over.
        cursorX -= font.charWidth(text.charAt(cursorPos));
        updateScroll();
        dirty = true;
    }

    private void moveCursorRight()
    {
        if (cursorPos == text.length())
            return;

        // Adds the width of the character being stepped over before advancing.
        cursorX += font.charWidth(text.charAt(cursorPos));
        ++cursorPos;
        updateScroll();
        dirty = true;
    }

    @Override
    public boolean isKeyHeld(int i) {
        return false;
    }

    @Override
    public boolean isPressed(int key) {
        if (!active)
            return false;

        switch (key)
        {
            // Deletes the character before the cursor; at the start of the text the key is not
            // consumed.
            case -3:
                if (cursorPos == 0)
                    return false;
                deleteAtCursor();
                lastKey = key;
                return true;

            case 35: // '#'
                symbolMode = !symbolMode;

                // Under the limit, '#' becomes lastKey, so the next digit press cannot count as a
                // repeat tap.
                if (maxLength == -1 || text.length() < maxLength)
                    lastKey = key;
                return true;

            // '*' inserts a space in text mode while under maxLength (-1: no limit). insertChar
            // still drops it when allowSpace is false.
            case 42: // '*'
                if ((maxLength == -1 || text.length() < maxLength) && textMode) 
                {
                    insertChar(' ');
                    lastKey = key;
                }
                return true;

            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // A press after the idle window, or a press of a different key, falls through to
                // add a new character below.
                if ((blinkTimer >= READY_TIME_1) || (lastKey != key))
                    break;

                // temp - ký tự có trước con trỏ
                int key_idx;
                // On a repeat tap, the character before the cursor picks its successor at index
                // (char - 33) of CHARACTER_MATRIX_STRING, uppercased when shifted. In numeric mode
                // the same digit is inserted again.
                char temp = text.charAt(cursorPos - 1);
                char enter;
                if (shifted)
                {
                    deleteAtCursor();
                    enter = toUpperLetter(CHARACTER_MATRIX_STRING.charAt(temp - 33));
                }
                else if (!textMode)
                {
                    key_idx = key - 48;
                    enter = (char) (CHARACTER_MATRIX_INDEX + key_idx);
                }
                else
                {
                    deleteAtCursor();
                    enter = CHARACTER_MATRIX_STRING.charAt(temp - 33);
                }
                insertChar(enter);
                blinkTimer = 0;
                keyPending = false;
                lastKey = key;
                return true;
            default:
                return false;
        }

        // New characters stop at maxLength, unless it is -1. Multi-tap replacements above are not
        // counted against it.
        if (maxLength != -1 && text.length() >= maxLength)
            return true;
        char enter;

        // A new character comes from SYMBOL_MATRIX: key 50 gives 'a', or 'A' in symbolMode, and
        // key 49 gives '.'.
        if (symbolMode)
        {
            shifted = true;
            enter = toUpperLetter(SYMBOL_MATRIX.charAt(key - 48));
            insertChar(enter);
        }
        else if (!textMode)
        {
            int newkey = key - 48;
            enter = (char) (CHARACTER_MATRIX_INDEX + newkey);
            insertChar(enter);
        }
        else
        {
            shifted = false;
            enter = SYMBOL_MATRIX.charAt(key - 48);
            insertChar(enter);
        }
        // symbolMode lasts for one character only; zeroing blinkTimer opens the repeat-tap window.
        symbolMode = false;
        blinkTimer = 0;
        keyPending = false;
        lastKey = key;
        return true;
    }

    private void insertChar(char enter)
    {
        // Spaces are dropped when allowSpace is false, whatever key produced them.
        if (enter == ' ')
        {
            if (!allowSpace)
                return;
        }

        if (maxLength == -1 || text.length() < maxLength)
        {
            String first_substring  = text.substring(0, cursorPos);
            String second_substring = text.substring(cursorPos);
            text = first_substring + enter + second_substring;
            // moveCursorRight adds the new character's width to cursorX and scrolls again.
            moveCursorRight();
        }
    }

    /**
     * Shifts scrollOffset just enough to keep the cursor column inside the inner area. With an
     * inner width of 100 and scrollOffset 0, a cursorX of 105 grows scrollOffset by 105 - 99 = 6,
     * leaving the cursor on the last column. With cursorX 10 and scrollOffset 30, it shrinks by 20
     * to 10, putting the cursor on the first column.
     */
    private void updateScroll()
    {
        int min_x = x + BORDER + MARGIN;
        int max_width = width - BORDER * 2 - MARGIN * 2;
        int real_val;
        if ((real_val = min_x - scrollOffset + cursorX) < min_x)
            scrollOffset -= (min_x - real_val);
        else if (real_val >= min_x + max_width)
            scrollOffset += (real_val - (min_x + max_width - 1));
    }
}
