/*
 * Builds on-screen actors from short[] script records: load reads the type and start position from
 * the first three values, then sets up a frame set, animation, text, image, point or rectangle for
 * that type. Each tick, update moves the drawn position (drawX/drawY) toward the target position
 * (originX/originY), sometimes steered by a movement track copied from the static trackTable, and
 * pushFrame reports the frame bounds to Game. paint draws only while flag 256 is set; most drawing
 * branches clear it and moving sets it again. initTrackTable must run before startTrack, because
 * the track templates live in that static table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable actor created from a compiled script record.  Each actor has
 * an action type (the first value of the record) that selects its frame set,
 * animation, text or image, and it moves its drawn position toward its
 * target position over successive ticks.
 */
public class SpriteActor extends Sprite {

    // Colors used by point actors (action type 16).
    public static final int[] COLORS = {0xffffff};

    /** Action type taken from the script record; -1 means none. */
    public int actionType = 0;

    /** Sequence number assigned on creation. */
    public int serial = 0;

    /** Frame forced on the frame set before drawing; negative means none. */
    public int frameIndex = -1;

    /** Palette applied before drawing, also the color index for point actors. */
    public int paletteIndex = -1;

    /** Horizontal direction of the last move: 2 left, 3 right. */
    public int direction = 3;

    /** Vertical direction of the last move: 0 up, 1 down. */
    public int facing = 1;

    /** Movement step in pixels per tick. */
    public int duration = 0;

    // Frame set used by this actor.
    public Frame sprite;

    // Image drawn by image actors (action types 9 and 10).
    public Image image;

    // Image shared by all actors of action type 9.
    public static Image sharedImage;

    // Collection created for actors of action type 6.
    public Vector items = null;

    // Animation index passed to setAnimation.
    private int animType = -1;

    // Frame drawn directly when no animation is selected.
    private int sourceFrame = -1;

    // Loop mode passed to setAnimation; -1 means the animation stops.
    private int loopMode = 0;

    // State bits: 256 marks the actor for redraw, 64 suppresses drawing,
    // 0x10 suppresses the frame bounds update in update().
    private int flags = 0;

    // Packed RGB fill color for filled-rectangle actors.
    private int fillColor = 0;

    // Width and height for filled-rectangle actors.
    private int rectWidth = 0;
    /**
     * Read only by the type-17 branch of paint, together with rectWidth and fillColor.
     */
    private int rectHeight = 0;

    // Current drawn position, moved toward originX/originY.
    public int drawX = 0;
    /**
     * drawX and drawY trail originX/originY; moveTowardTarget closes the gap by a capped step per
     * tick, and the actor counts as settled only when both pairs match.
     */
    public int drawY = 0;

    // Number of actors created; source of the serial numbers.
    private static int instanceCount = 0;

    // Text layout parameters.
    public int textX = 0;
    /**
     * textX and textY are filled from the record by types 8 and 13 and passed to TextRenderer; for
     * type 13, textY defaults to 480 when the record value is zero or negative.
     */
    public int textY = 0;
    public int textId = 0;
    public int textAnchor = 0;
    public int textStyle = 0;
    public String text = "";
    /**
     * Set in load from getDuration for animated types. reset() does not touch waitTime or the text
     * fields, so a reloaded actor keeps their earlier values unless its new type sets them.
     */
    public int waitTime = 0;

    // Temporary buffer used for bounds calculations; reused across method calls
    // to avoid per-call allocations.
    private final int[] cachedBounds = new int[4];

    /**
     * Predefined movement tracks.  Each track is an ordered array of
     * keyframes; {@code startTrack} selects one by index or by action type.
     */
    public static Vector trackTable;

    /**
     * Movement track currently applied to this actor, or null.
     * {@code update} calls {@link Track#apply} on every tick while it is set.
     */
    private Track motion = null;

    /**
     * Flags passed to the current track: 2, 4 or 6 for the move direction,
     * bit 1 for the far half of the screen.
     */
    private int motionFlags = 0;

    // Bounds buffer filled by pushFrame.
    int[] frameBuffer = new int[4];

    // -----------------------------------------------------------------------
    // Movement tracks
    // -----------------------------------------------------------------------

    public static void initTrackTable() {
        // Tracks are appended in a fixed order, and their position in the Vector is the index used
        // by mapActionType and startTrack, so inserting or reordering entries changes which track
        // each actor type gets.
        trackTable = new Vector();
        // All offsets scale with the larger screen side. For a 480 by 800 screen, largest is 800,
        // so largest/8 is 100, largest/16 is 50, largest/32 is 25 and largest/3 is 266.
        int largest = Math.max(Game.width, Game.height);
        int screen = Math.min(Game.width, Game.height);

        Keyframe[] s0 = {
            new Keyframe(0, largest/8, 1),
            new Keyframe(largest/32, largest/8, 1),
            new Keyframe(largest/16, largest/8, 1),
            new Keyframe(largest/8,  largest/8, 1),
            new Keyframe(largest/8, -largest/8, 1),
            new Keyframe(largest/16,-largest/8, 1),
            new Keyframe(largest/32,-largest/8, 1),
            new Keyframe(0, -largest/3, 2),
        };
        // The same template pattern as track 5 to 7, which repeat the first keyframe one, two and
        // three extra times at the start.
        Track t0 = new Track(s0, 1);
        trackTable.addElement(t0);

        Keyframe[] s1 = {
            new Keyframe(largest/8, largest/8, 1),
            new Keyframe(-largest/8, largest/8, 1),
        };
        // Only tracks 1 and 8 are built with -1 as the second constructor argument; all the others
        // use 1.
        Track t1 = new Track(s1, -1);
        trackTable.addElement(t1);

        Keyframe[] s2 = {
            new Keyframe(0, largest*3/4,  1),
            new Keyframe(0, -largest/2, 1),
            new Keyframe(0, largest/2,  1),
            new Keyframe(0, -largest/2, 1),
            new Keyframe(0, largest/2,  1),
            new Keyframe(0, -largest/2, 1),
            new Keyframe(0, largest*4/3,  2),
        };
        Track t2 = new Track(s2, 1);
        trackTable.addElement(t2);

        // The only track that uses the smaller screen side, in its first keyframe.
        Keyframe[] s3 = {
            new Keyframe(0, screen/2, 1),
            new Keyframe(largest,   largest,   1),
        };
        Track t3 = new Track(s3, 1);
        trackTable.addElement(t3);

        Keyframe[] s4 = {
            new Keyframe(0, largest*4/3, 2),
        };
        Track t4 = new Track(s4, 1);
        trackTable.addElement(t4);

        Keyframe[] s5 = {
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(largest/32, largest/8, 1),
            new Keyframe(largest/16, largest/8, 1),
            new Keyframe(largest/8,  largest/8, 1),
            new Keyframe(largest/8, -largest/8, 1),
            new Keyframe(largest/16,-largest/8, 1),
            new Keyframe(largest/32,-largest/8, 1),
            new Keyframe(0, -largest/3, 2),
        };
        Track t5 = new Track(s5, 1);
        trackTable.addElement(t5);

        Keyframe[] s6 = {
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(largest/32, largest/8, 1),
            new Keyframe(largest/16, largest/8, 1),
            new Keyframe(largest/8,  largest/8, 1),
            new Keyframe(largest/8, -largest/8, 1),
            new Keyframe(largest/16,-largest/8, 1),
            new Keyframe(largest/32,-largest/8, 1),
            new Keyframe(0, -largest/3, 2),
        };
        Track t6 = new Track(s6, 1);
        trackTable.addElement(t6);

        Keyframe[] s7 = {
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(0, largest/8, 1),
            new Keyframe(largest/32, largest/8, 1),
            new Keyframe(largest/16, largest/8, 1),
            new Keyframe(largest/8,  largest/8, 1),
            new Keyframe(largest/8, -largest/8, 1),
            new Keyframe(largest/16,-largest/8, 1),
            new Keyframe(largest/32,-largest/8, 1),
            new Keyframe(0, -largest/3, 2),
        };
        Track t7 = new Track(s7, 1);
        trackTable.addElement(t7);

        // Track 8, present only when its frame set is loaded
        int variant = Device.getModel() == 4 ? 12 : 13;
        // Device.getModel() decides which frame set the track is measured from; model 4 uses slot
        // 12, every other model uses slot 13.
        Frame sp = Game.frames[variant];
        // When this frame set is not loaded, track 8 is never added. startTrack's size check then
        // makes types 38 and 39, which map to track 8, skip starting a track.
        if (sp != null) {
            // The x values below place the measured width in the centre and then at each edge.
            // With a 480-wide screen and swidth 80, the keyframes use x 200, 0 and 400.
            int swidth = sp.measureWidth(0);
            Keyframe[] s8 = {
                new Keyframe((Game.width - swidth)/2, largest/8, 0),
                new Keyframe(0, 0, 3),
                new Keyframe(Game.width - swidth, 0, 3),
            };
            Track t8 = new Track(s8, -1);
            trackTable.addElement(t8);
        }
    }

    public static void clearTrackTable() {
        // After this call startTrack cannot be used until initTrackTable runs again, because
        // startTrack calls trackTable.size() without checking for null.
        trackTable = null;
    }

    // -----------------------------------------------------------------------
    // Construction and initialization
    // -----------------------------------------------------------------------

    /**
     * Creates a new actor initialized from a compiled script record.
     */
    public SpriteActor(short[] data) {
        // Post-increment gives the first actor serial 0, the second 1, and so on. The counter is
        // static and never reset here.
        serial = instanceCount++;
        // load calls reset() first, so the constructor and a later reload go through the same
        // path.
        load(data);
    }

    /**
     * Resets all mutable state to defaults.
     */
    public void reset() {
        // The base class resets first, so the originX/originY copied into drawX/drawY below are
        // the values it leaves behind.
        super.reset();
        actionType = -1;
        drawX  = originX;
        drawY  = originY;
        frameIndex = -1;
        paletteIndex = -1;
        animType = -1;
        sourceFrame = -1;
        loopMode = 0;
        flags = 0;
        direction = 3;
        facing = 1;
        duration = 0;
        sprite = null;
        image = null;
        // sharedImage is static, so resetting any one actor clears it for all actors.
        sharedImage = null;
        items = null;
        motion = null;
        motionFlags = 0;
    }

    /**
     * Initializes this actor's role and appearance from a compiled script record.
     * Can also be called to re-load an existing actor.
     */
    public void load(short[] data) {
        // reset() sets actionType to -1 and clears flag 256, so every type starts from the same
        // defaults before the switch overrides them.
        reset();
        actionType = data[0];
        originX    = data[1];
        originY    = data[2];
        // The drawn position starts at the record's coordinates. Several cases below later move
        // originY alone, and update then animates the actor from here toward that new target.
        drawX  = originX;
        drawY  = originY;
        // Type -1 returns before flag 256 is set, so the actor is never painted.
        if (actionType == -1) return;

        // Scratch array that computeBounds fills. Only entries 1 and 3 are read back here, to get
        // a vertical extent.
        int[] spare = {0, 0, 0, 0};
        switch (actionType) {
        case 1:
            Game.selectFrameSet(1);
            sprite = Game.frames[1];
            break;
        case 2:
        case 3:
            Game.selectFrameSet(3);
            sprite = Game.frames[3];
            duration = 12;
            // setSourceIndex also sets animType to -1, so the setAnimation call after the switch
            // selects no animation, and drawAt falls back to drawing sourceFrame.
            setSourceIndex(0);
            break;
        case 4:
            Game.selectFrameSet(0);
            sprite = Game.frames[0];
            break;
        case 5:
            Game.selectFrameSet(2);
            sprite = Game.frames[2];
            setSourceIndex(data[3]);
            break;
        case 6:
            Game.selectFrameSet(4);
            sprite = Game.frames[4];
            items = new Vector();
            duration = 24;
            break;
        case 7:
            Game.selectFrameSet(4);
            sprite = Game.frames[4];
            animType = 9;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            // The target moves up by the animation's height, measured as the difference of bounds
            // entries 3 and 1. If those are 10 and 70, originY becomes -60 while drawY keeps the
            // record's y.
            originY = -(spare[3] - spare[1]);
            break;
        case 8:  {
            textY     = data[3];
            textX     = data[4];
            textId   = data[5];
            String line = "";
            if (textId != -1)
                line = TextRenderer.lookupText(textId);
            TextRenderer.layoutText(line, textY, textX, originX, originY);
            break;
        }
        case 9:
            if (sharedImage == null) {
                // The image comes from the "/2" resource, indexed by the record's fourth value,
                // and is stored in the static sharedImage field.
                image = TextRenderer.loadImage("/2", data[3]);
                sharedImage = image;
            } else {
                image = sharedImage;
            }
            addFlag(256);
            break;
        case 10:
            image = TextRenderer.loadImage("/2", data[3]);
            addFlag(256);
            break;
        case 11:
            Game.selectFrameSet(6);
            sprite = Game.frames[6];
            animType = 0;
            loopMode = -1;
            duration = 13;
            // getDuration switches on actionType, so this relies on actionType having been set at
            // the top of load.
            waitTime = getDuration();
            break;
        case 12:
            Game.selectFrameSet(15);
            sprite = Game.frames[15];
            setSourceIndex(1);
            break;
        case 13:
            textAnchor = data[3];
            textStyle  = data[4];
            textId    = data[5];
            // The record's seventh value is used only when it is positive.
            textY   = (data[6] > 0) ? data[6] : 480;
            break;
        case 14:
            textAnchor = data[4];
            textId    = data[3];
            break;
        case 15:
            Game.selectFrameSet(3);
            sprite = Game.frames[3];
            setSourceIndex(29);
            break;
        case 16:
            paletteIndex = data[3];
            duration = 8;
            break;
        case 17:
            rectWidth  = data[3];
            rectHeight = data[4];
            fillColor  = 0;
            duration = 16;
            break;
        case 19:
            Game.selectFrameSet(14);
            sprite = Game.frames[14];
            animType = -1;
            loopMode = -1;
            break;
        case 20:
            Game.selectFrameSet(4);
            sprite = Game.frames[4];
            animType = 10;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = -(spare[3] - spare[1]);
            break;
        case 21:
            Game.selectFrameSet(4);
            sprite = Game.frames[4];
            animType = 11;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = -(spare[3] - spare[1]);
            break;
        case 22:
            Game.selectFrameSet(4);
            sprite = Game.frames[4];
            animType = 12;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = -(spare[3] - spare[1]);
            break;
        case 23:
            Game.selectFrameSet(7);
            sprite = Game.frames[7];
            animType = 0;
            loopMode = -1;
            duration = 10;
            waitTime = getDuration();
            break;
        case 24:
            Game.selectFrameSet(8);
            sprite = Game.frames[8];
            animType = 0;
            loopMode = -1;
            duration = 10;
            waitTime = getDuration();
            break;
        case 25:
            Game.selectFrameSet(5);
            sprite = Game.frames[5];
            animType = 2;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            // The target moves below the record position to 800 plus the animation's height. With
            // bounds entries 1 and 3 of 10 and 70, originY becomes 860.
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 26:
        case 27:
            Game.selectFrameSet(5);
            sprite = Game.frames[5];
            animType = 3;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 28:
            Game.selectFrameSet(17);
            sprite = Game.frames[17];
            animType = 0;
            // The only frame-set type that uses loop mode 1. Every other animated type uses -1,
            // which makes isDone report true at once.
            loopMode = 1;
            duration = 4;
            waitTime = getDuration();
            break;
        case 29:
            Game.selectFrameSet(17);
            sprite = Game.frames[17];
            animType = 7;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 30:
            Game.selectFrameSet(17);
            sprite = Game.frames[17];
            animType = 8;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 31:
            Game.selectFrameSet(17);
            sprite = Game.frames[17];
            animType = 6;
            loopMode = -1;
            duration = 20;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 32:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 3;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 33:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 5;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 34:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 7;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 35:
            Game.selectFrameSet(9);
            sprite = Game.frames[9];
            animType = 0;
            loopMode = -1;
            duration = 13;
            waitTime = getDuration();
            break;
        case 36:
            Game.selectFrameSet(10);
            sprite = Game.frames[10];
            animType = 0;
            loopMode = -1;
            duration = 13;
            waitTime = getDuration();
            break;
        case 37:
            Game.selectFrameSet(11);
            sprite = Game.frames[11];
            animType = 0;
            loopMode = -1;
            duration = 13;
            waitTime = getDuration();
            break;
        case 38:
            Game.selectFrameSet(12);
            sprite = Game.frames[12];
            animType = 0;
            loopMode = -1;
            duration = 13;
            waitTime = getDuration();
            break;
        case 39:
            Game.selectFrameSet(13);
            sprite = Game.frames[13];
            animType = 0;
            loopMode = -1;
            duration = 13;
            waitTime = getDuration();
            break;
        case 41:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 4;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 42:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 2;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 43:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 1;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        case 44:
            Game.selectFrameSet(16);
            sprite = Game.frames[16];
            animType = 0;
            loopMode = -1;
            duration = 10;
            sprite.computeBounds(spare, animType, 0, 0, 0, 0);
            originY = 800 + (spare[3] - spare[1]);
            break;
        }
        // Only frame-set types reach this. Text, image, point and rectangle types keep sprite null
        // and never call setAnimation. The frame set is handed to the base class before the
        // animation is chosen on it.
        if (sprite != null) {
            super.setSprite(sprite);
            setAnimation(animType, loopMode);
        }
        // Marks the new actor for redraw so the first paint call draws it.
        addFlag(256);
    }

    // -----------------------------------------------------------------------
    // Content setters
    // -----------------------------------------------------------------------

    /** Updates the rendered text string and recalculates layout. */
    public void setText(String line) {
        // The layout uses the current textY, textX and origin, so those must be set before calling
        // this. The string is stored afterwards for paint to use when textId is -1.
        TextRenderer.layoutText(line, textY, textX, originX, originY);
        text = line;
    }

    /**
     * Sets both the target and the drawn position (no animation).
     */
    public void setPosition(int x, int y) {
        // Both positions change together, so moveTowardTarget sees no gap and the actor jumps
        // there without moving step by step.
        originX = x; drawX = x;
        originY = y; drawY = y;
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    /**
     * Draws the current frame of this actor.
     */
    public void paint(Graphics g, int ox, int oy) {
        // Nothing is drawn while bit 64 is set, or while bit 256 is clear. Branches that clear 256
        // therefore draw once per redraw request, while branches that leave it set draw on every
        // call.
        if (hasFlag(64) || !hasFlag(256)) return;

        // rx and ry always end up equal to drawX and drawY; the comparisons only choose which of
        // two equal values to read.
        int rx = originX, ry = originY;
        if (drawX != originX) rx = drawX;
        if (drawY != originY) ry = drawY;

        // The clip is reset to the fixed rectangle from (0, 0), 480 wide and 800 high, before
        // every branch.
        g.setClip(0, 0, 480, 800);
        switch (actionType) {
        case 8:
            TextRenderer.setMode(0);
            // The text is drawn only when TextRenderer reports ready. Flag 256 is not cleared, so
            // this branch retries on every paint.
            if (TextRenderer.isReady()) {
                String line = "";
                if (textId != -1)
                    line = TextRenderer.lookupText(textId);
                else
                    line = text;
                TextRenderer.drawText(line, g, null, 0);
            }
            break;

        case 9:
        case 10:
            if (image != null)
                g.drawImage(image, originX, originY, 0);
            clearFlag(256);
            return;

        case 13:
            // A non-negative textId is looked up again on every paint, overwriting text. With a
            // negative id, the stored text is drawn instead.
            if (textId >= 0) text = TextRenderer.lookupText(textId);
            TextRenderer.setMode(textStyle);
            // Drawn at the moving position without the ox/oy offset. The early return leaves flag
            // 256 set, so this text is redrawn on every call.
            TextRenderer.drawText(text, g, textY, drawX, drawY, textAnchor);
            return;

        case 14:
            if (textId >= 0) text = TextRenderer.lookupText(textId);
            if (text != null && text.length() > 0)
                g.drawString(text, drawX, drawY, textAnchor);
            break;

        case 16:
            // A one-pixel line draws a single point at the target position. paletteIndex comes
            // from the record and wraps round the COLORS table.
            g.setColor(COLORS[paletteIndex % COLORS.length]);
            g.drawLine(originX, originY, originX, originY);
            return;

        case 17:
            // The box is drawn first, then the fill is painted over the same rectangle at the
            // offset drawn position, using the color from setFillColor.
            TextRenderer.drawBox(g, rx + ox, ry + oy, rectWidth, rectHeight);
            g.setColor(fillColor);
            g.fillRect(rx + ox, ry + oy, rectWidth, rectHeight);
            clearFlag(256);
            return;

        default:
            Frame s = getFrame();
            if (s == null) return;
            // Forced frame and palette are applied to the frame set just before drawing, so they
            // take effect whatever the animation state is.
            if (frameIndex >= 0) s.setFrame(frameIndex);
            if (paletteIndex >= 0) s.setPalette(paletteIndex);
            drawAt(g, rx + ox, ry + oy);
            clearFlag(256);
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Per-tick update
    // -----------------------------------------------------------------------

    /**
     * Advances one animation tick.
     */
    public void update() {
        switch (actionType) {
        case 11:
        case 24:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
            // The track runs before the step, so any target it sets is approached in the same
            // tick, with both axes capped at duration.
            if (motion != null) motion.apply(this, motionFlags);
            moveTowardTarget(duration, duration);
            break;

        case 14:
            break;

        case 16:
            // setPosition moves both positions, so the point falls 3 pixels per tick with no
            // gradual movement. Once y passes 800 it jumps back to 0.
            setPosition(originX, originY + 3);
            if (originY > 800) setPosition(originX, 0);
            moveTowardTarget(duration, duration);
            break;

        case 23:
            if (motion != null) motion.apply(this, motionFlags);
            moveStep(duration);
            break;

        case 29:  {
            // Integer half of duration: with duration 20 the actor drifts 10 pixels left per tick.
            // originX follows drawX, so only the vertical gap is closed by moveTowardTarget.
            int dx = duration / 2;
            drawX = drawX - dx;
            originX = drawX;
            moveTowardTarget(duration, duration);
            break;
        }

        case 30: {
            int dx = duration / 2;
            drawX = drawX + dx;
            originX = drawX;
            moveTowardTarget(duration, duration);
            break;
        }

        default:
            // Types without a speed of their own (duration 0) move 8 pixels per tick.
            moveStep(duration > 0 ? duration : 8);
            break;
        }

        // Bit 0x10 skips the bounds report. Actors with no frame set never report.
        if ((flags & 0x10) == 0 && sprite != null) {
            pushFrame();
        }
    }

    // -----------------------------------------------------------------------
    // Frame dispatch
    // -----------------------------------------------------------------------

    /**
     * Computes bounding box info for the current frame and submits it to the
     * renderer.  If no valid frame is available the update is silently dropped.
     */
    public void pushFrame() {
        // Returns without touching flags when there is no frame or frame index.
        if (getFrame() == null || getFrameIndex() < 0) return;
        prepareFrame();
        // frameBuffer is zeroed and reused on every call, so Game.submitBounds always receives the
        // same array object.
        frameBuffer[0] = 0;
        frameBuffer[1] = 0;
        frameBuffer[2] = 0;
        frameBuffer[3] = 0;
        // Bounds are taken at the target position, not the drawn one, with the current flags.
        sprite.computeBounds(frameBuffer, getFrameIndex(),
                             getOffset(), originX, originY, flags);
        Game.submitBounds(frameBuffer);
        addFlag(256);
    }

    // -----------------------------------------------------------------------
    // State queries
    // -----------------------------------------------------------------------

    /**
     * True when no animation is selected, the animation has ended, or the
     * loop mode stops it.
     */
    public boolean isDone() {
        // Every type loaded with loop mode -1 reports done right away, whatever the animation
        // state.
        return getFrameIndex() < 0 || isEnded() || loopMode == -1;
    }

    // -----------------------------------------------------------------------
    // Configuration
    // -----------------------------------------------------------------------

    /**
     * Sets the animation and its looping mode.
     * @param mutableAnim animation index
     * @param loop loop mode
     */
    public void setAnimation(int mutableAnim, int loop) {
        // loopMode is recorded here so isDone can read it; the base class receives the same
        // values.
        loopMode = loop;
        super.setAnimation(mutableAnim, loop);
    }

    public void setSourceIndex(int index) {
        sourceFrame = index;
        // Setting animType to -1 means later use of animType, such as load's final setAnimation
        // call, selects no animation.
        animType = -1;
        if (getFrame() != null)
            selectAnimation(animType);
    }

    /**
     * Sets bits in this actor's flags mask.
     * @param flag one or more flag bits
     */
    public void addFlag(int flag) { flags |= flag; }

    /**
     * Clears specific bits from the actor's flags mask.
     * @param flag one or more flag bits
     */
    public void clearFlag(int flag) { flags &= ~flag; }

    /**
     * True if any bit in {@code flag} is set on this actor.
     * @param flag one or more flag bits
     */
    public boolean hasFlag(int flag) { return (flags & flag) != 0; }

    /**
     * Only the type-17 branch of paint reads this color, as a packed RGB value passed to
     * Graphics.setColor.
     */
    public void setFillColor(int rgb) { fillColor = rgb; }

    // -----------------------------------------------------------------------
    // Movement and position accessors
    // -----------------------------------------------------------------------

    /**
     * Moves the drawn position toward the target by the given steps.
     * Updates drawX/drawY and direction tracking.
     * @param step maximum pixels to move horizontally
     * @param first maximum pixels to move vertically
     */
    public void moveTowardTarget(int step, int first) {
        // Returns without marking a redraw when already at the target, so a settled actor does not
        // set flag 256 through this method.
        if (originX == drawX && originY == drawY) return;

        // Vertical movement
        if (originY < drawY) {
            drawY = drawY - first;
            // Overshoot is clamped: with drawY 100, originY 95 and a step of 12, drawY would be 88
            // but is set to 95, and facing becomes 0.
            if (drawY < originY) drawY = originY;
            facing = 0;
        } else if (drawY < originY) {
            drawY = drawY + first;
            if (drawY > originY) drawY = originY;
            facing = 1;
        }

        // Horizontal movement
        if (originX < drawX) {
            drawX = drawX - step;
            if (drawX < originX) drawX = originX;
            direction = 2;
        } else if (drawX < originX) {
            drawX = drawX + step;
            if (drawX > originX) drawX = originX;
            direction = 3;
        }
        // Any movement marks the actor for redraw, because paint draws only while bit 256 is set.
        addFlag(256);
    }

    /**
     * Moves toward the target by {@code step} pixels on the longer axis and
     * a proportionally smaller step on the shorter axis, so that diagonal
     * paths stay roughly straight.
     *
     * @param step base movement speed in pixels per tick
     */
    public void moveStep(int step) {
        int distX = Math.abs(originX - drawX);
        int distY = Math.abs(originY - drawY);

        int moveX = step;
        int moveY = step;

        // Equal distances, or a zero distance on either axis, keep the full step on both axes. An
        // axis with no distance does not move anyway.
        if (distX > 0 && distY > 0 && distX != distY) {
            int larger = Math.max(distX, distY);
            // Integer ratio: distX 30 and distY 10 give scale 3, so with step 12 the actor moves
            // 12 on x and 4 on y. distX 25 and distY 10 give scale 2, which truncates the ratio.
            int scale  = larger / Math.min(distX, distY);
            if (distX == larger) {
                // When step is smaller than scale, the minor step is 0. With step 8, distX 100 and
                // distY 5, y waits until x has arrived, and then moves by the full step.
                moveY = step / scale;
            } else {
                moveX = step / scale;
            }
        }
        moveTowardTarget(moveX, moveY);
    }

    /** True when the actor has arrived at its target and any track is complete. */
    public boolean isSettled() {
        return checkSettled(true);
    }

    /**
     * Returns true when the actor's drawn position matches its target.
     *
     * @param track if true, also require that no track is set or that it is complete
     */
    public boolean checkSettled(boolean track) {
        // With track false, only the position is compared, and a running track is ignored.
        return originX == drawX && originY == drawY
            && (!track || motion == null || motion.isComplete());
    }

    /**
     * Bounding box of the sprite at its target position.
     */
    public int[] getDrawBounds() {
        // Returns the shared cachedBounds array, also used by getLogicalBounds. Callers must copy
        // the result before calling either method again.
        int[] out = cachedBounds;
        if (getFrameIndex() >= 0)
            sprite.computeBounds(out, getFrameIndex(),
                                 getOffset(), originX, originY, flags);
        else if (sourceFrame >= 0)
            sprite.computeBounds(out, sourceFrame,
                                 originX, originY, flags);

        return out;
    }

    /**
     * Bounding box of the sprite at its current drawn position.
     */
    public int[] getLogicalBounds() {
        int[] out = cachedBounds;
        if (getFrameIndex() >= 0)
            sprite.computeBounds(out, getFrameIndex(),
                                 getOffset(), drawX, drawY, flags);
        else if (sourceFrame >= 0)
            sprite.computeBounds(out, sourceFrame,
                                 drawX, drawY, flags);

        return out;
    }

    // -----------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------

    /**
     * Draws the sprite at the given screen position: the current animation
     * frame if one is selected, otherwise {@link #sourceFrame}.
     *
     * @param px destination X
     * @param py destination Y
     */
    public void drawAt(Graphics g, int px, int py) {
        if (getFrame() == null || getFrameIndex() < 0) {
            // When no animation frame is available, the fixed source frame is drawn instead. If
            // neither exists, nothing is drawn.
            if (sourceFrame >= 0)
                sprite.draw(g, sourceFrame, px, py, flags, 0, 0, false);
            return;
        }

        int saveX = originX;
        int saveY = originY;
        // renderFrame is called while originX and originY hold the requested screen position. The
        // real target is restored straight afterwards, so callers see it unchanged.
        originX = px;
        originY = py;
        renderFrame();
        originX = saveX;
        originY   = saveY;
    }

    /** Jumps the target position to (x, y) with no animation. */
    public void placeAt(int x, int y) {
        switch (actionType) {
        default:
            // Only the target changes. drawX and drawY stay where they are, so later update ticks
            // move the actor toward (x, y).
            originX = x;
            originY = y;
            break;
        }
    }

    /**
     * Maps an action type to its default movement track.
     *
     * @param action action type
     * @return track index to use with {@link #startTrack}, or -1
     */
    public int mapActionType(int action) {
        // Types not listed return -1, and startTrack then does nothing. Tracks 5, 6 and 7 are
        // never chosen here and can only be started by index.
        int track = -1;
        switch (action) {
        case 11:
            track = 4;
            break;
        case 35:
            track = 1;
            break;
        case 36:
        case 37:
            track = 2;
            break;
        case 38:
        case 39:
            track = 8;
            break;
        case 23:
            track = 0;
            break;
        case 24:
            track = 3;
            break;
        }
        return track;
    }

    /**
     * Starts the movement track at the given index.  The current drawn
     * position becomes the target position for track playback.
     *
     * @param track index into {@link #trackTable}, or -1 to select by
     *              this actor's action type
     */
    public void startTrack(int track) {
        if (track < 0) track = mapActionType(actionType);
        // An index past the end is ignored, which covers track 8 when its frame set was not
        // loaded. trackTable must not be null.
        if (track < 0 || track >= trackTable.size()) return;

        Track tmpl = (Track) trackTable.elementAt(track);

        // The first track is copied from the template. Later calls reuse the same Track object
        // through replace, so the shared templates in trackTable are never applied directly.
        if (motion == null) {
            motion = new Track(tmpl);
        } else {
            motion.replace(tmpl);
        }
        motionFlags = 0;

        // Direction comes from where the target lies relative to the drawn position: right gives
        // 4, left gives 6, above gives 2, otherwise 0. Bit 1 marks the lower half or right half of
        // the screen. With drawX 100, originX 300, originY 600 and height 800, the flags are 5.
        if (originX > drawX) {
            motionFlags = 4;
            if (originY > Game.height / 2) motionFlags |= 1;
        } else if (originX < drawX) {
            motionFlags = 6;
            if (originY > Game.height / 2) motionFlags |= 1;
        } else if (originY < drawY) {
            motionFlags = 2;
            if (originX > Game.width / 2) motionFlags |= 1;
        } else {
            // Types 38 and 39 never get bit 1 in this last case, even on the right half of the
            // screen.
            if (actionType != 38
                    && actionType != 39
                    && originX > Game.width / 2)
                motionFlags |= 1;
        }
        // The target collapses onto the drawn position, so the actor holds still until a new
        // target is set.
        originX = drawX;
        originY = drawY;
    }

    // -----------------------------------------------------------------------
    // Override
    // -----------------------------------------------------------------------

    /**
     * Sets the frame set for this actor.
     */
    public void setSprite(Frame s) {
        // Keeps the local sprite field, used by pushFrame and the bounds methods, in step with the
        // base class.
        sprite = s;
        super.setSprite(s);
    }

    /**
     * Returns the wait time in ticks for this actor's action type.
     */
    public int getDuration() {
        // Types not listed wait 1 tick. load stores this value in waitTime for the animated types
        // that call it.
        int ticks = 1;
        switch (actionType) {
        case 11:
        case 23:
            ticks = 3;
            break;
        case 24:
        case 35:
            ticks = 5;
            break;
        case 28:
            ticks = 400;
            break;
        case 36:
            ticks = 8;
            break;
        case 37:
            ticks = 10;
            break;
        case 38:
            ticks = 150;
            break;
        case 39:
            ticks = 200;
            break;
        }
        return ticks;
    }
}
