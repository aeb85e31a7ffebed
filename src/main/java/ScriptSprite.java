/*
 * Drives one scripted visual element, which can be an animation, an image, text, a single pixel or
 * a filled box, described by a short array whose first three entries are an effect type and a
 * starting x and y. loadScript turns the type into an animation group, speeds, text settings and a
 * target position. update then glides the displayed position toward that target, optionally under
 * a Mover copied from the static movePatterns list, and marks the covered area for redraw; paint
 * then draws according to the type. Two positions are kept: posX/posY is the target and
 * displayX/displayY is the position most types draw at, and bit 256 of renderFlags gates whether
 * paint draws at all. initMovePatterns must run before startMove, because startMove indexes that
 * static list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptSprite extends Sprite {
    private static final int PALETTE_WHITE = 0xFFFFFF;

    /**
     * Selects the per-type branch in loadScript, paint, update, getDelay and getMoveTemplateIndex;
     * it comes from script[0] and is -1 after reset.
     */
    public int effectType = 0;
    /**
     * Sequence number taken from the static instanceCount at construction, so the first sprite
     * gets 0 and the next 1; loadScript leaves it unchanged.
     */
    public int index = 0;
    /**
     * When non-negative, the default paint path forces the animation to this frame before drawing;
     * -1 means no override.
     */
    public int frameIndex = -1;
    /**
     * For type 16 it picks the palette entry; for animated types a non-negative value is passed to
     * Animation.setColor at paint time; -1 means none.
     */
    public int colorIndex = -1;
    /**
     * Horizontal direction of the last glide step: moveTowardTarget sets 2 when displayX decreased
     * and 3 when it increased.
     */
    public int hMoveDir = 3;
    /**
     * Vertical direction of the last glide step: 0 when displayY decreased, 1 when it increased.
     */
    public int facing = 1;
    /**
     * Pixels per update used by the glide code; 0 makes the default update path fall back to 2.
     */
    public int speed = 0;
    public Animation animation;
    public Image image;
    public static Image sharedImage;
    /**
     * Created empty only for type 6; null for every other type.
     */
    public Vector itemList = null;

    /**
     * Animation id handed to setAnimState after loading; it stays -1 for the alternate-animation
     * types, which draw altAnimId instead.
     */
    private int animId = -1;
    /**
     * Used by drawAt and the bounds methods when getFrame() is negative; set through
     * setAltAnimation.
     */
    private int altAnimId = -1;
    /**
     * Last repeat value passed to setAnimState; -1 makes isFinished report true whatever the
     * animation state.
     */
    private int repeatMode = 0;
    /**
     * Bit set used here and passed whole to computeBounds and draw: paint requires bit 256 and is
     * suppressed by bit 64, and bit 0x10 makes update skip applyAnimation.
     */
    private int renderFlags = 0;
    /**
     * Colour and size of the type 17 rectangle; the colour starts at 0 and can be changed with
     * setFillColor.
     */
    private int fillColor = 0;
    private int fillWidth = 0;
    private int fillHeight = 0;

    /**
     * Displayed position, stepped toward posX/posY by moveTowardTarget; when both pairs match the
     * sprite is at rest.
     */
    public int displayX = 0;
    public int displayY = 0;

    /**
     * Counter shared by all instances to hand out index values.
     */
    private static int instanceCount = 0;

    public int textHeight = 0;
    public int textWidth = 0;
    /**
     * When not -1 (non-negative for types 13 and 14), selects the string from Text.get on each
     * paint instead of the stored text.
     */
    public int textKey = 0;
    public int textAnchor = 0;
    public int textStyle = 0;
    public String text = "";
    /**
     * Set from getDelay for the timed types 11, 23, 24, 28 and 35 to 39; loadScript leaves it
     * unchanged for other types.
     */
    public int delay = 0;

    /**
     * Shared result buffer for getCurrentBounds and getTargetBounds; each call overwrites the same
     * array, so callers must copy it before calling either method again.
     */
    private final int[] bounds = new int[4];

    /**
     * One entry, so colorIndex % palette.length is 0 for any non-negative index and every type 16
     * pixel uses this colour.
     */
    public static final int[] palette = { PALETTE_WHITE };
    /**
     * Mover templates by index, built by initMovePatterns; startMove copies from them, and the
     * index order must match getMoveTemplateIndex.
     */
    public static Vector movePatterns;
    /**
     * Per-sprite mover, created lazily by startMove and reused on later calls; stepped each update
     * for types 11, 23, 24 and 35 to 39.
     */
    private Mover mover = null;
    /**
     * Flags handed to mover.step, computed in startMove from the direction between posX/posY and
     * displayX/displayY.
     */
    private int moveFlags = 0;

    /**
     * Reused buffer for applyAnimation, so an update allocates no new bounds array.
     */
    int[] scratch = new int[4];

    /**
     * Rebuilds the template list from the current Game.width and Game.height, so it must run after
     * those are known and again if they change. Templates 0 to 7 are always added; template 8 is
     * added only when the slash animation is loaded.
     */
    public static void initMovePatterns() {
        movePatterns = new Vector();

        // Every distance below is a fraction of the larger screen side; for a 320 by 240 screen
        // that side is 320, so /8 gives 40, /16 gives 20 and /32 gives 10.
        int screenHalfMax = Math.max(Game.width, Game.height);
        int screenHalfMin = Math.min(Game.width, Game.height);

        // Template 0, the default for type 23 through getMoveTemplateIndex.
        MovePattern[] waypoints = {
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, -screenHalfMax / 8, 1),
            new MovePattern(0, -screenHalfMax / 3, 2)
        };
        Mover mover0 = new Mover(waypoints, 1);
        movePatterns.addElement(mover0);

        // Template 1, the default for type 35: two steps with opposite x values, and -1 rather
        // than 1 as the Mover's second argument.
        MovePattern[] waypoints2 = {
            new MovePattern(screenHalfMax / 8, screenHalfMax / 8, 1),
            new MovePattern(-screenHalfMax / 8, screenHalfMax / 8, 1)
        };
        Mover mover1 = new Mover(waypoints2, -1);
        movePatterns.addElement(mover1);

        // Template 2, the default for types 36 and 37: steps with x always 0 and y alternating in
        // sign after an initial three-quarter step.
        MovePattern[] waypoints3 = {
            new MovePattern(0, screenHalfMax * 3 / 4, 1),
            new MovePattern(0, -screenHalfMax / 2, 1),
            new MovePattern(0, screenHalfMax / 2, 1),
            new MovePattern(0, -screenHalfMax / 2, 1),
            new MovePattern(0, screenHalfMax / 2, 1),
            new MovePattern(0, -screenHalfMax / 2, 1),
            new MovePattern(0, screenHalfMax * 4 / 3, 2)
        };
        Mover mover2 = new Mover(waypoints3, 1);
        movePatterns.addElement(mover2);

        // Template 3, the default for type 24, and the only one that uses the smaller screen side.
        MovePattern[] waypoints4 = {
            new MovePattern(0, screenHalfMin / 2, 1),
            new MovePattern(screenHalfMax, screenHalfMax, 1)
        };
        Mover mover3 = new Mover(waypoints4, 1);
        movePatterns.addElement(mover3);

        // Template 4, the default for type 11: a single step.
        MovePattern[] waypoints5 = {
            new MovePattern(0, screenHalfMax * 4 / 3, 2)
        };
        Mover mover4 = new Mover(waypoints5, 1);
        movePatterns.addElement(mover4);

        // Templates 5, 6 and 7 repeat template 0's sequence after one, two or three extra leading
        // steps; getMoveTemplateIndex maps no type to them, so they are reached only through an
        // explicit startMove index.
        MovePattern[] waypoints6 = {
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, -screenHalfMax / 8, 1),
            new MovePattern(0, -screenHalfMax / 3, 2)
        };
        Mover mover5 = new Mover(waypoints6, 1);
        movePatterns.addElement(mover5);

        MovePattern[] waypoints7 = {
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, -screenHalfMax / 8, 1),
            new MovePattern(0, -screenHalfMax / 3, 2)
        };
        Mover mover6 = new Mover(waypoints7, 1);
        movePatterns.addElement(mover6);

        MovePattern[] waypoints8 = {
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(0, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 8, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 16, -screenHalfMax / 8, 1),
            new MovePattern(screenHalfMax / 32, -screenHalfMax / 8, 1),
            new MovePattern(0, -screenHalfMax / 3, 2)
        };
        Mover mover7 = new Mover(waypoints8, 1);
        movePatterns.addElement(mover7);

        // Template 8 depends on an animation's width; the animation index is 12 when
        // Platform.getType() returns 4 and 13 otherwise. If that slot is still null the template
        // is skipped, the list stays at eight entries, and startMove ignores types 38 and 39.
        int slashFrame = Platform.getType() == 4 ? 12 : 13;
        Animation swordAnim = Game.animations[slashFrame];
        if (swordAnim != null) {
            int swordW = swordAnim.getWidth(0);
            // The first x value is a centring offset: Game.width 320 and a 64-pixel frame give
            // (320 - 64) / 2 = 128, and the last step uses Game.width - swordW, which is 256 in
            // that case.
            MovePattern[] swordWaypoints = {
                new MovePattern((Game.width - swordW) / 2, screenHalfMax / 8, 0),
                new MovePattern(0, 0, 3),
                new MovePattern(Game.width - swordW, 0, 3)
            };
            Mover swordMover = new Mover(swordWaypoints, -1);
            movePatterns.addElement(swordMover);
        }
    }

    /**
     * startMove must not be called again until initMovePatterns has rebuilt the list, because it
     * reads movePatterns.size().
     */
    public static void clearMovePatterns() {
        movePatterns = null;
    }

    public ScriptSprite(short[] script) {
        this.index = instanceCount++;
        loadScript(script);
    }

    /**
     * Returns the sprite to an unconfigured state after the superclass reset; displayX/displayY
     * copy posX/posY as they stand after super.reset, so no glide is pending.
     */
    @Override
    public void reset() {
        super.reset();
        this.effectType = -1;
        this.displayX = this.posX;
        this.displayY = this.posY;
        this.frameIndex = -1;
        this.colorIndex = -1;
        this.animId = -1;
        this.altAnimId = -1;
        this.repeatMode = 0;
        this.renderFlags = 0;
        this.hMoveDir = 3;
        this.facing = 1;
        this.speed = 0;
        this.animation = null;
        this.image = null;
        // The image field is static, so resetting any sprite clears it for all of them.
        sharedImage = null;
        this.itemList = null;
        this.mover = null;
        this.moveFlags = 0;
    }

    /**
     * Reads script[0] as the effect type and script[1], script[2] as the start position; types
     * that read script[3] and beyond need a longer array. Target and displayed position both start
     * at that point, except where a case overwrites posY; that leaves displayY at the scripted y,
     * so update glides the sprite.
     */
    public void loadScript(short[] script) {
        reset();
        this.effectType = script[0];
        this.posX = script[1];
        this.posY = script[2];
        this.displayX = this.posX;
        this.displayY = this.posY;

        // Type -1 stops here, before bit 256 is set, so it gets no animation and is not marked for
        // painting.
        if (this.effectType == -1) {
            return;
        }

        // Scratch rectangle for computeBounds at origin 0,0; entries 1 and 3 give the frame's
        // vertical extent, which places several types relative to the top or the 240 line.
        int[] zeroBounds = {0, 0, 0, 0};
        switch (this.effectType) {
            case 1: {
                Game.loadGroup(1);
                this.animation = Game.animations[1];
                break;
            }
            case 2:
            case 3: {
                Game.loadGroup(3);
                this.animation = Game.animations[3];
                this.speed = 8;
                setAltAnimation(0);
                break;
            }
            case 4: {
                Game.loadGroup(0);
                this.animation = Game.animations[0];
                break;
            }
            // script[3] picks the alternate animation id.
            case 5: {
                Game.loadGroup(2);
                this.animation = Game.animations[2];
                setAltAnimation(script[3]);
                break;
            }
            case 6: {
                Game.loadGroup(4);
                this.animation = Game.animations[4];
                this.itemList = new Vector();
                this.speed = 16;
                break;
            }
            // Types 7 and 20 to 22 differ only in animId. The target y is minus the frame height,
            // so bounds with top -30 and bottom 10 give posY -40, while displayY keeps the
            // scripted y and the default update glides toward it at speed 6.
            case 7: {
                Game.loadGroup(4);
                this.animation = Game.animations[4];
                this.animId = 9;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = -(zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 20: {
                Game.loadGroup(4);
                this.animation = Game.animations[4];
                this.animId = 10;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = -(zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 21: {
                Game.loadGroup(4);
                this.animation = Game.animations[4];
                this.animId = 11;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = -(zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 22: {
                Game.loadGroup(4);
                this.animation = Game.animations[4];
                this.animId = 12;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = -(zeroBounds[3] - zeroBounds[1]);
                break;
            }
            // script[3] gives textWidth, script[4] textHeight and script[5] the text key; a key of
            // -1 lays out an empty string.
            case 8: {
                int charWidth = script[3];
                int charSpacing = script[4];
                this.textKey = script[5];

                String initialText = "";
                if (this.textKey != -1) {
                    initialText = Text.get(this.textKey);
                }
                this.textHeight = charSpacing;
                this.textWidth = charWidth;
                Text.layout(initialText, this.textWidth, this.textHeight, this.posX, this.posY);
                break;
            }
            // Loads the image from Text.loadImage with script[3] and stores it in the static
            // sharedImage as well; the else branch hands the stored image to this sprite instead
            // of loading.
            case 9: {
                if (sharedImage == null) {
                    this.image = Text.loadImage("/2", script[3]);
                    sharedImage = this.image;
                } else {
                    this.image = sharedImage;
                }
                addFlags(256);
                break;
            }
            // Same load as type 9, but the result is never stored in sharedImage.
            case 10: {
                this.image = Text.loadImage("/2", script[3]);
                addFlags(256);
                break;
            }
            // getDelay reads effectType, which is why effectType is assigned at the top of this
            // method before any case runs.
            case 11: {
                Game.loadGroup(6);
                this.animation = Game.animations[6];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 12: {
                Game.loadGroup(15);
                this.animation = Game.animations[15];
                setAltAnimation(1);
                break;
            }
            case 28: {
                Game.loadGroup(17);
                this.animation = Game.animations[17];
                this.animId = 0;
                this.repeatMode = 1;
                this.speed = 3;
                this.delay = getDelay();
                break;
            }
            // Type 13 reads four more entries; a script[6] of 0 or less falls back to a width of
            // 320, the paint clip width.
            case 13: {
                this.textAnchor = script[3];
                this.textStyle = script[4];
                this.textKey = script[5];
                this.textWidth = script[6] > 0 ? script[6] : 320;
                break;
            }
            // Type 14 reads the key from script[3] and the anchor from script[4], the reverse of
            // type 13's order.
            case 14: {
                this.textAnchor = script[4];
                this.textKey = script[3];
                break;
            }
            case 15: {
                Game.loadGroup(3);
                this.animation = Game.animations[3];
                setAltAnimation(29);
                break;
            }
            // Type 16 loads no animation, so the block after the switch skips animation setup.
            case 16: {
                this.colorIndex = script[3];
                this.speed = 2;
                break;
            }
            // Type 17 reads the rectangle size from script[3] and script[4]; no animation is
            // loaded.
            case 17: {
                this.fillWidth = script[3];
                this.fillHeight = script[4];
                this.fillColor = 0;
                this.speed = 4;
                break;
            }
            // Group 14 with animId -1 and no alternate id.
            case 19: {
                Game.loadGroup(14);
                this.animation = Game.animations[14];
                this.animId = -1;
                this.repeatMode = -1;
                break;
            }
            case 23: {
                Game.loadGroup(7);
                this.animation = Game.animations[7];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 3;
                this.delay = getDelay();
                break;
            }
            case 24: {
                Game.loadGroup(8);
                this.animation = Game.animations[8];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 3;
                this.delay = getDelay();
                break;
            }
            // Types 25 to 27, 29 to 34 and 41 to 44 set the target at 240 plus the frame height;
            // bounds with top -20 and bottom 20 give posY 280, while displayY keeps the scripted
            // y. Types 26 and 27 are configured identically.
            case 25: {
                Game.loadGroup(5);
                this.animation = Game.animations[5];
                this.animId = 2;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 26: {
                Game.loadGroup(5);
                this.animation = Game.animations[5];
                this.animId = 3;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 27: {
                Game.loadGroup(5);
                this.animation = Game.animations[5];
                this.animId = 3;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 29: {
                Game.loadGroup(17);
                this.animation = Game.animations[17];
                this.animId = 7;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 30: {
                Game.loadGroup(17);
                this.animation = Game.animations[17];
                this.animId = 8;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 31: {
                Game.loadGroup(17);
                this.animation = Game.animations[17];
                this.animId = 6;
                this.repeatMode = -1;
                this.speed = 6;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 32: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 3;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 33: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 5;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 34: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 7;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 35: {
                Game.loadGroup(9);
                this.animation = Game.animations[9];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 36: {
                Game.loadGroup(10);
                this.animation = Game.animations[10];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 37: {
                Game.loadGroup(11);
                this.animation = Game.animations[11];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 38: {
                Game.loadGroup(12);
                this.animation = Game.animations[12];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 39: {
                Game.loadGroup(13);
                this.animation = Game.animations[13];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 4;
                this.delay = getDelay();
                break;
            }
            case 41: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 4;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 42: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 2;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 43: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 1;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
            case 44: {
                Game.loadGroup(16);
                this.animation = Game.animations[16];
                this.animId = 0;
                this.repeatMode = -1;
                this.speed = 3;
                this.animation.computeBounds(zeroBounds, this.animId, 0, 0, 0, 0);
                this.posY = 240 + (zeroBounds[3] - zeroBounds[1]);
                break;
            }
        }

        // Calls super.setAnimation rather than this class's override because this.animation is
        // already set; setAnimState then records repeatMode for isFinished. Text, image, pixel and
        // box types skip this block.
        if (this.animation != null) {
            super.setAnimation(this.animation);
            setAnimState(this.animId, this.repeatMode);
        }
        // Marks the configured sprite for painting; paint returns early without bit 256.
        addFlags(256);
    }

    /**
     * Lays out the string with the type 8 width and height at the target position, then stores it;
     * paint shows it only when textKey is -1, because otherwise the keyed string replaces it.
     */
    public void setText(String text) {
        Text.layout(text, this.textWidth, this.textHeight, this.posX, this.posY);
        this.text = text;
    }

    /**
     * Snaps target and displayed position together, so no glide follows; setPositionDirect, by
     * contrast, moves only the target.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.displayX = x;
        this.posY = y;
        this.displayY = y;
    }

    /**
     * Draws only when bit 256 is set and bit 64 is clear. cameraX/cameraY offset only the box and
     * animation paths, while the image, text and pixel types draw at their own coordinates. The
     * box, image and animation paths clear bit 256 after drawing, so they draw again only once
     * update, moveTowardTarget or applyAnimation sets it; the text and pixel paths keep it set.
     */
    public void paint(Graphics graphics, int cameraX, int cameraY) {
        if (hasFlag(64) || !hasFlag(256)) {
            return;
        }
        // screenX/screenY always end up equal to displayX/displayY: each test copies the display
        // value when it differs, and when it does not, posX already holds that value.
        int screenX = this.posX;
        int screenY = this.posY;
        if (this.displayX != this.posX) {
            screenX = this.displayX;
        }
        if (this.displayY != this.posY) {
            screenY = this.displayY;
        }

        // Limits drawing to a 320 by 240 area, the same 240 used as the lower line in loadScript
        // and update.
        graphics.setClip(0, 0, 320, 240);
        switch (this.effectType) {
            // Draws nothing until Text.isReady() returns true; when textKey is not -1, the keyed
            // string is drawn in place of this.text.
            case 8: {
                Text.setStyle(0);
                if (Text.isReady()) {
                    String displayText = this.text;
                    if (this.textKey != -1) {
                        displayText = Text.get(this.textKey);
                    }
                    Text.draw(displayText, graphics, null, 0);
                }
                break;
            }
            case 9:
            case 10: {
                if (this.image != null) {
                    graphics.drawImage(this.image, this.posX, this.posY, 0);
                }
                clearFlags(256);
                return;
            }
            // Refreshes this.text from the key on each paint when the key is non-negative, then
            // draws it at the displayed position with textWidth and the script's style and anchor.
            case 13: {
                if (this.textKey >= 0) {
                    this.text = Text.get(this.textKey);
                }
                Text.setStyle(this.textStyle);
                Text.drawAt(this.text, graphics, this.textWidth, this.displayX, this.displayY, this.textAnchor);
                return;
            }
            // Same key refresh as type 13, but drawn with Graphics.drawString; a null or empty
            // string draws nothing.
            case 14: {
                if (this.textKey >= 0) {
                    this.text = Text.get(this.textKey);
                }
                if (this.text != null && this.text.length() > 0) {
                    graphics.drawString(this.text, this.displayX, this.displayY, this.textAnchor);
                }
                break;
            }
            // Draws a single pixel at the target position as a line with equal endpoints.
            // colorIndex must be non-negative here, because % keeps the sign and a negative result
            // would index outside the palette.
            case 16: {
                // colorIndex for type 16 wraps round the palette.
                graphics.setColor(palette[this.colorIndex % palette.length]);
                graphics.drawLine(this.posX, this.posY, this.posX, this.posY);
                return;
            }
            // Draws Text.drawBox, then fills the same rectangle in fillColor after it.
            case 17: {
                Text.drawBox(graphics, screenX + cameraX, screenY + cameraY, this.fillWidth, this.fillHeight);
                graphics.setColor(this.fillColor);
                graphics.fillRect(screenX + cameraX, screenY + cameraY, this.fillWidth, this.fillHeight);
                clearFlags(256);
                return;
            }
            // On each paint, non-negative frameIndex and colorIndex override the animation's frame
            // and colour.
            default: {
                Animation anim = getAnimation();
                if (anim == null) {
                    return;
                }

                if (this.frameIndex >= 0) {
                    anim.setFrame(this.frameIndex);
                }
                if (this.colorIndex >= 0) {
                    anim.setColor(this.colorIndex);
                }

                // The camera offset is added only to the drawing call; posX/posY and
                // displayX/displayY are not changed.
                drawAt(graphics, screenX + cameraX, screenY + cameraY);
                clearFlags(256);
                break;
            }
        }
    }

    /**
     * Advances one tick: it picks a glide rule by type and then, unless bit 0x10 is set,
     * recomputes the animation area and marks it for redraw.
     */
    public void update() {
        switch (this.effectType) {
            case 36:
            case 37:
            case 38:
            case 39:
            // Mover-driven types: the mover steps first, then the sprite glides by the same speed
            // on both axes; types 24 and 35 below are handled the same way.
            case 11: {
                if (this.mover != null) {
                    this.mover.step(this, this.moveFlags);
                }
                moveTowardTarget(this.speed, this.speed);
                break;
            }
            // Type 14 never moves.
            case 14: {
                break;
            }
            case 24:
            case 35: {
                if (this.mover != null) {
                    this.mover.step(this, this.moveFlags);
                }
                moveTowardTarget(this.speed, this.speed);
                break;
            }
            // setPosition sets target and display together, so the moveTowardTarget after it finds
            // no gap to close; a y of 239 becomes 242 after one update, which is past 240 and
            // resets y to 0.
            case 16: {
                // falls down the screen and wraps back to the top
                setPosition(this.posX, this.posY + 3);
                if (this.posY > 240) {
                    setPosition(this.posX, 0);
                }
                moveTowardTarget(this.speed, this.speed);
                break;
            }
            // Types 29 and 30 drift horizontally by half their speed (6 / 2 = 3 pixels per update)
            // and keep posX equal to displayX, so only the vertical gap is glided.
            case 29: {
                this.displayX -= this.speed / 2;
                this.posX = this.displayX;
                moveTowardTarget(this.speed, this.speed);
                break;
            }
            case 30: {
                this.displayX += this.speed / 2;
                this.posX = this.displayX;
                moveTowardTarget(this.speed, this.speed);
                break;
            }
            // Type 23 uses stepMove, which keeps diagonal glides proportional, instead of the
            // equal-step glide.
            case 23: {
                if (this.mover != null) {
                    this.mover.step(this, this.moveFlags);
                }
                stepMove(this.speed);
                break;
            }
            // Every other type glides proportionally at its speed, or at 2 when speed is 0 or
            // less.
            default: {
                stepMove(this.speed > 0 ? this.speed : 2);
                break;
            }
        }
        // With bit 0x10 set, the position still moves this tick but the animation area is neither
        // recomputed nor marked.
        if ((this.renderFlags & 0x10) != 0) {
            return;
        }
        if (this.animation != null) {
            applyAnimation();
        }
    }

    /**
     * Resets the animation, computes the current frame's bounds at the target position into
     * scratch, passes them to Game.markDirty and sets bit 256 so paint draws. Nothing happens
     * while getFrame() is negative.
     */
    public void applyAnimation() {
        if (getAnimation() == null || getFrame() < 0) {
            return;
        }

        resetAnimation();
        this.scratch[0] = 0;
        this.scratch[1] = 0;
        this.scratch[2] = 0;
        this.scratch[3] = 0;
        this.animation.computeBounds(this.scratch, getFrame(), getVariant(), this.posX, this.posY, this.renderFlags);
        Game.markDirty(this.scratch);
        addFlags(256);
    }

    /**
     * True when there is no current frame, the animation reports done, or the repeat mode is -1,
     * so any sprite set to repeat -1 counts as finished at once.
     */
    public boolean isFinished() {
        return getFrame() < 0 || isAnimationDone() || this.repeatMode == -1;
    }

    /**
     * Keeps repeatMode in step with the superclass state so isFinished sees the same value.
     */
    public void setAnimState(int animId, int repeat) {
        this.repeatMode = repeat;
        super.setAnimState(animId, repeat);
    }

    /**
     * Clears animId before playing it, so playAnimation receives -1, and drawAt and the bounds
     * methods fall back to altAnimId whenever getFrame() is negative.
     */
    public void setAltAnimation(int altId) {
        this.altAnimId = altId;
        this.animId = -1;
        if (getAnimation() != null) {
            playAnimation(this.animId);
        }
    }

    public void addFlags(int flags) {
        this.renderFlags |= flags;
    }

    public void clearFlags(int flags) {
        this.renderFlags &= ~flags;
    }

    /**
     * True when any of the given bits is set, not only when all are.
     */
    public boolean hasFlag(int flags) {
        return (this.renderFlags & flags) != 0;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    // Moves the displayed position toward the target position by at most the given steps.
    public void moveTowardTarget(int stepX, int stepY) {
        // Returns early when already at rest, so bit 256 is set only when something moved. Each
        // axis moves by its step and is clamped so it never overshoots: target x 10, displayed x
        // 25 and step 8 give 17, then 10 rather than 9.
        boolean moved = false;
        if (this.posX != this.displayX || this.posY != this.displayY) {
            moved = true;
        }
        if (!moved) {
            return;
        }

        // facing and hMoveDir change only on an axis that still has a gap, so each keeps its last
        // value once that axis arrives.
        if (this.posY < this.displayY) {
            this.displayY -= stepY;
            if (this.displayY < this.posY) {
                this.displayY = this.posY;
            }
            this.facing = 0;
        } else if (this.displayY < this.posY) {
            this.displayY += stepY;
            if (this.displayY > this.posY) {
                this.displayY = this.posY;
            }
            this.facing = 1;
        }

        if (this.posX < this.displayX) {
            this.displayX -= stepX;
            if (this.displayX < this.posX) {
                this.displayX = this.posX;
            }
            this.hMoveDir = 2;
        } else if (this.displayX < this.posX) {
            this.displayX += stepX;
            if (this.displayX > this.posX) {
                this.displayX = this.posX;
            }
            this.hMoveDir = 3;
        }

        addFlags(256);
    }

    /**
     * Scales the step on the shorter axis by the ratio of the gaps: gaps 40 and 10 with step 8
     * give factor 4, so x moves 8 and y moves 2. Equal gaps, or a zero gap on either axis, keep
     * the full step on both. Integer division can make the short-axis step 0, as with gaps 100 and
     * 5 and step 2 (factor 20); that axis then waits until the longer one has arrived.
     */
    public void stepMove(int baseStep) {
        int actualStepX = baseStep;
        int actualStepY = baseStep;

        int diffX = Math.abs(this.posX - this.displayX);
        int diffY = Math.abs(this.posY - this.displayY);
        if (diffX > 0 && diffY > 0 && diffX != diffY) {
            int maxDist = Math.max(diffX, diffY);
            int factor = maxDist / Math.min(diffX, diffY);
            if (diffX == maxDist) {
                actualStepY = baseStep / factor;
            } else {
                actualStepX = baseStep / factor;
            }
        }
        moveTowardTarget(actualStepX, actualStepY);
    }

    /**
     * Counts as arrived only when the glide has finished and any mover reports done.
     */
    public boolean isAtTarget() {
        return isSettled(true);
    }

    /**
     * With checkMover false, only the two positions are compared.
     */
    public boolean isSettled(boolean checkMover) {
        return this.posX == this.displayX
            && this.posY == this.displayY
            && (!checkMover || this.mover == null || this.mover.isDone());
    }

    /**
     * Fills the shared bounds buffer at the target position posX/posY; with no frame and no
     * alternate id, it returns whatever the buffer last held.
     */
    public int[] getCurrentBounds() {
        int[] boundsBuffer = this.bounds;
        if (getFrame() >= 0) {
            this.animation.computeBounds(boundsBuffer, getFrame(), getVariant(), this.posX, this.posY, this.renderFlags);
        } else if (this.altAnimId >= 0) {
            this.animation.computeFrameBounds(boundsBuffer, this.altAnimId, this.posX, this.posY, this.renderFlags);
        }
        return boundsBuffer;
    }

    /**
     * Same as getCurrentBounds but measured at displayX/displayY, in the same buffer, so it
     * overwrites an earlier getCurrentBounds result.
     */
    public int[] getTargetBounds() {
        int[] boundsBuffer = this.bounds;
        if (getFrame() >= 0) {
            this.animation.computeBounds(boundsBuffer, getFrame(), getVariant(), this.displayX, this.displayY, this.renderFlags);
        } else if (this.altAnimId >= 0) {
            this.animation.computeFrameBounds(boundsBuffer, this.altAnimId, this.displayX, this.displayY, this.renderFlags);
        }
        return boundsBuffer;
    }

    /**
     * drawSprite takes no coordinates, so the position fields are set to the requested point for
     * the call and restored right after.
     */
    public void drawAt(Graphics graphics, int x, int y) {
        if (getAnimation() != null && getFrame() >= 0) {
            int oldX = this.posX;
            int oldY = this.posY;
            this.posX = x;
            this.posY = y;
            drawSprite();
            this.posX = oldX;
            this.posY = oldY;
        } else if (this.altAnimId >= 0) {
            this.animation.draw(graphics, this.altAnimId, x, y, this.renderFlags, 0, 0, false);
        }
    }

    /**
     * Moves only the target and leaves displayX/displayY in place, so later updates glide toward
     * the new point.
     */
    public void setPositionDirect(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Maps a type to its default template index in movePatterns, with -1 meaning none. The numbers
     * must follow the order in which initMovePatterns adds templates, and index 8 exists only when
     * the slash animation was loaded.
     */
    public int getMoveTemplateIndex(int type) {
        switch (type) {
        case 11: 
            return 4;
        case 23: 
            return 0;
        case 24: 
            return 3;
        case 35: 
            return 1;
        case 36: 
        case 37: 
            return 2;
        case 38: 
        case 39: 
            return 8;
        default: 
            return -1;
        }
    }

    /**
     * A negative argument selects the type's default template; an index outside the list is
     * ignored, which leaves any existing mover and its flags unchanged.
     */
    public void startMove(int templateIndex) {
        if (templateIndex < 0) {
            templateIndex = getMoveTemplateIndex(this.effectType);
        }
        if (templateIndex < 0 || templateIndex >= movePatterns.size()) {
            return;
        }

        // Reuses the sprite's existing mover, so repeated calls do not allocate.
        Mover template = (Mover) movePatterns.elementAt(templateIndex);
        if (this.mover == null) {
            this.mover = new Mover(template);
        } else {
            this.mover.setTemplate(template);
        }

        // direction flags from the move between target and displayed position; bit 1 marks the far screen half
        this.moveFlags = 0;
        // With displayed (100, 50), target (200, 150) and Game.height 240, this gives 4, and 150 >
        // 120 adds 1 for 5. A target to the left gives 6, one directly above gives 2 with the
        // x-half test instead, and otherwise the value stays 0, where types 38 and 39 never get
        // bit 1.
        if (this.posX > this.displayX) {
            this.moveFlags = 4;
            if (this.posY > Game.height / 2) {
                this.moveFlags |= 1;
            }
        } else if (this.posX < this.displayX) {
            this.moveFlags = 6;
            if (this.posY > Game.height / 2) {
                this.moveFlags |= 1;
            }
        } else if (this.posY < this.displayY) {
            this.moveFlags = 2;
            if (this.posX > Game.width / 2) {
                this.moveFlags |= 1;
            }
        } else if (this.effectType != 38 && this.effectType != 39 && this.posX > Game.width / 2) {
            this.moveFlags |= 1;
        }

        // Cancels the pending glide by snapping the target back to the displayed position, so
        // later movement comes from the mover while moveFlags keep the direction that glide had.
        this.posX = this.displayX;
        this.posY = this.displayY;
    }

    /**
     * Keeps this.animation, used here for bounds and drawing, in step with the superclass
     * animation.
     */
    public void setAnimation(Animation animation) {
        this.animation = animation;
        super.setAnimation(animation);
    }

    /**
     * Per-type delay assigned by loadScript for the timed types; any type not listed gets 1.
     */
    public int getDelay() {
        switch (this.effectType) {
            case 23:
            case 11: {
                return 3;
            }
            case 28: {
                return 400;
            }
            case 24:
            case 35: {
                return 5;
            }
            case 36: {
                return 8;
            }
            case 37: {
                return 10;
            }
            case 38: {
                return 150;
            }
            case 39: {
                return 200;
            }
            default: {
                return 1;
            }
        }
    }
}
