/*
 * Draws a scrollable, titled menu of text items onto a parent Canvas. Items are kept as strings in
 * a Vector alongside itemCount. selectedIndex and firstVisible describe the highlighted item and
 * the top of a window of visibleRows rows. The constructor chooses a layout tier from the screen
 * width and sets the static metrics, so each new list rewrites them for every instance.
 * moveSelection keeps the window around the selection, and paint recomputes the vertical position
 * and draws the frame, title bar, highlight, scroll arrows and visible rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionList {
    public int itemCount;
    public Vector items;
    public String title;
    public Canvas canvas;
    /**
     * The highlight row is drawn at selectedIndex - firstVisible, so moveSelection keeps that
     * difference between 0 and visibleRows - 1.
     */
    public int selectedIndex;
    public int firstVisible;
    public int anchorIndex;
    public int width;
    public int height;
    public Font itemFont;
    public Font titleFont;
    public String leftLabel;
    public String rightLabel;
    private static int titleHeight;
    private static int itemHeight;
    private static int marginX;
    private static int topY;
    private static int visibleRows;
    private static int padding;
    private static int arrowSize;
    private static int textOffsetY;
    /**
     * The tier is 1, 2 or 4. Tier 4 suppresses the soft-key labels in paint.
     */
    private static int layoutTier;

    public OptionList(String title, Canvas parent) {
        canvas = parent;
        width = parent.getWidth();
        height = parent.getHeight();
        items = new Vector();
        items.removeAllElements();
        itemCount = 0;
        this.title = title;
        // layout depends on the screen width
        if (width > 170) {
            layoutTier = 1;
            titleHeight = 18;
            padding = 10;
            itemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            itemHeight = itemFont.getHeight() + 2;
            textOffsetY = 3;
            marginX = (width - itemFont.stringWidth("Difficulty: Medium") - 4) / 2;
            marginX = 30;
            topY = itemHeight;
            // Rows are those that fit after the title, both paddings and two margins. For example,
            // tier 2 at height 160 with a 12-pixel font gives itemHeight 14 and (160 - 14 - 16 -
            // 28) / 14 = 7 rows, then topY = (160 - 14 - 98) / 2 = 24.
            visibleRows = (height - titleHeight - 2 * padding - 2 * topY) / itemHeight;
            topY = (height - titleHeight - visibleRows * itemHeight) / 2;
            arrowSize = 6;
        } else if (width > 120) {
            layoutTier = 2;
            itemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleHeight = 14;
            padding = 8;
            itemHeight = itemFont.getHeight() + 2;
            textOffsetY = 2;
            marginX = (width - itemFont.stringWidth("Difficulty: Medium") - 4) / 2;
            topY = itemHeight;
            visibleRows = (height - titleHeight - 2 * padding - 2 * topY) / itemHeight;
            topY = (height - titleHeight - visibleRows * itemHeight) / 2;
            arrowSize = 6;
        } else {
            layoutTier = 4;
            itemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            titleHeight = itemFont.getHeight() + 3;
            padding = 6;
            itemHeight = itemFont.getHeight() + 1;
            textOffsetY = 2;
            marginX = (width - itemFont.stringWidth("Difficulty: Medium") - 4) / 2;
            topY = 5;
            visibleRows = (height - titleHeight - 2 * padding - 2 * topY) / itemHeight;
            topY = (height - titleHeight - visibleRows * itemHeight) / 2;
            arrowSize = 4;
        }
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        selectedIndex = 0;
        firstVisible = 0;
        anchorIndex = 0;
        leftLabel = null;
        rightLabel = null;
    }

    /**
     * The icon is not stored. Only the label is kept.
     */
    public void addItem(String label, Image icon) {
        items.addElement(label);
        ++itemCount;
    }

    /**
     * Direction 0 moves up and 1 moves down, and any other value is ignored. The selection stops
     * at the first and last items, and the window scrolls one row whenever the selection leaves
     * it. On an empty list moving down changes nothing, because itemCount - 1 is -1.
     */
    public void moveSelection(int dir) {
        if (dir == 0) {
            if (selectedIndex > 0) {
                --selectedIndex;
            }
            if (selectedIndex < firstVisible) {
                --firstVisible;
            }
        } else if (dir == 1) {
            if (selectedIndex < itemCount - 1) {
                ++selectedIndex;
            }
            if (selectedIndex - firstVisible >= visibleRows) {
                ++firstVisible;
            }
        }
    }

    /**
     * Fills a triangle from arrowSize one-pixel lines. Direction 0 has its tip at (cx, cy) and
     * widens downward, so it points up. Direction 1 points down. Direction 2 widens to the right
     * and so points left, and direction 3 narrows to the right and points right.
     */
    private void drawArrow(int direction, int cx, int cy, Graphics g) {
        if (direction == 0) {
            for (int n = 0; n < arrowSize; ++n) {
                g.drawLine(cx - n, cy + n, cx + n, cy + n);
            }
        } else if (direction == 1) {
            for (int n = 0; n < arrowSize; ++n) {
                g.drawLine(cx - n, cy - n, cx + n, cy - n);
            }
        } else if (direction == 3) {
            for (int n = 0; n < arrowSize; ++n) {
                g.drawLine(cx + n, cy - arrowSize + n, cx + n, cy + arrowSize - n);
            }
        } else if (direction == 2) {
            for (int n = 0; n < arrowSize; ++n) {
                g.drawLine(cx + n, cy - n, cx + n, cy + n);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * An index at or past itemCount is ignored rather than appended.
     */
    public void setItemAt(String item, int index) {
        if (index < itemCount) {
            items.setElementAt(item, index);
        }
    }

    /**
     * An empty list yields an empty string instead of failing.
     */
    public String getSelectedItem() {
        if (selectedIndex < itemCount) {
            return (String)items.elementAt(selectedIndex);
        }
        return "";
    }

    /**
     * Keeps the title and anchorIndex and drops everything else back to an empty list.
     */
    public void clear() {
        items.removeAllElements();
        itemCount = 0;
        leftLabel = null;
        rightLabel = null;
        selectedIndex = 0;
        firstVisible = 0;
    }

    public void paint(Graphics g) {
        try {
            // The box is centred on the rows actually shown, so 3 items with 7 visible rows
            // produce a shorter box placed lower.
            if (items.size() >= visibleRows) {
                topY = (height - titleHeight - visibleRows * itemHeight - 2 * padding) / 2;
            } else {
                topY = (height - titleHeight - items.size() * itemHeight - 2 * padding) / 2;
            }
            g.setColor(0xFFFFFF);
            g.setFont(titleFont);
            // Soft-key labels are drawn at the bottom corners, except on the smallest tier.
            if (leftLabel != null && layoutTier != 4) {
                g.drawString(leftLabel, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightLabel != null && layoutTier != 4) {
                g.drawString(rightLabel, width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            g.setColor(0xFFFFFF);
            // Two nested rectangles draw a two-pixel frame, first around the whole box and then
            // around the yellow title bar.
            g.drawRect(marginX, topY, width - 2 * marginX, height - 2 * topY - 1);
            g.drawRect(marginX - 1, topY - 1, width - 2 * marginX + 2, height - 2 * topY + 1);
            g.setFont(titleFont);
            g.setColor(0xFFFF00);
            g.drawRect(marginX, topY, width - 2 * marginX, titleHeight - 1);
            g.drawRect(marginX - 1, topY - 1, width - 2 * marginX + 2, titleHeight + 1);
            g.drawString(title, 4 + marginX, topY + textOffsetY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            // A white bar marks the selected row's slot, and that row's text is then drawn in blue
            // so it shows against the bar. Row n starts at topY + titleHeight + padding + n *
            // itemHeight.
            g.fillRect(marginX, topY + titleHeight + (selectedIndex - firstVisible) * itemHeight + padding, width - 2 * marginX, itemHeight);
            // The up arrow appears when rows are hidden above the window, and the down arrow when
            // items remain below it.
            if (firstVisible > 0) {
                drawArrow(0, width / 2, titleHeight + 1 + topY, g);
            }
            if (items.size() > firstVisible + visibleRows) {
                drawArrow(1, width / 2, topY + titleHeight + 2 * padding + visibleRows * itemHeight - 2, g);
            }
            // Walks the window slots and skips those past the last item, so a short list leaves
            // empty slots.
            for (int n = 0; n < visibleRows; ++n) {
                int idx = n + firstVisible;
                if (idx >= items.size()) continue;
                if (idx == selectedIndex) {
                    g.setColor(0x296CDF);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.drawString((String)items.elementAt(idx), 4 + marginX, topY + titleHeight + n * itemHeight + textOffsetY + padding, Graphics.TOP | Graphics.LEFT);
            }
            // Resets the clip to the full canvas for whatever is drawn next.
            g.setClip(0, 0, width, height);
        }
        catch (Exception exc) {
            return;
        }
    }
}
