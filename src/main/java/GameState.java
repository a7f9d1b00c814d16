/**
 * Holds one object's mutable game values and its sprites. resetState sets health to 80 and zeroes
 * the motion, lives, state and pause counters, while type, lanes, sprites and offsets stay
 * unchanged. setSprites replaces the sprite list with a one-element array.
 */
public class GameState {
    public int position;
    public int screenX;

    public int screenY;
    public int depth;
    public int lives;
    public int verticalSpeed;
    public int speed;
    public int boost;
    public int state;
    public int health;
    public int prevLane;
    public int lane;
    public int type;
    public int pauseTicks;

    public Sprite[] sprites;
    public int[] offsets;

    public GameState(int type) {
        this.type = type;
    }

    public void resetState() {
        health = 80;
        state = 0;
        boost = 0;
        position = 0;
        depth = 0;
        screenY = 0;
        screenX = 0;
        speed = 0;
        verticalSpeed = 0;
        lives = 0;
        pauseTicks = 0;
    }

    public void setSprites(Sprite car) {

        sprites = new Sprite[]{car};
    }
}
