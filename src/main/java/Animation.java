import javax.microedition.lcdui.Graphics;

/**
 * Plays one of a Sprite's animations at a point. An animation that does not loop ends on its last
 * frame and stays there: update then returns false and getStatus 0.
 */
public class Animation
{
    public Sprite sprite;
    /**
     * The index of the animation now playing.
     */
    public int animation;
    /**
     * The number of frames of the animation now playing.
     */
    public int frameCount;
    private int frame;
    private int time;
    private boolean ended;
    private int x;
    private int y;

    public Animation() {
    }

    public Animation(Sprite sprite) {
        this.sprite = sprite;
        setAnimation(0);
    }

    /**
     * Starts animation index from its first frame.
     */
    public void setAnimation(int index) {
        animation = index;
        frameCount = sprite.animations[index][1];
        frame = 0;
        time = 0;
        ended = false;
    }

    /**
     * Shows frame index of the animation now playing. An animation that has ended stays ended.
     */
    public void setFrame(int index) {
        frame = index;
        time = 0;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Moves the animation on by ms. Returns false once it has ended.
     */
    public boolean update(int ms) {
        // The row is {loops, frame count, then tile and ms per frame}, so the ms of frame f sit at
        // 3 + 2 * f. For example, frame 1's time is data[5].
        int[] data = sprite.animations[animation];
        if (ended) {
            return false;
        }
        time += ms;
        // One update can pass several frames. With 100 ms frames, ms = 250 moves on two frames and
        // keeps 50 ms in time.
        while (time >= data[3 + 2 * frame]) {
            time -= data[3 + 2 * frame];
            if (frame + 1 < frameCount) {
                frame++;
            } else if (data[0] == 1) {
                frame = 0;
            } else {
                ended = true;
                return false;
            }
        }
        return true;
    }

    /**
     * 0 once the animation has ended, 1 while it plays.
     */
    public int getStatus() {
        return ended ? 0 : 1;
    }

    public void paint(Graphics g) {
        paint(g, 0, 0, 0);
    }

    /**
     * Draws the current frame at the animation's point moved by dx, dy.
     */
    public void paint(Graphics g, int dx, int dy, int anchor) {
        // The tile index of frame f sits at 2 + 2 * f. The tile's own x, y is added as its offset
        // from the animation's point.
        Tile tile = sprite.frames[sprite.animations[animation][2 + 2 * frame]];
        tile.paint(g, x + dx + tile.x, y + dy + tile.y, anchor);
    }
}
