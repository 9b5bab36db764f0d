/**
 * The animations that Resources.loadSprite reads, over the tiles in frames. Each animation is
 * {loops, frame count, then tile and ms per frame}.
 */
public class Sprite
{
    public Tile[] frames;
    int[][] animations;

    /**
     * index is a tile index, as in the animation rows, not a frame number.
     */
    public Tile getFrame(int index) {
        return frames[index];
    }
}
