/*
 * Runs one race: the constructor loads sprites, three opponents and a track of road segments, then
 * update advances the scene each frame and render draws it. roadData holds one row of five shorts
 * per 96-unit segment (left x, right x, height, left kind, right kind), and positions grow more
 * negative as racers move forward. update dispatches on state (4 countdown, 0 racing, 1 crash, 2
 * recovery, 5 out of time, 6 results) and empties and refills the depth buckets that drawRoad
 * reads, so render shows cars where the latest update put them. The static carIndex, levelIndex
 * and playerIndex must be set before construction.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class RaceScene
{
    /**
     * Owning canvas; update reads and clears its paused flag and then asks it to show the pause
     * menu.
     */
    private GameCanvas2 core;
    
    /**
     * After a finish, mode 1 leaves for game state 32 without touching score, while other modes
     * add the bonus and move on to the next level; mode 0 also prints the score when time runs
     * out.
     */
    public static int     mode;
    /**
     * Chooses the track file levelN.bin, the theme through themeIndices and the label drawn at the
     * start; updateFinish increments it after any cleared level other than 5.
     */
    public static int     levelIndex = 0;
    /**
     * Thirteen colours per theme, in the order loadPalette reads them; the 39 entries hold exactly
     * three themes, with theme t starting at t * 13.
     */
    private final static int   palette[] = { 15721914, 16777178, 9059098, 12544564, 16757337, 16765561, 12443647, 16636296,
            4849664, 0, 14650951, 7152145, 12632256, 6453395, 7248302, 3951194, 4416885, 9271122, 12359003, 13393423,
            16570760, 4849664, 0, 11963471, 9056779, 12632256, 14347253, 16777215, 9224672, 13487565, 9293812, 14671868,
            5195419, 4954063, 1261709, 664655, 1869255, 931686, 8427729 };
    /**
     * The thirteen colour fields from here on are copied from palette by loadPalette; the A and B
     * variants alternate with segment parity in drawRoad, giving the stripes that show motion.
     */
    private int      roadColorA;
    private int      roadColorB;
    private int      wallColorA;
    private int      wallColorB;
    private int      grassColorA;
    private int      grassColorB;
    /**
     * Fills the whole 128 by 128 screen at the start of render, before anything else is drawn.
     */
    private int     skyColor;
    private int      lineColor;
    private int      barColor;
    private int      pillarColor;
    private int      rimColor;
    private int      shadowColor;
    private int      hudColor;
    /**
     * Theme per level, 0 to 2; it picks the background, the smoke strip, the palette block and the
     * obstacle set, where theme 0 uses set 0 and the others set 1.
     */
    public  final static int   themeIndices[] = { 1, 0, 2, 1, 0, 2, };
    private final static byte  particleSpeeds[] = { 0x03, 0x14, 0x0a, };
    /**
     * Extra upward shift of the background image; loadPalette sets it to 0.
     */
    private int      horizonShift;
    /**
     * Scene state read by update and render: 4 countdown, 0 racing, 1 crash, 2 recovery, 5 out of
     * time, 6 results.
     */
    private int      state;
    /**
     * computeAngle result for the height change between two consecutive segments; updatePlayer
     * compares it with the next one to launch the car off crests.
     */
    private int      slope;
    /**
     * Consecutive frames with both sides of the car off the road.
     */
    private int      crashTimer;
    /**
     * Race clock in milliseconds: 90000 at the start, less 60 per frame in decayTime, so 1500
     * frames of play; finishing times are stored as 90000 - timeLeft.
     */
    private int      timeLeft;
    /**
     * Player's slot in racers, set by rankPlayers; slot 0 unlocks the level, and the next
     * construction passes it to loadOpponents, which starts the opponents 40 units further ahead
     * per place.
     */
    public static int      playerIndex;
    /**
     * Finishing order, filled by updateOpponents as opponents reach the end and by rankPlayers for
     * the player; each entry's state field is reused to hold its finishing time.
     */
    private GameState   racers[];
    /**
     * Grows by time left plus 1000 in rankPlayers, is counted up on the results screen and is
     * added to score by updateFinish.
     */
    public static int      bonus;
    /**
     * Carried across levels; the constructor resets it only when fresh is true.
     */
    public static int      score;
    /**
     * Reused per state: countdown slot in state 4, frames left before leaving state 5 once
     * stopped, and results step 1 to 4 in state 6.
     */
    private int       phase;
    /**
     * Frame delay between countdown numbers, then the frame counter of results steps 1 and 2, then
     * the part of the bonus counted so far in step 3.
     */
    private int      phaseTimer;
    /**
     * Screen x of the countdown numbers 3, 2, 1 and 0; -8 hides a slot.
     */
    private int      countdownSlots[] = new int[4];
    //track data    
    private short   roadData[][];
    /**
     * Depth of the camera along the track; updatePlayer lowers it by the player's speed each frame
     * and places the player at distance - 32.
     */
    private int     distance;
    /**
     * distance % 96, from -95 to 0, the camera's offset into its segment.
     */
    private int      segmentOffset;
    /**
     * Segment under the camera, -(distance / 96); segmentCursor is baseSegment + 7, the far end of
     * the seven segments drawRoad draws.
     */
    private int     baseSegment;
    private int      segmentCursor;
    /**
     * Screen x of the road's left and right edges at the player's depth, written by collisionFlags
     * and read by updatePlayer and updatePlayerInput.
     */
    private int      trackLeft;
    private int      trackRight;
    /**
     * Track length for the progress bar, (segments - 2) * 96.
     */
    private int          trackLength;
    /**
     * Horizontal offset added to every world x before projection; steering changes it, so the road
     * slides under a car drawn near the centre.
     */
    private int   cameraX;
    /**
     * Height subtracted before projection, set by updateCamera to the road height at the player
     * minus 15.
     */
    private int   cameraY;
    
    /**
     * Ten debris records of PARTICLE_FIELDS ints; a colour of -1 marks a free record.
     */
    private int      particles[];
    /**
     * Twelve spark records with the same layout; sparks are not counted in particleCount and are
     * drawn while sparkTimer is positive.
     */
    private int      sparks[];
    /**
     * Live debris records; render skips drawParticles when this is 0.
     */
    private int     particleCount;
    /**
     * Four smoke puffs at offsets 0, 3, 6 and 9, each holding x, y and frame; frame -1 is idle and
     * a running puff lasts 16 frames.
     */
    private int  effectStates[];
    
    /**
     * Fourteen boulder records of PROJECTILE_FIELDS ints, read through the PCF_ offsets; state 0
     * is free, 1 rolls toward X1, Y1 and 2 rolls sideways. TRACKPOS is segment * 2 plus the side,
     * 0 for left and 1 for right.
     */
    private int      projectiles[];
    private final static int  PCF_X0        =    0;
    private final static int  PCF_Y0        =    1;
    private final static int  PCF_X1        =    2;
    private final static int  PCF_Y1        =    3;
    private final static int  PCF_X         =    4;
    private final static int  PCF_Y         =    5;
    private final static int  PCF_SCREEN_X  =    6;
    private final static int  PCF_SCREEN_Y  =    7;
    private final static int  PCF_WIDTH     =    8;
    private final static int  PCF_HEIGHT    =    9;
    private final static int  PCF_STATE     =    10;
    private final static int  PCF_TRACKPOS  =   11;
    private final static int  PCF_T         =   12;
    /**
     * Offsets into a particle or spark record; positions and speeds are 8.8 fixed point.
     */
    private final static int  PAF_X0        =    0;
    private final static int  PAF_Y0        =    1;
    private final static int  PAF_VX        =    2;
    private final static int  PAF_VY        =    3;
    private final static int  PAF_COLOR     =    4;
    private final static int  PAF_LIVE      =    5;
    private final static int  PARTICLE_FIELDS = 6;
    private final static int  PROJECTILE_FIELDS = 13;
    /**
     * Offsets into an explosion fragment record of CHUNK_FIELDS ints; offset 4 has no name and
     * holds the vertical speed.
     */
    private final static int  CAF_X0        =    0;
    private final static int  CAF_Y0        =    1;
    private final static int   CAF_COLOR     =    2;
    private final static int   CAF_VX        =    3;
    private final static int  CHUNK_FIELDS  =    5;
    /**
     * Boulder records in use, raised by spawnProjectile and lowered when a boulder is freed.
     */
    private int     projectileCount;
    /**
     * Eight fragments thrown by spawnExplosion; explosionTimer counts down the 40 frames that
     * drawExplosion runs at explosionX, explosionY.
     */
    private int      fragments[];
    private int     explosionTimer;
    private int     explosionX;
    private int     explosionY;
    
    //sprites
    private Sprite  bgImage;
    private Sprite    boulderImage;
    private Sprite    bulletImage;
    private Sprite   lightImage;
    private Sprite   speedoImage;
    private Sprite powerupImage;
    private Sprite   puHolderImage;
    /**
     * Powerup icons: index 0 to 4 matches pendingPowerup 1 to 5, and icon 4 also marks a running
     * turbo.
     */
    public static Sprite uiIcons[];
    /**
     * Two obstacle sprites, index 0 for track kind 1 and index 1 for kind 13.
     */
    private Sprite      obstacleImages[];
    /**
     * Three splash frames at 0 to 2 and their mirrors at 3 to 5, played in splashFrameOrder on
     * both sides of the car.
     */
    private Sprite      splashImages[];
    private Sprite       smokeImages[];
    private Sprite       debrisImages[];
    private Sprite         puffImages[];
    private Sprite       shieldImages[];
    
    /**
     * Counts up to twice the length of splashFrameOrder, so each splash frame shows for 2 frames.
     */
    private int flameFrame;
    private static final short splashFrameOrder[] = { 0, 1, 2, 1, };
    
    /**
     * Pixels cameraX moves per frame while a direction is held, indexed by steerIndex.
     */
    private final static short steerSteps[] =	{ 0, 2, 4, 6, 7, 8, 8, 9, 9, 9, 10, };
    private int steerIndex;
    /**
     * Player's car, 0 to 10: indexes enginePowers, dragTable and a width and height pair in
     * carDimensions, and chooses what useItem does.
     */
    public static int carIndex;
    
    /**
     * Per car, speed added per accelerating frame in 8.8 units; the constructor also uses half of
     * it as the braking force.
     */
    public static final short enginePowers[] = { 240, 200, 225, 210, 215, 210, 220, 220, 235, 205, 230, };
    /**
     * Per car coefficient of the two drag terms used by accelerate, brake and the boost decay.
     */
    public static final short dragTable[] = { 56, 64, 62, 64, 50, 64, 60, 61, 52, 63, 54, };

    /**
     * Width and height pair per car, read at 2 * carIndex.
     */
    private static final short carDimensions[] = { 38, 34, 30, 34, 35, 43, 37, 37, 34, 35, 38, 49, 52, 56, 33, 59, 50, 29, 33, 54, 35, 39, };

    private static final short altCarDimensions[] = { 40, 34, 30, 34, 36, 44, 37, 37, 42, 35, 37, 49, 51, 56, 39, 59, 52, 29, 33, 54, 40, 38, };
    /**
     * Start position and lane per opponent slot; the three opponents use the first three pairs.
     */
    private static final int  opponentSpawns[] =	{ 0, 3, 40, 1, 80, 3, 120, 1, 160, 3, 200, 1,  240, 3, 280, 1, 320, 3, 360, 1, };

    /**
     * Three computer cars of type 1; offsets holds start position, start lane and frames since
     * finishing, which is 0 while racing.
     */
    private GameState   opponents[];
    
    /**
     * Player car size and box: carLeft is its screen x and carRight lies 10 pixels inside its
     * right edge; both are compared with trackLeft and trackRight.
     */
    private int	   carWidth;
    private int	   carHeight;
    private int	   carLeft;
    private int	   carRight;
    /**
     * Last speed change from accelerate or brake, -1 after a reset; updateOpponents reads it to
     * judge whether the player holds a steady pace.
     */
    private int     speedChange;
    /**
     * Height of the car in 8.8 units, negative above the ground and 0 on it; it is positive during
     * the countdown drop-in.
     */
    private int	   jumpOffset;
    private int	   drag;
    
    private GameState   player;
    private int	   enginePower;
    private int	   brakeForce;
    /**
     * Index into player.sprites: 1 is the straight sprite, 0 is used while steering with cameraX
     * rising, and 2, a mirror of 0, for the other direction.
     */
    private int     lane;
    /**
     * Calls left before setLane accepts a change of lane.
     */
    private int	   laneCooldown;
    
    /**
     * Held powerup, 0 for none: 1 sparks, 2 spin boost, 3 flash, 4 shield, 5 turbo.
     */
    private int      pendingPowerup;
    private int      rouletteTimer;
    /**
     * Frames of the spin boost, which grows as this counts down.
     */
    private int      spinTimer;
    private int      shieldTimer;
    /**
     * Pickup boxes recorded by drawRoad: left x, top, width and right x; handleHit tests the car
     * against them.
     */
    private int      hitCoords[];
    /**
     * Step of the impact flash, 0 when idle; updateTimers ends it after step 10.
     */
    private int      flashStep;
    private int      sparkTimer;
    /**
     * 0 idle, 1 bullet in flight, 2 to 4 the frames of the hit puff. missileTrail is the bullet's
     * track position while it flies and the turbo puff frame for cars 9 and 10; missileX and
     * missileY are shared the same way.
     */
    private int	   missileState;
    private int	   missileX;
    private int     missileY;
    private int	   missileTrail;
    private int	   missileDir;  
    /**
     * Turbo counter, lowered every second frame, so 100 lasts 200 frames.
     */
    private int     turboTimer;
    
    //drawing    
    private GameState   spriteBuckets[][];
    /**
     * Seven depth slices of 96 units with room for four cars each; bucketCounts says how many are
     * filled.
     */
    private int	   bucketCounts[];
    /**
     * Glyphs of 8 by 10 pixels: digits 0 to 9, then index 10 for any other character.
     */
    private Sprite  fontImages[];
    private Sprite    statusBarImage;
    private Sprite   playerStatusImage;
    private Sprite    oppStatusImage;
    private Sprite    clockImage;
    private Sprite   directionImages[];	
    /**
     * Frames left for the direction arrow, counting toward 0 from either sign; the sign picks the
     * arrow.
     */
    private int	   steerHint;
    
    //util
    private   static final byte angleTable[]= {   45, 27, 18, 14, 11, 9, 8, 7, 6, 6,       63, 45, 34, 27, 22, 18, 16, 14, 13, 11,       72, 56, 45, 37, 31, 27, 23, 21, 18, 17,       76, 63, 53, 45, 39, 34, 30, 27, 24, 22,       79, 68, 59, 51, 45, 40, 36, 32, 29, 27,       81, 72, 63, 56, 50, 45, 41, 37, 34, 31,       82, 74, 67, 60, 54, 49, 45, 41, 38, 35,       83, 76, 69, 63, 58, 53, 49, 45, 42, 39,       84, 77, 72, 66, 61, 56, 52, 48, 45, 42,       84, 79, 73, 68, 63, 59, 55, 51, 48, 45,       };
    /**
     * 360 entries, one per degree, scaled by 1024, filled by buildSineTable.
     */
    private static short sineTable[];
  
    /**
     * Error term and target remembered by stepLine between calls, so one line continues across
     * frames.
     */
    private int	   lineError;
    private int          lastX;
    private int          lastY;
    
    /**
     * Order matters: car stats read the static carIndex, loadAssets builds the opponents, and
     * startLevel then resets them and loads the track, so startLevel must come last.
     */
    public RaceScene(GameCanvas2 owner, boolean fresh)
    {	
    	core = owner;
    
	buildSineTable();
	
	effectStates = new int[12];
	
	particles = new int[PARTICLE_FIELDS * 10];

	sparks = new int[PARTICLE_FIELDS * 12];

	hitCoords = new int[4];

	projectiles = new int[PROJECTILE_FIELDS * 14];

	fragments = new int[CHUNK_FIELDS * 8];
		
	player = new GameState(0);
	
	bucketCounts = new int[7];
	spriteBuckets = new GameState[7][4];
	
	// Example: carIndex 2 reads entries 4 and 5, a car of 30 by 34 pixels.
	carWidth  = carDimensions[ carIndex << 1];
	carHeight = carDimensions[(carIndex << 1) + 1];
	
	enginePower = enginePowers[ carIndex ]; 

	// Car 0 has power 240, so braking gives -120 per frame before drag.
	brakeForce = -( enginePower >> 1 );
	drag = dragTable[carIndex];
	
	if(fresh)
	    score = 0;
	
        loadPalette();
        
	loadAssets();
	
        startLevel();
    }
    
    /**
     * Loads every sprite after opening res_1.bin; file names depend on carIndex, the level theme
     * and, for opponents, on random choices in loadOpponents.
     */
    private void loadAssets()
    {
	int obstacleSet;
	
	GameCanvas2.openResource("/res_1.bin");
	
	//sprites
	bgImage = new Sprite("bg" + themeIndices[levelIndex] + "_0.png", false);
	boulderImage = new Sprite("boulder.png", true);
	debrisImages = (new Sprite("boulderd.png", false)).split(9, 9);
	bulletImage = new Sprite("bullet.png",true);

	// Slots match lane: 1 is the straight sprite, 0 the turning sprite, 2 its mirror.
	player.sprites = new Sprite[3];
	player.sprites[1] = new Sprite("car"+carIndex+"a.png", false);
	
	Sprite carSprites[] = new Sprite[2];
	carSprites[0] = new Sprite("car"+carIndex+"b.png", false);
	// A second sprite is the first mirrored left to right. It is used as the lane 2
	// counterpart, as the splash and shield pairs are.
	carSprites[1] = new Sprite(carSprites[0], DirectGraphics.FLIP_HORIZONTAL);
	player.sprites[0] = carSprites[0];
	player.sprites[2] = carSprites[1];	
	
	carSprites = null;
	loadOpponents(playerIndex);

	clockImage = new Sprite("clock.png", false);
	
	directionImages = new Sprite[2];
	directionImages[0] = new Sprite("directions.png", false);
	directionImages[1] = new Sprite(directionImages[0], DirectGraphics.FLIP_HORIZONTAL);
	
	fontImages = (new Sprite("font.png", false)).split(8, 10);

	lightImage = new Sprite("light.png", true);
	
	// Theme 0 uses obstacle set 0 and every other theme set 1.
	obstacleSet = (themeIndices[levelIndex] == 0 ? 0 : 1);
	
	obstacleImages = new Sprite[2];
	obstacleImages[0] = new Sprite("obj_"+obstacleSet+".png", true);
	obstacleImages[1] = new Sprite("obj_"+obstacleSet+"a.png", true);
	
	powerupImage = new Sprite("powerup.png", true);

	puffImages = (new Sprite("puff.png", false)).split(24, 24);
	
        puHolderImage = new Sprite("pu_holder.png", false);

        shieldImages = new Sprite[2];
        shieldImages[0] = new Sprite("shield.png", false);
	shieldImages[1] = new Sprite(shieldImages[0], DirectGraphics.FLIP_HORIZONTAL);
	
	smokeImages = (new Sprite("smoke_"+themeIndices[levelIndex]+".png", false)).split(12, 11);

	speedoImage = new Sprite("speedo.png", false);

	statusBarImage = new Sprite("status_bar.png", false);
	oppStatusImage = new Sprite("status_opp.png", false);
	playerStatusImage = new Sprite("status_player.png", false);

	Sprite splashCells[];
	splashImages = new Sprite[6];
	// The splash strip is cut into 21 by 14 cells, of which the first three are used.
	splashCells = (new Sprite("watersplash.png", false)).split(21, 14);
	splashImages[0] = splashCells[0];
	splashImages[1] = splashCells[1];
	splashImages[2] = splashCells[2];
	splashImages[3] = new Sprite(splashImages[2], DirectGraphics.FLIP_HORIZONTAL);
	splashImages[4] = new Sprite(splashImages[1], DirectGraphics.FLIP_HORIZONTAL);
	splashImages[5] = new Sprite(splashImages[0], DirectGraphics.FLIP_HORIZONTAL);
	
	splashCells = null;
    }
    
    /**
     * Resets the scene for a fresh start of the current level: reloading the track also restores
     * pickups that handleHit removed from roadData, and every pool, timer and racer is reset
     * before entering the countdown state 4.
     */
    public void startLevel()
    {
	loadTrack("level" + levelIndex + ".bin");
	
	segmentOffset  = 0;
	distance = 0;
	segmentCursor = 0;
	baseSegment = 0;
	// Centres the road: cameraX is minus the road centre of segment 0, so that centre projects to
	// x 64. Example: edges -40 and 40 give cameraX 40 - 40 = 0.
	cameraX = -roadData[0][0] - ((roadData[0][1] - roadData[0][0]) >> 1);
	
	player.resetState();
	
	lane = 1;
	laneCooldown = 3;
	player.pauseTicks = 0;
	
	// -1 marks free smoke, particle, spark and fragment records; boulders use state 0 instead, so
	// they are zero filled.
	for(int c = effectStates.length;c-->0;)
	    effectStates[c] = -1;
	
	for(int c = particles.length;c-->0;)
	    particles[c] = -1;

	for(int c = sparks.length;c-->0;)
	    sparks[c] = -1;
	
	for(int c = projectiles.length;c-->0;)
	    projectiles[c] = 0;
	
	for(int c = fragments.length;c-->0;)
	    fragments[c] = -1;
	
	for(int c = bucketCounts.length; c-->0;)
	    bucketCounts[c] = 0;
	
	// Each opponent returns to the start position and lane stored by loadOpponents; offsets[2] of
	// 0 marks it as still racing.
	for(int c = 3;c-->0;)
	{
	    opponents[c].resetState();
	    opponents[c].position = opponents[c].offsets[0];
	    opponents[c].offsets[2] = 0;
	    opponents[c].lane = opponents[c].offsets[1];
	}
	
	// Initial slope from the heights of the first two segments, one segment (96) apart.
	slope = computeAngle(0, roadData[0][2], 96, roadData[1][2]);

	// Car centred on the 128 pixel screen, with its bottom at y 123.
	player.screenX = 64 - (carWidth >> 1);

	player.screenY = 123 - carHeight;
	carLeft = player.screenX;
	carRight = player.screenX + carWidth - 10;
	
	speedChange = -1;

	steerIndex = 0;
	particleCount = 0;
	projectileCount = 0;
	explosionTimer = 0;

	turboTimer = 0;
	spinTimer = 0;

	shieldTimer = 0;
	flashStep = 0;
	sparkTimer = 0;
	missileState = 0;
	steerHint = 0;
	
	updateCamera(0, 0);
		
	pendingPowerup = 0;
	rouletteTimer = 0;
	crashTimer = 0;

	// 90 seconds in milliseconds.
	timeLeft = 90000;
    
	for(int c = countdownSlots.length;c-->0;)
	    countdownSlots[c] = -8;
	    	
	// 0x3200 is 50 pixels in 8.8; with cameraY also lowered by 50, updateStart brings both back
	// one pixel per frame over the first 50 countdown frames.
	jumpOffset = 0x3200;
	
	cameraY -= (jumpOffset >> 8);

	racers = new GameState[4];
	
	phaseTimer	=	0;
	phase		=	0;

	bonus = 0;
	
	state = 4;
    }
    
    /**
     * Copies the current theme's thirteen colours; theme 1 starts at palette[13], and the reads
     * must stay in this order to match the table.
     */
    private void loadPalette()
    {
	int i;
	i = themeIndices[levelIndex] * 13;
	roadColorA = palette[i++];
	roadColorB = palette[i++];
	wallColorA = palette[i++];
	wallColorB = palette[i++];
	grassColorA = palette[i++];
	grassColorB = palette[i++];
	skyColor = palette[i++];
	lineColor = palette[i++];
        barColor = palette[i++];
        pillarColor = palette[i++];
        rimColor = palette[i++];
        shadowColor = palette[i++];
        hudColor = palette[i];
	
	horizonShift = 0;
    }
    
    /**
     * Picks three distinct cars other than the player's, orders them, and gives each a random slot
     * whose start pair comes from opponentSpawns.
     */
    private void loadOpponents(int playerSlot)
    {
	opponents = new GameState[3];
	
	short[] indices = new short[11];
	
	// Car numbers 0 to 10; removeAt leaves a stale copy at the end, so only the first range
	// entries are valid.
	for(short i = (short) indices.length;i-->0;) 
	indices[i] = i;
	int range = indices.length;
	int idx; 
	removeAt(indices, carIndex); 
	range--;
	
	short opponentCars[] = new short[3];
	
	for(int i = opponentCars.length;i-->0;)
	    opponentCars[i] = 12;
	
	int f,i;
	
	for(int c = 3;c-->0;)
	{
	    idx = GameCanvas2.randomPositive(range);
	    i = indices[idx];
	    // Sort key: car 10 sorts as 1 and cars 1 to 9 as 2 to 10. Example: drawing cars 4, 10 and
	    // 0 gives keys 5, 1, 0, sorted 0, 1, 5, which map back to cars 0, 10 and 4.
	    if(i == 10)
		i = 1;
	    else if(i > 0)
		i ++;
	    
	    // The slots start at 12, larger than any key, so every key finds a place in the sorted
	    // array.
	    insertSorted(opponentCars, i);
	    
	    removeAt(indices, idx);
	    
	    range--;
	}
	
	indices = new short[3];
	for(short c = (short) indices.length;c-->0;)
	    indices[c] = c;
	range = indices.length;
	
	for(int x = 0;x < 3; x++)
	{
	
	    i = opponentCars[x];
	    if(i == 1)
		i = 10;
	    else if(i > 0)
		i--;
	    
	    
	    // Each sorted car goes to a random free slot f, which decides its start position and lane.
	    idx = GameCanvas2.randomPositive(range);
	    f = indices[idx];
	    removeAt(indices, idx);
	    range--;
	    
	    opponents[f] = new GameState(1);
	    
	    opponents[f].offsets = new int[3];
	    // Example: playerSlot 1 moves slot 0 from 0 to -40, that is 40 units further ahead.
	    opponents[f].offsets[0] = opponentSpawns[2 * f] - 40 * playerSlot;
	    opponents[f].offsets[1] = opponentSpawns[2 * f + 1];
	    opponents[f].setSprites(new Sprite("car"+(i)+"a.png", true));
	}
    }
    
    /**
     * Inserts x before the first element not smaller than it, shifting the rest right and dropping
     * the last. Example: [0, 12, 12] with 5 becomes [0, 5, 12]; an x larger than every element is
     * not inserted.
     */
    private void insertSorted(short[] array, int x)
    {
	for(int i = 0; i < array.length; i++)
	{
	    if(x <= array[i])
	    {
		System.arraycopy(array, i,
		                 array, i + 1,
		                 array.length - (i + 1));
		array[i] = (short) x;
		return;
	    }
	    
	}
    }
    
    /**
     * Shifts the elements after idx left by one; the last element keeps its old value, so callers
     * track the valid count themselves.
     */
    private void removeAt(short array[], int idx)
    {
	System.arraycopy(array, idx + 1,
        		 array, idx,
        		 array.length - (idx + 1));
    }

    /**
     * Adds a car to a depth bucket; update fills the buckets and drawRoad draws each one right
     * after the road segment of the same depth slice, so nearer road covers farther cars.
     */
    private void insertSprite(GameState car, int bucket)
    {
	int t = bucketCounts[bucket];
	
	for (int i = 0;i < t;i++)
	{
	    // Each bucket is kept in descending position, that is from farthest to nearest, so the
	    // nearest car is drawn last. Equal positions go after existing ones.
	    if(car.position > spriteBuckets[bucket][i].position)
	    {
		System.arraycopy(spriteBuckets[bucket], i,
                 spriteBuckets[bucket], i + 1,
                 t - i);
		spriteBuckets[bucket][i] = car;
		
		bucketCounts[bucket]++;
		return;
	    }
	}
	spriteBuckets[bucket][bucketCounts[bucket]++] = car;

    }

    /**
     * Draws each character 8 pixels to the right of the previous one. Example: "2/4" draws digit
     * 2, glyph 10 and digit 4 at x, x + 8 and x + 16.
     */
    private void drawNumber(Graphics g, String number, int x, int y)
    {
    	char[] chars  = number.toCharArray();
    
    	for(int i = 0; i < chars.length; i++)
    	{
            char c = chars[i];
            // '/' and ':' are the characters just below '0' and just above '9', so this tests for
            // a digit.
            if(c > '/' && c < ':')
            {
                fontImages[(c - '0')].draw(g,  x, y);
            }
            else
            {
                fontImages[10].draw(g,  x, y);
            }
        
            x += 8;
    	}
    }
    
    /**
     * Advances one frame; a pending pause is consumed and shows the menu instead of moving
     * anything.
     */
    public void update(int keys)
    {
    	if(core.paused)
    	{
    	    core.paused = false;
    	    core.showPauseMenu();
    	    return;
    	}
    	
	// Only running smoke puffs advance; their offsets 0, 3, 6 and 9 are tested through the frame
	// field two places later.
	if(effectStates[2] != -1)
    	    advanceEffect(0);
    
    	if(effectStates[5] != -1)
    	    advanceEffect(3);
    	if(effectStates[8] != -1)
    	    advanceEffect(6);
    	if(effectStates[11] != -1)
    	    advanceEffect(9);
    	
    	// Buckets are refilled every frame by updateOpponents and by the player insert at the end.
    	for(int i = 7;i-->0;)
    	    bucketCounts[i] = 0;

    	if(steerHint > 0)
    	    steerHint--;
    	else if(steerHint < 0)
    	    steerHint++;

    	switch(state)
    	{
		case 2:
		{
		    updateRecovery();
		    updateOpponents();
		    updateTimers();
		    
		    decayTime();
		    
		} break;
		
		// Countdown: opponents are placed but the clock, timers and player input do not run.
		case 4: 
		{
		    updateStart();
		    updateOpponents();
	
		} break;
		
		case 1:
		{
		    updateCrash();
		    updateOpponents();
		    updateTimers();
		    
		    decayTime();
		    
		} break;
		case 0:
		{
		    updatePlayerInput(keys); 
	    	    updatePlayer();
	    	    updateOpponents();
		    if(shieldTimer > 0)
			    shieldTimer--;
		    updateTimers();
		
		    decayTime();
		
		} break;
		
		// Out of time: steering still works, but updatePlayerInput returns before accelerating,
		// and the car loses 256 per frame.
		case 5:
		{
		    updatePlayerInput(keys); 
		    updatePlayer();
		    updateOpponents();
		    updateTimers();
		    
		    player.speed -= (1 << 8);

		    if(player.speed <= 0)
		    {
			player.speed = 0;
			// phase was set to 45 by decayTime, so once stopped the scene waits 45 frames before
			// leaving.
			if(--phase == 0)
			    GameCanvas2.state = (short) ((mode == 1) ? 31 : 32);
		    }
		} break;
		
		case 6: 
		{
		    updateFinish();
	
		} break;
	    }
    	
    	// The player always goes to bucket 0, the nearest slice, drawn with the nearest road
    	// segment.
    	insertSprite(player, 0); 
    }
 
    /**
     * Draws sky, road and cars, then the HUD; in state 6 the results screen replaces the HUD.
     */
    public void render(Graphics g)
    {
   	g.setColor(skyColor);
	g.fillRect(0, 0, 128, 128);
	
	drawRoad(g);

	if(state == 6)
	{
		renderResults(g);
		return;
	}
	if(explosionTimer != 0)
	{
	    drawExplosion(g);
	    explosionTimer--;
	}
	if(particleCount > 0) 
	drawParticles(g);

	if(sparkTimer > 0)
		drawSparks(g);
	
	// While spinning, the dial blinks every two frames and its needle is hidden.
	if(spinTimer == 0 || (GameCanvas2.frameCount >> 1 & 1) != 0)
	{
		// Needle angle in degrees grows with speed from 89, and the sine table's 1024 scale
		// shifted by 10 gives a 6 pixel needle. Example: speed 0 points it almost straight down;
		// speed 1890 gives 179, pointing left.
		int v = (player.speed / 21) + 89;
		int x = 6 * cos(v) >> 10;
		int y = 6 * sin(v) >> 10;
		speedoImage.drawTransparent(g, 106, 104);
		if(spinTimer == 0)
		{
			g.setColor(0);
			g.drawLine(116, 114, 116 + x, 114 + y);
		}
	}
	

	// Place is 1 plus the number of opponents with a smaller position, that is further ahead.
	int place = 1;
	for(int c = 3;c-->0;)
	{
		if(opponents[c].position < player.position)
			place++;
	}

	statusBarImage.drawTransparent(g,  31, 40);
	// Progress bar 60 pixels wide. Example: position -1200 on a 4800 track gives (307200 / 4800) *
	// 60 >> 8 = 15.
	int d= (((-opponents[0].position << 8) / trackLength) * 60) >> 8;
	oppStatusImage.drawTransparent(g,  31 + (d > 0 ? d : 0), 40);
	d = (((-player.position << 8) / trackLength) * 60) >> 8;
	playerStatusImage.drawTransparent(g,  29 + d, 36);

	puHolderImage.drawTransparent(g, 52, 2);

	// The clock blinks every 2 frames once less than 10 seconds remain.
	if(timeLeft > 10000 || (GameCanvas2.frameCount & 2) != 0)
		clockImage.drawTransparent(g, 2, 2);
	
	drawNumber(g, String.valueOf(timeLeft / 1000), 20, 5);
	if(turboTimer > 0)
	{
	    uiIcons[4].draw(g, 81, 1);
	    drawNumber(g, String.valueOf(turboTimer), 96, 8);
	}
	
	drawNumber(g, (place) + "/" + 4, 20, 18);

	// The roulette shows icons 0..4 cycling with rouletteTimer. A held powerup shows icon
	// pendingPowerup - 1.
	if(rouletteTimer != 0)
	    uiIcons[rouletteTimer % 5].draw(g, 57, 6);
	else if(pendingPowerup != 0)
	    uiIcons[pendingPowerup - 1].draw(g, 57, 6);

	if(steerHint != 0)
	    directionImages[steerHint >= 0 ? 1 : 0].draw(g, 54, 50);

	// Countdown numbers stay on screen until the player has gone 96 units from the start.
	if(player.position > -96)
	    drawCountdown(g);
	
	if(timeLeft == 0)
	{
	    GameCanvas2.drawText(g, MainMidlet.strings[32], 64, 64, Graphics.BASELINE | Graphics.HCENTER);
	    if(mode == 0)
		drawNumber(g, String.valueOf(score), (128 - String.valueOf(score).length() * 8) >> 1, 69);
	}
    }

    /**
     * Results screen: the player's finishing row shows the car, a clock and its finishing time in
     * whole seconds, with the place number blinking; from step 3 the counted score and a blinking
     * prompt follow.
     */
    private void renderResults(Graphics g)
    {
		int w = 52, h = 52, gap = 10;
	
		// Centres the row, whose width is number, gap, car box, gap, clock and 5 pixels before the
		// time.
		int x = (128 - (24 + w + clockImage.width + (gap << 1) + 5)) >> 1, y = 1;
		int i = playerIndex, length = i+1;
		for(int k = 0;i < length && k < phase;i++,k++)
		{
			Sprite sprite;
	
			if(i == playerIndex)
			{
				sprite = player.sprites[1];
	
				sprite.drawTransparent(g, x + 8+gap + ((w - sprite.width) >> 1), y + ((h - sprite.height) >> 1));
			}
			else
			{
				sprite = racers[i].sprites[0];
				sprite.setScale(100);
				sprite.drawMask(g, x + 8+gap + ((w - sprite.width) >> 1), y + ((h - sprite.height) >> 1));
			}
			clockImage.drawTransparent(g, x + 8+(gap<<1)+w, y + ((h - clockImage.height) >> 1));
			drawNumber(g, String.valueOf(racers[i].state / 1000), x + 8+(gap<<1)+5+w+clockImage.width, y + ((h - 10) >> 1));
			
			if(i != playerIndex || (GameCanvas2.frameCount & 2) != 0)
			drawNumber(g, String.valueOf(i + 1), x, y + ((h - 10) >> 1));
			
			y += h;
		}
		
		// Centring uses the width of the final score + bonus, so the number does not move while it
		// counts up.
		if(phase > 2)
		    drawNumber(g, String.valueOf(score + phaseTimer), (128 - String.valueOf(score + bonus).length() * 8) >> 1, y + 5);

		if(phase > 2 && (GameCanvas2.frameCount & 4) != 0)
		    GameCanvas2.drawShadowText(g, MainMidlet.strings[64], 64, 116, Graphics.TOP | Graphics.HCENTER);
    }
    
  
    /**
     * Drives the results steps: 1 and 2 last 20 frames each, 3 counts phaseTimer up to bonus, and
     * 4 waits for a key. The car keeps moving, so the road scrolls behind the screen.
     */
    private void updateFinish()
    {
	// A key in step 4 leaves: mode 1 goes straight to state 32; otherwise the bonus joins score,
	// first place unlocks the level bit, and level 5 ends the run while any other level moves on.
	if(phase == 4 && GameCanvas2.wasAnyPressed())
	    {
		if(mode == 1)
		    GameCanvas2.state = 32;
		else
		{
		    score += bonus;
		        if(playerIndex == 0)
		            GameCanvas2.enabledMask |= (1 << levelIndex);
		    
		        if(levelIndex == 5)
                     	    GameCanvas2.state = 34;
                	else
                	{
                	    levelIndex++;
                	    
                	    GameCanvas2.state = 33;
                	}
		}
		
		return;
	    }
	    // A key during steps 1 to 3 skips to step 4 with the full bonus shown.
	    if(phase > 0 && GameCanvas2.wasAnyPressed())
	    {
		phase = 4;
		phaseTimer = bonus;
	    }

	// The car eases toward 16 pixels per frame, 256 per frame at a time.
	int target = (16 << 8);

	if(player.speed < target)
	{
	    player.speed += (1 << 8);
	}
	else if(player.speed > target)
	{
	    player.speed -= (1 << 8);
	}

	distance -= (player.speed >> 8);
    
	// Segments are recomputed here because updatePlayer no longer runs in state 6.
	segmentOffset = distance % 96;
    
	baseSegment = - (distance / 96);
	segmentCursor = baseSegment + 7; 
	
	
	if(phase < 3)
	{
	    phaseTimer++;
		    
	    if(phaseTimer == 20)
	    {
		phase++;
		phaseTimer = 0;
	    }
	}
	else if(phase == 3)
	{
	    // Example: bonus 40000 counts by max(500, 2500) = 2500, taking 16 frames.
	    if(phaseTimer < bonus)
                    phaseTimer += Math.max(500, (bonus >> 4));
		
	    if(phaseTimer >= bonus)
	    {
		phaseTimer = bonus;
		phase = 4;
	    }
	}
    }
    
    /**
     * Lowers the clock by 60 ms per frame; when it runs out while racing, the scene moves to state
     * 5 with 45 frames to wait after stopping.
     */
    private void decayTime()
    {
    	timeLeft -= 60;
    	
    	if(timeLeft < 0)
    	{
    	    timeLeft = 0;
	    
    	    if(state == 0)
    	    {
    		phase = 45;
    		state = 5;
    	    }
    	    
    	}
    }
    
    /**
     * Draws a lightning bolt striking the opponent, growing one segment per step: yellow lines,
     * each followed one step later by a white line one pixel to the right. The bolt spans from the
     * top of the screen to one eighth into the car.
     */
    private void drawImpactFlash(Graphics g, GameState car)
    {
	int l = car.screenX, r = l + car.sprites[0].scaledWidth;
	int b = car.screenY + (car.sprites[0].scaledHeight >> 3);
	
	int k = car.sprites[0].scaledWidth >> 2;
	int qh = b >> 1;
	int eh = b >> 2;
	int sh = b >> 3;
	int cx = l + ((r - l) >> 1);
	
	// The screen flashes white at step 4 of the sequence.
	if(flashStep == 0 || flashStep == 4)
	{
	    g.setColor(0xffffff);
	    g.fillRect(0,0,128,128);
	}
	
	g.setColor(0xffff00);

	// From step 6 the bolt is drawn only on odd frames, so it flickers.
	if(flashStep >= 6 && (GameCanvas2.frameCount & 1) == 0)
	    return;
	
	if(flashStep > 0)
	    g.fillRect(l,0, 1, eh);
	
	if(flashStep > 1)
	    g.drawLine(l, eh, r, qh);
	if(flashStep > 2)
	    g.drawLine(r, qh, l, qh + eh);
	if(flashStep > 3)
	    g.drawLine(l, qh + eh, cx, b - sh);
	if(flashStep > 4)
	{
	    g.drawLine(cx, b - sh, l + k, b);
	    g.drawLine(cx, b - sh, r - k, b);
	}
	
	g.setColor(0xffffff);

	if(flashStep > 1)
	    g.fillRect(l + 1, 0, 1, eh);

	if(flashStep > 2)
	    g.drawLine(l + 1, eh, r + 1, qh);
	if(flashStep > 3)
	    g.drawLine(r + 1, qh, l + 1, qh + eh);
	if(flashStep > 4)
	{
	    g.drawLine(l + 1, qh + eh, cx + 1, b - sh);
	}
	if(flashStep > 5)
	{
	    g.drawLine(cx - 1, b - sh, l + k - 1, b);
	    g.drawLine(cx + 1, b - sh, r - k + 1, b);
	}
    
    }
    
    
    /**
     * Draws the bullet or its hit puff, the shadow, the car, the shield, turbo puffs, splashes and
     * smoke, in that order, so later items cover earlier ones.
     */
    private void drawPlayerCar(Graphics g)
    {
	if(missileState != 0)
	{
	    if(missileState == 1)
		bulletImage.drawMask(g, missileX - (bulletImage.scaledWidth >> 1) , missileY - (bulletImage.scaledHeight >> 1));
	    else
		puffImages[missileState - 2].draw(g, missileX - 12, missileY - 12);

	}
	
	// During the countdown the shadow drops in with the car; later it stays on the ground while
	// the car jumps.
	if(state == 4)
	{
	    g.setColor(0x3e4b5c);
	    g.fillArc(player.screenX + (carWidth >> 1) - 20, player.screenY + carHeight - 10 + (jumpOffset >> 8), 41, 13, 0, 360); 
	}
	else
	{
	    g.setColor(0x3e4b5c);
	    g.fillArc(player.screenX + (carWidth >> 1) - 20, player.screenY + carHeight - 10, 41, 13, 0, 360); 
	}
		
	// The car is centred on x 64 by its own sprite width, which differs between the straight and
	// turning sprites.
	player.sprites[lane].draw(g, 64 - (player.sprites[lane].width >> 1), player.screenY + (jumpOffset >> 8));

	if(shieldTimer > 0)
	shieldImages[(GameCanvas2.frameCount >> 2) & 1].draw(g, player.screenX + ((carWidth - 34) >> 1), player.screenY + carHeight - 34 + (jumpOffset >> 8));
	
	// Cars 9 and 10 show a puff at the random spot updateTimers picks while turbo runs.
	if((carIndex == 9 || carIndex == 10) && turboTimer != 0)
	{
	    puffImages[missileTrail].draw(g, missileX, missileY);
	}

	// pauseTicks 1 is set by updatePlayer on kind 7 segments; splashes show on both sides while
	// the car moves.
	if(player.pauseTicks == 1 && player.speed > 255)
	{
	    splashImages[splashFrameOrder[flameFrame >> 1]].draw(g, player.screenX + (carWidth >> 1) - 21 - 9, player.screenY + carHeight - 14);
	    
	    splashImages[3 + splashFrameOrder[flameFrame >> 1]].draw(g, player.screenX + (carWidth >> 1) + 9, player.screenY + carHeight - 14);
	    
	    if(++flameFrame == (splashFrameOrder.length << 1))
		flameFrame = 0;
	}
	
	if(effectStates[2] != -1)
	    drawEffect(g, 0);
	if(effectStates[5] != -1)
	    drawEffect(g, 3);
	if(effectStates[8] != -1)
	    drawEffect(g, 6);
	if(effectStates[11] != -1)
	    drawEffect(g, 9);

    }
    
    /**
     * Used while pauseTicks is 8 after a crash: three smoke puffs under a grounded shadow and the
     * car at player.screenX.
     */
    private void drawCarOverlay(Graphics g)
    {
	    
	    if(effectStates[2] != -1)
		drawEffect(g, 0);
	    if(effectStates[5] != -1)
		drawEffect(g, 3);
	    if(effectStates[8] != -1)
		drawEffect(g, 6);

	    g.setColor(0x3e4b5c);
	    g.fillArc(player.screenX + (carWidth >> 1) - 20, player.screenY + carHeight - 10, 41, 13, 0, 360);

	    player.sprites[lane].draw(g, player.screenX, player.screenY + (jumpOffset >> 8));
    }
    
    /**
     * Draws the background and seven road segments from far to near, each a band of grass plus a
     * road trapezoid between its far and near edges, with roadside objects and the cars of each
     * depth slice after it.
     */
    private void drawRoad(Graphics g)
    {
	// Depth of the far edge: seven segments of 96 plus the camera's offset into its segment.
	int z = (segmentOffset + 672);
	
	// Near the end segmentCursor can pass the last row, so the last row is repeated.
	int segIdx = segmentCursor < roadData.length ? segmentCursor : roadData.length - 1;
	
	short lX = roadData[segIdx][0];
	short rX = roadData[segIdx][1];
	
	short horizon = roadData[segIdx][2];
	
	// Projection x' = (x + cameraX) * 128 / z + 64. Example: x + cameraX = -40 at z 672 gives -7,
	// so x' is 57.
	int nlX = (lX + cameraX << 7) / z + 64;
	int nrX = (rX + cameraX << 7) / z + 64;
	int nRise = (horizon - cameraY << 7) / z + 64;
	
	// The background scrolls at one eighth of cameraX and is drawn a second time beside itself to
	// fill the gap; its bottom meets the far horizon with the lowest bit cleared.
	int backX = (cameraX >> 3) % bgImage.width;
	int backY = (nRise & 0xfffe) + 1 - bgImage.height - horizonShift;
	
	bgImage.drawTransparent(g, backX, backY);
	
	if(backX > 0)
	    bgImage.drawTransparent(g, backX - bgImage.width, backY);
	else if(backX < 0)
	    bgImage.drawTransparent(g, backX + bgImage.width, backY);
	
	int nnlX, nnrX, nnRise, pz, t;
	
	short kindA, kindB;
	
	// c counts the segments drawn so far, front to back
	int c = 0;
	// Walks i from segmentCursor - 1 down to baseSegment, seven segments, each 96 nearer than the
	// last.
	for(int i = segmentCursor; i-- != baseSegment;)
	{
	    pz = z;
	    z -= 96;
	    
	    short[] v = roadData[ i < roadData.length ? i : roadData.length - 1];
	    
	    nnlX = v[0];
	    nnrX = v[1];
	    nnRise = v[2];
	    kindA = v[3];
	    kindB = v[4];
	    
	    // The nearest segment always reaches z of 0 or less; its values are moved toward the next
	    // row by the overshoot and z is clamped to 1. Example: z -40 gives t = 40 * 100 / 96 = 41
	    // percent.
	    if(z <= 0)
	    {
		t = -(z % 96) * 100 / 96;
		
		short[] next = roadData[ ((i + 1) < roadData.length) ?  (i + 1) : roadData.length - 1];
		
		if(next[0] != nnlX)
		    nnlX = nnlX + (((next[0] - nnlX) * t) / 100);
		
		if(next[1] != nnrX)
		    nnrX = nnrX + (((next[1] - nnrX) * t) / 100);
		
		if(next[2] != nnRise)
		    nnRise = nnRise + (((next[2] - nnRise) * t) / 100);
		
		z = 1;
	    }
	    
	    nnlX = (nnlX + cameraX << 7) / z + 64;
	    nnrX = (nnrX + cameraX << 7) / z + 64;
	    nnRise = (nnRise - cameraY << 7) / z + 64;
	    
	    // Kind 7 segments get a flat full-width band instead of grass and road.
	    if(kindA != 7)
	    {
		g.setColor((i & 1) != 0 ? grassColorA : grassColorB);
		g.fillRect(0, nRise, 128, nnRise - nRise);
		
		if(kindA != 5)
		{
		    g.setColor((i & 1) != 0 ? roadColorA : roadColorB);
		}
		else
		{
		    // Kind 5 raises bars 3840 / z pixels tall over the edge changes and uses the wall
		    // colours for the road.
		    int r = (96 * 40) / z;
		
		    g.setColor(barColor);
		
		    g.fillRect(Math.min(nnlX, nlX), nnRise - r, Math.abs(nlX - nnlX), r);
		    g.fillRect(Math.min(nnrX, nrX), nnRise - r, Math.abs(nnrX - nrX), r);
		    
		    g.setColor((i & 1) != 0 ? wallColorA : wallColorB);
		}
		
		GameCanvas.fillTrapezoid(g, nlX, nrX, nRise, nnlX, nnrX, nnRise);
	    }
	    else
	    {
		g.setColor(0x4aa4e0);
		g.fillRect(0, nRise,  128, nnRise - nRise);
	    }
		    
	    // Left side objects: 1 and 13 obstacles, 2 pickups, 3 and 4 barriers, 5 gate, 6 trunk, 8
	    // side barrier with boulders, 10 posts.
	    switch(kindA)
	    {
	    case 1:
	    case 13:
	    {
		if(nnlX < 0 || nnRise > 123)
		    break;
		int scale = (100 * 64) / z;
		Sprite oi = obstacleImages[kindA == 1 ? 0 : 1];
		oi.setScale(scale);
		oi.drawMask(g, nnlX - oi.scaledWidth, nnRise - oi.scaledHeight);
	    } break;
	    case 2:
	    {
		if(nnRise > 128)
		    break;

		int scale = (100 * 64) / z;
		powerupImage.setScale(scale);
		int mid = nnlX + ((nnrX - nnlX) >> 1);
		int top = nnRise - powerupImage.scaledHeight;
		
		// c 5 is the second nearest segment; its pickup boxes are the ones handleHit tests when
		// the player crosses into the next segment.
		if(c == 5)
		{
		    hitCoords[0] = mid - (powerupImage.scaledWidth << 1);
		    hitCoords[1] = top;
		    hitCoords[2] = powerupImage.scaledWidth;
		    hitCoords[3] = (mid + powerupImage.scaledWidth);
		}
		    
		powerupImage.drawMask(g, mid - (powerupImage.scaledWidth << 1), top);
		powerupImage.drawMask(g, mid + powerupImage.scaledWidth, top);
	    } break;
	    case 3:
	    case 4:
		    // When both sides share the barrier kind it is drawn once for both sides, and the
		    // right-side switch then skips it.
		    drawBarrier(g, kindA, kindB == kindA ? 2 : 0, nnlX, nnrX, nnRise, nlX, nrX, nRise, z, pz);
		    break;
	    case 5:
		drawGate(g, nnlX, nnrX, nnRise, nlX, nrX, nRise, z, pz);
		break;
	    case 6:
		drawTrunk(g, nnlX, nnRise, z, pz);
		break;
	    case 8:
			drawSideBarrier(g, kindB == kindA ? 2 : 0, nnlX, nnrX, nnRise, nlX, nrX, nRise, z, pz);
			drawProjectiles(g, i << 1, pz);
		    break;
	    case 10:
		drawTrackPosts(g, nnlX, nnrX, nnRise, z, pz);
		break;
	    }
	    
	    switch(kindB)
	    {
	    case 1:
	    case 13:
	    {
		if(nnrX > 128 || nnRise > 123)
		    break;
		Sprite oi = obstacleImages[kindB == 1 ? 0 : 1];
		oi.setScale((100 * 64) / z);
		oi.drawMask(g, nnrX, nnRise - oi.scaledHeight);
	    } break;
	    case 2:
	    {
		if(nnRise > 128)
		    break;

		int scale = (100 * 64) / z;
		powerupImage.setScale(scale);
		int mid = nnlX + ((nnrX - nnlX) >> 1);
		int top = nnRise - powerupImage.scaledHeight;
		
		if(c == 5)
		{
		    hitCoords[0] = mid - (powerupImage.scaledWidth << 1);
		    hitCoords[1] = top;
		    hitCoords[2] = powerupImage.scaledWidth;
		    hitCoords[3] = (mid + powerupImage.scaledWidth);
		}
		    
		powerupImage.drawMask(g, mid - (powerupImage.scaledWidth << 1), top);
		powerupImage.drawMask(g, mid + powerupImage.scaledWidth, top);
	    } break;
	    case 3:
	    case 4:
		if(kindA != kindB)
	                    drawBarrier(g, kindB, 1, nnlX, nnrX, nnRise, nlX, nrX, nRise, z, pz);
		    break;
	    case 6:
		drawTrunk(g, nnrX, nnRise, z, pz);
		break;
	    case 8:
		if(kindA != kindB)
		    drawSideBarrier(g, 1, nnlX, nnrX, nnRise, nlX, nrX, nRise, z, pz);
		drawProjectiles(g, (i << 1) + 1, pz);
		    break;
	    }
	    // Cars whose depth slice matches this segment are drawn now; counting t down draws the
	    // most negative position, the farthest car, first.
	    int s = z / 96;
	    for(t = bucketCounts[s];t-->0;)
	    {
		GameState car = spriteBuckets[s][t];
		if(car.type == 1)
		{
			   car.sprites[0].drawMask(g, car.screenX, car.screenY);

			    if(flashStep != 0)
			    	drawImpactFlash(g, car);

		}
		else if(car.type == 0)
		{
		    if(player.pauseTicks != 8)
			    {
				drawPlayerCar(g);
			    }
				else 
				{
				drawCarOverlay(g);
			}
		}
		
	    }
	    
	    // This segment's near edge becomes the next segment's far edge.
	    nlX = nnlX;
	    nrX = nnrX;
	    nRise = nnRise;
	     
	    c++;
	}
    }
    
    /**
     * Draws a gate over the road: a raised pillar band, then the crossbar, side posts and two
     * lights; t is the far depth and nz the near one.
     */
    private void drawGate(Graphics g, int nnlX, int nnrX, int nnRise, int nlX, int nrX, int nRise, int nz, int t)
    {
	int scale = 6400 / nz;
	int post = 64000 / nz;
	int ww = 40 * 96 / nz;
	int pw = 40 * 96 / t;
	g.setColor(pillarColor);
	GameCanvas.fillTrapezoid(g, nlX, nrX, nRise - pw, nnlX, nnrX, nnRise - ww);
	    

	g.setColor(lineColor);
	// At the clamped depth 1 the bar and posts would be huge, so they are skipped.
	if(nz > 1)
	{
		int vv = ww >> 1;
	    g.fillRect(nnlX - post, nnRise - ww - vv, ((nnrX + post)  - (nnlX - post)), vv);
		g.fillRect(nnlX - post, nnRise - ww, post, ww);
		 g.fillRect(nnrX, nnRise - ww, post, ww);		
	}
	
	if(nnRise < 123)
	{
		lightImage.setScale(scale); 
		nnRise -= (ww >> 1) + (ww >> 2);
	    lightImage.drawMask(g, nnlX, nnRise);
	    lightImage.drawMask(g, nnrX - lightImage.scaledWidth - 1, nnRise);
	}
    
    }
    
    /**
     * Draws a raised wall on the left (type 0), right (1) or both (2): a quad 26 units out and 35
     * up between far and near edges, a shadow wedge and a block to the screen edge.
     */
    private void drawSideBarrier(Graphics g,int type, int x1, int x2, int y,int cx1, int cx2, int cy, int nz, int t)
    {
    	int xo = 26 * 128 / nz;
    	int xn = 26 * 128 / t;
    	
    	int yo = 35 * 128 / nz;
    	int yn = 35 * 128 / t;
    	if(type != 1)
    	{
	    	g.setColor(rimColor);
		    GameCanvas.fillQuad(g, x1 - xo, y - yo, x1, y, cx1 - xn, cy - yn, cx1, cy);
	    	g.setColor(shadowColor);
	    	GameCanvas.fillTriangle(g, x1, y, x1 - xo, y, x1 - xo, y - yo);
	    	g.fillRect(0, y - yo, x1 - xo, yo);
    	}
    	if(type != 0)
    	{
	    	g.setColor(rimColor);
		    GameCanvas.fillQuad(g, x2 + xo, y - yo, x2, y, cx2 + xn, cy - yn, cx2, cy);
    		g.setColor(shadowColor);
		    GameCanvas.fillTriangle(g, x2 + xo, y, x2, y, x2 + xo, y - yo);
		    g.fillRect(x2 + xo, y - yo, 128 - (x2 + xo), yo);
    	}

    }

	/**
	 * Draws barrier posts 10 units high and 4 wide, with top strips joining far to near unless
	 * type is 4; half 0 draws the left side, 1 the right and 2 both.
	 */
	private void drawBarrier(Graphics g, int type, int half, int x1, int x2, int y, int cx1, int cx2, int cy, int nz, int t)
    {
    	int yo = 10 * 128 / nz;
    	int yn = 10 * 128 / t;
    	
    	int xo = 4 * 128 / nz;
    	int xn = 4 * 128 / t;
    	
    	g.setColor(hudColor);
    	if(type != 4)
    	{
	    if(half != 1)
			GameCanvas.fillStrip(g, cx1 - (xn >> 1), cy - yn, cy - yn + (yn >> 2), x1 - (xo >> 1), y - yo, y - yo + (yo >> 2));
	    if(half != 0)
			GameCanvas.fillStrip(g, cx2 + (xn >> 1), cy - yn, cy - yn + (yn >> 2), x2 + (xo >> 1), y - yo, y - yo + (yo >> 2));
    	}
    	
    	g.setColor(0xffffff);
    	if(half != 1)
    	    g.fillRect(x1 - xo, y - yo, xo, yo);
    	if(half != 0)
    	    g.fillRect(x2, y - yo, xo, yo);

    }

    /**
     * Shows the level label during the drop-in and the countdown numbers with a small shake while
     * a number waits.
     */
    private void drawCountdown(Graphics g)
    {
    	// Example: level 4 shows prefix 1 followed by 2.
    	if(jumpOffset > 0)
		GameCanvas2.drawText(g, GameCanvas2.levelPrefixes[levelIndex % 3] +  (levelIndex / 3 + 1), 64, 74, Graphics.TOP | Graphics.HCENTER);
    	int yy = 59;
	
	int anim = 0;
	if(phaseTimer > 0)
	    anim = GameCanvas2.frameCount & 1;
	
    	// Slot i shows 3 - i, so slot 3 shows 0 and blinks every 2 frames.
    	for(int i = countdownSlots.length;i-->0;) 
    	    if(countdownSlots[i] > -8 && (i != 3 || ((GameCanvas2.frameCount >> 1) & 1) != 0))
    	    	drawNumber(g, String.valueOf(3 - i), countdownSlots[i], yy + anim);
    	
    	
    }
    
    /**
     * Runs every timed effect once per frame: boulders, roulette, sparks, flash, turbo and the
     * bullet.
     */
    private void updateTimers()
    {
	if(projectileCount > 0)
	    updateProjectiles();
	
	if(rouletteTimer != 0)
	{
	    boolean shift;
	    
	    if(rouletteTimer < 5)
		shift = (GameCanvas2.frameCount & 7) == 7;
	    else if(rouletteTimer < 10)
		shift = (GameCanvas2.frameCount & 3) == 3;
	    else if(rouletteTimer < 15)
		shift = (GameCanvas2.frameCount & 1) == 1;
	    else
		shift = true;
	    
	    // rouletteTimer runs a pickup roulette. It ticks every frame above 15, then every 2nd, 4th
	    // and 8th frame, so the cycling icons slow down before a powerup from 1..5 is chosen.
	    if(shift && --rouletteTimer == 0)
		pendingPowerup = 1 + GameCanvas2.randomPositive(5);
	}
	
	if(sparkTimer > 0)
	{
	    if(sparkTimer > 15)
		spawnSpark();
	       
	    sparkTimer--;
	
	    // While sparks fly, any racing opponent up to 96 units behind the player spins for 15
	    // frames at a quarter of its speed.
	    for(int i = 3;i-->0;)
	    {
		GameState car = opponents[i];
		if(car.position > player.position && car.state == 0 && player.position - car.position > -96)
		{
		    car.state = 15;
		    car.speed >>= 2;
		}
	    }
	}
	
	// Steps 7 to 10 halve every opponent's speed each frame; after step 10 all stop and the flash
	// ends.
	if(flashStep != 0)
	{
	    if(++flashStep > 10)
	    {
		for(int i = 3;i-->0;)
		{
		    opponents[i].state = 10;
		    opponents[i].speed = 0;
		}
		flashStep = 0;
	    }
	    else if(flashStep > 6)
	    {
		for(int i = 3;i-->0;)
		{
		    opponents[i].state = 10;
		    opponents[i].speed >>= 1;
		}			
	    }
	}
	    
	if(turboTimer > 0)
	{
		if((GameCanvas2.frameCount & 1) != 0)
			turboTimer--;
	    // For cars 9 and 10 a new puff spot is picked every third frame at a random point of the
	    // car.
	    if((carIndex == 9 || carIndex == 10) && ++missileTrail == 3)
		{
			missileX = player.screenX + GameCanvas2.randomPositive(carWidth) - 12;
			missileY = player.screenY + 12 + GameCanvas2.randomPositive(carHeight - 12) - 12 + (jumpOffset >> 8);
			missileTrail = 0;
		}
	}
	    
	if(missileState == 1)
	{
	    // The bullet moves 20 units per frame plus the player's speed and boost.
	    missileTrail -= (20 + ((player.speed + player.boost) >> 8));

	    int dz = (distance - missileTrail);
	    
	    // The bullet is dropped once it is more than 288 units, three segments, ahead of the
	    // camera.
	    if(dz > 288)
	    {
			missileState = 0;
			return;
	    }
	    
	    int seg = - ( missileTrail / 96);
	    int t = - (missileTrail % 96);
	
	    t = (t * 100) / 96;
	
	    int scale = (128 * 100) / dz;
	
	    bulletImage.setScale(scale);
	
	    missileX += missileDir;
	    
	    short[] l = roadData[seg];
	    missileY = ((l[2] - (((l[2] - roadData[seg + 1][2]) * t) / 100) - cameraY) << 7) / dz + 64;
			
	    // Only visible opponents within 30 units of the bullet whose sprite box contains it can be
	    // hit; a hit centres the puff on the car and spins it.
	    for(int c = opponents.length;c-->0;)
	    {
			GameState car = opponents[c];
			if(car.pauseTicks == 1 && Math.abs(missileTrail - car.position) < 30 && car.screenX < missileX && car.screenX + car.sprites[0].scaledWidth > missileX && car.screenY < missileY && car.screenY + car.sprites[0].scaledHeight > missileY)
			{
				missileX = car.screenX + (car.sprites[0].scaledWidth >> 1);
				missileY = car.screenY + (car.sprites[0].scaledHeight >> 1);
				missileState = 2;
				car.state = 15;
				car.speed = 0;
			}
	    }
	    
	}
	else if(missileState > 1)
	{
		// The puff advances every other frame through states 2 to 4 and then clears.
		if((GameCanvas2.frameCount & 1) != 0)
		if(++missileState == 5)
		    missileState = 0;
	}
    }
    
    /**
     * Countdown: each number slides in 20 pixels per frame from -8 (12, 32, 52, 72 clamped to 60),
     * hides the previous one, then waits 15 frames; racing starts when the fourth number lands.
     */
    private void updateStart()
    {
        if(jumpOffset > 0)
    	{
    	    jumpOffset -= 256;
    	    cameraY++;
    	}
    	if(--phaseTimer > 0)
    	    return;
    	
    	int limit = 60;
    	
    	if(countdownSlots[phase] < limit)
    	{
    	    countdownSlots[phase] += 20;
    	    if(countdownSlots[phase] > (limit - 4) && (phase - 1) >= 0)
    		countdownSlots[phase - 1] = -8;
    	    
    	    if(countdownSlots[phase] >= limit)
    	    {
		    countdownSlots[phase++] = limit;
		
		if(phase == 4)
		{
				GameCanvas.playSound(4, false);
		    state = 0;
		    return;
		}
		
		phaseTimer = 15;
    	    }
    	}
    	
    }

    /**
     * Recovery after a crash, stepped by player.health: the car rises to 24 pixels once the
     * explosion ends, the camera slides 8 pixels per frame to the road centre, then the car falls
     * and bounces three times before racing resumes.
     */
    private void updateRecovery()
    {
    	// Positions are negative and grow more negative with travel. Worked example: position = -200
    	// gives segment 2 and a remainder of 8, which is 8 * 100 / 96 = 8 percent into that
    	// segment.
    	int seg = - ( player.position / 96);
    	int t = - (player.position % 96); 
    	t = (t * 100) / 96;
    	
    	int d0 = roadData[seg][0];
    	int d1 = roadData[seg + 1][0];
    	int x0 = d0 - ((d0 - d1) * t) / 100;
    	 
    	    d0 = roadData[seg][1];
    	d1 = roadData[seg + 1][1];
    	int x1 = d0 - ((d0 - d1) * t) / 100;
    	
    	// Camera value that centres the road at the player's depth.
    	int centerX = -(x0 + (((x1 - x0)) >> 1));
    	
    	if(player.health == 0)
    	{
    	    if(explosionTimer == 0)
    	    {
    		jumpOffset -= player.verticalSpeed;
    		
    		player.verticalSpeed += 128;
    		
    		if(jumpOffset < (-6 * 0x400))
    		{
    			jumpOffset = (-6 * 0x400);
    			player.verticalSpeed = 0;
    			player.health = 1;
    			lane = 1;
    		}
    	    }
    	}
    	else if(player.health == 1)
    	{
    	    if(centerX < cameraX)
    	    {
    		cameraX -= 8;
    		
    		if(centerX >= cameraX)
    		{
    			cameraX = centerX;
    			player.health = 2;
    		}
    	    }
    	    else if(centerX > cameraX)
    	    {
    		cameraX += 8;
    	    
    		if(centerX <= cameraX)
    		{
    			cameraX = centerX;
    			player.health = 2;
    		}
    	    }
    	}
    	else if(player.health >= 2)
    	{
    	    // Gravity of 256 per frame; each landing reverses the speed at half strength, and
    	    // health steps 2, 3, 4 reach 5 on the third landing.
    	    player.verticalSpeed += 256;
    	    jumpOffset += player.verticalSpeed;
    	
    	    if(jumpOffset >= 0)
    	    {
    		jumpOffset = 0;
    		player.verticalSpeed = -player.verticalSpeed;
    		player.verticalSpeed >>= 1;
    		player.health++;
    	    
    		if(player.health == 5) 
    		{
    			player.verticalSpeed = 0;
    		state = 0;
    		}
	    }
	    
	    // Smoke is cleared every bounce frame so no puffs linger during recovery.
	    effectStates[2] = -1;
	    effectStates[5] = -1;
	    effectStates[8] = -1;
	    effectStates[11] = -1;
    	}
    }
    
    private void updatePlayerInput(int keys)
    {
    	// while airborne the car keeps steering the way it is facing
    	if(jumpOffset != 0 && ((carIndex == 6 || carIndex == 2) && turboTimer != 0) == false)
    	    keys = (lane == 2 ? 16 : (lane == 0 ? 8 : 0));
    	
    	// Bits 8 and 0x200 steer with cameraX rising and lane 0; bits 0x10 and 0x400 steer the
    	// other way. 0x200 and 0x400 also accelerate below.
    	if((keys & 8) != 0 || (keys & 0x200) != 0)
    	{ 
    	    // A left edge beyond x 200 means the car is far off to that side, so steering further
    	    // is ignored.
    	    if(trackLeft > 200)
    	    {
    		setLane(1);
    		return;
    	    }
	    if(player.speed > 255)
	    {
		if(lane == 2)
		steerIndex = 0;
		
	        // steerIndex walks up steerSteps, so holding a direction steers harder over time.
	        // Reversing direction restarts from the bottom.
	        if(steerIndex < steerSteps.length - 1)
	            steerIndex++;

		// Below 3072 steering is held to 5 pixels per frame.
		if(player.speed < 3072 && steerIndex > 2)
		{
			steerIndex = 2;
			cameraX += 5;
		}
		else
			cameraX += steerSteps[steerIndex];
		
		setLane(lane == 2 ? 1 : 0);
	    }
    	}
	else if((keys & 0x10) != 0 || (keys & 0x400) != 0)
    	{ 
    	    if(trackRight < -72)
    	    {
    		setLane(1);
    		return;
    	    }
	    if(player.speed > 255)
	    {
		if(lane == 0)
		steerIndex = 0;
		
	        if(steerIndex < steerSteps.length - 1) 
	            steerIndex++;

		if(player.speed < 3072 && steerIndex > 2)
		{
			steerIndex = 2;
			cameraX -= 5;
		}
		else
			cameraX -= steerSteps[steerIndex];
		
		setLane(lane == 0 ? 1 : 2);
	    }
    	}
    	else
    	{
	    setLane(1);
	    steerIndex = 0;
	}
	    
	if(state == 5)
	    return;

	// Acceleration is blocked during an explosion; with a wheel off the road or on kind 7 it only
	// works below 2048 and is clamped there.
	if((keys & 2) != 0 || (keys & 0x400) != 0 || (keys & 0x200) != 0)
    	{
			if(explosionTimer == 0)
			if(player.pauseTicks == 0)
			{ 
		    accelerate();
			} 
			else if(player.speed < (1 << 11))
		    {
			    accelerate();
			    if(player.speed > 2048)
				player.speed = 2048;
		}
    	}
	else if((keys & 4) != 0)
	    brake();
	    
	// Fire uses the held powerup; with none but a turbo running, it repeats the car's own ability
	// through useItem.
	if(GameCanvas2.wasPressed(64))
	{
		if(pendingPowerup != 0 || turboTimer != 0)
			GameCanvas.playSound(3, false);
		if(pendingPowerup == 2)
	    {
			spinTimer = 30;
	    } 
		else if(pendingPowerup == 4) //shield
	    {
			shieldTimer = 80; 
		}
		else if(pendingPowerup == 3)
			flashStep = 1;
		else if(pendingPowerup == 1)
			sparkTimer = 50;
		else if(pendingPowerup == 5)
			{
			turboTimer = 100;	
			useItem();	
		}
		else if(turboTimer != 0)
			useItem();

			pendingPowerup = 0;
	}
    }

	/**
	 * Car ability used with turbo: cars 0, 2, 6 and 8 jump, 1 and 3 boost, 4, 5 and 7 fire a
	 * bullet. A jump sets a downward speed of 1.5 times speed; the landing rule in updatePlayer
	 * turns it into a rebound. Example: speed 4096 gives 6144, plus 256 gravity is 6400, which
	 * lands and becomes -3200.
	 */
	private void useItem()
	{
		switch(carIndex)
		{
			case 0: 
			case 8:
				if(jumpOffset > -512)
				player.verticalSpeed = player.speed + (player.speed >> 1);
			break;
			case 1: 
			case 3:
				player.boost = 4096;
			break;
			case 2: 
			case 6:
				if(jumpOffset > -512)
					player.verticalSpeed = player.speed + (player.speed >> 1);
			break;
			case 4: 
			case 5:
			case 7:
				{
			if(missileState == 0)
				{
					// Only one bullet at a time; it moves sideways 5 pixels per frame toward the
					// side the car is turning.
					missileState = 1;
					missileX = player.screenX + (carWidth >> 1);
					missileTrail = player.position;
					
					if(lane == 2)
					missileDir = 5;
					else if(lane == 0)
					missileDir = -5;
					else
					missileDir = 0;
				}
			}
			break;
			default: break;
		}
	}

    private void accelerate()
    {
	// Speed is 8.8 fixed point in player.speed. Each frame adds engine power minus a quadratic
	// drag term and a linear drag term, so speed levels off where they balance. Worked example:
	// speed 4096 and drag 56 give -(56 * 65536) >> 16 = -56 and -(56 * 30 * 4096) >> 16 = -105.
	speedChange = enginePower + (-(drag * (player.speed * player.speed >> 8)) >> 16) + (-(drag * 30 * player.speed) >> 16);
	player.speed += speedChange;
    }

    /**
     * Same drag as accelerate but with the negative brake force; speeds under 256 become 0.
     */
    private void brake()
    {
	int dv = -(drag * (player.speed * player.speed >> 8)) >> 16;
	int dv2 = -(drag * 30 * player.speed) >> 16;
	speedChange = brakeForce + dv + dv2;
	player.speed += speedChange;
	if(player.speed < 256)
	    player.speed = 0;
    }

    /**
     * Moves the opponents toward a target speed chosen from the player's situation, changes their
     * lanes over time, projects them onto the screen, fills the depth buckets and handles contact
     * with the player.
     */
    private void updateOpponents()
    {
    	int traction;
	
    	// Positions decrease as racers move forward, so "ahead" means a smaller (more negative)
    	// position, and distance - 480 is the far edge of view.
    	int center = distance - 480;
		
	// Target speed: 2000 while the player is crashed, recovering or out of time; otherwise it
	// depends on who leads.
	if(state == 1 || state == 2 || state == 5)
	    traction = 2000;
	    
    	else if(opponents[2].position < player.position)
    	{
	    // The last opponent leads: it slows by twice its lead, down to 1000. Example: a lead of
	    // 500 gives d 1000 and a target of 3000.
	    int d = -(opponents[2].position - player.position) << 1;
	    
	    if(d > 3000)
	    	d = 3000;
	    
	    traction = 4000 - d;
    	}
    	else
		if(opponents[0].position > player.position)
	    {
		int x =  (opponents[2].position - player.position);
		
		if(x > 400)
		{
		    if(x > 2000)
		    	x = 2000;
		}
		traction = 4000;
	    }
    	else
    	{
	    // Player in the pack: full target while the player brakes or accelerates hard, otherwise
	    // the player's speed less 512.
	    if(speedChange < 0 || speedChange > 60)
		traction = 4000;
	else
	    traction = player.speed - 2 * 256;	
    	}	
	    
    	for(int c = 0;c < 3;c++)
    	{
    	    GameState ta = opponents[c];
    	    
    	    if(ta.pauseTicks == 2) //out
    			continue;
    	    
    	    // Finished opponents and the countdown skip this driving logic.
    	    if(ta.offsets[2] == 0 && state != 4)
    	    {
        		if(ta.state == 0)
        		{
            	    
    			    final int accelStep = 128;
			    
			    int x = ta.position - player.position;
					
				int targetSpeed;
					if(turboTimer != 0 && (carIndex == 9 || carIndex == 10) && x > 0)
						targetSpeed = player.speed - 256;
					else
						{
					
					int off = 0;
					// An opponent whose next slot is less than 650 behind or anywhere ahead gets
					// extra speed: 2048 for slot 0 and 1024 for slot 1.
					if(c + 1 < opponents.length && ta.position - opponents[c + 1].position > -650)
						off = 512 << (3 - c  - 1);
					targetSpeed = traction + off;
    			}
				
			    // Speed moves 128 per frame toward the target without overshooting it.
			    if(ta.speed < targetSpeed)
			    {
				ta.speed += accelStep;
				
				if(ta.speed > targetSpeed) 
				ta.speed = targetSpeed;
			    }
			    else if(ta.speed > targetSpeed)
			    {
				ta.speed -= accelStep;
				
				if(ta.speed < targetSpeed)
				ta.speed = targetSpeed;
			    }
				
			    ta.position -= (ta.speed >> 8);
			} 
			else
			{
			    // A spun opponent counts down and moves one unit per frame slower than the player,
			    // so it slides back slowly.
			    ta.state --;
			    
			    int tp = ((player.speed + player.boost) - 256);
				tp>>=8;
					
			    if(tp > 0)
			    ta.position -= tp;
			    
			}
	    
			    
			// health is the lane timer: at 0 a new lane is chosen, from 0 to -25 the car blends
			// across, then it holds for 35 to 54 frames, or 0 frames in lanes 5 and 6 so it
			// returns to the road at once.
			if(ta.health == 0) 
			{
			     ta.prevLane = ta.lane;

			     // lane is the opponent's lane, with 7 positions: 0..4 across the road and 5 and 6
			     // just outside the edges. prevLane keeps the previous lane for blending.
			     switch(ta.lane)
			     {
					case 0: ta.lane = 1; break;
					case 1: ta.lane = (GameCanvas2.randomPositive(3) != 0) ? 2 : 0; break;
					case 2: ta.lane += (GameCanvas2.frameCount & 1) != 0 ? 1 : -1; break;
					case 3: ta.lane = (GameCanvas2.randomPositive(3) != 0) ? 2 : 4; break;
					case 4: ta.lane = 3; break;
					case 5: ta.lane = 0; break;
					case 6: ta.lane = 4; break;
			    
			     }
			}
	
			--ta.health;
			    
			if(ta.health < -25) 
			{
			    if(ta.lane != 5 && ta.lane != 6)
				ta.health = 35 + GameCanvas2.randomPositive(20);
			    else 
			ta.health = 0;
			}
    	    }

    	    int curPos = ta.position;
	
    	    int seg = - ( curPos / 96);

			// Visible means between the camera and 480 units ahead; leaving view sets state 5.
			boolean wasVisible = ta.pauseTicks == 1;
			
			ta.pauseTicks = (curPos <= distance && curPos >= center ? 1 : 0);
			
			if(wasVisible && ta.pauseTicks == 0)
			ta.state = 5;
		
    	    // Reaching the last two rows is the finish: the first time records the opponent's time
    	    // in racers, then after 30 frames it is taken out.
    	    if(seg + 2 >= roadData.length)
    	    {
				if(ta.offsets[2] == 0)
				{
		
					for(int d = 0;d < racers.length;d++)
						if(racers[d] == null)
						{
							racers[d] = ta;
					
							racers[d].state = 90000 - timeLeft;
							
							break;
						}
				}
		
				ta.health = 0;
			
				if(ta.offsets[2]++ == 30)
				ta.pauseTicks = 2;
    	    }
		
    	    if(ta.pauseTicks == 1)
    	    {
				int slXA = roadData[seg][0], srXA = roadData[seg][1];
				int siYA = roadData[seg][2];
				
				if(ta.offsets[2] == 0)
				{
					int t = -(curPos % 96);
					t = (t * 100) / 96;
					
					int glX = (slXA - (((slXA - roadData[seg + 1][0]) * t) / 100));
					int grX = (srXA - (((srXA - roadData[seg + 1][1]) * t) / 100));
					int siY = (siYA - (((siYA - roadData[seg + 1][2]) * t) / 100));
					
					slXA = glX;
					srXA = grX;
					siYA = siY;
				}
				
				// Depth from the camera; the bucket uses depth - 35 in slices of 96. Example:
				// depth 250 goes to bucket 2.
				ta.depth = distance - curPos;
		
				insertSprite(ta,  (ta.depth - 35) / 96);
		
				if(ta.depth == 0)
				    ta.depth = 1;
		
				Sprite curSprite = ta.sprites[0];
		
				curSprite.setScale((curSprite.width << 7) / ta.depth);
		
				int laneX = 0;

				// while changing lanes, blend from the previous lane to the target one
				if(ta.health < 0)
				{
					int fromX = 0;
					switch(ta.prevLane)
					{
						case 0: fromX = slXA + 8; break;
						case 1: fromX = slXA + ((srXA - slXA) >> 2); break;
						case 2: fromX = slXA + ((srXA - slXA) >> 1); break;
						case 3: fromX = slXA + ((srXA - slXA) >> 1) + ((srXA - slXA) >> 2); break;
						case 4: fromX = srXA - 8; break;
						case 5: fromX = slXA - 8; break;
						case 6: fromX = srXA + 2; break;
					}
					
					int toX = 0;
					switch(ta.lane)
					{
						case 0: toX = slXA + 8; break;
						case 1: toX = slXA + ((srXA - slXA) >> 2); break;
						case 2: toX = slXA + ((srXA - slXA) >> 1); break;
						case 3: toX = slXA + ((srXA - slXA) >> 1) + ((srXA - slXA) >> 2); break;
						case 4: toX = srXA - 8; break;
						case 5: toX = slXA - 8; break;
						case 6: toX = srXA + 2; break;
					}
					
					// Linear blend by the frames spent changing lanes. Example: from 10 to 60 at
					// health -10 gives 10 + 20 = 30.
					laneX = fromX + ((((toX - fromX) << 8) / 25 * -ta.health) >> 8);
				}
				else
			    {
			    	switch(ta.lane)
				    {
						case 0: laneX = slXA + 8; break;
						case 1: laneX = slXA + ((srXA - slXA) >> 2); break;
						case 2: laneX = slXA + ((srXA - slXA) >> 1); break;
						case 3: laneX = slXA + ((srXA - slXA) >> 1) + ((srXA - slXA) >> 2); break;
						case 4: laneX = srXA - 8; break;
						case 5: laneX = slXA - 8; break;
						case 6: laneX = srXA + 2; break;
				    }
				}
		
				// Same projection as drawRoad, with the sprite centred on the lane and its bottom
				// on the road.
				ta.screenX = ((laneX + cameraX << 7) / ta.depth + 64) - (curSprite.scaledWidth >> 1) ;
				ta.screenY = ((siYA - cameraY << 7) / ta.depth + 64) - curSprite.scaledHeight;
		
				// Contact only counts near the ground, above 4 pixels being skipped, with the
				// player's box inset 8 pixels at the sides and 12 at the top.
				if(ta.offsets[2] == 0 && jumpOffset >= -1024 && rectsOverlap(player.screenX + 8,player.screenY + 12, carWidth - 16, carHeight - 12, ta.screenX, ta.screenY, curSprite.scaledWidth, curSprite.scaledHeight))
				{
		    		int tx = ta.position - player.position;
					// A difference of 0 to -9 means the opponent is just ahead and the player runs
					// into it. Without a shield or the cars 1 and 3 exception this costs the
					// player three quarters of its speed. Otherwise the opponent is knocked off
					// the road at 75% speed.
					if(tx <= 0 && tx > -10)
					{
						if(shieldTimer == 0 && carIndex != 1 && carIndex != 3)
						{
							player.speed >>= 2;
							player.boost = 0;
							spinTimer = 0;
						}
						else if(ta.lane < 5) 
						{
							ta.prevLane = ta.lane;
						
							ta.health = -1; 
							if(ta.lane > 2)
								ta.lane = 5; 
							else
							ta.lane = 6; 
						
							ta.speed = (ta.speed >> 1) + (ta.speed >> 2);
							ta.state = 0;
						}
					
		   				GameCanvas.vibrate(200);
						GameCanvas.playSound(0, false);
						startEffect(0);
						startEffect(3);
						startEffect(6);
						startEffect(9);
					}
					else if(tx >= 0 && tx < 10 && shieldTimer == 0)
					{
						// The opponent is 0 to 9 units behind: it pushes the player, giving boost
						// equal to its speed unless spinning, and spins at half speed capped at
						// the player's speed.
						if(spinTimer == 0)
				    		player.boost = ta.speed;
				    	
						if(ta.state == 0)
		    			{
					    setEffectPositions(5);
		    		if(ta.health > 0) 
		    		    ta.health = 0;
		    		ta.state = 10;
		    		ta.speed >>= 1;
		    		
		    		if(ta.speed > player.speed)
		    			ta.speed = player.speed;
	    		    }
					}
				}
			    
    	    }
    	    
    	} 

    }
 
 /**
  * Moves the player and checks everything it meets: boost decay, jumps, road edges, obstacles,
  * pickups and boulders. It ends the race at the last two rows.
  */
 private void updatePlayer()
 {
	int t;

	distance -= ((player.speed + player.boost) >> 8);

	// The player is 32 units ahead of the camera, the depth collisionFlags projects at.
	player.position = distance - 32;

	int seg = -(player.position / 96);
 
	t = - (player.position % 96); 
	t = (t * 100) / 96;

	if(seg + 2 >= roadData.length)
	{
		rankPlayers();
		return; 
	}

	updateCamera(seg, t);

	if(spinTimer > 0)
	{
			--spinTimer;
			// Spin boost grows 256 per frame, from 256 to 7680 over 30 frames.
			player.boost = ((30 - spinTimer) << 8);
		}


	if(player.boost != 0)
	{
		// Boost speed in player.boost decays by the same drag and braking terms as normal speed.
		// It drops to 0 once under 256.
		int dv = -(drag * (player.speed * player.speed >> 8)) >> 16;
	
		dv += -(drag * 30 * player.speed) >> 16;
	
		dv += brakeForce;
	
		player.boost += dv;
	
		if(player.boost < 256)
		player.boost = 0;
	}
	
	player.verticalSpeed += 256;
	// Vertical motion in 8.8 fixed point: verticalSpeed gains 256 each frame as gravity.
	// jumpOffset is the height, negative meaning above ground, and 0 is the ground.
	jumpOffset += player.verticalSpeed;

	// Landing while falling reverses half the speed as a bounce; otherwise vertical speed is
	// zeroed.
	if(jumpOffset > 0)
	{ 
		if(player.verticalSpeed > 0) 
		{
		    player.verticalSpeed >>= 1;
		player.verticalSpeed = -player.verticalSpeed;
		}
		else 
		player.verticalSpeed = 0; 
		jumpOffset = 0;
	}
	    
	short leftBarrier = roadData[seg][3];
	short rightBarrier = roadData[seg][4];

	// pauseTicks holds collisionFlags: 2 the left side off the road, 4 the right side, 6 both.
	player.pauseTicks = collisionFlags(seg, t);
	
	// Kind 7 segments: only the right side can hit a wall there; on the ground the car splashes,
	// smoke stops and it slows above 2048 unless shielded.
	if(leftBarrier == 7)
	{
		if((player.pauseTicks & 4) != 0)
		{
			int over = (trackRight) - (carRight + 4);   
			
			if((rightBarrier == 8 || leftBarrier == 5 || rightBarrier == 3)&& over < 0)
			{
				spawnDebris(1);
				cameraX -= over >> 2;
				lane = 1;
			}
			
		}
	
		if(jumpOffset == 0)
		{
			if(player.speed > 255)
				player.pauseTicks = 1; 
			effectStates[2] = -1;
			effectStates[5] = -1;
			effectStates[8] = -1;
			effectStates[11] = -1;
	
			if(shieldTimer == 0 && player.speed > 2048)
				player.speed -= 128;    
		}	
	}
	else
	{
		if((player.pauseTicks & 2) != 0)
		{
		    if(player.speed > 2048)
				player.speed -= 96;
	    
		    // A positive value means the car sticks out past the left edge; wall kinds push the
		    // road back by a quarter of it and throw debris, otherwise smoke rises.
		    int over = (trackLeft) - (carLeft);
	    
		    if((leftBarrier == 8 || leftBarrier == 5 || leftBarrier == 3) && over > 0)
		    {
					spawnDebris(0);
			    
				cameraX -= over >> 2;
				
				effectStates[8] = -1;
				effectStates[11] = -1;
				
				lane = 1;
				
				player.pauseTicks = 2;
		    }
			else if(jumpOffset == 0)
		    {
			if((GameCanvas2.frameCount >> 1 & 1) != 0)
				startEffect(0);
			else									  
				startEffect(3);
		    }
		}
		if((player.pauseTicks & 4) != 0)
		{
		    if(player.speed > 2048 && (player.pauseTicks & 6) == 0)
				player.speed -= 96;
	    
		    int over = (trackRight) - (carRight + 4);   
		      	
			if((rightBarrier == 8 || leftBarrier == 5 || rightBarrier == 3) && over < 0)
		    {
				spawnDebris(1);
				cameraX -= over >> 2;
				effectStates[2] = -1;
				effectStates[5] = -1;
				player.pauseTicks = 0;
				lane = 1;
		    }
			else if(jumpOffset == 0)
				{
				if((GameCanvas2.frameCount >> 1 & 1) != 0)
					startEffect(6); 
				else									  
					startEffect(9);
		    }
		}
	}
	

	// Being fully off the road (flags 6) for 50 consecutive frames starts the recovery. Any other
	// frame resets the count.
	if(player.pauseTicks == 6)
	{
		if(++crashTimer == 50)
		{
				startRecovery();
			return;
		}
	}
	else
		crashTimer = 0; 

	int rem;
	rem =   - (player.position % 96);
	
	// Positive when this frame's move crosses into the next segment. Example: offset 90 plus a
	// step of 10 gives 4, which crash uses to move the camera back.
	t = rem + ((player.speed + player.boost) >> 8) - 96;
	
	if(t >= 0) 
	{
	    // Boulders start at the farthest drawn segment when a side of it is kind 8.
	    if(segmentCursor < roadData.length)
	    {
   		short nA = roadData[segmentCursor][3];
		short nB = roadData[segmentCursor][4];
		
	    	if(nA == 8)
	    	    spawnProjectile(segmentCursor << 1, 0);
	    		
	    	if(nB == 8)
	    	    spawnProjectile((segmentCursor << 1) + 1, 1);
	    }
	    
	    short nA = roadData[seg + 1][3];
	    short nB = roadData[seg + 1][4];
	    
	    if(nA == 11 || nB == 11)  
			steerHint = -20;
	    else if(nA == 12 || nB == 12)
			steerHint = 20;	    

	    // Equal heights count as flat, 90 degrees, without calling computeAngle.
	    int ang = (roadData[seg + 1][2] == roadData[seg + 2][2]) ? 90 :
	    computeAngle(0, roadData[seg + 1][2], 96, roadData[seg + 2][2]);
		
	    // A falling angle at speed launches the car. Example: slope 90 to 130 gives (-40 >> 2) <<
	    // 8 = -2560.
	    if(jumpOffset > -512)
	    if(player.speed > 2048)
				if((slope - ang) < 0)
				player.verticalSpeed = (((slope - ang) >> 2) << 8);
	    
	    slope = ang;
	    				
	    // With the shield on, only pickups are checked and nothing crashes the car.
	    if(shieldTimer != 0)
	    {
			if((nA == 2 || nB == 2) && rouletteTimer == 0)
		    handleHit(seg, nA == 2);
			return;
	    }
	    else
	    if(nA == 6)
	    {
			if(carLeft < trackLeft && carRight > trackLeft - 12)
			{
		    crash(rem + ((player.speed + player.boost) >> 8) - 96);
		return;
			}
	    }
	    else if(nA == 1 || nA == 13)
	    {
	    if(jumpOffset > -2048 && carLeft < trackLeft - 4 && carRight > trackLeft - obstacleImages[(nA == 1) ? 0 : 1].scaledWidth)
	    {
			crash(rem + ((player.speed + player.boost) >> 8) - 96);
		return;
	    }		    	
	    }
	    else if(nA == 3)
	    {
			if(player.pauseTicks == 6 && carLeft < trackLeft)
			{
				startRecovery();
				return;
			}
	    }
	    else if((nA == 5 && leftBarrier != 5) || (nA == 8 && leftBarrier != 8))
	    {
			if(carLeft < trackLeft)
			{
				crash(rem + ((player.speed + player.boost) >> 8) - 96);
		return;
			}
	    }
	    else if(nA == 2 && rouletteTimer == 0 && handleHit(seg, true ))
		return;
	    
	    if(nB == 6)
	    {
			if(carRight + 3 > trackRight && carLeft < trackRight + 6)
			{
					crash(rem + ((player.speed + player.boost) >> 8) - 96);
		return;
			}
	    }
	    else if(nB == 1 || nB == 13)
	    {
	    if(jumpOffset > -2048 && carRight > trackRight + 4 && carLeft < trackRight + obstacleImages[(nB == 1) ? 0 : 1].scaledWidth)
	    {
			crash(rem + ((player.speed + player.boost) >> 8) - 96);
		return;
	    }		    	
	    }
	    else if(nB == 3)
	    {
		if(player.pauseTicks == 6 && carLeft > trackRight)
		{
		    startRecovery();
		    return;
		}
	    }
	    else if((nA == 5 && leftBarrier != 5) || (nB == 8 && rightBarrier != 8))
	    {
		if(carRight + 3 > trackRight)
		{
		    crash(rem + ((player.speed + player.boost) >> 8) - 96);
		    return;
		}
	    }
	    else if(nB == 2 && rouletteTimer == 0 && handleHit(seg, false))
		return;
	}

	// Boulders are checked once per segment, in the frame the player's offset crosses 48, the
	// middle. Example: offset 40 plus a step of 10 passes both tests.
	if((leftBarrier == 8 || rightBarrier == 8) && shieldTimer == 0 && rem - 96 <=  - 48 && t >  - 48)
	{
	    for(int in = 0;in < projectiles.length;in+= PROJECTILE_FIELDS)
	    {
			if((projectiles[in + PCF_TRACKPOS] >> 1) == seg && projectiles[in + PCF_STATE] != 0)
			if(rectsOverlap(projectiles[in + PCF_SCREEN_X], projectiles[in + PCF_SCREEN_Y], projectiles[in + PCF_WIDTH], projectiles[in + PCF_HEIGHT], player.screenX + 8, player.screenY + 12 + (jumpOffset >> 8), carWidth - 16, carHeight - 12))
			{
		    projectiles[in + PCF_T] = 0;
		    projectiles[in + PCF_STATE] = 0;
					projectileCount--;
		    
		    crash(0);
	    	// state 2 makes startRecovery begin at the bounce step, skipping the rise and
	    	// recentring.
	    	player.state = 2;
		    spawnExplosion(projectiles[in + PCF_SCREEN_X] + (projectiles[in + PCF_WIDTH] >> 1), projectiles[in + PCF_SCREEN_Y] + (projectiles[in + PCF_HEIGHT] >> 1));
			}
	    } 
	    
	}

 }
 
    /**
     * Tests the car box against the two pickup boxes from drawRoad, with a fixed height of 100; a
     * hit removes the pickup from roadData until the track reloads and starts a 30-step roulette.
     */
    private boolean handleHit(int seg, boolean a)
    {
		int x = player.screenX + 8, y = player.screenY + 12 + (jumpOffset >> 8);
		int w = carWidth - 16, h = carHeight - 12;
	
		if(rectsOverlap(hitCoords[0],hitCoords[1],hitCoords[2],100, x, y, w, h) || rectsOverlap(hitCoords[3],hitCoords[1],hitCoords[2],100, x, y, w, h))
		{
		    GameCanvas.playSound(1, false);

		    roadData[seg + 1][a ? 3 : 4] = 0;
		    
		    rouletteTimer = 30;
		    pendingPowerup = 0;
		    
		    return true;
		}
		else
		return false;
    }
   
    /**
     * Writes trackLeft and trackRight and returns side flags: 2 when the car's left side is
     * outside the road, 4 when its right side is.
     */
    private int collisionFlags(int seg, int d0)
    {
	int flags = 0;
	
	// A stopped car returns no flags and leaves trackLeft and trackRight at their last values.
	if(player.speed == 0)
	    return 0;
	
	int d1 = roadData[seg][0];
	int d2 = roadData[seg + 1][0];
	// Projects the track edge at the player's depth of 32: (x << 7) >> 5 is x * 128 / 32. This
	// matches player.position = distance - 32 and puts trackLeft and trackRight in screen pixels,
	// comparable to carLeft and carRight.
	trackLeft = (d1 - (((d1 - d2) * d0) / 100) + cameraX << 7) >> 5; 
	trackLeft += 64;
	
	d1 = roadData[seg][1];
	d2 = roadData[seg + 1][1]; 
	trackRight = (d1 - (((d1 - d2) * d0) / 100) + cameraX << 7) >> 5;
	trackRight += 64;
	
	if(carLeft < trackLeft || carLeft + 2 > trackRight)
	    flags |= 2;
	
	if(carRight < trackLeft || carRight + 4 > trackRight)
		flags |= 4;
	
	return flags;
    }
    
    /**
     * dz moves the camera back by the overshoot past the segment boundary, so the crash is shown
     * at the obstacle. The upward kick of -512 and 15 frames of health drive updateCrash, and
     * a 50-frame shield follows the recovery.
     */
    private void crash(int dz)
    {
	GameCanvas.vibrate(200);
	GameCanvas.playSound(0, false);
	state = 1;
	// pauseTicks 8 makes drawRoad draw the car with drawCarOverlay.
	player.pauseTicks = 8;
	
	// Segments are recomputed so the same frame draws from the adjusted distance.
	distance += dz;
	
	segmentOffset  = distance % 96;
	baseSegment = - ( distance / 96); 
	segmentCursor = baseSegment + 7;
	
	player.verticalSpeed = (-8 * 0x40);
	setEffectPositions(-7);
	player.speed = 0;
	
	shieldTimer = 50;
	player.health = 15;
    }

    private void startRecovery()
    {
		state = 2;
    
		jumpOffset = 0;
		player.lives = 0;
    	player.verticalSpeed = 0;
    	speedChange = -1;
	// startRecovery copies player.state into health. updateRecovery then reads health as its step:
	// 0 rise, 1 recentre, 2 and above bounce.
	player.health = player.state;
    	player.state = 0;
    	player.boost = 0;
	spinTimer = 0;
	crashTimer = 0;
    	player.speed = 0;
    	
    	steerIndex = 0;
    }
    
    /**
     * Places three smoke puffs at the car's middle, right and left, y pixels below its top plus
     * 12; the fourth slot is untouched.
     */
    private void setEffectPositions(int y) 
    {
	effectStates[0] = player.screenX + (carWidth >> 1) - 12;
	effectStates[1] = player.screenY + 12 + y;
	effectStates[2] = 0;

	effectStates[6] = player.screenX + carWidth - 8 - 12;
	effectStates[7] = player.screenY + 12 + y + 2;
	effectStates[8] = 0;

	effectStates[3] = player.screenX + 8;
	effectStates[4] = player.screenY + 12 + y + 1;
		
	effectStates[5] = 0;
    }
 
    /**
     * Throws one debris particle from the given side, 0 left or 1 right, into the first free
     * record; with none free nothing happens.
     */
    private void spawnDebris(int side)
    {
	for(int i = 0;i < particles.length; i+= PARTICLE_FIELDS)
	{       
	    if(particles[i + PAF_COLOR] == -1)
	    {
		if(side == 0)
		{
		    particles[i + PAF_X0] = (player.screenX + 8) << 8;
		    particles[i + PAF_VX] = -(400 + GameCanvas2.randomPositive(300));
		}
		else
		{
		    particles[i + PAF_X0] = (carRight) << 8;
		    particles[i + PAF_VX] = (400 + GameCanvas2.randomPositive(300));
		}
		particles[i + PAF_Y0] = (player.screenY + (carHeight >> 1) + GameCanvas2.nextRandom(3))<< 8;
		
		particles[i + PAF_VY] = -400 + GameCanvas2.nextRandom(300);
		
		// Red with 128 to 255 of green, from orange to yellow; drawParticles then adds 10 of blue
		// per frame over its 20 frames.
		particles[i + PAF_COLOR] = 0xff0000 + ((128 + GameCanvas2.randomPositive(128)) << 8);
	
		particles[i + PAF_LIVE] =  20;
		particleCount++;
		return;
	    }
	}
    }

    /**
     * Draws and moves each live debris particle with gravity 100 per frame, at a random size of 1
     * to 3 pixels, and frees it after 20 frames.
     */
    private void drawParticles(Graphics g)
    {
	for(int i = 0;i < particles.length; i+= PARTICLE_FIELDS)
	{       
	    if(particles[i + PAF_COLOR] != -1)
	    {
		g.setColor(particles[i + PAF_COLOR]);
		g.fillRect(particles[i + PAF_X0] >> 8, particles[i + PAF_Y0] >> 8, 1 + GameCanvas2.randomPositive(3), 1 + GameCanvas2.randomPositive(3));
	
		particles[i + PAF_X0] += particles[i + PAF_VX];
		
		particles[i + PAF_VY] += 100;
	
		particles[i + PAF_Y0] += particles[i + PAF_VY];
	
		particles[i + PAF_COLOR] += 10;
	
		if(--particles[i + PAF_LIVE] <= 0)
		{
		    particles[i + PAF_COLOR] = -1;
		    particleCount--;
		}
	    }
	}
    }
    
    /**
     * Emits one spark into the first free record, alternating sides each frame, black at first,
     * for 10 frames.
     */
    private void spawnSpark()
    {
	for(int i = 0;i < sparks.length; i+= PARTICLE_FIELDS)
	{       
	    if(sparks[i + PAF_COLOR] == -1)
	    {
		if((GameCanvas2.frameCount & 1) != 0)
		{
		    sparks[i + PAF_X0] = (player.screenX + (carWidth >> 1) - 4) << 8;
		    sparks[i + PAF_VX] = -(400 + GameCanvas2.randomPositive(300));
		}
		else
		{
		    sparks[i + PAF_X0] = (player.screenX + (carWidth >> 1) + 4) << 8;
		    sparks[i + PAF_VX] = (400 + GameCanvas2.randomPositive(300));
		}
		sparks[i + PAF_Y0] = (player.screenY + carHeight - 6 - GameCanvas2.nextRandom(3))<< 8;
		
		sparks[i + PAF_VY] = -400 + GameCanvas2.nextRandom(300);
		
		sparks[i + PAF_COLOR] = 0x000000;
	
		sparks[i + PAF_LIVE] =  10;
		return;
	    }
	}
    }

    private void drawSparks(Graphics g)
    {
	for(int i = 0;i < sparks.length; i+= PARTICLE_FIELDS)
	{       
	    if(sparks[i + PAF_COLOR] != -1)
	    {
		g.setColor(sparks[i + PAF_COLOR]);
		g.fillRect(sparks[i + PAF_X0] >> 8, sparks[i + PAF_Y0] >> 8, 2 + GameCanvas2.randomPositive(4), 2 + GameCanvas2.randomPositive(4));
	
		sparks[i + PAF_X0] += sparks[i + PAF_VX];
		
		sparks[i + PAF_VY] += 100;
	
		sparks[i + PAF_Y0] += sparks[i + PAF_VY];
	
		// Each frame adds 10 to every channel, so a spark fades from black toward grey.
		sparks[i + PAF_COLOR] += 0xa0a0a;
	
		if(--sparks[i + PAF_LIVE] <= 0)
		    sparks[i + PAF_COLOR] = -1;
	    }
	}
    }
    
	
    /**
     * Starts a puff only if its slot is idle; slots 0 and 3 start at the car's left, 6 and 9 at
     * its right, near the bottom.
     */
    private void startEffect(int offset)
    {
	if(effectStates[offset + 2] == -1)
	{
	    effectStates[offset + 0] = (offset < 6 ? carLeft : carRight);
			effectStates[offset + 1] = player.screenY + carHeight - 11 + 4;
	    effectStates[offset + 2] = 0;
	}
    }
    
    /**
     * Advances a puff for 16 frames; on odd frames slots 0 and 6 drift up and right, 3 and 9 up
     * and left.
     */
    private void advanceEffect(int offset)
    {
	if(++effectStates[offset + 2] == 16)
	    effectStates[offset + 2] = -1;
	else 
	    if((GameCanvas2.frameCount & 1) != 0)
		{
		if(offset == 0 || offset == 6)
		{
			effectStates[offset + 0]++;
			effectStates[offset + 1]--;
				}
			else
			{
		effectStates[offset + 0]--;
		effectStates[offset + 1]--;
	}	
			}
    }
    
    /**
     * Four smoke frames, each shown for 4 puff frames.
     */
    private void drawEffect(Graphics g, int offset)
    {
	smokeImages[(effectStates[offset + 2]) >> 2].draw(g, effectStates[offset + 0], effectStates[offset + 1]);
    }
    
    /**
     * Draws a post 160 units high with two cross bars, all scaled by 32 / z.
     */
    private void drawTrunk(Graphics g, int x, int y, int z, int nz)
    {
	if(y > 128)
	    return;
	
	int w = 64 * 32 / z;
	int h = 32 * 32 / z;
	int th = 160 * 32 / z;
	
	int tr = Math.max(1, (w >> 2));
	
	g.setColor(0x6d4836);
	g.fillRect(x - (tr >> 1), y - th, tr, th);
	g.fillRect(x - (w >> 1), y - th + (h >> 2), w, Math.max(h >> 2, 1));
	g.fillRect(x - (w >> 1), y - th + h, w, Math.max(h >> 2, 1));
    }
    
    /**
     * Draws a gantry of two posts and a banner with four white blocks; during the countdown it is
     * drawn even below the screen.
     */
    private void drawTrackPosts(Graphics g, int x0, int x1, int y, int z, int nz)
    {
	if(y > 128 && state != 4)
	    return;
	
	int pFront = 32 * 32 / z;
	int pBack = 16 * 32 / z;
	int pHeight = 160 * 32 / z;
	
	g.setColor(0x404040);
	g.fillRect(x0 - pBack, y - pHeight, pBack, pHeight);
	g.fillRect(x1, y - pHeight, pBack, pHeight);
	g.fillRect(x0, y - pHeight, x1 - x0, pFront);
	
	g.setColor(0xffffff);
	
	int i = ((x1 - x0) >> 3);

	g.fillRect(x0, y - pHeight, i, pFront);
	g.fillRect(x0 + ((x1 - x0) >> 2), y - pHeight, i, pFront);
	g.fillRect(x0 + ((x1 - x0) >> 1), y - pHeight, i, pFront);
	g.fillRect(x1 - ((x1 - x0) >> 2), y - pHeight, i, pFront);
	
    }
    
    /**
     * Draws the boulder for one segment side halfway into that segment, 48 in front of its far
     * edge, and records its screen box for updatePlayer.
     */
    private void drawProjectiles(Graphics g, int pSeg, int nz)
    {
	int dz = nz - 48;
	if(dz <= 0)
	    return;
	
	int scale = 100 * 64 / dz;
	// only the first boulder on this track position is drawn
	for(int i = 0;i < projectiles.length; i+= PROJECTILE_FIELDS)
	{
	    if(projectiles[i + PCF_TRACKPOS] != pSeg)
		continue;

	    if(projectiles[i + PCF_STATE] != 0)
	    {
		    boulderImage.setScale(scale);	
		
		   int  nnlX = (projectiles[i + PCF_X] + cameraX << 7) / dz + 64;
		   int  nnRise = (projectiles[i + PCF_Y] - cameraY << 7) / dz + 64;
		
		if(nnRise < 128)
		{
		    // Fast boulders, with T over 128, flip their image every 2 frames.
		    int mirror = (projectiles[i + PCF_T] > 128 ? (GameCanvas2.frameCount & 2) >> 1 : 0);
		    int half = boulderImage.scaledWidth >> 1;
		    	
		    boulderImage.drawMirrored(g, nnlX - half, nnRise - boulderImage.scaledHeight, mirror, 2);
		    projectiles[i + PCF_SCREEN_X] = nnlX - half;
			    projectiles[i + PCF_SCREEN_Y] = nnRise - boulderImage.scaledHeight;
		    // Only half the width is stored, so the hit box is narrower than the image.
		    projectiles[i + PCF_WIDTH] = half;
		    projectiles[i + PCF_HEIGHT] = boulderImage.scaledHeight;
		}
		else
		{
		    projectiles[i + PCF_STATE] = 0;
			projectileCount--;
		}

	    }
	    break;
	}	
    }
    
    /**
     * Sets the segment fields from distance and cameraY to the road height at the player, t
     * percent into seg, minus 15.
     */
    private void updateCamera(int seg, int t)
    {
	segmentOffset  = distance % 96;
	baseSegment = - ( distance / 96);
	segmentCursor = baseSegment + 7;
	    
	int d0 = roadData[seg][2];
	int d1 = roadData[seg + 1][2];
	
	if(d0 == d1)
	    cameraY = d0 - 15;
	else
	    cameraY = (d0 - (((d0 - d1) * t) / 100))  - 15;
    }
    
    /**
     * Starts an explosion at x, y: eight fragments with random sideways speeds and random icon,
     * and a 40-frame puff and fragment animation.
     */
    private void spawnExplosion(int x, int y)
    {
	for(int i = 0;i < fragments.length;i +=CHUNK_FIELDS)
	{
	    // All 8 fragments burst from one point. Index 4 of each record is the vertical speed,
	    // upward at 450 to 1199 in 8.8, while CAF_VX holds the sideways speed.
	    fragments[i + CAF_X0] = x << 8;
	    fragments[i + CAF_Y0] = y << 8;
	    fragments[i + CAF_COLOR] =  GameCanvas2.randomPositive(2);
	    fragments[i + CAF_VX]  = GameCanvas2.nextRandom(650);
	    fragments[4 + i]  = -(450 + GameCanvas2.randomPositive(750));
	}
		
	explosionX = x - 12;
	explosionY = y - 12;
	explosionTimer = 5 * 8;
    }
	
    private void drawExplosion(Graphics g)
    {
	int pp = ((5 * 8) - explosionTimer) >> 1;

	if(pp < 3)
	puffImages[pp].draw(g, explosionX, explosionY);

	for(int i = 0;i < fragments.length;i +=CHUNK_FIELDS)
	{
	    if(fragments[i + CAF_X0] != -1)
	    {
		if(explosionTimer >= 10 || (GameCanvas2.frameCount & 1) == 0)
		    debrisImages[fragments[i + CAF_COLOR]].draw(g, fragments[i + CAF_X0] >> 8 , fragments[i + CAF_Y0] >> 8);
		
		fragments[i + CAF_X0] += fragments[i + CAF_VX];
		fragments[i + 4] += 165;
		fragments[i + CAF_Y0] += fragments[i + 4];

		if (fragments[i + CAF_Y0] > (player.screenY + carHeight - 9 << 8))
		{
		    fragments[i + CAF_Y0] = (player.screenY + carHeight - 9 << 8);
		    
		    if (fragments[i + 4] > 0)
			fragments[i + 4] = -(fragments[i + 4] >> 1);
	
		    fragments[i + CAF_VX] >>= 1;
		}
	    }
	}
    
    }
	
    /**
     * Reads the track from res_0.bin: a short count, then per segment a short left edge, a byte
     * width, a byte height and a byte of two kinds.
     */
    private void loadTrack(String path)
    {
	try
	{
		GameCanvas2.openResource("/res_0.bin");
	    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameCanvas2.readResource(path)));
	    GameCanvas2.closeResource(true);

	    int totalSegments = dis.readShort();
	    
	    // The last two rows only serve as the far end of interpolation; reaching them ends the
	    // race.
	    trackLength = (totalSegments - 2) * 96;
	    
	    roadData = new short[totalSegments][];
	    
	    int i, d;
        for(i = 0;i < totalSegments;i++)
    	{ 
        	    roadData[i] = new short[5];
        	    
        	    roadData[i][0] = dis.readShort();
        	    roadData[i][1] = (short) (roadData[i][0] + (dis.readByte() & 0xff));
        	    roadData[i][2] = (short) (dis.readByte() & 0xff);

                d = (dis.readByte() & 0xff);
        
                // Low nibble is the left kind and high nibble the right. Example: 0x82 gives left
                // 2 and right 8.
                roadData[i][3] = (short) (d & 0xf);
        	    roadData[i][4] = (short) (((d >> 4) & 0xf));
    	}
	    
	    dis.close();
	    dis = null;

	} 
	catch(Exception e)
	{	
	}
	
    }
    
    /**
     * Returns an angle in degrees from the quadrant of the step from (x, y) to (nx, ny) plus a
     * table entry. Example: dx -96, dy 32 give proportions 7 and 2, so angleTable[72].
     */
    private int computeAngle(int x, int y, int nx, int ny)
    {
    	boolean l = true, u = true;
    	
    	int dx = (x - nx);
    	int dy = (y - ny);
    	if(dy < 0)
    	    u = false; 
    	if(dx < 0)
      		l = false;
      	
      	if(dx == 0)
      		return (dy >= 0 ? 0 : 180);
      	else if(dy == 0)
      		return (dx >= 0 ? 270 : 90);
      	else
      	{
      		// Each side is reduced to tenths of their sum, so both lie from 0 to 10.
      		int adx = Math.abs(dx);
      		int ady = Math.abs(dy);
      		int c = (adx + ady);
      		adx = (10 * adx) / c;
      		ady = (10 * ady) / c;
      		
      		if(!l && u)
      		{
      		    return angleTable[(adx * 10 + ady)];
      		}
      		else if(!l && !u)
      		{
      		    return (90 + angleTable[(ady * 10 + adx)]);
      		}
      		if(l && !u)
      		{
      		    return (180 + angleTable[(adx * 10 + ady)]);
      		}
      		else if(l && u)
      		{
      		    return (270 + angleTable[(ady * 10 + adx)]);
      		}
      		
    	}
    	
    	return -1;
    }
    
    /**
     * Steps a rotation one degree at a time: quot tracks the sine and remain the cosine, both
     * scaled by ds, each updated from the other; entry i is quot / ds.
     */
    private void buildSineTable()
    {
	sineTable = new short[360];
	
	int b, quot, remain, ds = 57;
	
	remain = 1024 * ds;
	quot = 0;
	for(int i = 0;i < 360;i++)
	{
	    b = quot / ds;
		sineTable[i] = (short) b;
		
		remain -= b;
		
		quot += (remain / ds);
		
	} 

    }
    
    private int sin(int t)
    {
	t %= 360;
	
	return sineTable[t];
    }
    
    /**
     * Cosine reads the sine table 90 degrees later.
     */
    private int cos(int t)
    {
	t = (t + 90) % 360;
    	 
    	return sineTable[t];
    }
    
    // Bresenham-style step from (sx, sy) toward (ex, ey); returns x + (y << 16)
    private int stepLine(int speed, int sx, int sy, int ex, int ey)
    {
	// Within speed of the end on both axes, returns the end point itself.
	if(Math.abs(sx - ex) < speed && Math.abs(sy - ey) < speed)
	return (ex + (ey << 16));
	    
	boolean cont = false;
	
	// The same target as last call continues the stored error term; a new target restarts it.
	if(lastX == ex && lastY == ey)
	{
	    cont = true;
	} 
    	else
    	{
	    lastX = ex;
	    lastY = ey;
    	}
	
	int d0, d1, so, sn, dx, dy;
	
	if(ex >= sx)
	{
	    dx = ex - sx;
	    sn = speed;
	}
	else
	{
	    dx = (sx - ex);
	    sn = - speed;
	}
	
	if(ey >= sy)
	{
		dy = (ey - sy);
		so = speed;
	}
	else      
	{
		dy = (sy - ey);
		so = - speed;
	}
	
	// The longer axis moves by speed every call and the shorter one when the error turns
	// non-negative. Example: (0, 0) to (10, 4) at speed 2 moves to x 2, then to (4, 2).
	if(dx >= dy)
	{
	d0 = dy << 1;
			
	if(!cont)
		lineError = d0 - dx;
	
	d1 = dx << 1;
	if(lineError >= 0)                            
	{
		sy += so;
	        lineError -= d1;
	}
	lineError += d0;
	sx += sn;
	    }
    	else  
    	{
	d1 = dx << 1;
	
	if(!cont)
	lineError = d1 - dy;
	
	d0 = dy << 1;
	if(lineError >= 0)                            
		{
		    sx += sn;
	        lineError -= d0;
	}
	lineError += d1;
	sy += so;

	}  
	
	return (sx + (sy << 16));
    }
    
    /**
     * Edges are inclusive: boxes that only touch count as overlapping.
     */
    private boolean rectsOverlap(int x, int y, int w1, int h1 ,int x2, int y2,int w2, int h2)
    {
    	if(x > x2 + w2) return false;
    	if(x + w1 < x2) return false;
    	if(y > y2 + h2) return false;
    	if(y + h1 < y2) return false;
    	
    	return true;
    }

    /**
     * Rolls each live boulder: state 1 accelerates toward its end point once its segment is within
     * 3 of the camera's, then state 2 rolls across the road and slows by 60 to 209 per frame.
     */
    private void updateProjectiles()
    {
	for(int i = 0; i < projectiles.length; i+=PROJECTILE_FIELDS)
	{
	    int state = projectiles[i + PCF_STATE];

	    if(state != 0)
	    {
		if(state == 1 && baseSegment - (projectiles[i + PCF_TRACKPOS] >> 1) > -3) 
		{
		    projectiles[i + PCF_T] += 256;
			int p = stepLine(projectiles[i + PCF_T] >> 8, projectiles[i + PCF_X], projectiles[i + PCF_Y], projectiles[i + PCF_X1], projectiles[i + PCF_Y1]);
		    projectiles[PCF_X + i] = p & 0xffff;
		    projectiles[PCF_Y + i] = (p >> 16) & 0xffff;

		    if(projectiles[PCF_X + i] == projectiles[PCF_X1 + i] && projectiles[PCF_Y + i] == projectiles[PCF_Y1 + i])
		    {
				projectiles[PCF_STATE + i] = 2;
		    }
		}
		else if(state == 2)
		{
		    if(projectiles[PCF_T + i] > 0)
			projectiles[PCF_T + i] -= 60 + GameCanvas2.randomPositive(150);
		    if(projectiles[PCF_T + i] < 0)
			projectiles[PCF_T + i] = 0;
	
		    int face = projectiles[PCF_TRACKPOS +i];
		 
		    // Odd track positions, the right side, roll toward smaller x; even ones toward larger
		    // x, onto the road.
		    if((face & 1) != 0)
			projectiles[PCF_X + i] -= projectiles[PCF_T + i] >> 8;
		    else
			projectiles[PCF_X + i] += projectiles[PCF_T + i] >> 8;
		}
		
		}
	}
    
    }

    /**
     * Starts a boulder in the first free record at the farthest drawn segment; with all 14 in use
     * none starts.
     */
    private void spawnProjectile(int trackPos, int side)
    {
    	for(int i = 0;i < projectiles.length; i+=PROJECTILE_FIELDS)
    	{
    	    if(projectiles[i + PCF_STATE] == 0)
    	    {
    	    	projectileCount++;
		
		short v1 = roadData[segmentCursor][(side == 0 ? 0 : 1)];
		short v2 = roadData[segmentCursor + 1][(side == 0 ? 0 : 1)];
		short v3 = roadData[segmentCursor][2];
		short v4 = roadData[segmentCursor + 1][2];
		
		// Larger value minus half the difference, the midpoint of the two rows. Example: 40 and 60
		// give 50.
		projectiles[i + PCF_X1] = Math.max(v1,v2) - 
		Math.abs((v1 - v2) >> 1);
		projectiles[i + PCF_Y1] = Math.max(v3,v4) - 
		Math.abs((v3 - v4) >> 1);
		
		// The boulder starts 26 units outside the road edge and 35 units above it.
		projectiles[i + PCF_X0] = projectiles[i + PCF_X1] + 
    	    	   		(side == 0 ? -26 : 26);
		projectiles[i + PCF_X] = projectiles[i + PCF_X0];
		projectiles[i + PCF_Y0] = (projectiles[i + PCF_Y] = projectiles[i + PCF_Y1] - 35);

		projectiles[i + PCF_STATE] = 1;
		projectiles[PCF_TRACKPOS + i] = trackPos;

		projectiles[PCF_T + i] = 0;
		
		return;
    	    }
    	}
    }
    
    
    /**
     * Ends the race: the player takes the first empty slot in racers, unfinished opponents follow
     * with times 1 to 3 seconds apart each, and the scene enters the results state 6.
     */
    private void rankPlayers()
    {
	playerIndex = 0;
	
	int i;
	for(i = 0;i < racers.length; i++)
	{
	    if(racers[i] == null)
	    {
		playerIndex = i;
		break;
	    }
	}
	
	racers[playerIndex] = player;
	racers[playerIndex].state = 90000 - timeLeft; 

	i = playerIndex + 1;
	
	int bt = (GameCanvas2.randomPositive(3) + 1) * 1000;
	for(int d = 0;d < 3; d++)
	{
	    if(opponents[d].offsets[2] == 0)
	    {
	        racers[i] = opponents[d];
	            racers[i].state = 90000 - timeLeft + bt;
	    	    	bt += (GameCanvas2.randomPositive(3) + 1) * 1000;
		i++;
	    }
	}
	
	// Time left plus 1000 joins the bonus shown on the results screen.
	bonus += timeLeft + 1000;
	jumpOffset = 0;	
	lane = 1;
	phase = 1;
	phaseTimer = 0;
	
	GameCanvas.playSound(2, false);
	
		// Keys are cleared so a held key does not skip the results.
		GameCanvas2.clearKeys();
		state = 6;
    }
    
    /**
     * Changes lane after a delay. With cooldown 3 the first call drops it to 1 and the second
     * reaches 0 and switches, so a held direction changes lane every second call.
     */
    private void setLane(int target)
    {
	if(lane != target)
	{
	    if(--laneCooldown <= 0)
	    {
		lane = target;
		laneCooldown = 3;
	    }
	    else
	    laneCooldown--;
	}
    }
    
    /**
     * Gravity here is 128, half that of updatePlayer, and landing clamps to the ground without a
     * bounce.
     */
    private void updateCrash()
    {
		jumpOffset += player.verticalSpeed;
        player.verticalSpeed += 128;
	
	if(jumpOffset > 0)
	{
	    jumpOffset = 0;
	}

	// When the 15-frame crash count reaches 0, startRecovery switches to state 2, the recovery
	// sequence in updateRecovery.
	if(--player.health == 0)
		startRecovery();
    }
    
}
