public class GameState {
    public int score;
    public int direction;

    public int startX;
    public int offsetX;
    public int lives;
    public int hitCount;
    public int timer;
    public int phase;
    public int state;
    public int health;
    public int speed;
    public int jumpCount;
    public int level;
    public int pauseTicks;

    public Sprite[] sprites;
    public int[] offsets;

    public GameState(int level) {
        this.level = level;
    }

    public void resetState() {
        // Starting health is 80.
        health = (1 << 6) + (1 << 4);
        state = 0;
        phase = 0;
        score = 0;
        offsetX = 0;
        startX = 0;
        direction = 0;
        timer = 0;
        hitCount = 0;
        lives = 0;
        pauseTicks = 0;
    }

    public void setSprites(Sprite car) {

        sprites = new Sprite[]{car};
    }
}
