/*
 * Each Sprite is one screen object set up from a short array: the first entry picks a type, the
 * next two give a position, and load turns the type into an animation, image, text box, pixel or
 * rectangle with its speed, looping and hit points. The sprite keeps two positions: the inherited
 * anchorX/anchorY is the target, and currentX/currentY is where it is drawn. update moves current
 * toward the target each tick, after letting any running Trajectory advance the sprite, and then
 * steps the frame. paint draws nothing unless flag 256 is set and flag 64 is clear. startPath
 * reads the static templates table, so initTemplates must have run first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends SpriteBase {
    /**
     * Palette for type 16 pixels. With a single entry, any colorIndex reduces to index 0 in paint.
     */
    public static final int[] colors = {0xFFFFFF};

    /**
     * Marks an empty sprite. reset sets this value, and when data[0] holds it, load returns right
     * after reading the position, so no animation, image or text is set up.
     */
    static final int TYPE_NONE = -1;

    /**
     * facing ends up 2 or 3 and facingDown 0 or 1, as moveTowardTarget sets them. speed is the
     * step that update passes to the movement methods. serial is this instance's number from
     * instanceCount, starting at 0.
     */
    public int type, serial, lookIndex, colorIndex, facing, facingDown, speed;
    public Animation animation;
    public Image image;
    /**
     * Static, so every Sprite shares this one field. reset puts it back to null.
     */
    public static Image sharedImage;
    /**
     * Only type 6 creates this Vector in load, and reset clears it.
     */
    public Vector children;

    /**
     * Both rectangle buffers hold four ints. load reads entries 1 and 3 as the vertical extent.
     */
    static final int RECT_BUF_SIZE = 4;

    /**
     * load stages animIndex and loopMode and passes them to setAnimationLoop at its end. An
     * animIndex of -1 means there is no animation sequence, and fixedFrame >= 0 then names the
     * single frame that drawAt draws. In flags, bit 256 means a redraw is needed, 64 means hidden,
     * and 0x10 stops update from advancing frames. The whole word also goes to the Animation
     * bounds and draw calls. fillColor, rectW and rectH describe the type 17 rectangle.
     */
    private int animIndex, fixedFrame, loopMode, flags, fillColor, rectW, rectH;
    /**
     * The position the sprite is drawn at. It equals the inherited anchorX/anchorY once the sprite
     * has reached its target.
     */
    public int currentX, currentY;
    /**
     * Counts constructed sprites to hand out serial numbers. Nothing here ever decrements it.
     */
    private static int instanceCount;
    /**
     * hitPoints comes from hitPointsForType for the types whose load case calls it. The text
     * fields serve types 8, 13 and 14.
     */
    public int textHeight, textWidth, textId, textAlign, fontId, hitPoints;
    public String text;
    /**
     * getTargetRect and getCurrentRect both return this array, so each call overwrites what the
     * previous call returned. Copy the values if both rectangles are needed at once.
     */
    private final int[] outBuf = new int[RECT_BUF_SIZE];
    /**
     * Trajectories built by initTemplates, indexed by the values that typeToTemplate and startPath
     * use. Null before initTemplates and after releaseTemplates.
     */
    public static Vector templates;
    /**
     * This sprite's own trajectory. startPath builds it from a template and update advances it.
     * Null when no path is running.
     */
    private Trajectory path;

    /**
     * Direction bits chosen by startPath and passed to every path.advance call.
     */
    private int pathFlags;

    /**
     * reset, called inside load, sets these defaults again, except for serial, the text fields and
     * hitPoints. load then applies data.
     */
    public Sprite(short[] data) {
        serial = instanceCount++;
        text = "";
        type = 0;
        lookIndex = -1;
        colorIndex = -1;
        facing = 3;
        facingDown = 1;
        path = null;
        hitPoints = 0;
        speed = 0;
        textHeight = textWidth = textId = textAlign = fontId = 0;
        children = null;
        image = null;
        animation = null;
        animIndex = -1;
        fixedFrame = -1;
        loopMode = 0;
        flags = 0;
        fillColor = 0;
        rectW = rectH = 0;
        currentY = 0;
        currentX = 0;
        load(data);
    }

    /**
     * Builds the trajectory table from the current screen size, so it must run after
     * Game.screenWidth and Game.screenHeight are known and before any startPath call. Offsets
     * scale with the larger screen side. On 240x320, max is 320, so max/8 is 40, max/32 is 10,
     * max/16 is 20 and -max/3 is -106, all by integer division.
     */
    public static void initTemplates() {
        templates = new Vector();
        int max = Math.max(Game.screenWidth, Game.screenHeight);
        int min = Math.min(Game.screenWidth, Game.screenHeight);
        Waypoint[] w = new Waypoint[8];
        w[0] = new Waypoint(0, max / 8, 1);
        w[1] = new Waypoint(max / 32, max / 8, 1);
        w[2] = new Waypoint(max / 16, max / 8, 1);
        w[3] = new Waypoint(max / 8, max / 8, 1);
        w[4] = new Waypoint(max / 8, -max / 8, 1);
        w[5] = new Waypoint(max / 16, -max / 8, 1);
        w[6] = new Waypoint(max / 32, -max / 8, 1);
        w[7] = new Waypoint(0, -max / 3, 2);
        Trajectory t = new Trajectory(w, 1);
        templates.addElement(t);
        w = new Waypoint[2];
        w[0] = new Waypoint(max / 8, max / 8, 1);
        w[1] = new Waypoint(-max / 8, max / 8, 1);
        t = new Trajectory(w, -1);
        templates.addElement(t);
        w = new Waypoint[7];
        w[0] = new Waypoint(0, max * 3 / 4, 1);
        w[1] = new Waypoint(0, -max / 2, 1);
        w[2] = new Waypoint(0, max / 2, 1);
        w[3] = new Waypoint(0, -max / 2, 1);
        w[4] = new Waypoint(0, max / 2, 1);
        w[5] = new Waypoint(0, -max / 2, 1);
        w[6] = new Waypoint(0, max * 4 / 3, 2);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        w = new Waypoint[2];
        // Only this template uses the smaller side. On 240x320, min/2 is 120.
        w[0] = new Waypoint(0, min / 2, 1);
        w[1] = new Waypoint(max, max, 1);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        w = new Waypoint[1];
        w[0] = new Waypoint(0, max * 4 / 3, 2);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        // Templates 5, 6 and 7 repeat template 0 with one, two and three extra leading (0, max/8)
        // waypoints.
        w = new Waypoint[9];
        w[0] = new Waypoint(0, max / 8, 1);
        w[1] = new Waypoint(0, max / 8, 1);
        w[2] = new Waypoint(max / 32, max / 8, 1);
        w[3] = new Waypoint(max / 16, max / 8, 1);
        w[4] = new Waypoint(max / 8, max / 8, 1);
        w[5] = new Waypoint(max / 8, -max / 8, 1);
        w[6] = new Waypoint(max / 16, -max / 8, 1);
        w[7] = new Waypoint(max / 32, -max / 8, 1);
        w[8] = new Waypoint(0, -max / 3, 2);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        w = new Waypoint[10];
        w[0] = new Waypoint(0, max / 8, 1);
        w[1] = new Waypoint(0, max / 8, 1);
        w[2] = new Waypoint(0, max / 8, 1);
        w[3] = new Waypoint(max / 32, max / 8, 1);
        w[4] = new Waypoint(max / 16, max / 8, 1);
        w[5] = new Waypoint(max / 8, max / 8, 1);
        w[6] = new Waypoint(max / 8, -max / 8, 1);
        w[7] = new Waypoint(max / 16, -max / 8, 1);
        w[8] = new Waypoint(max / 32, -max / 8, 1);
        w[9] = new Waypoint(0, -max / 3, 2);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        w = new Waypoint[11];
        w[0] = new Waypoint(0, max / 8, 1);
        w[1] = new Waypoint(0, max / 8, 1);
        w[2] = new Waypoint(0, max / 8, 1);
        w[3] = new Waypoint(0, max / 8, 1);
        w[4] = new Waypoint(max / 32, max / 8, 1);
        w[5] = new Waypoint(max / 16, max / 8, 1);
        w[6] = new Waypoint(max / 8, max / 8, 1);
        w[7] = new Waypoint(max / 8, -max / 8, 1);
        w[8] = new Waypoint(max / 16, -max / 8, 1);
        w[9] = new Waypoint(max / 32, -max / 8, 1);
        w[10] = new Waypoint(0, -max / 3, 2);
        t = new Trajectory(w, 1);
        templates.addElement(t);
        // Template 8 is sized from frame 0 of animation 13, or of 12 when Device.getModel()
        // returns 4. If that animation is not loaded, the table ends at index 7, and startPath
        // ignores index 8, which types 38 and 39 ask for.
        int index = 13;
        if (Device.getModel() == 4) {
            index = 12;
        }
        Animation anim = Game.animations[index];
        if (anim != null) {
            int animWidth = anim.getFrameWidth(0);
            w = new Waypoint[3];
            // (screenWidth - animWidth) / 2 centres a frame of that width. On a 240-wide screen
            // with a 40-wide frame it is 100, and the third waypoint's 200 puts the frame's right
            // edge on the screen edge.
            w[0] = new Waypoint((Game.screenWidth - animWidth) / 2, max / 8, 0);
            w[1] = new Waypoint(0, 0, 3);
            w[2] = new Waypoint(Game.screenWidth - animWidth, 0, 3);
            t = new Trajectory(w, -1);
            templates.addElement(t);
        }
    }

    /**
     * templates becomes null, so startPath must not run again until initTemplates rebuilds the
     * table, since it calls templates.size().
     */
    public static void releaseTemplates() {
        templates = null;
    }

    /**
     * Reinitialises the sprite from data. data[0] is the type, data[1] and data[2] the position,
     * and some types also read data[3] to data[6], so data must be that long for the chosen type.
     * Current and target both start at the loaded position, so the sprite stays still until a case
     * below moves anchorY or a caller sets a target.
     */
    public void load(short[] data) {
        reset();
        type = data[0];
        anchorX = data[1];
        anchorY = data[2];
        currentX = anchorX;
        currentY = anchorY;
        if (type == TYPE_NONE) {
            return;
        }
        // Scratch rectangle for the bounds calls below. Only entries 1 and 3 are read.
        final int[] bounds = new int[4];
        switch (type) {
            case 1: {
                Game.loadAnimation(1);
                animation = Game.animations[1];
            }
            break;
            case 2:
            case 3: {
                Game.loadAnimation(3);
                animation = Game.animations[3];
                speed = 4;
                // setFrame runs before super.setAnimation at the end and leaves animIndex at -1.
                // The final setAnimationLoop call therefore passes -1, and the sprite shows
                // fixedFrame.
                setFrame(0);
            }
            break;
            case 4: {
                Game.loadAnimation(0);
                animation = Game.animations[0];
            }
            break;
            case 5: {
                Game.loadAnimation(2);
                animation = Game.animations[2];
                setFrame(data[3]);
            }
            break;
            case 6: {
                Game.loadAnimation(4);
                animation = Game.animations[4];
                children = new Vector();
                speed = 8;
            }
            break;
            case 7: {
                Game.loadAnimation(4);
                animation = Game.animations[4];
                animIndex = 9;
                loopMode = -1;
                speed = 5;
                // Bounds are taken for the first frame at origin 0, 0. Negating the extent puts
                // the target that many pixels above y = 0, so an extent of 30 gives -30. currentY
                // keeps data[2], so update carries the sprite up off the top. Cases 20, 21 and 22
                // work the same way.
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = -(bounds[3] - bounds[1]);
            }
            break;
            case 8: {
                textWidth = data[3];
                textHeight = data[4];
                textId = data[5];
                String s = "";
                if (textId != -1) {
                    s = TextRenderer.getString(textId);
                }
                // The text box is placed at the loaded anchor. paint later draws it with
                // TextRenderer.drawText.
                TextRenderer.setTextBox(s, textWidth, textHeight, anchorX, anchorY);
            }
            break;
            case 9: {
                // the first loaded image is shared until the next reset
                if (sharedImage == null) {
                    image = TextRenderer.loadImage("/2", data[3]);
                    sharedImage = image;
                } else {
                    image = sharedImage;
                }
                setFlag(256);
            }
            break;
            case 10: {
                image = TextRenderer.loadImage("/2", data[3]);
                setFlag(256);
            }
            break;
            case 11: {
                Game.loadAnimation(6);
                animation = Game.animations[6];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                // hitPointsForType reads the type field assigned above, so it has to come after
                // that assignment. The same holds in every case that calls it.
                hitPoints = hitPointsForType();
            }
            break;
            case 12: {
                Game.loadAnimation(15);
                animation = Game.animations[15];
                setFrame(1);
            }
            break;
            case 13: {
                textAlign = data[3];
                fontId = data[4];
                textId = data[5];
                // A width of 0 or less falls back to the screen width, the clip width used in
                // paint.
                textWidth = data[6] > 0 ? data[6] : Game.screenWidth;
            }
            break;
            case 14: {
                textAlign = data[4];
                textId = data[3];
            }
            break;
            case 15: {
                Game.loadAnimation(3);
                animation = Game.animations[3];
                setFrame(29);
            }
            break;
            case 16: {
                colorIndex = data[3];
                speed = 2;
            }
            break;
            case 17: {
                rectW = data[3];
                rectH = data[4];
                // fillColor starts at 0 here. setFillColor changes it for the next paint.
                fillColor = 0;
                speed = 4;
            }
            break;
            case 19: {
                Game.loadAnimation(14);
                animation = Game.animations[14];
                animIndex = -1;
                loopMode = -1;
            }
            break;
            case 20: {
                Game.loadAnimation(4);
                animation = Game.animations[4];
                animIndex = 10;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = -(bounds[3] - bounds[1]);
            }
            break;
            case 21: {
                Game.loadAnimation(4);
                animation = Game.animations[4];
                animIndex = 11;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = -(bounds[3] - bounds[1]);
            }
            break;
            case 22: {
                Game.loadAnimation(4);
                animation = Game.animations[4];
                animIndex = 12;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = -(bounds[3] - bounds[1]);
            }
            break;
            case 23: {
                Game.loadAnimation(7);
                animation = Game.animations[7];
                animIndex = 0;
                loopMode = -1;
                speed = 2;
                hitPoints = hitPointsForType();
            }
            break;
            case 24: {
                Game.loadAnimation(8);
                animation = Game.animations[8];
                animIndex = 0;
                loopMode = -1;
                speed = 2;
                hitPoints = hitPointsForType();
            }
            break;
            case 25: {
                Game.loadAnimation(5);
                animation = Game.animations[5];
                animIndex = 2;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                // Puts the target bounds[3]-bounds[1] pixels below the screen, whose bottom is
                // that of the clip used in paint. For an extent of 30 the target is 238. currentY
                // still holds data[2], so the sprite travels there from its loaded position. The
                // other "Game.screenHeight +" cases work the same way.
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 26:
            case 27: {
                Game.loadAnimation(5);
                animation = Game.animations[5];
                animIndex = 3;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 28: {
                Game.loadAnimation(17);
                animation = Game.animations[17];
                animIndex = 0;
                loopMode = 1;
                speed = 1;
                hitPoints = hitPointsForType();
            }
            break;
            case 29: {
                Game.loadAnimation(17);
                animation = Game.animations[17];
                animIndex = 7;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 30: {
                Game.loadAnimation(17);
                animation = Game.animations[17];
                animIndex = 8;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 31: {
                Game.loadAnimation(17);
                animation = Game.animations[17];
                animIndex = 6;
                loopMode = -1;
                speed = 5;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 32: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 3;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 33: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 5;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 34: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 7;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 35: {
                Game.loadAnimation(9);
                animation = Game.animations[9];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                hitPoints = hitPointsForType();
            }
            break;
            case 36: {
                Game.loadAnimation(10);
                animation = Game.animations[10];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                hitPoints = hitPointsForType();
            }
            break;
            case 37: {
                Game.loadAnimation(11);
                animation = Game.animations[11];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                hitPoints = hitPointsForType();
            }
            break;
            case 38: {
                Game.loadAnimation(12);
                animation = Game.animations[12];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                hitPoints = hitPointsForType();
            }
            break;
            case 39: {
                Game.loadAnimation(13);
                animation = Game.animations[13];
                animIndex = 0;
                loopMode = -1;
                speed = 3;
                hitPoints = hitPointsForType();
            }
            break;
            case 41: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 4;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 42: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 2;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 43: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 1;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            case 44: {
                Game.loadAnimation(16);
                animation = Game.animations[16];
                animIndex = 0;
                loopMode = -1;
                speed = 2;
                animation.getAnimationBounds(bounds, animIndex, 0, 0, 0, 0);
                anchorY = Game.screenHeight + (bounds[3] - bounds[1]);
            }
            break;
            default:
                break;
        }
        // Types with no animation, such as text, images, pixels and rectangles, skip this step.
        if (animation != null) {
            super.setAnimation(animation);
            setAnimationLoop(animIndex, loopMode);
        }
        // Every type except TYPE_NONE, including types with no case above, starts out marked for
        // redraw.
        setFlag(256);
    }

    /**
     * Rebuilds the text box at the current anchor with the stored sizes. The string kept in text
     * is drawn by type 8 only when textId is -1.
     */
    public void setText(String t) {
        TextRenderer.setTextBox(t, textWidth, textHeight, anchorX, anchorY);
        text = t;
    }

    /**
     * Moving both positions together leaves moveTowardTarget nothing to do, so the jump is
     * immediate and isIdle can be true at once.
     */
    public void teleport(int x, int y) {
        anchorX = x;
        currentX = x;
        anchorY = y;
        currentY = y;
    }

    /**
     * offsetx and offsety shift only type 17 and the animated default. Images, text and pixels
     * draw at unshifted coordinates. Types 8, 13, 14 and 16 leave flag 256 set, so every paint
     * draws them again.
     */
    public void paint(Graphics g, int offsetx, int offsety) {
        // 64 hides the sprite, 256 marks it as needing a redraw
        if (hasFlag(64) || !hasFlag(256)) {
            return;
        }
        // Resetting the clip to the whole screen on each call stops a clip left by earlier drawing
        // from cutting this sprite.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        switch (type) {
            case 8: {
                // Type 8 always uses font 0 here. fontId is used only by type 13.
                final int font = 0;
                TextRenderer.setFont(font);
                if (TextRenderer.isReady()) {
                    String textToDraw = "";
                    if (textId != -1) {
                        textToDraw = TextRenderer.getString(textId);
                    } else {
                        textToDraw = text;
                    }
                    TextRenderer.drawText(textToDraw, g, null, font);
                }
            }
            break;
            case 9:
            case 10: {
                if (image != null) {
                    // Images are drawn at the anchor, not at currentX/currentY. An lcdui anchor
                    // value of 0 is treated as top left.
                    g.drawImage(image, anchorX, anchorY, 0);
                }
                clearFlag(256);
            }
            break;
            case 13: {
                if (textId >= 0) {
                    text = TextRenderer.getString(textId);
                }
                TextRenderer.setFont(fontId);
                TextRenderer.drawWrapped(text, g, textWidth, currentX, currentY, textAlign);
            }
            break;
            case 14: {
                if (textId >= 0) {
                    text = TextRenderer.getString(textId);
                }
                if (text != null && text.length() > 0) {
                    // textAlign is passed as the lcdui anchor argument, so it must be a valid
                    // Graphics anchor combination or drawString throws IllegalArgumentException.
                    g.drawString(text, currentX, currentY, textAlign);
                }
            }
            break;
            case 16: {
                // data[3] for type 16 wraps round the colors table.
                g.setColor(colors[colorIndex % colors.length]);
                // A line whose two ends coincide draws one pixel at the anchor.
                g.drawLine(anchorX, anchorY, anchorX, anchorY);
            }
            break;
            case 17: {
                // fillRect runs after drawBox with the same origin and size, painting fillColor
                // over that area.
                TextRenderer.drawBox(g, currentX + offsetx, currentY + offsety, rectW, rectH);
                g.setColor(fillColor);
                g.fillRect(currentX + offsetx, currentY + offsety, rectW, rectH);
                clearFlag(256);
            }
            break;
            default: {
                Animation a = getAnimation();
                if (a == null) {
                    break;
                }
                // Both values set the look. When both are 0 or more, colorIndex is applied second
                // and wins.
                if (lookIndex >= 0) {
                    a.setLook(lookIndex);
                }
                if (colorIndex >= 0) {
                    a.setLook(colorIndex);
                }
                drawAt(g, currentX + offsetx, currentY + offsety);
                // Flag 256 is cleared only when an animation exists, so an animated type without
                // one keeps its flag.
                clearFlag(256);
            }
            break;
        }
    }

    /**
     * Moves the sprite according to its type, then advances the frame unless flag 0x10 is set.
     * Types 11, 24 and 35 to 39 move the same step on both axes. Type 23 and the default split the
     * step with stepTowardTarget, so a diagonal move keeps roughly to its line.
     */
    public void update() {
        switch (type) {
            case 11:
            case 24:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {
                if (path != null) {
                    path.advance(this, pathFlags);
                }
                moveTowardTarget(speed, speed);
            }
            break;
            case 14:
                break;
            case 16: {
                // teleport moves anchor and current together, so the sprite falls 3 pixels per
                // update and wraps to y = 0 once past the screen. The moveTowardTarget call then
                // has nothing to do.
                teleport(anchorX, anchorY + 3);
                if (anchorY > Game.screenHeight) {
                    teleport(anchorX, 0);
                }
                moveTowardTarget(speed, speed);
            }
            break;
            case 23: {
                if (path != null) {
                    path.advance(this, pathFlags);
                }
                stepTowardTarget(speed);
            }
            break;
            case 29: {
                // Type 29 drifts left by speed / 2 each tick, which is 2 for its speed of 5.
                // Dragging the target x along leaves only the vertical move toward anchorY for
                // moveTowardTarget. Type 30 mirrors this to the right.
                int drift = speed / 2;
                currentX -= drift;
                anchorX = currentX;
                moveTowardTarget(speed, speed);
            }
            break;
            case 30: {
                int drift = speed / 2;
                currentX += drift;
                anchorX = currentX;
                moveTowardTarget(speed, speed);
            }
            break;
            default: {
                // A speed of 0 falls back to 2, so default types still reach a target that has
                // been set.
                stepTowardTarget(speed > 0 ? speed : 2);
            }
            break;
        }
        // With 0x10 set, the frame freezes while the movement above still runs.
        if ((flags & 0x10) == 0) {
            if (animation != null) {
                advanceFrame();
            }
        }
    }

    /**
     * Steps the frame, then reports the new frame's area to Game.invalidate and marks the sprite
     * for redraw. The area is measured at the anchor, not at currentX/currentY. rectBuf is zeroed
     * first, so an entry the bounds call leaves untouched reads 0 rather than the previous frame's
     * value. Does nothing when the animation index is -1, as it is for fixed-frame sprites.
     */
    public void advanceFrame() {
        if (getAnimation() == null || getAnimationIndex() < 0) {
            return;
        }
        nextFrame();
        rectBuf[0] = 0;
        rectBuf[1] = 0;
        rectBuf[2] = 0;
        rectBuf[3] = 0;
        animation.getAnimationBounds(rectBuf, getAnimationIndex(), getFrame(), anchorX, anchorY, flags);
        Game.invalidate(rectBuf);
        setFlag(256);
    }

    /**
     * A loopMode of -1, which many types get in load, makes this true whatever the frame, and so
     * does having no animation sequence.
     */
    public boolean isDone() {
        return getAnimationIndex() < 0 || isAnimationEnded() || loopMode == -1;
    }

    /**
     * Keeps loopMode in step with the base class so that isDone can read it.
     */
    public void setAnimationLoop(int animationIndex, int loop) {
        loopMode = loop;
        super.setAnimationLoop(animationIndex, loop);
    }

    /**
     * Switches to one fixed frame. The -1 index stops advanceFrame from stepping and makes drawAt
     * and the rect getters use fixedFrame instead. The base index is changed only when an
     * animation is attached.
     */
    public void setFrame(int frame) {
        fixedFrame = frame;
        animIndex = -1;
        if (getAnimation() != null) {
            setAnimationIndex(animIndex);
        }
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFillColor(int c) {
        fillColor = c;
    }

    /**
     * Handles y before x and clamps each axis so it never passes the target. facingDown becomes 0
     * when moving toward smaller y and 1 toward larger y. facing becomes 2 toward smaller x and 3
     * toward larger x.
     */
    public void moveTowardTarget(int stepx, int stepy) {
        // Returns without setting 256 when already at the target, so this call never marks an idle
        // sprite for redraw.
        if (anchorX == currentX && anchorY == currentY) {
            return;
        }
        if (anchorY < currentY) {
            currentY -= stepy;
            // Clamping makes arrival exact. With currentY 100, anchorY 98 and a step of 4, the
            // move gives 96, which is clamped to 98.
            if (currentY < anchorY) {
                currentY = anchorY;
            }
            facingDown = 0;
        } else if (currentY < anchorY) {
            currentY += stepy;
            if (currentY > anchorY) {
                currentY = anchorY;
            }
            facingDown = 1;
        }
        if (anchorX < currentX) {
            currentX -= stepx;
            if (currentX < anchorX) {
                currentX = anchorX;
            }
            facing = 2;
        } else if (currentX < anchorX) {
            currentX += stepx;
            if (currentX > anchorX) {
                currentX = anchorX;
            }
            facing = 3;
        }
        setFlag(256);
    }

    /**
     * Shrinks the step on the shorter axis by the integer ratio of the longer distance to the
     * shorter one. With step 4, dx 40 and dy 10, the ratio is 4, so x moves 4 and y moves 1. With
     * dx 30 and dy 20, the ratio is 1 and both move 4. A step smaller than the ratio gives 0: step
     * 2 with dx 50 and dy 10 leaves y still until dx shrinks enough. Equal or axis-aligned
     * distances keep the full step on both axes.
     */
    public void stepTowardTarget(int step) {
        int dx = Math.abs(anchorX - currentX);
        int dy = Math.abs(anchorY - currentY);
        int stepx = step;
        int stepy = step;
        // dx > 0 and dy > 0 make mind at least 1, so the division below never divides by zero.
        if (dx > 0 && dy > 0 && dx != dy) {
            int maxd = Math.max(dx, dy);
            int mind = Math.min(dx, dy);
            int ratio = maxd / mind;
            if (dx == maxd) {
                stepy = step / ratio;
            } else {
                stepx = step / ratio;
            }
        }
        moveTowardTarget(stepx, stepy);
    }

    /**
     * Arrived means at the target with any running path finished.
     */
    public boolean isArrived() {
        return isIdle(true);
    }

    /**
     * Passing false ignores the path, so a sprite standing between waypoints can count as idle.
     */
    public boolean isIdle(boolean checkTrajectory) {
        return (anchorX == currentX && anchorY == currentY
                && (!checkTrajectory || path == null || path.isFinished()));
    }

    /**
     * Rectangle at the target position. With no animation sequence and no fixed frame, it returns
     * outBuf holding whatever an earlier call left there. Both branches need animation to be
     * non-null.
     */
    public int[] getTargetRect() {
        int[] r = outBuf;
        if (getAnimationIndex() >= 0) {
            animation.getAnimationBounds(r, getAnimationIndex(), getFrame(), anchorX, anchorY, flags);
        } else if (fixedFrame >= 0) {
            animation.getFrameBounds(r, fixedFrame, anchorX, anchorY, flags);
        }
        return r;
    }

    /**
     * Same as getTargetRect but at the drawn position. It shares outBuf, so it overwrites the
     * array getTargetRect returned.
     */
    public int[] getCurrentRect() {
        int[] r = outBuf;
        if (getAnimationIndex() >= 0) {
            animation.getAnimationBounds(r, getAnimationIndex(), getFrame(), currentX, currentY, flags);
        } else if (fixedFrame >= 0) {
            animation.getFrameBounds(r, fixedFrame, currentX, currentY, flags);
        }
        return r;
    }

    /**
     * drawAnimation is given no position, so the anchor is set to x, y for the call and then
     * restored, which leaves the movement target unchanged. A fixed frame is drawn directly at x,
     * y.
     */
    public void drawAt(Graphics g, int x, int y) {
        if (getAnimation() != null && getAnimationIndex() >= 0) {
            int oldx = anchorX;
            int oldy = anchorY;
            anchorX = x;
            anchorY = y;
            drawAnimation();
            anchorX = oldx;
            anchorY = oldy;
        } else if (fixedFrame >= 0) {
            animation.drawFrame(g, fixedFrame, x, y, flags, 0, 0, false);
        }
    }

    /**
     * Moves only the target. update then walks currentX/currentY toward it at speed. startPath
     * reads a target set this way as a direction and then cancels it.
     */
    public void setTarget(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * Types 36 and 37 share template 2, and types 38 and 39 share template 8. Any other type
     * returns -1, which startPath treats as no path.
     */
    public int typeToTemplate(int t) {
        int idx = -1;
        switch (t) {
            case 11: {
                idx = 4;
            }
            break;
            case 23: {
                idx = 0;
            }
            break;
            case 24: {
                idx = 3;
            }
            break;
            case 35: {
                idx = 1;
            }
            break;
            case 36:
            case 37: {
                idx = 2;
            }
            break;
            case 38:
            case 39: {
                idx = 8;
            }
            break;
            default:
                break;
        }
        return idx;
    }

    /**
     * A negative index picks the template for this sprite's type. The sprite gets its own
     * Trajectory object, and an existing one is reused through copyFrom, so path.advance runs on
     * this sprite's object rather than the table entry.
     */
    public void startPath(int templateIndex) {
        if (templateIndex < 0) {
            templateIndex = typeToTemplate(type);
        }
        if (templateIndex < 0 || templateIndex >= templates.size()) {
            return;
        }
        Trajectory src = (Trajectory) templates.elementAt(templateIndex);
        if (path == null) {
            path = new Trajectory(src);
        } else {
            path.copyFrom(src);
        }
        // Direction from the pending move: 4 toward larger x, 6 toward smaller x, 2 straight up,
        // and 0 otherwise. Bit 1 is added when the target lies in the lower screen half for
        // horizontal moves, or in the right half otherwise, except for types 38 and 39 in the
        // final branch. Example: current (10, 100) and target (200, 300) on a 320-high screen give
        // 4, and 300 > 160 adds 1, giving 5.
        pathFlags = 0;
        if (anchorX > currentX) {
            pathFlags = 4;
            if (anchorY > Game.screenHeight / 2) {
                pathFlags |= 1;
            }
        } else if (anchorX < currentX) {
            pathFlags = 6;
            if (anchorY > Game.screenHeight / 2) {
                pathFlags |= 1;
            }
        } else if (anchorY < currentY) {
            pathFlags = 2;
            if (anchorX > Game.screenWidth / 2) {
                pathFlags |= 1;
            }
        } else {
            if (type != 38 && type != 39 && anchorX > Game.screenWidth / 2) {
                pathFlags |= 1;
            }
        }
        // Cancels the pending move. The target only chose the direction, and from here the path
        // drives the motion.
        anchorX = currentX;
        anchorY = currentY;
    }

    /**
     * Keeps the public field and the base class pointing at the same animation.
     */
    public void setAnimation(Animation animation) {
        this.animation = animation;
        super.setAnimation(animation);
    }

    /**
     * Reads the type field rather than an argument, so call it only after type is set.
     */
    public int hitPointsForType() {
        int result = 1;
        switch (type) {
            case 11:
            case 23: {
                result = 3;
            }
            break;
            case 24:
            case 35: {
                result = 5;
            }
            break;
            case 28: {
                // Type 28 has 400. Types without a case here get 1.
                result = 400;
            }
            break;
            case 36: {
                result = 8;
            }
            break;
            case 37: {
                result = 10;
            }
            break;
            case 38: {
                result = 150;
            }
            break;
            case 39: {
                result = 200;
            }
            break;
            default:
                break;
        }
        return result;
    }

    /**
     * Clears the static sharedImage that all sprites share, so the next type 9 load reads its
     * image again. The text fields, hitPoints, rectW, rectH and fillColor are left alone, so a
     * reused sprite keeps them unless the next load sets them. currentX/currentY take the old
     * anchor until load overwrites them.
     */
    public void reset() {
        super.reset();
        type = TYPE_NONE;
        currentX = anchorX;
        currentY = anchorY;
        lookIndex = -1;
        colorIndex = -1;
        animIndex = -1;
        fixedFrame = -1;
        loopMode = 0;
        flags = 0;
        facing = 3;
        facingDown = 1;
        speed = 0;
        animation = null;
        image = null;
        sharedImage = null;
        children = null;
        path = null;
        pathFlags = 0;
    }

    /**
     * Scratch rectangle that advanceFrame fills for Game.invalidate. It is kept apart from outBuf
     * so frame advances never overwrite what the rect getters returned.
     */
    int[] rectBuf = new int[RECT_BUF_SIZE];
}
