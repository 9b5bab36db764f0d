/**
 * An object on the tile map of game 0. What kind, timer and state mean depends on the kind; see
 * MainGame.updateEnemies.
 */
public class Enemy
{
    /**
     * Position in map cells, not pixels.
     */
    public int tileX;
    public int tileY;
    public byte kind;
    /**
     * timer and state are bytes, -128 to 127. Their meaning is set per kind.
     */
    public byte timer;
    public byte state;
    /**
     * Null for the kinds that are not drawn.
     */
    public Animation anim;

    public Enemy(int tileX, int tileY, byte kind, byte timer, byte state) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.kind = kind;
        this.timer = timer;
        this.state = state;
    }

    public Enemy(int tileX, int tileY, byte kind, byte timer, byte state, Animation anim) {
        this(tileX, tileY, kind, timer, state);
        this.anim = anim;
    }
}
