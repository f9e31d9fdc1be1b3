/*
 * Keeps a tree of UI nodes that is read from a binary stream and then driven by integer opcodes
 * passed to handleMessage. Opcode 1 reads a node and its subtree. Opcode 2 prepares resources and
 * content, 4 and 8 are sent on activation and deactivation, 16 is a per-update step, 32 paints
 * into a Graphics and 64 releases cached objects. Generic steps such as anchoring, enabled checks,
 * clipping, translation and alpha layering run first. Then a switch on kind runs behaviour for
 * text, images, panels, fills, sliding lists, arrows, carousels and gauges. Every opcode except 16
 * then recurses into the children. Nodes share the static layer fields and the gauge finished
 * flag, and they reach the Event, Game and ResourceCache helpers.
 */
package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetNode {
    /**
     * Stays -1 until opcode 1 reads the kind byte, so a node that was never loaded matches no case
     * in the kind switch.
     */
    public byte kind = -1;
    public WidgetNode parent;
    public WidgetNode[] children;
    /**
     * Five values read from the stream: x, y, width, height and anchor flags, in that order.
     */
    private int[] props;
    /**
     * Created lazily by setOffset. Slots 0 and 1 shift this node before it is clipped, and slots 2
     * and 3 shift its contents after clipping, which is how a slide node scrolls its cells.
     */
    private int[] offset;
    /**
     * Slots 0 and 1 hold the anchored top-left corner. Slots 2 to 5 hold the clip rectangle
     * recorded during the last paint, which children use to restore their parent's clip. Slots 6
     * and 7 hold the screen-space corner that contains() tests against.
     */
    private int[] bounds;
    private int selectedIndex;
    public int resourceId;
    /**
     * Pairs of values: the first is passed to Event.evaluate and the second is passed to
     * Event.execute when that evaluation succeeds.
     */
    public int[][] commands;
    /**
     * Two flag pairs, one for index 0 and one for index 1. In each pair, slot 1 is this node's own
     * setting and slot 0 is the effective value inherited from its ancestors. A flag counts as on
     * only when both slots are true.
     */
    private boolean[][] enabledFlags;
    private int[] attributes;
    private boolean[] dirtyFlags;
    /**
     * Per-kind scratch integers, sized by each kind's opcode 1 handler; text, panel, arrow, slide,
     * carousel and gauge nodes each give the slots their own meaning.
     */
    int[] state;
    private Object[] values;
    /**
     * Built only by slide nodes: the kind 5 children in stream order, followed by one trailing
     * slot for the kind 6 highlight child.
     */
    private WidgetNode[] cells;
    public int alpha;
    /**
     * Shared by every node. While a translucent node paints, these hold its offscreen image and
     * the Graphics it must finally be drawn onto.
     */
    private static Image layerImage;
    private static Graphics layerGraphics;
    /**
     * Set when any gauge node completes its count and cleared by any gauge's opcode 2, so all
     * gauge nodes share one completion state.
     */
    public static boolean finished;

    /**
     * Seeds each inherited flag from the parent's effective value (own and inherited both true). A
     * root node starts fully enabled, and every node starts with its own flags on, fully opaque
     * and with no remembered command.
     */
    WidgetNode(WidgetNode parent) {
        this.parent = parent;
        alpha = 255;
        selectedIndex = -1;
        bounds = new int[8];
        enabledFlags = new boolean[2][];
        for (int i = 0; i < enabledFlags.length; i++) {
            enabledFlags[i] = new boolean[2];
            enabledFlags[i][1] = true;
            enabledFlags[i][0] = parent == null ? true : parent.enabledFlags[i][1] && parent.enabledFlags[i][0];
        }
    }

    /**
     * Sends one opcode through this node and, except for opcode 16, through its subtree. context
     * is a DataInputStream for opcode 1 and a Graphics (or null) for opcode 32; the kind handlers
     * use it in the same way.
     */
    public final void handleMessage(int opcode, Object context) {
        if (opcode == 1) {
            // Stream layout: kind byte, five shorts of props, a byte count of int attributes, a
            // short resourceId, and a byte count of command pairs of shorts. Any read failure is
            // swallowed, which leaves the fields filled only up to that point.
            DataInputStream dis = (DataInputStream) context;
            try {
                kind = dis.readByte();
                props = new int[5];
                for (int i = 0; i < props.length; i++) {
                    props[i] = dis.readShort();
                }
                // props[4] holds anchor flags: 1/8 horizontal center/right, 2/0x20 vertical center/bottom
                bounds[0] = props[0];
                // Example: x 100 and width 40 give a left edge of 80 with flag 1 and 60 with flag
                // 8; with neither flag, x is used as given.
                if ((props[4] & 1) != 0) {
                    bounds[0] -= props[2] >> 1;
                } else if ((props[4] & 8) != 0) {
                    bounds[0] -= props[2];
                }
                bounds[1] = props[1];
                if ((props[4] & 2) != 0) {
                    bounds[1] -= props[3] >> 1;
                } else if ((props[4] & 0x20) != 0) {
                    bounds[1] -= props[3];
                }
                // Until the first paint, the hit-test corner is just the anchored corner.
                bounds[6] = bounds[0];
                bounds[7] = bounds[1];
                attributes = new int[dis.readByte()];
                for (int i = 0; i < attributes.length; i++) {
                    attributes[i] = dis.readInt();
                }
                resourceId = dis.readShort();
                commands = new int[dis.readByte()][];
                for (int i = 0; i < commands.length; i++) {
                    commands[i] = new int[2];
                    commands[i][0] = dis.readShort();
                    commands[i][1] = dis.readShort();
                }
            } catch (Exception e) {
            }
        } else if (opcode == 2) {
            // Hands the command table to Event.markReachable; no other work is done here for this
            // opcode.
            if (commands != null) {
                Event.markReachable(commands);
            }
        } else if (opcode == 4) {
            // A node whose inherited flag is off at either index stops here, so neither its kind
            // handler nor its children receive opcode 4.
            if (!enabledFlags[0][0] || !enabledFlags[1][0]) {
                return;
            }
        } else if (opcode == 16) {
            if (commands != null) {
                if (!enabledFlags[0][0] || !enabledFlags[1][0]) {
                    return;
                }
                // A remembered command whose evaluation has turned false is forgotten, and the
                // node's own index-0 flag is switched back on.
                if (selectedIndex != -1 && !Event.evaluate(selectedIndex, true)) {
                    selectedIndex = -1;
                    setEnabledFlag(0, true, 0);
                }
                // Commands run only when the node's own flags are also on at both indices;
                // inherited flags were checked just above.
                if (!enabledFlags[0][1] || !enabledFlags[1][1]) {
                    return;
                }
                for (int i = 0; i < commands.length; i++) {
                    if (Event.evaluate(commands[i][0], true)) {
                        Event.execute(commands[i][1]);
                    }
                    // If this node's own index-0 flag is off after a command has been processed,
                    // that command's first value is remembered and the remaining commands are
                    // skipped until it evaluates false.
                    if (!enabledFlags[0][1]) {
                        selectedIndex = commands[i][0];
                        return;
                    }
                }
            }
        } else if (opcode == 32) {
            // Nodes with alpha 0 paint nothing, and neither do their children.
            if (alpha == 0) {
                return;
            }
            // For partial alpha the node and its subtree are drawn into an offscreen image of the
            // node's size, filled first with a solid color. The image is translated so that the
            // node's corner lands at 0,0, and the real Graphics is saved for compositing at the
            // end.
            if (alpha < 255) {
                layerImage = Image.createImage(props[2], props[3]);
                if (layerImage != null) {
                    layerGraphics = (Graphics) context;
                    Graphics sg = layerImage.getGraphics();
                    sg.setColor(0xFF00FF);
                    sg.fillRect(0, 0, props[2], props[3]);
                    sg.translate(-bounds[0], -bounds[1]);
                    context = sg;
                }
            }
            // Only the index-0 flags gate painting. A hidden node returns before the clip is
            // changed, so its subtree is skipped as well.
            if (!enabledFlags[0][1] || !enabledFlags[0][0]) {
                return;
            }
            if (context == null) {
                return;
            }
            Graphics g = (Graphics) context;
            if (resourceId >= 0) {
                boolean visible;
                // When Event.select(2, resourceId) succeeds and the selected entry has data[2] set
                // while state[14] is zero, the node is not drawn. Otherwise Event.applyOffset
                // adjusts the Graphics, and the matching false call after the children undoes it.
                if (Event.select(2, resourceId) && Event.current.data[2] != 0 && Event.current.state[14] == 0) {
                    visible = false;
                } else {
                    visible = true;
                }
                if (visible) {
                    Event.applyOffset(g, resourceId, true);
                } else {
                    return;
                }
            }
            if (offset != null) {
                g.translate(offset[0], offset[1]);
            }
            // The node's own offset moves the clip rectangle, while the content offset applied
            // next moves only what is drawn inside it.
            g.clipRect(bounds[0], bounds[1], props[2], props[3]);
            if (offset != null) {
                g.translate(offset[2], offset[3]);
            }
            // The clip is recorded before the children paint, because each child resets the clip
            // from these values when it finishes.
            bounds[2] = g.getClipX();
            bounds[3] = g.getClipY();
            bounds[4] = g.getClipWidth();
            bounds[5] = g.getClipHeight();
            // Screen x = anchored x + current translation − content offset + (width − clipped
            // width). Example: a node at x 10 under translation 5 with no offset and no clipping
            // gives 15.
            bounds[6] = bounds[0] + g.getTranslateX() - (offset != null ? offset[2] : 0) + (props[2] - bounds[4]);
            bounds[7] = bounds[1] + g.getTranslateY() - (offset != null ? offset[3] : 0) + (props[3] - bounds[5]);
        }
        // Opcode-specific per-kind work runs after the generic steps above, so it sees the node's
        // translation and clip already applied.
        switch (kind) {
            case 0:
                handleFillMessage(opcode, context);
                break;
            case 1:
                if (opcode == 1) {
                    // state[0] holds the text's horizontal overrun, and values[0] holds the final
                    // string built by opcode 2.
                    state = new int[1];
                    values = new Object[1];
                } else if (opcode == 32) {
                    Graphics g = (Graphics) context;
                    String str = (String) values[0];
                    int x = props[0];
                    // The x coordinate is shifted by the frame value Event.getFrame returns for
                    // resourceId; y and the anchor flags are used as read.
                    if (resourceId >= 0) {
                        x -= Event.getFrame(resourceId);
                    }
                    // attributes[2] picks single-line drawing when it is zero and wrapped drawing
                    // within the node's width otherwise.
                    if (attributes[2] == 0) {
                        Event.drawText(g, attributes[3], attributes[4], str, 0, str.length(), x, props[1], props[4]);
                    } else {
                        Event.drawWrapped(g, attributes[3], attributes[4], str, 0, str.length(), x, props[1], props[2], props[4]);
                    }
                } else if (opcode == 2) {
                    // Each attribute from index 5 onward fills the next "%*" in order. Example:
                    // "%* of %*" with the values "3" and "5" gives "3 of 5"; extra values without
                    // a placeholder are ignored.
                    String str = (String) ResourceCache.getEntry(ResourceCache.L, attributes[0]);
                    if (attributes.length > 5) {
                        for (int i = 5; i < attributes.length; i++) {
                            String arg = Event.getStringValue(attributes[i]);
                            String placeHolder = "%*";
                            int start = str.indexOf(placeHolder);
                            if (start != -1) {
                                str = str.substring(0, start) + arg + str.substring(start + placeHolder.length());
                            }
                        }
                    }
                    // attributes[1] selects the case mode: 1 upper, 2 lower, 3 sentence case, 4
                    // capitalise each word; any other value leaves the text as it is.
                    switch (attributes[1]) {
                        case 0:
                        default:
                            break;
                        case 1:
                            str = str.toUpperCase();
                            break;
                        case 2:
                            str = str.toLowerCase();
                            break;
                        case 3:
                            // Sentence case lowercases everything and then raises only the first
                            // character that has an uppercase form. Example: "HELLO World" gives
                            // "Hello world".
                            StringBuffer sentence = new StringBuffer(str.toLowerCase());
                            for (int i = 0; i < sentence.length(); i++) {
                                char c = sentence.charAt(i);
                                char upper = Character.toUpperCase(c);
                                if (c != upper) {
                                    sentence.setCharAt(i, upper);
                                    break;
                                }
                            }
                            str = sentence.toString();
                            break;
                        case 4:
                            StringBuffer words = new StringBuffer(str.toLowerCase());
                            boolean capitalize = true;
                            for (int i = 0; i < words.length(); i++) {
                                char c = words.charAt(i);
                                char upper = Character.toUpperCase(c);
                                // A character equal to its own uppercase form, such as a space,
                                // digit or apostrophe after lowercasing, starts a new word.
                                // Example: "it's ok" gives "It'S Ok".
                                if (c == upper) {
                                    capitalize = true;
                                } else if (capitalize) {
                                    words.setCharAt(i, upper);
                                    capitalize = false;
                                }
                            }
                            str = words.toString();
                            break;
                    }
                    values[0] = str;
                    if (resourceId >= 0) {
                        int textW = Event.measureText(attributes[3], str, 0, str.length());
                        // Overrun = text width − (parent width − twice this node's inset from the
                        // parent's left edge). Example: text 150 wide, parent 120, inset 10 gives
                        // 150 − 100 = 50; a negative value means the text fits.
                        textW -= parent.props[2] - ((bounds[0] - parent.bounds[0]) << 1);
                        state[0] = textW;
                    }
                } else if (opcode == 4 || opcode == 8) {
                    if (resourceId >= 0) {
                        int overrun = -1;
                        if (opcode == 4) {
                            // On activation the overrun is passed to the entry chosen by
                            // resourceId; on deactivation -1 is passed instead. In both cases the
                            // slots this kind writes are reset.
                            overrun = state[0];
                        }
                        if (Event.select(2, resourceId)) {
                            if (Event.current.data[0] != 0) {
                                Event.current.state[1] = 0;
                                Event.current.state[2] = overrun;
                                Event.current.state[0] = 0;
                            }
                            if (Event.current.data[2] != 0) {
                                Event.current.state[3] = 0;
                            }
                        }
                    }
                }
                break;
            case 2:
                if (opcode == 32) {
                    // Draws the cached image at the unanchored position with the anchor flags,
                    // passing attributes[2] before attributes[1].
                    GraphicsUtil.drawImage((Graphics) context, (Image) ResourceCache.getEntry(ResourceCache.I, attributes[0]), props[0], props[1], props[4], attributes[2], attributes[1]);
                }
                break;
            case 3:
                if (opcode == 1) {
                    // Receives the animation offset that getAnimationOffset writes, and that
                    // offset is subtracted from the drawing position.
                    state = new int[4];
                } else if (opcode == 32) {
                    Graphics g = (Graphics) context;
                    // A frame index in attributes[2] takes priority; an animation in attributes[3]
                    // is drawn only when no frame is given (-1).
                    Panel panel = Event.getPanel(attributes[0]);
                    panel.setPalette(attributes[1]);
                    if (attributes[2] != -1) {
                        panel.drawFrame(g, attributes[2], bounds[0], bounds[1], 0, 0, 0);
                    } else if (attributes[3] != -1) {
                        panel.getAnimationOffset(state, attributes[3], 0, 0, 0);
                        panel.drawAnimation(g, attributes[3], bounds[0] - state[0], bounds[1] - state[1], 0);
                    }
                }
                break;
            case 4:
                handleSlideMessage(opcode, context);
                break;
            case 5:
                if (opcode == 1) {
                    // Slide cells start with input disabled (index 1). In a slide whose mode
                    // attribute is 1 they are also hidden (index 0), and a zero offset is created
                    // because the slide reads and writes their offset array directly.
                    setEnabledFlag(1, false, 0);
                    if (parent.attributes[0] == 1) {
                        setEnabledFlag(0, false, 0);
                    }
                    setOffset(0, 0);
                }
                break;
            case 6:
                if (opcode == 1) {
                    // The highlight child also needs an offset array, which the slide uses to move
                    // it onto the selected cell.
                    setOffset(0, 0);
                }
                break;
            case 7:
                if (opcode == 1) {
                    // state[0] is a countdown of updates, set to 3 whenever the arrow fires.
                    state = new int[1];
                } else if (opcode == 4) {
                    if (state[0] <= 0) {
                        // An arrow with attributes[0] equal to 0 fires on a negative scroll delta
                        // in the parent, and one with 1 fires on a positive delta. While its
                        // countdown runs it adds one to the parent's active-arrow count, and the
                        // slide skips its updates until that count returns to zero.
                        if ((parent.state[0] < 0 && attributes[0] == 0) || (parent.state[0] > 0 && attributes[0] == 1)) {
                            parent.state[1]++;
                            state[0] = 3;
                        }
                    }
                } else if (opcode == 16) {
                    if (state[0] > 0) {
                        state[0]--;
                        if (state[0] == 0) {
                            parent.state[1]--;
                        }
                    }
                } else if (opcode == 32) {
                    if (parent.kind == 4) {
                        Graphics g = (Graphics) context;
                        int resId = attributes[1];
                        // The second image is shown while the countdown runs, and the first one
                        // otherwise.
                        if (state[0] > 0) {
                            resId = attributes[2];
                        }
                        GraphicsUtil.drawImage(g, (Image) ResourceCache.getEntry(ResourceCache.I, resId), props[0], props[1], props[4], 255, 0);
                    }
                }
                break;
            case 8:
                handleAnimationMessage(opcode, context);
                break;
            case 10:
                handleGaugeMessage(opcode, context);
                break;
            default:
                break;
        }
        // After the node's own fields, the stream holds an unsigned byte child count. Children are
        // created here and loaded by the recursion below, so the stream is a depth-first,
        // pre-order list of nodes.
        if (opcode == 1) {
            int childCount = 0;
            DataInputStream dis = (DataInputStream) context;
            try {
                childCount = dis.readUnsignedByte();
            } catch (Throwable th) {
            }
            if (childCount > 0) {
                children = new WidgetNode[childCount];
                for (int i = 0; i < childCount; i++) {
                    children[i] = new WidgetNode(this);
                }
            }
        }
        // Opcode 16 is excluded from this recursion, so kinds that want per-update work below them
        // must forward it themselves, as the slide does for its cells.
        if (children != null && (opcode & 16) == 0) {
            for (int i = 0; i < children.length; i++) {
                children[i].handleMessage(opcode, context);
            }
        }
        if (opcode == 32) {
            if (context != null) {
                Graphics g = (Graphics) context;
                if (offset != null) {
                    // Translations are undone in reverse order of how they were applied, returning
                    // the Graphics to the parent's coordinate space.
                    g.translate(-offset[2], -offset[3]);
                    g.translate(-offset[0], -offset[1]);
                }
                if (resourceId >= 0) {
                    Event.applyOffset(g, resourceId, false);
                }
                // The parent's clip is restored from values the parent recorded during its own
                // paint, so sibling nodes do not inherit this node's clip.
                if (parent != null) {
                    g.setClip(parent.bounds[2], parent.bounds[3], parent.bounds[4], parent.bounds[5]);
                }
            }
            // The offscreen layer is composited with this node's alpha at its corner onto the
            // saved Graphics, and the shared fields are then cleared for the next translucent
            // node.
            if (alpha < 255 && layerImage != null) {
                layerGraphics.drawImage(GraphicsUtil.withAlpha(layerImage, alpha), bounds[0], bounds[1], 0);
                layerImage = null;
                layerGraphics = null;
            }
        }
    }

    /**
     * Edges count as inside. The test uses the screen corner and clip size from the last paint, so
     * before any paint only the corner point itself matches.
     */
    public final boolean contains(int px, int py) {
        return px >= bounds[6] && px <= bounds[6] + bounds[4] && py >= bounds[7] && py <= bounds[7] + bounds[5];
    }

    /**
     * Gives the anchored corner plus this node's own offset; offsets of ancestors are not
     * included.
     */
    public final void getAbsolutePosition(int[] dest, int off) {
        int x = bounds[0];
        int y = bounds[1];
        if (offset != null) {
            x += offset[0];
            y += offset[1];
        }
        dest[off++] = x;
        dest[off] = y;
    }

    /**
     * Converts a target position into an offset relative to the node's anchored corner, so the
     * node is drawn with its corner at x, y.
     */
    private void setOffsetFromScreen(int x, int y) {
        setOffset(x - bounds[0], y - bounds[1]);
    }

    /**
     * Only the node's own shift is set; the content offset in slots 2 and 3 is left untouched.
     */
    public final void setOffset(int x, int y) {
        if (offset == null) {
            offset = new int[4];
        }
        offset[0] = x;
        offset[1] = y;
    }

    public final void getOffset(int[] dest, int off) {
        int x = 0;
        int y = 0;
        if (offset != null) {
            x = offset[0];
            y = offset[1];
        }
        dest[off++] = x;
        dest[off] = y;
    }

    /**
     * At depth 0 the node's own flag changes; deeper calls change the inherited flag. An unchanged
     * value ends the walk early, and otherwise each child receives the new effective value (own
     * AND inherited). Example: turning a parent off makes every descendant's inherited flag false,
     * while their own flags keep their values.
     */
    void setEnabledFlag(int index, boolean active, int depth) {
        try {
            boolean[] flags = enabledFlags[index];
            if (depth == 0) {
                if (flags[1] == active) {
                    return;
                }
                flags[1] = active;
            } else {
                if (flags[0] == active) {
                    return;
                }
                flags[0] = active;
            }
            active = flags[1] & flags[0];
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    children[i].setEnabledFlag(index, active, depth + 1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fill node: attributes[0] is the fill type, attributes[1] is an ARGB color and attributes[2]
     * is the second gradient color.
     */
    private void handleFillMessage(int msg, Object context) {
        if (msg == 1) {
            values = new Object[1];
        } else if (msg == 2) {
            // Gradient types 1 and 2 cache a strip one pixel wide and full height, which is tiled
            // horizontally. Types 6 and 7 cache a strip one pixel high and full width, which is
            // tiled vertically.
            int type = attributes[0];
            int layerW = 0;
            int layerH = 0;
            if (type == 1 || type == 2) {
                layerW = 1;
                layerH = props[3];
            } else if (type == 6 || type == 7) {
                layerW = props[2];
                layerH = 1;
            }
            if (layerW != 0 && layerH != 0) {
                // pre-render one gradient strip that is tiled when painting
                Image layer = Image.createImage(layerW, layerH);
                Graphics lg = layer.getGraphics();
                // The translation puts the node's corner at the strip's origin, and values[0] is
                // cleared so that the recursive paint call draws the gradient directly into the
                // strip instead of tiling a cached one.
                lg.translate(-bounds[0], -bounds[1]);
                values[0] = null;
                handleFillMessage(32, lg);
                values[0] = layer;
                lg.translate(bounds[0], bounds[1]);
            }
        } else if (msg == 32) {
            int type = attributes[0];
            // Type 3 and colors with a zero alpha byte draw nothing, and neither does a zero-sized
            // node.
            if (type != 3 && attributes[1] >>> 24 != 0) {
                if (props[2] == 0 || props[3] == 0) {
                    return;
                }
                Graphics g = (Graphics) context;
                if (g == null) {
                    return;
                }
                int x;
                int y;
                // Once a strip has been cached, painting only tiles it across the node's
                // rectangle.
                if (values[0] != null) {
                    Image layer = (Image) values[0];
                    int layerW = layer.getWidth();
                    int layerH = layer.getHeight();
                    x = bounds[0];
                    y = bounds[1];
                    if (type == 1 || type == 2) {
                        while (x < bounds[0] + props[2]) {
                            g.drawImage(layer, x, y, 0);
                            x += layerW;
                        }
                    } else if (type == 6 || type == 7) {
                        while (y < bounds[1] + props[3]) {
                            g.drawImage(layer, x, y, 0);
                            y += layerH;
                        }
                    }
                    return;
                }
                int oldColor = g.getColor();
                g.setColor(attributes[1]);
                if (type == 0) {
                    // A fully opaque color uses fillRect. Any other alpha is blended with drawRGB
                    // over a pixel array of width × height, all set to that color.
                    if (attributes[1] >>> 24 == 255) {
                        g.fillRect(bounds[0], bounds[1], props[2], props[3]);
                    } else {
                        int[] colors = new int[props[2] * props[3]];
                        for (int i = 0; i < colors.length; i++) {
                            colors[i] = attributes[1];
                        }
                        g.drawRGB(colors, 0, props[2], bounds[0], bounds[1], props[2], props[3], true);
                    }
                } else if (type == 4) {
                    g.drawRect(bounds[0], bounds[1], props[2] - 1, props[3] - 1);
                } else if (type == 5) {
                    // Two rectangles, one inset horizontally and one inset vertically, are drawn
                    // so that the four corner pixels of the outline are left out.
                    g.drawRect(bounds[0] + 1, bounds[1], props[2] - 3, props[3] - 1);
                    g.drawRect(bounds[0], bounds[1] + 1, props[2] - 1, props[3] - 3);
                } else if (type == 1) {
                    // The four gradient types differ only in the direction value they pass to
                    // GraphicsUtil.drawGradient: 1, 3, 0 and 2.
                    GraphicsUtil.drawGradient(g, bounds[0], bounds[1], props[2], props[3], attributes[1], attributes[2], 1);
                } else if (type == 2) {
                    GraphicsUtil.drawGradient(g, bounds[0], bounds[1], props[2], props[3], attributes[1], attributes[2], 3);
                } else if (type == 6) {
                    GraphicsUtil.drawGradient(g, bounds[0], bounds[1], props[2], props[3], attributes[1], attributes[2], 0);
                } else if (type == 7) {
                    GraphicsUtil.drawGradient(g, bounds[0], bounds[1], props[2], props[3], attributes[1], attributes[2], 2);
                }
                g.setColor(oldColor);
            }
        } else if (msg == 64) {
            // Releases the cached strip; the next paint draws the gradient directly until opcode 2
            // builds a new one.
            values[0] = null;
        }
    }

    /**
     * Slide (list) node. attributes: [0] mode, [1] tween argument, [2] wrap flag, [3] scroll
     * style, [4] cell count, [5] value to read, [6] value to write. state: [0] last scroll delta,
     * [1] active arrows, [2] current index, [3] previous index, [4] target index, [5] tween
     * pending.
     */
    private void handleSlideMessage(int opcode, Object context) {
        if (opcode == 1) {
            state = new int[8];
            dirtyFlags = new boolean[1];
            setOffset(0, 0);
        } else if (opcode == 2) {
            // The cell table is built once. Cells fill the slots in stream order, and the kind 6
            // child goes in the trailing slot at index attributes[4].
            if (cells == null) {
                cells = new WidgetNode[attributes[4] + 1];
                int addIndex = attributes[4];
                state[7] = addIndex - 1;
                if (children != null) {
                    addIndex = 0;
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].kind == 5) {
                            cells[addIndex++] = children[i];
                        } else if (children[i].kind == 6) {
                            cells[attributes[4]] = children[i];
                        }
                    }
                }
            }
            int current;
            // A stored index at or past the cell count falls back to the first cell.
            if ((current = Event.getValue(attributes[5])) >= attributes[4]) {
                current = 0;
            }
            // Selecting, running one update, and selecting again leaves the dirty flag set, so the
            // following update applies the selection once more.
            selectCell(current);
            handleSlideMessage(16, null);
            selectCell(current);
        } else if (opcode == 16) {
            // While any arrow countdown is running, the whole update is skipped.
            if (state[1] != 0) {
                return;
            }
            // A deferred selection finishes only once Game.transitioning is false: the previous
            // cell is hidden in mode 1, and the new cell gets input and opcode 4.
            if (state[5] == 1) {
                if (Game.transitioning) {
                    return;
                }
                state[5] = 0;
                int prevIndex = state[3];
                int newIndex = state[2];
                if (attributes[0] == 1 && cells[prevIndex] != null) {
                    cells[prevIndex].setEnabledFlag(0, false, 0);
                }
                if (cells[newIndex] != null) {
                    cells[newIndex].setEnabledFlag(1, true, 0);
                    cells[newIndex].handleMessage(4, null);
                }
            }
            // In mode 0, a pointer release inside the list confirms the pointer when it is on the
            // current cell. It selects the first other cell under the pointer and releases the
            // pointer; the highlight slot is left out of the search.
            if (attributes[0] == 0 && Game.isPointerType(Game.POINTER_RELEASED) && contains(Game.getPointerX(), Game.getPointerY())) {
                int current = state[2];
                if (cells[current].contains(Game.getPointerX(), Game.getPointerY())) {
                    Game.confirmPointer();
                }
                for (int i = 0; i < cells.length - 1; i++) {
                    if (i != current && cells[i].contains(Game.getPointerX(), Game.getPointerY())) {
                        selectCell(i);
                        Game.releasePointer();
                        break;
                    }
                }
            } else if (!dirtyFlags[0] && attributes[5] != -1 && (attributes[6] == attributes[5] || attributes[6] == -1)) {
                int newValue;
                if ((newValue = Event.getValue(attributes[5])) >= attributes[4]) {
                    newValue = 0;
                }
                if (newValue != state[2]) {
                    scroll(newValue - state[2]);
                }
            }
            if (dirtyFlags[0]) {
                dirtyFlags[0] = false;
                int oldIndex = state[2];
                int newIndex = state[4];
                int highlight = attributes[4];
                state[3] = oldIndex;
                state[2] = newIndex;
                // The new index is written to the output value before the cells are checked, so
                // the value is updated even when a slot is empty.
                if (attributes[6] != -1) {
                    Event.setValue(attributes[6], newIndex);
                }
                if (cells[oldIndex] == null || cells[newIndex] == null) {
                    return;
                }
                // The old cell loses input and receives opcode 8 before the new one is shown.
                cells[oldIndex].setEnabledFlag(1, false, 0);
                cells[oldIndex].handleMessage(8, null);
                if (attributes[0] == 1) {
                    cells[newIndex].setEnabledFlag(0, true, 0);
                    if (oldIndex != newIndex) {
                        // Stage 0 receives the content offsets from before the scroll adjustment
                        // below, and stage 1, set further down, receives them afterwards.
                        Game.setTween(0, cells[oldIndex], cells[newIndex], offset[2], offset[3]);
                    }
                } else {
                    cells[newIndex].setEnabledFlag(1, true, 0);
                    cells[newIndex].handleMessage(4, null);
                }
                // The new cell's rectangle is computed in the slide's coordinates, including the
                // current content offset, so it can be compared with the slide's bounds.
                int cellX = cells[newIndex].bounds[0] + cells[newIndex].offset[0] + offset[2];
                int cellY = cells[newIndex].bounds[1] + cells[newIndex].offset[1] + offset[3];
                int cellW = cells[newIndex].props[2];
                int cellH = cells[newIndex].props[3];
                if (cells[highlight] != null) {
                    // center the highlight cell on the selected cell
                    cells[highlight].setOffset(cells[newIndex].bounds[0] - cells[highlight].bounds[0], cells[newIndex].bounds[1] - cells[highlight].bounds[1]);
                    int dw = cellW - cells[highlight].props[2];
                    int dh = cellH - cells[highlight].props[3];
                    cells[highlight].offset[0] += dw / 2;
                    cells[highlight].offset[1] += dh / 2;
                    if (dw < 0) {
                        cellX = cells[highlight].bounds[0] + offset[2] + cells[highlight].offset[0];
                        cellW = cells[highlight].props[2];
                    }
                    if (dh < 0) {
                        cellY = cells[highlight].bounds[1] + offset[3] + cells[highlight].offset[1];
                        cellH = cells[highlight].props[3];
                    }
                }
                int scrollAmount;
                // The content is re-positioned only when a scroll delta is pending, and the delta
                // is cleared once it has been applied.
                if ((scrollAmount = state[0]) != 0) {
                    int shiftX = 0;
                    int shiftY = 0;
                    switch (attributes[3]) {
                        default:
                            // By default the content moves by the smallest amount that brings the
                            // rectangle inside the slide. Example: slide x 0 width 100, cell x 90
                            // width 20 gives a shift of −10.
                            if (cellX < bounds[0]) {
                                shiftX = bounds[0] - cellX;
                                offset[2] += shiftX;
                            } else if (cellX + cellW > bounds[0] + props[2]) {
                                shiftX = bounds[0] + props[2] - (cellX + cellW);
                                offset[2] += shiftX;
                            }
                            if (cellY < bounds[1]) {
                                shiftY = bounds[1] - cellY;
                                offset[3] += shiftY;
                            } else if (cellY + cellH > bounds[1] + props[3]) {
                                shiftY = bounds[1] + props[3] - (cellY + cellH);
                                offset[3] += shiftY;
                            }
                            break;
                        // Style 2 uses the positions of cells 0 and 1 as two slots. A forward
                        // scroll moves the content by the distance between them, with the old cell
                        // in slot 0 and the new cell in slot 1; a backward scroll resets the
                        // content offset and swaps the slots.
                        case 2:
                            int refOld = 0;
                            int refNew = 1;
                            if (scrollAmount < 0) {
                                refOld = 1;
                                refNew = 0;
                                offset[2] = 0;
                                offset[3] = 0;
                            } else {
                                offset[2] = cells[0].bounds[0] - cells[1].bounds[0];
                                offset[3] = cells[0].bounds[1] - cells[1].bounds[1];
                            }
                            cells[oldIndex].setOffsetFromScreen(cells[refOld].bounds[0], cells[refOld].bounds[1]);
                            cells[newIndex].setOffsetFromScreen(cells[refNew].bounds[0], cells[refNew].bounds[1]);
                    }
                    state[0] = 0;
                }
                // Arrow children receive the negated content offset, so they stay in place while
                // the cells scroll.
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].kind == 7) {
                            children[i].setOffset(-offset[2], -offset[3]);
                        }
                    }
                }
                if (attributes[0] == 1 && oldIndex != newIndex) {
                    Game.setTween(1, cells[oldIndex], cells[newIndex], offset[2], offset[3]);
                    // When the transition starts, enabling the new cell is deferred to the update
                    // that sees the transition finished (state[5] is 1).
                    if (Game.startTween(attributes[1])) {
                        state[5] = 1;
                    }
                }
                // With no deferred tween, the switch completes now: in mode 1 the old cell is
                // hidden, and the new cell gains input and receives opcode 4.
                if (state[5] != 1) {
                    if (attributes[0] == 1 && oldIndex != newIndex) {
                        cells[oldIndex].setEnabledFlag(0, false, 0);
                    }
                    cells[newIndex].setEnabledFlag(1, true, 0);
                    cells[newIndex].handleMessage(4, null);
                }
            }
        }
    }

    /**
     * Leaves state[2] equal to the target, so the next update treats the selection as a change
     * from the same index, with no tween and no scroll delta.
     */
    private void selectCell(int index) {
        if (state[2] != index) {
            if (attributes[0] == 1) {
                cells[state[2]].setEnabledFlag(0, false, 0);
                // With scroll style 2, the content offset is set so that the target cell lands on
                // cell 0's position.
                if (attributes[3] == 2) {
                    offset[2] = cells[0].bounds[0] - (cells[index].bounds[0] + cells[index].offset[0]);
                    offset[3] = cells[0].bounds[1] - (cells[index].bounds[1] + cells[index].offset[1]);
                }
            }
            cells[state[2]].setEnabledFlag(1, false, 0);
            cells[state[2]].handleMessage(8, null);
            state[2] = index;
        }
        state[4] = index;
        dirtyFlags[0] = true;
    }

    /**
     * Moves the selection by delta and marks it dirty for the next update. The delta itself stays
     * in state[0] for the scroll adjustment and for the arrows, even when the clamped index does
     * not change.
     */
    public final void scroll(int delta) {
        if (attributes[2] != 0) {
            // wrapping list: take the shorter way around
            int itemCount = attributes[4];
            // In a wrapping list of 5, delta 4 becomes −1 and delta −4 becomes 1.
            int otherWay;
            if (delta > 0) {
                if ((otherWay = itemCount - delta) < delta) {
                    delta = -otherWay;
                }
            } else if (-(otherWay = itemCount + delta) > delta) {
                delta = otherWay;
            }
        }
        // The remainder keeps the delta within one lap, and a full lap means no move.
        if ((delta = delta % attributes[4]) == 0) {
            return;
        }
        state[0] = delta;
        int from;
        int to = (from = state[2]) + delta;
        int size;
        int lastIndex = (size = attributes[4]) - 1;
        // Example with 5 cells: from 4 by +1 gives 0 when wrapping and is clamped to 4 otherwise,
        // which leaves nothing to do.
        if (to < 0) {
            if (attributes[2] != 0) {
                to += size;
            } else {
                to = 0;
            }
        } else if (to > lastIndex) {
            if (attributes[2] != 0) {
                to -= size;
            } else {
                to = lastIndex;
            }
        }
        if (from != to) {
            state[4] = to;
            dirtyFlags[0] = true;
        }
        // Arrow children receive opcode 4 so they can react to the sign of the delta just stored.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].kind == 7) {
                    children[i].handleMessage(4, null);
                }
            }
        }
    }

    /**
     * Carousel node: values[0] holds the CardCarousel, and state[0] holds a pending direction.
     * attributes[1] is the value to follow, and attributes[2] is the value to write back.
     */
    private void handleAnimationMessage(int opcode, Object context) {
        if (opcode == 1) {
            state = new int[1];
            values = new Object[1];
        } else if (opcode == 2) {
            CardCarousel carousel = (CardCarousel) values[0];
            if (carousel == null) {
                carousel = new CardCarousel();
                values[0] = carousel;
                // Room for two images per kind 9 child, up to attributes[0] children. Each image
                // is taken from the cache and then cleared there, so from that point it is held by
                // the carousel.
                Image[] images = new Image[attributes[0] << 1];
                if (children != null) {
                    int imageCount = 0;
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].kind == 9) {
                            images[imageCount++] = (Image) ResourceCache.getEntry(ResourceCache.I, children[i].attributes[0]);
                            ResourceCache.clearEntry(ResourceCache.I, children[i].attributes[0]);
                            images[imageCount++] = (Image) ResourceCache.getEntry(ResourceCache.I, children[i].attributes[1]);
                            ResourceCache.clearEntry(ResourceCache.I, children[i].attributes[1]);
                        }
                    }
                }
                // Unused cache entries are dropped before the carousel loads the collected images.
                ResourceCache.unloadUnused(true);
                carousel.loadResources(images);
            }
            int index = Event.getValue(attributes[1]);
            carousel.setRotationIndex(index);
        } else if (opcode == 4 || opcode == 8) {
            CardCarousel carousel = (CardCarousel) values[0];
            if (carousel != null) {
                carousel.resetTimer();
            }
        } else if (opcode == 16) {
            CardCarousel carousel = (CardCarousel) values[0];
            int direction = state[0];
            // When the carousel only follows a value and writes nothing back, the sign of the
            // difference between its rotation and that value sets the direction.
            if (attributes[1] != -1 && attributes[2] == -1) {
                int target = Event.getValue(attributes[1]);
                int diff;
                if ((diff = carousel.getRotationIndex() - target) != 0) {
                    direction = diff;
                }
            }
            // A negative direction is sent as key 23 and a positive one as key 24. Zero is passed
            // through unchanged.
            if (direction < 0) {
                direction = 23;
            } else if (direction > 0) {
                direction = 24;
            }
            if (Game.inputDetected) {
                carousel.resetTimer();
            }
            carousel.handleKey(direction);
            // After any move, the new rotation is written to the output value (when one is set)
            // and the pending direction is cleared.
            if (direction != 0) {
                if (attributes[2] != -1) {
                    Event.setValue(attributes[2], carousel.getRotationIndex());
                }
                state[0] = 0;
            }
        } else if (opcode == 32) {
            // Painting needs a non-empty clip from this paint pass. The translation is removed so
            // the carousel draws in absolute coordinates, and then exactly the old translation is
            // restored, whatever the carousel left behind.
            if (bounds[4] > 0 && bounds[5] > 0) {
                Graphics g = (Graphics) context;
                int tx = g.getTranslateX();
                int ty = g.getTranslateY();
                g.translate(-tx, -ty);
                ((CardCarousel) values[0]).paint(g, bounds[0] + tx, bounds[1] + ty, props[2], props[3]);
                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            }
        } else if (opcode == 64) {
            // Dropping the carousel makes the next opcode 2 gather images and build it again.
            values[0] = null;
        }
    }

    /**
     * Gauge node. state: [0] steps done, [1] step total, [2] progress in 16.16, [3] bar width, [4]
     * inner width. attributes: [2] frame color, [3] bar color, [4] border width, [5] padding.
     */
    private void handleGaugeMessage(int opcode, Object context) {
        if (opcode == 1) {
            state = new int[5];
        } else if (opcode == 2) {
            finished = false;
            state[0] = 0;
            state[1] = 0;
            // Types 0 and 1 reset the cache states (passing whether the type is 0) and use the
            // pending count as the total; other types keep a total of zero.
            switch (attributes[0]) {
                case 0:
                case 1:
                    ResourceCache.resetStates(attributes[0] == 0);
                    state[1] = ResourceCache.getPendingCount();
                    break;
            }
            // Inner width = width − 2 × (border + padding). Example: 100 wide, border 2, padding 3
            // gives 90.
            state[4] = props[2] - ((attributes[4] + attributes[5]) << 1);
        } else if (opcode == 16) {
            if (finished) {
                return;
            }
            // Each update drops unused cache entries and advances the count by one.
            ResourceCache.unloadUnused(false);
            // The old count is compared before the increment, so a total of zero finishes on the
            // first update without dividing by zero, and the bar is then drawn at full inner
            // width.
            if (state[0]++ >= state[1]) {
                finished = true;
                state[2] = 65536;
                state[3] = state[4];
                return;
            }
            // progress as 16.16 fixed point
            state[2] = state[0] << 16;
            state[2] /= state[1];
            // Example: old count 2 of 4 becomes 3, giving 3 × 65536 / 4 = 49152, and with inner
            // width 100 the bar is 1 + (99 × 49152 >> 16) = 75.
            state[3] = 1 + (((state[4] - 1) * state[2]) >> 16);
            return;
        } else if (opcode == 32) {
            Graphics g = (Graphics) context;
            if (g == null) {
                return;
            }
            int oldColor = g.getColor();
            int x = bounds[0];
            int y = bounds[1];
            int w = props[2];
            int h = props[3];
            g.setColor(attributes[2]);
            int i;
            // With no padding, the whole rectangle is filled with the frame color and the bar area
            // is inset by the border.
            if (attributes[5] == 0) {
                g.fillRect(bounds[0], bounds[1], w, h);
                i = attributes[4];
                int diff = i << 1;
                x += i;
                y += i;
                w -= diff;
                h -= diff;
            } else {
                w--;
                h--;
                int outline = 0;
                while (outline < attributes[4]) {
                    g.drawRect(x++, y++, w, h);
                    outline++;
                    w -= 2;
                    h -= 2;
                }
                w++;
                h++;
                i = 0;
                while (i < attributes[5]) {
                    x++;
                    y++;
                    w -= 2;
                    h -= 2;
                    i++;
                }
            }
            // attributes[1] picks a solid bar of the current width, or a full-width gradient
            // clipped to that width, after which the clip is reset to the node's rectangle.
            if (attributes[1] == 0) {
                g.setColor(attributes[3]);
                g.fillRect(x, y, state[3], h);
            } else {
                g.setClip(x, y, state[3], h);
                GraphicsUtil.drawGradient(g, x, y, w, h, attributes[3], attributes[2], 0);
                g.setClip(bounds[0], bounds[1], props[2], props[3]);
            }
            g.setColor(oldColor);
        }
    }
}
