/*
 * Runs a tile-based, top-down action game as a MIDlet. The constructor gives the display to the
 * canvas and starts a thread whose loop runs about every 40 ms: it reads input from the canvas,
 * advances the state machine in updateState, and repaints. Game data lives in this class's fields
 * and is rebuilt for each level by loadLevel and released by unloadLevel. That data covers the
 * tile map, pickups, bomb triggers, edge exits, the sprite and enemy pools and the boss. Each play
 * frame, updateGame moves the player, updates enemies and the boss, gives the shot's damage to the
 * nearest enemy hit, advances sprites and runs level scripts. Gameplay asks for a level change or
 * a retry through pendingAction, and updateState carries it out.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//MIDlet entry point that also runs the game loop
public class Game extends MIDlet implements Runnable
{
    //Initialize some of the game's variables
    public GameView canvas;
    /**
     * Runs run(). Its loop ends only after exitFlag becomes nonzero, which destroyApp sets.
     */
    public Thread gameThread;
    /**
     * Polled once per loop pass in run. Any nonzero value ends the loop after the current frame.
     */
    public int exitFlag = 0;
    public long frameStartTime;
    /**
     * Milliseconds to sleep after a frame: 40 minus the time the frame's work took, but never less
     * than 1.
     */
    public int frameDelay;

    //Declare and prepare some of the variables used to generate random numbers
    public int randomIndex = 0;
    /**
     * Five seeds that nextRandom mixes in place, so each random value depends on every earlier
     * call made since the game started.
     */
    public int[] randomSeeds = {440777937,1385877358,-210086711,541049956,838251821};

    /**
     * This frame's input, copied from the canvas by updateInput. inputX and inputY are directions
     * in -1..1 as used by handleMovement. pressedKey and actionKey are key values.
     */
    public int inputX, inputY, pressedKey, actionKey;
    /**
     * Last frame's input. Comparing it with the current values detects a new press, so a held key
     * triggers its action only once.
     */
    public int prevInputX, prevInputY, prevPressedKey, prevActionKey;
    //viewWidth, viewHeight -> Size of the visible play area
    public int viewWidth;
    public int viewHeight;
    //screenWidth, screenHeight - Largest play area size, bigger screens centre it
    public int screenWidth = 176;
    public int screenHeight = 208;
    /**
     * Top-level state for updateState: 0-2 splash and title, 50 transition screen, 100-104 game
     * start and play, 200 waiting for input, 1000 timed wait.
     */
    public int state = 0;
    public int musicEnabled = 1;
    public int sfxEnabled = 1;
    /**
     * Margins that centre the play area. Example: a canvas 240 pixels wide gives offsetX (240 -
     * 176) / 2 = 32.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Set on each play frame that ends with no pending action. exitIdle clears it when a level
     * changes.
     */
    public boolean idle = false;
    /**
     * Records that the gate in world 0, level 6 was shot open, so applyLevelScripts can redraw it
     * when that map is read again.
     */
    public boolean gateOpened;
    public int level;
    /**
     * Target level chosen by an exit. The codes 90, 91, 92 and 99 are not level numbers;
     * updateState remaps them to a world, level and entry edge.
     */
    public int nextLevel;
    public int lives;
    public int world;
    /**
     * 0 until world 1 is first entered, then 1, then 2 once a type-3 weapon pickup is collected
     * while it is 1. completeLevel uses it to choose the end screen.
     */
    public int stage;
    public int bombCount;
    public int health;
    public int[] ammo = new int[4];
    
    //Stores the amount of ammo added depending on the weapon power up found
    public int[] ammoRefill = {0, 100, 50, 10};

    //Tile written over cleared pickups and opened triggers, per world
    public byte[] fillTiles = {26      ,  1      ,  1};

    /**
     * True from loadLevel until the player first stands on a tile with collision flag 16, so
     * completeLevel fires at most once per level load.
     */
    public boolean exitPending;
    
    //Three tiles drawn by an opened trigger, per world and direction
    public byte[][][] tilePatterns = {
        {{}, {}, {}, {}},
        {{26,27,28},{8,24,40},{12,11,10},{41,25,9}},
        {{27,28,29},{9 ,25,41},{13,12,11},{42,26,10}},
    };
    //Map width and height in tiles, per world and level
    public byte[][] mapSizes = {
                                {
                                        1  ,  1  ,  29 ,  48 ,
                                        48 ,  26 ,  26 ,  26 ,
                                        26 ,  48 ,  26 ,  26 ,
                                        26 ,  26 ,  26 ,  26 ,
                                        26 ,  48 ,  26 ,  26 ,
                                        26 ,  48 ,  26 ,  26 ,
                                        26 ,  26
                                },
                                {
                                        1  ,  1  ,  32 ,  32 ,
                                        22 ,  22 ,  22 ,  26 ,
                                        48 ,  32 ,  48 ,  32 ,
                                        48 ,  32 ,  48 ,  32 ,
                                        22 ,  22 ,  22 ,  26 ,
                                        48 ,  32 ,  48 ,  32 ,
                                        48 ,  32 ,  48 ,  32
                                },
                                {       
                                        1  ,  1  ,  26 ,  32 ,
                                        26 ,  26 ,  48 ,  26 ,
                                        26 ,  48 ,  48 ,  26 ,
                                        26 ,  48 ,  26 ,  48
                                }  
    };
    /**
     * Size of the loaded map in tiles. Tiles are 8 pixels, so the pixel size is these values times
     * 8.
     */
    public int mapWidth = 1;
    public int mapHeight = 1;
    /**
     * Row-major tile map: tile (tx, ty) is at ty * mapWidth + tx. Pickups and triggers change it
     * in place, so each load reads the file again and re-applies those changes.
     */
    public  byte [] mapData;
    /**
     * Request from gameplay to updateState: 0 none, 1 change level to nextLevel, 3 retry after
     * death. Any other value is just cleared.
     */
    public int pendingAction;

    /*Pickups found on each level, built from the map tiles:
    [state (30 = present, negative = taken), type, tileX, tileY]
    type: 1-3 = weapons, 4 = health, 5 = bombs*/
    public byte [][][][ ] pickups  ;

    /*Walls that a bomb opens, per world and level:
    [type (20 right, 21 down, 22 left, 23 up; negative once opened),
     direction of the tile pattern drawn, tileX, tileY]*/
    public  byte [] [] [][] triggers = {
        { {{}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}}, {{0}},
          {{0}}, {{0}} },
        { {{}},
          {{21,2,10,3},{20,1,2,22},{20,1,24,22}},
          {{0}},
          {{21,4,0,4},{21,4,0,11},{21,4,21,4},{21,4,21,11}},
          {{21,2,16,15},{20,1,18,23},{20,1,35,23}},
          {{22,3,39,8}},
          {{20,1,4,10},{23,0,32,7},{23,0,32,19}},
          {{22,3,8,8}},
          {{0}},
          {{21,4,0,4},{21,4,0,11},{21,4,21,4},{21,4,21,11}},
          {{21,2,16,15},{20,1,18,23}},
          {{22,3,39,8}},
          {{22,3,8,8}},
          {{20,1,4,10},{23,0,32,19}} },
        { {{}},
          {{22,4,7,0},{23,4,25,23}},
          {{0}},
          {{22,4,7,0},{23,0,38,23}},
          {{21,4,0,3},{23,0,17,45}},
          {{22,4,44,0}},
          {{22,4,23,0}},
          {{20,3,9,39},{22,3,16,39}} }
    };

    /*Map edge exits, per world and level:
    [edge (10 top, 11 left, 12 bottom, 13 right), first tile, last tile,
     target level, offset in tiles added to the player position]*/
    public byte [][][][] interactions = {
        { {{}},
          {{10,1,17,10,0},{13,8,23,3,0},{13,32,48,2,-22}},
          {{11,10,26,1,22},{13,10,26,4,0}},
          {{11,8,23,1,0}},
          {{11,10,27,2,0},{13,10,24,5,0},{13,33,47,6,-23}},
          {{11,10,38,4,0}},
          {{11,10,24,4,23},{12,6,17,8,0},{13,10,38,7,0}},
          {{11,10,38,6,0}},
          {{10,6,18,6,0},{13,15,27,9,-5}},
          {{11,10,38,8,5},{0}},
          {{11,4,9,91,0},{12,1,17,1,0},{13,2,13,12,6},{13,30,44,11,-24}},
          {{10,5,19,12,0},{11,7,20,10,24}},
          {{11,8,19,10,-6},{12,5,19,11,0}} },
        { {{}},
          {{12,13,17,90,0},{13,4,8,2,-2}},
          {{11,2,6,1,2}},
          {{11,5,8,5,20},{11,12,15,4,-8},{12,2,6,2,0},{13,5,8,7,20},{13,12,15,6,-8},{13,20,24,8,-18}},
          {{13,4,7,3,8}},
          {{13,25,28,3,-20}},
          {{11,4,7,3,8}},
          {{11,25,28,3,-20}},
          {{11,2,6,3,18}},
          {{11,5,8,11,20},{11,12,15,10,-8},{12,2,6,8,0},{13,5,8,12,20},{13,12,15,13,-8}},
          {{13,4,7,9,8}},
          {{13,25,28,9,-20}},
          {{11,25,28,9,-20}},
          {{11,4,7,9,8}} },
        { {{}},
          {{10,4,7,3,0},{12,10,16,99,0},{13,20,23,2,-16}},
          {{11,4,7,1,16}},
          {{10,4,7,4,0},{12,4,7,1,0}},
          {{11,4,7,5,17},{12,4,7,3,0}},
          {{10,41,44,6,-22},{13,21,24,4,-17}},
          {{10,20,23,7,-1},{12,19,22,5,22}},
          {{12,19,22,6,1}} }
    };

   //Collision flags per tile value (indexed by tile + 128)
   public byte [] collisionTable;
   /**
    * Collision flag tables, one per world, with 256 entries to cover every signed byte tile value.
    * loadLevel points collisionTable at one of them. Flag 1 blocks movement and flag 16 triggers
    * completeLevel.
    */
   public byte [] collisionMap0 = new byte [256];
   public byte [] collisionMap1 = new byte [256];
   public byte [] collisionMap2 = new byte [256];
   /**
    * Pixels the player moves per frame on each axis; a corner slide also moves this far on the
    * other axis.
    */
   public int moveStep  = 3;
   /**
    * True only during the frame in which fireShot ran, because movePlayer clears it at the start
    * of every frame. A shot is therefore an instant beam checked that frame, not a moving
    * projectile.
    */
   public boolean shotFired;
   public boolean invulnerable = false; 

   /**
    * Player position in map pixels. The collision box is 12x12 at +10 on each axis, and the centre
    * at +16 is what the edge-exit checks use.
    */
   public int playerX, playerY;

   //Edge or entry point used to place the player on the new level
   public int entryEdge;
   /**
    * Slot of the player's sprite in sprites, assigned again on every level load.
    */
   public int playerSprite=-1;
   /**
    * One of eight directions, 0-7 clockwise from right as set in handleMovement. It indexes
    * shotOffsetX/Y and selects the block of sprite frames.
    */
   public int facing;
   /**
    * Last nonzero input on each axis, kept while the player stands still. updateTriggers uses both
    * to aim a bomb at the tile ahead. placePlayer resets them to 1 and 0.
    */
   public int lastDx,lastDy ;

   /**
    * 0 while the player is alive and controllable, 80 while the death animation plays.
    */
   public int playerState;

   //Player sprite frame is facing * 24 + weaponType * 6
   public   int weaponType;

   /**
    * Shot spawn offset from the player for each facing. Example: facing 1 (down-right) spawns the
    * shot at +16, +16.
    */
   public byte[] shotOffsetX = {16,16,0,-16,-16,-16, 0 , 16};
   public byte[] shotOffsetY = { 0 ,16,16,16,0, -16,-16,-16 };
   /**
    * Capacity of the sprite pool. spawnSprite returns -1 once all 32 slots are live.
    */
   public final int maxSprites = 32;
   /**
    * Number of live sprites; also the index in freeSlots of the next slot to hand out.
    */
   public int spriteCount;
   /**
    * A permutation of slot numbers. The first spriteCount entries are live slots and the rest are
    * free, so spawning and freeing need only a swap.
    */
   public int[] freeSlots;
   public Sprite[] sprites;
   /**
    * Frames left until spawnEnemies next tries to place an enemy.
    */
   public int spawnTimer;
   //Cycles through the four spawn sides
   public int spawnCounter = 0;
   /**
    * The closest enemy in the path of this frame's shot. Manhattan distance is used, and
    * nearestDistance holds it. Both are gathered during updateEnemies and used in updateGame.
    */
   public Enemy nearestEnemy;
   public int nearestDistance;
   /**
    * Live enemy count; the first enemyCount entries of enemySlots are the live slots.
    */
   public  int enemyCount;
   public int[] enemySlots;
   public Enemy[ ] enemies;
   /**
    * Used with returnState by resumeReturnState to leave state 200.
    */
   public boolean returnPending;
   public int returnState;
   /**
    * Sprite slot of the boss, or -1 when no boss is active.
    */
   public  int bossSprite;
   public int bossState;
   /**
    * Which of the three stops the boss is at or moving to: 0 left, 1 middle, 2 right.
    */
   public int bossMode;
   /**
    * Pixels per frame the boss moves, either 1 or -1.
    */
   public int bossVelocity;
   public int bossTimer;
   public int bossHealth;
   /**
    * Set while a transition screen is up; endTransition clears it.
    */
   public boolean transitionActive;
   /**
    * State to return to when the transition ends. startTransition stores the state that is current
    * when it is called.
    */
   public int savedState;
   /**
    * A nonzero value ends the transition at the next isTransitionFinished check. startTransition
    * resets it to 0.
    */
   public int transitionFinished;
   /**
    * Clock time after which updateTimedState moves to stateAfterTimer.
    */
   public long stateEndTime;
   public int stateAfterTimer;
   /**
    * Preference bytes as stored in the record: [0] music on, [1] sound effects on, and [2] written
    * back as it was loaded. Defaults are 1, 1, 0.
    */
   public byte[] prefsData;
   public int reserved;
   /**
    * How far through the cheat key sequence the player has got.
    */
   public int cheatIndex;
   public boolean cheatUnlocked;

   /**
    * Builds the canvas before starting the thread, because run uses it at once. Garbage collection
    * is requested between the large allocations.
    */
   public Game( )
   {
        this.returnPending = false;
        this.transitionActive = false;
        this.prefsData = new byte[] { 1, 1, 0 };
        this.reserved = 0;
        this.cheatIndex = 0;
        this.cheatUnlocked = false;
        System.gc( );
        this.canvas = new GameView( this );
        System.gc( );

        // The canvas must be current before the loop's first repaint; startApp sets it again on
        // resume.
        Display.getDisplay( this ).setCurrent( this.canvas );
        this.gameThread = new Thread( this );
        System.gc( );
        this.gameThread.start( );
   }

   /**
    * Called by the platform on start and on resume. It only shows the canvas again, because the
    * constructor has already started the game thread.
    */
   public void startApp( )
   {
        Display.getDisplay( this ).setCurrent( this.canvas );
   }

   public void pauseApp( )
   {
   }

   /**
    * Saves preferences, stops the loop and tells the platform the MIDlet is done. run also calls
    * this with true once its loop ends.
    */
   public void destroyApp( final boolean unconditional )
   {
        this.savePreferences( );
        this.exitFlag = 1;
        this.notifyDestroyed( );
   }

   /**
    * Sets up the view, assets and preferences once, in that order. Then each pass runs one frame:
    * input, state update, repaint, and a sleep that fills the frame out to 40 ms, about 25 frames
    * a second.
    */
   public void run( )
   {
        System.gc( );
        this.updateViewport( );
        System.gc( );
        this.canvas.loadAssets( );
        System.gc( );
        this.initPreferences( );
        System.gc( );
        while ( this.exitFlag == 0 )
        {
            this.frameStartTime = System.currentTimeMillis( );
            this.updateInput( );
            this.updateState( );
            // serviceRepaints blocks until the paint is done, so the frame time measured below
            // includes drawing.
            this.canvas.repaint( );
            this.canvas.serviceRepaints( );
            // Example: a frame that took 15 ms sleeps 25 ms. One that took 55 ms has its delay
            // raised to 1 ms, so the loop still yields to other threads.
            if ( ( this.frameDelay = 40 - (int)( System.currentTimeMillis( ) - this.frameStartTime ) ) < 1 )
            {
                this.frameDelay = 1;
            }
            try
            {
                Thread.sleep( this.frameDelay );
            }
            catch ( InterruptedException ex )
            {}
        }
        // Runs only after exitFlag has been set, that is after destroyApp or anything else that
        // sets it.
        this.onShutdown( );
        System.gc( );
        this.destroyApp( true );
   }

   /**
    * Fills buffer one byte at a time from a class-path resource. It stops at the buffer's length
    * or at end of stream, leaving the rest of the buffer as it was, and swallows any exception.
    */
   public void readResource( final byte[] buffer, final String path )
   {
        System.gc( );
        final InputStream resourceAsStream = this.getClass( ).getResourceAsStream( path );
        try
        {
            for ( int i = 0; i < buffer.length; ++i )
            {
                final int read = resourceAsStream.read( );
                // A short file leaves the tail of the buffer unchanged. For a new map array that
                // tail stays tile 0.
                if ( read == -1 )
                {
                    break;
                }
                buffer[i] = (byte)read;
            }
            resourceAsStream.close( );
        }
        catch ( Exception ex )
        {}
        System.gc( );
   }

   /**
    * Inclusive overlap test on x, y, width and height, so rectangles that only touch count.
    * Example: (0,0,8,8) and (8,0,8,8) overlap because 8 <= 0 + 8.
    */
   public boolean rectsOverlap( final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2 )
   {
        return x2 <= x1 + w1 && x2 + w2 >= x1 && y2 <= y1 + h1 && y2 + h2 >= y1;
   }

   //Returns a pseudo random value from 0 to range - 1
   public int nextRandom( final int range ) {
       // The left index is taken before ++randomIndex, so seed i%5 is XORed with seed (i+1)%5.
       // randomIndex then runs from 1 to 24 before it wraps back to 0.
       randomSeeds[ (randomIndex % 5) ] ^= randomSeeds[ (++randomIndex % 5) ];
       if ( randomIndex > 23 ) {
           randomIndex = 0;
       }
       // Takes an 8-bit slice of one seed, shifted by randomIndex, and scales it to range.
       // Example: range 30 and slice 200 give 30 * 200 = 6000 and 6000 >> 8 = 23, so results stay
       // in 0..range-1.
       return (range * ((randomSeeds[( randomIndex % 5)] >> randomIndex) & 0xff)) >> 8;
   }

   /**
    * Must run once per frame before updateState, since every new-press test compares the current
    * and previous values stored here.
    */
   public void updateInput( )
   {
        this.prevInputX = this.inputX;
        this.prevInputY = this.inputY;
        this.prevPressedKey = this.pressedKey;
        this.prevActionKey = this.actionKey;
        this.inputX = this.canvas.dirX;
        this.inputY = this.canvas.dirY;
        this.pressedKey = this.canvas.fireKey;
        this.actionKey = this.canvas.actionKey;
        // Only a newly pressed nonzero key moves the cheat sequence on, so holding a key counts
        // once.
        if ( this.pressedKey != 0 && this.pressedKey != this.prevPressedKey )
        {
            this.checkCheatCode( this.pressedKey );
        }
   }

   /**
    * Called once in run before assets load. viewWidth and viewHeight end up no larger than 176 x
    * 208.
    */
   public void updateViewport( )
   {
        //Centre the play area when the screen is larger than it
        this.viewWidth = this.canvas.viewW;
        if ( this.viewWidth <= this.screenWidth )
        {
            this.offsetX = 0;
        }
        else
        {
            // Example: a canvas 240 pixels wide gives offsetX 32 and viewWidth 176. A canvas 128
            // wide gives offsetX 0 and keeps viewWidth 128.
            this.offsetX = ( this.viewWidth - this.screenWidth ) / 2;
            this.viewWidth = this.screenWidth;
        }
        this.viewHeight = this.canvas.viewH;
        if ( this.viewHeight <= this.screenHeight )
        {
            this.offsetY = 0;
        }
        else
        {
            this.offsetY = ( this.viewHeight - this.screenHeight ) / 2;
            this.viewHeight = this.screenHeight;
        }

   }

   public void onShutdown( )
   {
   }

   public void initPreferences( )
   {
        this.loadPreferences( );
   }

   /**
    * Advances the top-level state machine one step per frame. Splash states chain through state
    * 1000. States 100-101 start a game. 102-104 reset, load and play. 50 and 200 wait on screens.
    */
   public void updateState( )
   {
        switch ( this.state )
        {
            case 200:
            {
                // Waits here until the canvas reports the input it needs, then returns to
                // returnState.
                if ( this.isTransitionReady( ) )
                {
                    this.resumeReturnState( );
                    return;
                }
                break;
            }
            case 1000:
            {
                this.updateTimedState( );
                return;
            }
            case 0:
            {
                this.canvas.loadImage( "/Gfx/Manga.png", 0 );
                // Shows the image for 2500 ms through state 1000, then moves on to state + 1.
                this.setTimedState( 2500, this.state + 1 );
                return;
            }
            case 1:
            {
                this.canvas.loadImage( "/Gfx/Producido.png", 0 );
                this.setTimedState( 2500, this.state + 1 );
                return;
            }
            case 2:
            {
                this.canvas.loadImage( "/Gfx/Caratula.png", 0 );
                // The title image stays loaded while state 100 starts the game.
                this.state = 100;
                return;
            }
            case 50:
            {
                // Each frame passes input to the screen; once it is finished, the saved state
                // resumes.
                if ( this.isTransitionFinished( ) )
                {
                    this.endTransition( );
                    return;
                }
                break;
            }
            case 100:
            {
                this.startGame( );
                ++this.state;
                return;
            }
            case 101:
            {
                ++this.state;
                // The state is moved to 102 before startTransition saves it. When this screen
                // closes, play therefore begins with a reset and the first level load.
                this.startTransition( -1 );
                return;
            }
            case 102:
            {
                this.canvas.resetScreen( );
                this.resetLevelState( );
                // No break: falls into 103, and then 104, so a reset is followed by a level load
                // and a play frame in the same tick.
                ++this.state;
            }
            case 103:
            {
                this.enterLevel( );
                // Also falls through, so the first play frame runs right after loading.
                ++this.state;
            }
            case 104:
            {
                // A new press that makes actionKey -1 opens transition screen 1. State 104 is
                // saved and resumes when the screen closes.
                if ( this.actionKey == -1 && this.actionKey != this.prevActionKey )
                {
                    this.startTransition( 1 );
                    return;
                }
                // Returns false while play goes on. Once an action is pending, the level is
                // unloaded and the action handled below.
                if ( !this.updateAndCheckAction( ) )
                {
                    return;
                }
                this.unloadLevel( );
                // State 103 reloads a level on the next frame, using the world, level and
                // entryEdge set here.
                this.state = 103;
                switch ( this.pendingAction )
                {
                    case 1:
                    {
                        this.exitIdle( );
                        // Ordinary targets are level numbers in the current world; the special
                        // codes switch world. Example: 91 becomes world 1, level 1, entry edge 0,
                        // and 90 becomes world 0, level 10, entry edge 1.
                        switch ( this.level = this.nextLevel )
                        {
                            case 90:
                            {
                                this.world = 0;
                                this.level = 10;
                                this.entryEdge = 1;
                                break;
                            }
                            case 91:
                            {
                                this.world = 1;
                                this.level = 1;
                                this.entryEdge = 0;
                                break;
                            }
                            case 92:
                            {
                                this.world = 2;
                                this.level = 1;
                                this.entryEdge = 0;
                                break;
                            }
                            case 99:
                            {
                                this.world = 0;
                                this.level = 6;
                                this.entryEdge = 2;
                                break;
                            }
                        }
                        this.pendingAction = 0;
                        return;
                    }
                    case 3:
                    {
                        this.retryLevel( );
                        // A retry goes through transition screen 8 and then state 102. That state
                        // resets lives, world, level, pickups and triggers before the level loads.
                        this.state = 102;
                        this.startTransition( 8 );
                        this.pendingAction = 0;
                        return;
                    }
                    default:
                    {
                        // Unknown actions leave state 103 set, so the current level and world are
                        // simply loaded again.
                        this.pendingAction = 0;
                        return;
                    }
                }
            }
        }
   }

   /**
    * Runs once from state 100, before the first transition. State 102 calls resetLevelState again
    * before every level.
    */
   public void startGame( )
   {
        this.resetLevelState( );
        this.resetAll( );
        this.canvas.initLevelView( );
   }

   /**
    * Restores new-game values. Pickups are rebuilt and triggers closed here, so every level starts
    * untouched again.
    */
   public void resetLevelState( )
   {
        this.entryEdge = 0;
        this.world = 0;
        this.weaponType = 0;
        this.level = 1;
        this.lives = 3;
        this.stage = 0;
        this.bombCount = 0;
        this.health = 50;
        // ammo[0] is not reset because weapon 0 never spends ammo.
        this.ammo[1] = this.ammo[2] = this.ammo[3] = 0;
        this.invulnerable = false;
        //Close every trigger that was opened in a previous game
        for ( int i = 0; i < this.triggers.length; ++i )
        {
            for ( int j = 0; j < this.triggers[i].length; ++j )
            {
                for ( int k = 0; k < this.triggers[i][j].length; ++k )
                {
                    // Empty level entries have no type byte, so the length check guards the read.
                    // Only negative types, which mark opened triggers, are flipped back.
                    if ( this.triggers[i][j][k].length > 0 && this.triggers[i][j][k][0] < 0 )
                    {
                        this.triggers[i][j][k][0] = (byte)( this.triggers[i][j][k][0] * -1 );
                    }
                }
            }
        }
        // One row per world, sized to that world's level count. Each level's entry stays null
        // until buildLevelObjects scans it on the first visit.
        this.pickups = new byte[3][][][];
        this.pickups[0] = new byte[13][][];
        this.pickups[1] = new byte[14][][];
        this.pickups[2] = new byte[8][][];
        this.gateOpened = false;
        this.idle = false;
   }

   /**
    * Reads the map and sets up the level, then lets the canvas prepare its view of it.
    */
   public void enterLevel( )
   {
        this.loadLevel( );
        this.canvas.enterLevelView( );
   }

   /**
    * Leaves the idle flag and clears the canvas overlay before a level change or retry.
    */
   public void exitIdle( )
   {
        this.idle = false;
        this.canvas.clearOverlay( );
   }

   public void retryLevel( )
   {
        this.exitIdle( );
   }

   /**
    * Runs one frame of play and reports whether gameplay asked for a level change or a retry.
    */
   public boolean updateAndCheckAction( )
   {
        this.updateGame( );
        if ( this.pendingAction != 0 )
        {
            return true;
        }
        // Marks a normal frame with nothing pending.
        this.idle = true;
        return false;
   }

   public void resetAll( )
   {
   }

   /**
    * Drops the enemies, boss and sprite pool before the next level makes new ones; loadLevel
    * replaces the map array.
    */
   public void unloadLevel( )
   {
        this.onLevelUnload( );
        this.clearEnemies( );
        this.resetBoss( );
        this.clearSprites( );
        System.gc( );
   }

   /**
    * Order matters. The map must be read before the pools and the player are set up.
    * applyLevelScripts runs last because it edits the map just read and may spawn the boss into
    * the new sprite pool.
    */
   public void loadLevel( )
   {
        this.pendingAction = 0;
        switch ( this.world )
        {
            case 0:
            {
                // Each world has its own tile meanings, so tileMask must use that world's flag
                // table.
                this.collisionTable = this.collisionMap0;
                break;
            }
            case 1:
            {
                this.collisionTable = this.collisionMap1;
                break;
            }
            case 2:
            {
                this.collisionTable = this.collisionMap2;
                break;
            }
        }
        // Sizes are stored as a pair per level. Example: world 1, level 3 reads indices 6 and 7, a
        // 22 x 26 tile map. Level 0 entries are 1 x 1.
        this.mapWidth = this.mapSizes[this.world][this.level * 2];
        this.mapHeight = this.mapSizes[this.world][this.level * 2 + 1];
        this.mapData = new byte[this.mapWidth * this.mapHeight];
        // World and level are appended as decimal text. Example: world 0, level 10 reads
        // /Data/Fase010.map.
        this.readResource( this.mapData, "/Data/Fase" + this.world + this.level + ".map" );
        // Entering world 1 for the first time moves stage from 0 to 1; later values are kept.
        if ( this.stage == 0 && this.world == 1 )
        {
            this.stage = 1;
        }
        // The player sprite must be placed after the pool is reset, since placePlayerSprite takes
        // a slot from it.
        this.initSpritePool( );
        this.initEnemyPool( );
        this.resetBossState( );
        this.placePlayerSprite( );
        this.placePlayer( );
        // The first enemy spawn attempt comes 50 to 79 frames after loading.
        this.spawnTimer = 50 + this.nextRandom( 30 );
        // Lets updateTriggers fire the level exit once for this load.
        this.exitPending = true;
        this.applyLevelScripts( );
   }

    /**
     * Re-applies the level's saved changes to the new map. It redraws the world 0, level 6 gate if
     * it was opened earlier, and starts the boss in world 2, level 7.
     */
    public void applyLevelScripts() {
        buildLevelObjects();
        if (gateOpened && world == 0 && level == 6) {
            // Six tiles in row 12, columns 9-14, set to tile 26, the same tiles checkLevelTriggers
            // writes when the gate is shot open.
            mapData[(12 * mapWidth) + 9] = 26;
            mapData[(12 * mapWidth) + 10] = 26;
            mapData[(12 * mapWidth) + 11] = 26;
            mapData[(12 * mapWidth) + 12] = 26;
            mapData[(12 * mapWidth) + 13] = 26;
            mapData[(12 * mapWidth) + 14] = 26;
        }
        if (world == 2 && level == 7) {
            spawnBoss();
        }
    }

   //Restores taken pickups and opened triggers on a revisited level, or scans the map for pickups on the first visit
   public void buildLevelObjects( )
   {
        // A non-null list means this level was already visited in the current game, so its changes
        // must be applied again to the map just read.
        if ( this.pickups[this.world][this.level] != null )
        {
            for ( int i = 0; i < this.pickups[this.world][this.level].length; ++i )
            {
                // A negative state marks a pickup already taken.
                if ( this.pickups[this.world][this.level][i][0] < 0 )
                {
                    // A pickup covers 2x2 tiles from its top-left tile, and all four are
                    // overwritten.
                    final int pos = this.pickups[this.world][this.level][i][3] * this.mapWidth + this.pickups[this.world][this.level][i][2];
                    this.mapData[pos] = this.fillTiles[this.world];
                    this.mapData[pos + 1] = this.fillTiles[this.world];
                    this.mapData[pos + this.mapWidth] = this.fillTiles[this.world];
                    this.mapData[pos + this.mapWidth + 1] = this.fillTiles[this.world];
                }
            }
            for ( int k = 0; k < this.triggers[this.world][this.level].length; ++k )
            {
                boolean opened = false;
                if ( this.triggers[this.world][this.level][k][0] < 0 )
                {
                    final int pos = this.triggers[this.world][this.level][k][3] * this.mapWidth + this.triggers[this.world][this.level][k][2];
                    // A negative type marks an opened trigger. Its size picks which three tiles
                    // past the trigger tile are cleared, as in updateTriggers.
                    switch ( this.triggers[this.world][this.level][k][0] * -1 )
                    {
                        case 21:
                        {
                            this.mapData[pos + this.mapWidth] = this.fillTiles[this.world];
                            this.mapData[pos + 2 * this.mapWidth] = this.fillTiles[this.world];
                            this.mapData[pos + 3 * this.mapWidth] = this.fillTiles[this.world];
                            opened = true;
                            break;
                        }
                        case 23:
                        {
                            this.mapData[pos - this.mapWidth] = this.fillTiles[this.world];
                            this.mapData[pos - 2 * this.mapWidth] = this.fillTiles[this.world];
                            this.mapData[pos - 3 * this.mapWidth] = this.fillTiles[this.world];
                            opened = true;
                            break;
                        }
                        case 20:
                        {
                            this.mapData[pos + 1] = this.fillTiles[this.world];
                            this.mapData[pos + 2] = this.fillTiles[this.world];
                            this.mapData[pos + 3] = this.fillTiles[this.world];
                            opened = true;
                            break;
                        }
                        case 22:
                        {
                            this.mapData[pos - 1] = this.fillTiles[this.world];
                            this.mapData[pos - 2] = this.fillTiles[this.world];
                            this.mapData[pos - 3] = this.fillTiles[this.world];
                            opened = true;
                            break;
                        }
                    }
                }
                if ( opened )
                {
                    // The second field chooses where the three pattern tiles go: 0 right, 1 down,
                    // 2 left, 3 up. Other values such as 4 match no case, so only the fill tiles
                    // remain.
                    final byte direction = this.triggers[this.world][this.level][k][1];
                    final int pos = this.triggers[this.world][this.level][k][3] * this.mapWidth + this.triggers[this.world][this.level][k][2];
                    switch ( direction )
                    {
                        case 0:
                        {
                            this.mapData[pos + 1] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos + 2] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos + 3] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 1:
                        {
                            this.mapData[pos + this.mapWidth] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos + 2 * this.mapWidth] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos + 3 * this.mapWidth] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 2:
                        {
                            this.mapData[pos - 1] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos - 2] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos - 3] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 3:
                        {
                            this.mapData[pos - this.mapWidth] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos - 2 * this.mapWidth] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos - 3 * this.mapWidth] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // First visit: count the pickup tiles so the list can be made at its exact size, then
            // fill it in a second pass using the same tile tests.
            int count = 0;
            for ( int l = 0; l < this.mapData.length; ++l )
            {
                switch ( this.world )
                {
                    case 1:
                    {
                        // Tiles are signed bytes, so & 0xFF gives 0-255 to compare with these
                        // values.
                        switch ( this.mapData[l] & 0xFF )
                        {
                            case 104:
                            case 106:
                            case 108:
                            case 110:
                            {
                                ++count;
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        switch ( this.mapData[l] & 0xFF )
                        {
                            case 55:
                            case 57:
                            case 59:
                            case 61:
                            {
                                ++count;
                                break;
                            }
                        }
                        break;
                    }
                    case 0:
                    {
                        switch ( this.mapData[l] & 0xFF )
                        {
                            case 96:
                            case 98:
                            case 100:
                            case 102:
                            case 104:
                            {
                                ++count;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // Each entry is [state, type, tileX, tileY]; state 30 means not yet taken.
            this.pickups[this.world][this.level] = new byte[count][4];
            int index = 0;
            // The scan is row by row, so entries are ordered by position.
            for ( int pos = 0; pos < this.mapData.length; ++pos )
            {
                int type = 0;
                int found = 0;
                switch ( this.world )
                {
                    case 1:
                    {
                        switch ( this.mapData[pos] & 0xFF )
                        {
                            case 104:
                            {
                                type = 2;
                                found = 1;
                                break;
                            }
                            case 106:
                            {
                                type = 3;
                                found = 1;
                                break;
                            }
                            case 108:
                            {
                                type = 4;
                                found = 1;
                                break;
                            }
                            case 110:
                            {
                                type = 5;
                                found = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        switch ( this.mapData[pos] & 0xFF )
                        {
                            case 55:
                            {
                                type = 2;
                                found = 1;
                                break;
                            }
                            case 57:
                            {
                                type = 3;
                                found = 1;
                                break;
                            }
                            case 59:
                            {
                                type = 4;
                                found = 1;
                                break;
                            }
                            case 61:
                            {
                                type = 5;
                                found = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 0:
                    {
                        switch ( this.mapData[pos] & 0xFF )
                        {
                            case 96:
                            {
                                type = 1;
                                found = 1;
                                break;
                            }
                            case 98:
                            {
                                type = 2;
                                found = 1;
                                break;
                            }
                            case 100:
                            {
                                type = 3;
                                found = 1;
                                break;
                            }
                            case 102:
                            {
                                type = 4;
                                found = 1;
                                break;
                            }
                            case 104:
                            {
                                type = 5;
                                found = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                if ( found != 0 )
                {
                    this.pickups[this.world][this.level][index][0] = 30;
                    this.pickups[this.world][this.level][index][1] = (byte)type;
                    // Example: with mapWidth 26, index 60 gives tileX 8 and tileY 2.
                    this.pickups[this.world][this.level][index][2] = (byte)( pos % this.mapWidth );
                    this.pickups[this.world][this.level][index][3] = (byte)( pos / this.mapWidth );
                    ++index;
                }
            }
        }
   }

   /**
    * Order matters. movePlayer sets shotFired, enemies and then the boss test the shot against it,
    * and only after both does the nearest enemy hit get its damage.
    */
   public void updateGame( )
   {
        this.movePlayer( );
        this.nearestEnemy = null;
        // Reset so any enemy in the line of fire beats this start value.
        this.nearestDistance = 1000000;
        this.updateEnemies( );
        this.updateBoss( );
        //Only the nearest enemy in the line of fire takes the shot
        if ( this.nearestEnemy != null )
        {
            // Damage for weapon types 0-3. That enemy's walk applies it on the next frame, not
            // now.
            this.nearestEnemy.pendingDamage = new int[] { 1, 2, 4, 50 }[this.weaponType];
            this.nearestEnemy = null;
        }
        this.updateSprites( );
        // Runs after sprites so level scripts and spawning see this frame's final positions.
        this.checkLevelTriggers( );
   }

    /**
     * Handles fixed spots on certain maps. Reaching a zone changes level, and in world 0, level 6
     * a weapon-3 shot fired upward opens the gate. Always ends by running the enemy spawner.
     */
    public void checkLevelTriggers() {
        if (world == 0) {
            switch (level) {
                case 6:
                    // Zone at pixel (64, 48), 64 x 8, tested against the player's 12x12 box. Code
                    // 92 becomes world 2, level 1.
                    if (rectsOverlap(64, 48, 64, 8, playerX + 10, playerY + 10, 12, 12)) {
                        pendingAction = 1;
                        nextLevel = 92;
                    }
                    // The gate needs weapon 3, a shot this frame, a last vertical move upward and
                    // x strictly between 56 and 128.
                    if (!gateOpened && shotFired && weaponType == 3 && lastDy == -1 && playerX > 56 && playerX < 128) {
                        gateOpened = true;
                        mapData[(12 * mapWidth) + 9] = 26;
                        mapData[(12 * mapWidth) + 10] = 26;
                        mapData[(12 * mapWidth) + 11] = 26;
                        mapData[(12 * mapWidth) + 12] = 26;
                        mapData[(12 * mapWidth) + 13] = 26;
                        mapData[(12 * mapWidth) + 14] = 26;
                        canvas.playSound(1, 1);
                        // Two sprites are placed along the opened gate with the same settings.
                        spawnSprite(-1, 68, 84, 3, 5, 1, 512);
                        spawnSprite(-1, 92, 84, 3, 5, 1, 512);
                        break;
                    }
                default:
                    break;
            }
        }
        if (world == 1) {
            switch (level) {
                case 2:
                    if (rectsOverlap(16, 56, 32, 8, playerX + 10, playerY + 10, 12, 12)) {
                        // Entry edge 10 makes placePlayer put the player at the bottom of the
                        // target map.
                        entryEdge = 10;
                        pendingAction = 1;
                        nextLevel = 3;
                    }
                    break;
                case 8:
                    if (rectsOverlap(16, 56, 32, 8, playerX + 10, playerY + 10, 12, 12)) {
                        entryEdge = 10;
                        pendingAction = 1;
                        nextLevel = 9;
                    }
                    break;
            }
        }
        spawnEnemies();
    }

    //ORs the collision flags of every tile the rectangle touches, masked by mask
    public int tileMask( int x, int y, int w, int h, final int mask ) {
        // Clamps the box into the map first. A box that reaches the bottom or right edge shrinks
        // to the last row or column with size 1, so it reads the edge tiles instead of going past
        // the array.
        if ( y < 0 )
        {
            y = 0;
        }
        else if ( y + h >= this.mapHeight * 8 )
        {
            y = ( this.mapHeight - 1 ) * 8;
            h = 1;
        }
        if ( x < 0 )
        {
            x = 0;
        }
        else if ( x + w >= this.mapWidth * 8 )
        {
            x = ( this.mapWidth - 1 ) * 8;
            w = 1;
        }
        // Example: x 20, y 30, w 11, h 11 with mapWidth 26 gives pos 3*26+2 = 80, columns 31/8 - 2
        // = 1 and rows 41/8 - 3 = 2. The loops therefore read 2 x 3 tiles.
        int pos = y / 8 * this.mapWidth + x / 8;
        final int columns = (x + w) / 8 - x / 8;
        int rows = (y + h) / 8 - y / 8;
        int flags = 0;
        for ( ; rows > -1; rows-- )
        {
            for ( int column = columns; column > -1; column-- )
            {
                // Adding 128 maps signed tile bytes -128..127 to table indexes 0..255.
                flags |= this.collisionTable[this.mapData[pos + column] + 128];
            }
            pos += this.mapWidth;
        }
        // Callers pass one flag, 1 or 16, and test the result for nonzero.
        return flags & mask;
    }

   public void placePlayerSprite( )
   {
        // Runs right after initSpritePool, so the player always gets slot 0. movePlayer overwrites
        // its position every frame.
        this.playerSprite = this.spawnSprite( -1, 100, 100, 0, 6, 1, 1 );
   }

   public void onLevelUnload( )
   {
   }

   /**
    * Places the player on the new level using entryEdge. Edges 10-13 name the edge the player left
    * by, and the player appears on the opposite edge; the other coordinate is kept as adjusted by
    * checkInteraction. Other values use fixed start points per world.
    */
   public void placePlayer( ) {
       shotFired = false;
       switch ( entryEdge ) {
           case 10:
               playerY = (mapHeight * 8) - 16;
               break;
           case 11:
               playerX = (mapWidth * 8) - 16;
               break;
           case 12:
               // -16 puts the player's centre (+16) exactly on the top edge.
               playerY = -16;
               if ( world == 1 && (level == 2 || level == 8) ) {
                   playerY = 64;
               }
               break;
           case 13:
               playerX = -16;
               break;
           default:
               // Worlds 1 and 2 have one start point each and ignore entryEdge.
               switch ( world ) {
                   case 0:
                       if ( entryEdge == 0 ) {
                           playerX = 88;
                           playerY = 352;
                           facing = 6;
                           break;
                       } else if ( entryEdge == 1 ) {
                           playerX = 0;
                           playerY = 32;
                           facing = 0;
                           break;
                       } else {
                           playerX = 80;
                           playerY = 56;
                           facing = 2;
                           break;
                       }
                   case 1:
                       playerX = 104;
                       playerY = 224;
                       facing = 6;
                       break;
                   case 2:
                       playerX = 88;
                       playerY = 224;
                       facing = 6;
                       break;
               }
       }
       // Sets a default aim, to the right, for bombs until the player moves.
       lastDx = 1;
       lastDy = 0;
       resetPlayerSprite();
   }

   /**
    * Runs the player's current state. Crossing a map edge is then turned into a clamp plus an exit
    * lookup; with no matching exit the edge acts as a wall.
    */
   public void movePlayer( ) {
       shotFired = false;
       switch ( playerState ) {
           case 0:
               handleMovement();
               break;
           case 80:
               waitDeathEnd();
               break;
       }
       // Pickups, bombs and the level exit are checked only while the player is alive.
       if ( playerState < 80 ) {
           updateTriggers();
       }
       //Leaving the map through an edge
       if ( playerX + 16 < 0 ) {
           playerX = -16;
           // Exits are matched on the tile row or column of the player's centre. The returned
           // pixel offset shifts the other coordinate to line up with the target map.
           playerY += checkInteraction( 11, (playerY + 16) / 8 );
       } else if ( playerX + 16 > mapWidth * 8 ) {
           playerX = (mapWidth * 8) - 16;
           playerY += checkInteraction( 13, (playerY + 16) / 8 );
       } else if ( playerY + 16 < 0 ) {
           playerY = -16;
           playerX += checkInteraction( 10, (playerX + 16) / 8 );
       } else if ( playerY + 16 > mapHeight * 8 ) {
           playerY = (mapHeight * 8) - 16;
           playerX += checkInteraction( 12, (playerX + 16) / 8 );
       }
       // The sprite follows the player every frame, including while dying.
       sprites[playerSprite].x = playerX;
       sprites[playerSprite].y = playerY;
       if ( playerState < 80 ) {
           // Example: facing 2 with weapon 1 gives frame 2*24 + 1*6 = 54. This is skipped while
           // dying, so the death animation keeps its own frames.
           sprites[playerSprite].frame = (facing * 24) + (weaponType * 6);
       }
   }

   /**
    * Finds the exit of the current level on edge type whose tile range includes tile, queues the
    * level change and returns the offset times 8. Example: world 0, level 1 entry {13,32,48,2,-22}
    * with tile 40 sends the player to level 2 and returns -176 pixels.
    */
   public int checkInteraction( final int type, final int tile )
   {
        for ( int i = 0; i < this.interactions[this.world][this.level].length; ++i )
        {
            if ( this.interactions[this.world][this.level][i][0] == type && tile >= this.interactions[this.world][this.level][i][1] && tile <= this.interactions[this.world][this.level][i][2] )
            {
                this.entryEdge = type;
                this.pendingAction = 1;
                this.nextLevel = this.interactions[this.world][this.level][i][3];
                return this.interactions[this.world][this.level][i][4] * 8;
            }
        }
        return 0;
   }

   public void updateTriggers( )
   {
        // A 3x3 box around the player's centre is tested for flag 16.
        if ( this.exitPending && this.tileMask( this.playerX + 16 - 2, this.playerY + 16 - 2, 3, 3, 16 ) != 0 )
        {
            this.exitPending = false;
            this.completeLevel( );
        }
        // Cleared pickups and opened walls are drawn with this world's fill tile.
        final byte fillTile = this.fillTiles[this.world];
        //A bomb opens a trigger wall in front of the player
        if ( this.bombCount > 0 )
        {
            // Aim point: the collision box moved one tile in the last direction moved on each
            // axis.
            final int px = this.playerX + 10 + this.lastDx * 8;
            final int py = this.playerY + 10 + this.lastDy * 8;
            for ( int n = 0; n < this.triggers[this.world][this.level].length; ++n )
            {
                boolean placed = false;
                final byte type = this.triggers[this.world][this.level][n][0];
                // Each type tests the 3-tile strip beyond its trigger tile: 20 to the right, 21
                // below, 22 to the left, 23 above. Negating the type afterwards stops it from
                // matching again.
                if ( type == 20 && this.rectsOverlap( (this.triggers[this.world][this.level][n][2] + 1) * 8, this.triggers[this.world][this.level][n][3] * 8, 24, 8, px, py, 12, 12 ) )
                {
                    final int pos = this.triggers[this.world][this.level][n][3] * this.mapWidth + this.triggers[this.world][this.level][n][2];
                    this.mapData[pos + 1] = fillTile;
                    this.mapData[pos + 2] = fillTile;
                    this.mapData[pos + 3] = fillTile;
                    this.triggers[this.world][this.level][n][0] *= -1;
                    placed = true;
                }
                else if ( type == 21 && this.rectsOverlap( this.triggers[this.world][this.level][n][2] * 8, (this.triggers[this.world][this.level][n][3] + 1) * 8, 8, 24, px, py, 12, 12 ) )
                {
                    final int pos = this.triggers[this.world][this.level][n][3] * this.mapWidth + this.triggers[this.world][this.level][n][2];
                    this.mapData[pos + this.mapWidth] = fillTile;
                    this.mapData[pos + 2 * this.mapWidth] = fillTile;
                    this.mapData[pos + 3 * this.mapWidth] = fillTile;
                    this.triggers[this.world][this.level][n][0] *= -1;
                    placed = true;
                }
                else if ( type == 22 && this.rectsOverlap( (this.triggers[this.world][this.level][n][2] - 3) * 8, this.triggers[this.world][this.level][n][3] * 8, 24, 8, px, py, 12, 12 ) )
                {
                    final int pos = this.triggers[this.world][this.level][n][3] * this.mapWidth + this.triggers[this.world][this.level][n][2];
                    this.mapData[pos - 1] = fillTile;
                    this.mapData[pos - 2] = fillTile;
                    this.mapData[pos - 3] = fillTile;
                    this.triggers[this.world][this.level][n][0] *= -1;
                    placed = true;
                }
                else if ( type == 23 && this.rectsOverlap( this.triggers[this.world][this.level][n][2] * 8, (this.triggers[this.world][this.level][n][3] - 3) * 8, 8, 24, px, py, 12, 12 ) )
                {
                    final int pos = this.triggers[this.world][this.level][n][3] * this.mapWidth + this.triggers[this.world][this.level][n][2];
                    this.mapData[pos - this.mapWidth] = fillTile;
                    this.mapData[pos - 2 * this.mapWidth] = fillTile;
                    this.mapData[pos - 3 * this.mapWidth] = fillTile;
                    this.triggers[this.world][this.level][n][0] *= -1;
                    placed = true;
                }
                if ( placed )
                {
                    this.canvas.playSound( 5, 1 );
                    // Each wall opened in this loop uses one bomb.
                    --this.bombCount;
                    final byte direction = this.triggers[this.world][this.level][n][1];
                    final int pos = this.triggers[this.world][this.level][n][3] * this.mapWidth + this.triggers[this.world][this.level][n][2];
                    switch ( direction )
                    {
                        case 0:
                        {
                            this.mapData[pos + 1] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos + 2] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos + 3] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 1:
                        {
                            this.mapData[pos + this.mapWidth] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos + 2 * this.mapWidth] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos + 3 * this.mapWidth] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 2:
                        {
                            this.mapData[pos - 1] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos - 2] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos - 3] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                        case 3:
                        {
                            this.mapData[pos - this.mapWidth] = this.tilePatterns[this.world][direction][0];
                            this.mapData[pos - 2 * this.mapWidth] = this.tilePatterns[this.world][direction][1];
                            this.mapData[pos - 3 * this.mapWidth] = this.tilePatterns[this.world][direction][2];
                            break;
                        }
                    }
                }
            }
        }
        // Every pickup of the level is checked each frame, including ones already taken, which
        // fail the state test.
        for ( int i = 0; i < this.pickups[this.world][this.level].length; ++i )
        {
            // Only the pickup's top-left 8x8 tile is tested, though four tiles are cleared.
            if ( this.pickups[this.world][this.level][i][0] == 30 && this.rectsOverlap( this.pickups[this.world][this.level][i][2] * 8, this.pickups[this.world][this.level][i][3] * 8, 8, 8, this.playerX + 10, this.playerY + 10, 12, 12 ) )
            {
                final int pos = this.pickups[this.world][this.level][i][3] * this.mapWidth + this.pickups[this.world][this.level][i][2];
                this.mapData[pos] = fillTile;
                this.mapData[pos + 1] = fillTile;
                this.mapData[pos + this.mapWidth] = fillTile;
                this.mapData[pos + this.mapWidth + 1] = fillTile;
                // 30 becomes -30, marking the pickup taken for buildLevelObjects and stopping it
                // being picked up again.
                this.pickups[this.world][this.level][i][0] = (byte)( this.pickups[this.world][this.level][i][0] * -1 );
                switch ( this.pickups[this.world][this.level][i][1] )
                {
                    // Falls through into the weapon case after advancing stage from 1 to 2 if
                    // needed.
                    case 3:
                    {
                        if ( this.stage == 1 )
                        {
                            this.stage = 2;
                        }
                    }
                    case 1:
                    case 2:
                    {
                        this.weaponType = this.pickups[this.world][this.level][i][1];
                        // Selecting the weapon and adding its refill: weapon 1 adds 100, 2 adds
                        // 50, 3 adds 10, with totals capped at 999.
                        this.ammo[this.weaponType] += this.ammoRefill[this.weaponType];
                        if ( this.ammo[this.weaponType] > 999 )
                        {
                            this.ammo[this.weaponType] = 999;
                        }
                        break;
                    }
                    case 4:
                    {
                        // Example: health 90 plus 20 is capped to 99.
                        this.health += 20;
                        if ( this.health > 99 )
                        {
                            this.health = 99;
                        }
                        break;
                    }
                    case 5:
                    {
                        ++this.bombCount;
                        if ( this.bombCount > 99 )
                        {
                            this.bombCount = 99;
                        }
                        break;
                    }
                }
                this.canvas.playSound( 2, 1 );
            }
        }
   }

   /**
    * Puts the player back in the alive state and restarts the standing animation at the current
    * position.
    */
   public void resetPlayerSprite( )
   {
        this.playerState = 0;
        this.respawnSprite( this.playerSprite, 0, 6, 1, 33 );
   }

   /**
    * Handles this frame's input: fire, weapon switch, movement with corner sliding, and facing.
    * Health at or below 0 starts the death sequence instead.
    */
   public void handleMovement( )
   {
        if ( this.health <= 0 )
        {
            this.gameOver( );
            return;
        }
        // Fires only on a new press, so holding the key does not repeat.
        if ( this.actionKey > 0 && this.actionKey != this.prevActionKey )
        {
            this.fireShot( );
        }
        //Switch to the next weapon that has ammo
        if ( this.pressedKey == 10 && this.pressedKey != this.prevPressedKey )
        {
            // Steps through up to four weapons and stops at the first with ammo. Weapon 0 is
            // always accepted. Example: from weapon 3 with no other ammo it wraps to 0.
            for ( int i = 0; i < 4; ++i )
            {
                this.weaponType = ( this.weaponType + 1 & 0x3 );
                if ( this.weaponType == 0 || this.ammo[this.weaponType] > 0 )
                {
                    this.canvas.playSound( 6, 1 );
                    break;
                }
            }
        }
        if ( this.inputX != 0 || this.inputY != 0 )
        {
            this.sprites[this.playerSprite].state = 1;
        }
        if ( this.inputX == 0 && this.inputY == 0 )
        {
            this.sprites[this.playerSprite].moving = 0;
        }
        else
        {
            //Try to move straight, else slide around a corner
            if ( this.inputX != 0 )
            {
                this.lastDx = this.inputX;
                // Tests the 11x11 box at +10 in its new x position. If blocked, the same move is
                // tried 8 pixels up and then 8 pixels down. A success also nudges the player one
                // step that way, so the player slides round corners.
                if ( this.tileMask( this.playerX + 10 + this.inputX * this.moveStep, this.playerY + 10, 11, 11, 1 ) == 0 )
                {
                    this.playerX += this.inputX * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
                else if ( this.tileMask( this.playerX + 10 + this.inputX * this.moveStep, this.playerY + 10 - 8, 11, 11, 1 ) == 0 )
                {
                    this.playerY -= this.moveStep;
                    this.playerX += this.inputX * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
                else if ( this.tileMask( this.playerX + 10 + this.inputX * this.moveStep, this.playerY + 10 + 8, 11, 11, 1 ) == 0 )
                {
                    this.playerY += this.moveStep;
                    this.playerX += this.inputX * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
            }
            if ( this.inputY != 0 )
            {
                this.lastDy = this.inputY;
                // Same straight-then-slide test for the vertical axis, trying 8 pixels left and
                // then right.
                if ( this.tileMask( this.playerX + 10, this.playerY + 10 + this.inputY * this.moveStep, 11, 11, 1 ) == 0 )
                {
                    this.playerY += this.inputY * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
                else if ( this.tileMask( this.playerX + 10 - 8, this.playerY + 10 + this.inputY * this.moveStep, 11, 11, 1 ) == 0 )
                {
                    this.playerX -= this.moveStep;
                    this.playerY += this.inputY * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
                else if ( this.tileMask( this.playerX + 10 + 8, this.playerY + 10 + this.inputY * this.moveStep, 11, 11, 1 ) == 0 )
                {
                    this.playerX += this.moveStep;
                    this.playerY += this.inputY * this.moveStep;
                    this.sprites[this.playerSprite].state = 1;
                }
            }
        }
        //Facing from the input direction, clockwise starting at right
        if ( this.inputX == 1 && this.inputY == 0 )
        {
            // With no input none of these match, so facing is kept.
            this.facing = 0;
        }
        else if ( this.inputX == 1 && this.inputY == 1 )
        {
            this.facing = 1;
        }
        else if ( this.inputX == 0 && this.inputY == 1 )
        {
            this.facing = 2;
        }
        else if ( this.inputX == -1 && this.inputY == 1 )
        {
            this.facing = 3;
        }
        else if ( this.inputX == -1 && this.inputY == 0 )
        {
            this.facing = 4;
        }
        else if ( this.inputX == -1 && this.inputY == -1 )
        {
            this.facing = 5;
        }
        else if ( this.inputX == 0 && this.inputY == -1 )
        {
            this.facing = 6;
        }
        else if ( this.inputX == 1 && this.inputY == -1 )
        {
            this.facing = 7;
        }
   }

   /**
    * Starts the death sequence. playerState 80 stops the controls, and waitDeathEnd watches the
    * animation.
    */
   public void gameOver( )
   {
        this.canvas.pauseFor( 300 );
        this.canvas.playSound( 4, 1 );
        this.health = 0;
        this.playerState = 80;
        this.respawnSprite( this.playerSprite, 0, 168, 0, 7 );
        // Timer and frame count are set after respawnSprite, which would otherwise reset them.
        this.sprites[this.playerSprite].timer = 24;
        this.sprites[this.playerSprite].frames = 4;
        this.sprites[this.playerSprite].frame = 0;
   }

   /**
    * Keeps health at 0 and asks updateState to retry once the death sprite's state reaches 0.
    */
   public void waitDeathEnd( )
   {
        this.health = 0;
        if ( this.sprites[this.playerSprite].state == 0 )
        {
            this.pendingAction = 3;
        }
   }

   /**
    * Spawns a shot sprite ahead of the player and sets shotFired for this frame's hit checks. Only
    * weapons 1-3 spend ammo.
    */
   public void fireShot( )
   {
        this.shotFired = true;
        final int shot = this.spawnSprite( -1, this.playerX + this.shotOffsetX[this.facing], this.playerY + this.shotOffsetY[this.facing], this.facing * 24 + this.weaponType * 6, 384, 1, 1792 );
        // A full pool gives -1; then no sprite is drawn, but the shot still hits because hits use
        // shotFired.
        if ( shot != -1 )
        {
            this.sprites[shot].timer = 192;
        }
        //Fall back to the previous weapon with ammo when this one runs out
        if ( this.weaponType > 0 && --this.ammo[this.weaponType] < 1 )
        {
            // Steps down until it finds a weapon with ammo or reaches weapon 0. Example: firing
            // the last round of weapon 3 with ammo[2] at 0 and ammo[1] at 12 ends on weapon 1.
            while ( this.weaponType > 0 && this.ammo[--this.weaponType] <= 0 )
            {}
        }
   }

   //Sets up the sprite in slot, or in a new slot when slot is negative; returns the slot or -1 when the pool is full
   public int spawnSprite( int slot, final int x, final int y, final int frame, final int count, final int speed, final int flags )
   {
        // A negative slot takes the next free one from freeSlots and makes a new Sprite. A given
        // slot reuses its Sprite, which is how respawnSprite and the boss death replace an
        // animation in place.
        if ( slot < 0 )
        {
            if ( this.spriteCount == this.maxSprites )
            {
                return -1;
            }
            slot = this.freeSlots[this.spriteCount++];
            this.sprites[slot] = new Sprite( );
        }
        this.sprites[slot].init( x, y, frame, count, speed, flags );
        return slot;
   }

   /**
    * Restarts a live sprite with a new animation while keeping its position.
    */
   public int respawnSprite( final int slot, final int frame, final int count, final int speed, final int flags )
   {
        return this.spawnSprite( slot, this.sprites[slot].x, this.sprites[slot].y, frame, count, speed, flags );
   }

   /**
    * Resets the pool: freeSlots holds 0..31 and no slot is live.
    */
   public void initSpritePool( )
   {
        this.spriteCount = 0;
        this.freeSlots = new int[this.maxSprites];
        this.sprites = new Sprite[this.maxSprites];
        for ( int i = 0; i < this.maxSprites; ++i )
        {
            this.freeSlots[i] = i;
        }
   }

   /**
    * Returns -1 so callers can write slot = releaseSprite(slot) and drop their handle. freeSlots
    * is left alone here.
    */
   public int releaseSprite( final int slot )
   {
        if ( slot != -1 )
        {
            this.sprites[slot].phase = 0;
            this.sprites[slot].state = 0;
        }
        return -1;
   }

   /**
    * Drops the pool between levels. Any slot number held across this call is stale until
    * initSpritePool runs.
    */
   public void clearSprites( )
   {
        this.sprites = null;
        this.freeSlots = null;
        this.spriteCount = 0;
   }

   /**
    * Example: with live slots [0,1,2], slot 1 finishing gives freeSlots [0,2,1] and spriteCount 2.
    * The i-- makes the swapped-in slot 2 still update this frame.
    */
   public void updateSprites( ) {
       for ( int i = 0; i < spriteCount; i++ ) {
           if ( sprites[ freeSlots[ i ] ].update() ) {
               int slot = freeSlots[ i ];
               sprites[ slot ] = null;
               freeSlots[ i ] = freeSlots[ spriteCount - 1 ];
               freeSlots[ spriteCount - 1 ] = slot;
               spriteCount--;
               i--;
           }
       }
   }

    public void spawnEnemies( ) {
        // While four enemies are alive the timer is not counted down, so the next enemy comes only
        // after a death and the rest of the wait.
        if ( enemyCount == 4 || --spawnTimer > 0 ) {
            return;
        }
        if ( bossSprite == -1 ) {
            // Next attempt in 50 to 99 frames, whether or not this one places an enemy.
            spawnTimer = 50 + nextRandom( 50 );
            int tries = 0;
            // Start point for side 0: just right of the view area at the player's height.
            int spawnX = canvas.viewArea.x + canvas.viewArea.width;
            int spawnY = playerY;
            boolean free;
            while ( tries < 4 ) {
                // Cycles 1, 2, 3, 0 so each try uses another side: 1 below the view area, 2 left
                // of it, 3 above it, and 0 keeps the position already set.
                spawnCounter = ( spawnCounter + 1 ) & 3;
                switch ( spawnCounter ) {
                    case 1:
                        spawnX = playerX;
                        spawnY = canvas.viewArea.y + canvas.viewArea.height;
                        break;
                    case 2:
                        spawnX = canvas.viewArea.x - 32;
                        spawnY = playerY;
                        break;
                    case 3:
                        spawnX = playerX;
                        spawnY = canvas.viewArea.y - 32;
                        break;
                }
                // A side is used only if its 15x15 box has no tile with flag 1 and does not
                // overlap another enemy. If all four tries fail, nothing spawns until the timer
                // runs out again.
                if ( tileMask( spawnX + 8, spawnY + 8, 15, 15, 1 ) == 0 ) {
                    free = true;
                    for ( int i = 0; i < enemyCount; i++ ) {
                        if ( rectsOverlap( spawnX + 8, spawnY + 8, 16, 16, ( enemies[ enemySlots[ i ] ].x + 8 ), ( enemies[ enemySlots[ i ] ].y + 8 ), 16, 16 ) ) {
                            free = false;
                            break;
                        }
                    }
                    if ( free ) {
                        spawnEnemy( spawnX, spawnY );
                        return;
                    }
                }
                tries++;
            }
            return;
        }
        //During the boss fight enemies come from the top corners
        // They appear at x 160 or 16 and y 24.
        int spawnX = 0;
        switch ( nextRandom(2) ) {
            case 0:
                spawnX = 160;
                break;
            case 1:
                spawnX = 16;
                break;
        }
        boolean free = true;
        for ( int i = 0; i < enemyCount; i++ ) {
            // The overlap check uses y 32, the spawn y of 24 plus the usual 8-pixel box offset.
            if ( rectsOverlap( spawnX + 8, 32, 16, 16, ( enemies[ enemySlots[ i ] ].x + 8 ), ( enemies[ enemySlots[ i ] ].y + 8 ), 16, 16 ) ) {
                free = false;
                break;
            }
        }
        if ( free ) {
            spawnEnemy( spawnX, 24 );
        }
        // During the boss fight, spawning is tried every 3 frames.
        spawnTimer = 3;
    }

    /**
     * Takes the next free slot in enemySlots. Returns -1 when all four are live, otherwise the
     * slot. Hit points 1-5 and one of four animation sets are chosen at random.
     */
    public int spawnEnemy(int spawnX, int spawnY) {
        if (enemyCount == 4) {
            return -1;
        }
        int slot = enemySlots[enemyCount];
        enemyCount++;
        enemies[slot] = new Enemy();
        enemies[slot].startWalking();
        enemies[slot].x = spawnX;
        enemies[slot].y = spawnY;
        enemies[slot].animationOffset = nextRandom(4);
        enemies[slot].hitPoints = nextRandom(5) + 1;
        return slot;
    }

   /**
    * Four enemy slots, all free.
    */
   public void initEnemyPool( )
   {
        this.enemyCount = 0;
        this.enemySlots = new int[4];
        this.enemies = new Enemy[4];
        for ( int i = 0; i < 4; ++i )
        {
            this.enemySlots[i] = i;
        }
   }

   /**
    * Drops the enemies between levels; initEnemyPool must run before the next update.
    */
   public void clearEnemies( )
   {
        this.enemySlots = null;
        this.enemies = null;
        this.enemyCount = 0;
   }

   /**
    * Removes finished enemies with the same swap-with-last method as updateSprites. The --i lets
    * the swapped-in enemy still update this frame.
    */
   public void updateEnemies( )
   {
        for ( int i = 0; i < this.enemyCount; ++i )
        {
            if ( this.enemies[this.enemySlots[i]].update( ) )
            {
                final int slot = this.enemySlots[i];
                this.enemies[slot] = null;
                this.enemySlots[i] = this.enemySlots[--this.enemyCount];
                this.enemySlots[this.enemyCount] = slot;
                --i;
            }
        }
   }

   //Damage the player's current shot does to the given rectangle, 0 when not hit
   public int checkPlayerHit( final int x, final int y, final int w, final int h )
   {
        // Treats the shot as a beam 12 pixels wide from the player's centre, running a view width
        // or height in the facing direction. Diagonals test the quadrant's rectangle and then the
        // distance from the diagonal line.
        boolean hit = false;
        if ( this.shotFired )
        {
            switch ( this.facing )
            {
                case 0:
                {
                    if ( this.rectsOverlap( this.playerX + 16, this.playerY + 10, this.canvas.viewW, 12, x, y, w, h ) )
                    {
                        hit = true;
                    }
                    break;
                }
                case 4:
                {
                    if ( this.rectsOverlap( this.playerX + 16 - this.canvas.viewW, this.playerY + 10, this.canvas.viewW, 12, x, y, w, h ) )
                    {
                        hit = true;
                    }
                    break;
                }
                case 2:
                {
                    if ( this.rectsOverlap( this.playerX + 10, this.playerY + 16, 12, this.canvas.viewH, x, y, w, h ) )
                    {
                        hit = true;
                    }
                    break;
                }
                case 6:
                {
                    if ( this.rectsOverlap( this.playerX + 10, this.playerY + 16 - this.canvas.viewH, 12, this.canvas.viewH, x, y, w, h ) )
                    {
                        hit = true;
                    }
                    break;
                }
                //Diagonal shots only hit close to the diagonal line
                case 1:
                {
                    if ( this.rectsOverlap( this.playerX + 16, this.playerY + 16, this.canvas.viewW, this.canvas.viewH, x, y, w, h ) )
                    {
                        // Example: a target 40 right and 45 below the player gives diff -5 and is
                        // hit; one 40 right and 70 below gives -30 and is missed.
                        final int diff = x - this.playerX - (y - this.playerY);
                        if ( diff > -15 && diff < 15 )
                        {
                            hit = true;
                        }
                    }
                    break;
                }
                case 3:
                {
                    if ( this.rectsOverlap( this.playerX + 16 - this.canvas.viewW, this.playerY + 16, this.canvas.viewW, this.canvas.viewH, x, y, w, h ) )
                    {
                        final int diff = this.playerX - x - (y - this.playerY);
                        if ( diff > -15 && diff < 15 )
                        {
                            hit = true;
                        }
                    }
                    break;
                }
                case 7:
                {
                    if ( this.rectsOverlap( this.playerX + 16, this.playerY + 16 - this.canvas.viewH, this.canvas.viewW, this.canvas.viewH, x, y, w, h ) )
                    {
                        final int diff = x - this.playerX - (this.playerY - y);
                        if ( diff > -15 && diff < 15 )
                        {
                            hit = true;
                        }
                    }
                    break;
                }
                case 5:
                {
                    if ( this.rectsOverlap( this.playerX + 16 - this.canvas.viewW, this.playerY + 16 - this.canvas.viewH, this.canvas.viewW, this.canvas.viewH, x, y, w, h ) )
                    {
                        final int diff = this.playerX - x - (this.playerY - y);
                        if ( diff > -15 && diff < 15 )
                        {
                            hit = true;
                        }
                    }
                    break;
                }
            }
        }
        // Damage per weapon for callers such as the boss. Enemies get their damage from
        // updateGame's own table, where weapon 3 deals 50.
        return hit ? new int[]{ 1,2, 4, 10 }[this.weaponType] : 0;
   }

   /**
    * Shows level-end screen 10 plus an offset. World 0 levels 3 and 8 give 13 once stage is past
    * 0. Level 10 gives 12 at stage 2 and 11 otherwise. Every other level gives 10.
    */
   public void completeLevel( ) {
       int screen = 0;
       if ( this.world == 0 ) {
           switch ( this.level ) {
               case 3:
                  screen = ( this.stage == 0 ) ? 0 : 3;
                  break;
               case 8:
                  screen = ( this.stage == 0 ) ? 0 : 3;
                  break;
               case 10:
                  screen = ( this.stage == 2 ) ? 2 : 1;
                  break;
           }
       }
       this.startTransition( 10 + screen );
   }

   /**
    * Returns to the state saved in returnState and clears the pending flag.
    */
   public void resumeReturnState( )
   {
        this.state = this.returnState;
        this.returnPending = false;
   }

    /**
     * Used by state 200. Vertical input counts only on the frame it changes, and fire only on a
     * new press.
     */
    public boolean isTransitionReady() {
        int moveY = inputY != prevInputY ? inputY : 0;
        boolean firePressed = actionKey > 0 && prevActionKey != actionKey;
        return canvas.checkMove(moveY, inputY, firePressed);
    }

    /**
     * Called at level load before any boss can be spawned.
     */
    public void resetBossState() {
        bossSprite = -1;
    }

    public void resetBoss() {
        bossSprite = -1;
    }

    /**
     * Places the boss at (88, 72) at the middle stop with 70 health. updateBoss drives it while
     * bossSprite is not -1.
     */
    public void spawnBoss( )
    {
        this.bossSprite = this.spawnSprite( -1, 88, 72, 9, 1, 2, 769 );
        this.bossState = 0;
        this.bossMode = 1;
        this.bossHealth = 70;
    }

   /**
    * State 0 restarts the idle animation. State 1 waits at least 10 frames and until the player is
    * beneath the boss. State 2 walks to the next stop. State 10 waits out the death animation.
    */
   public void updateBoss( ) {
       if ( this.bossSprite == -1 ) {
           return;
       }
       switch ( this.bossState ) {
           case 0:
               this.sprites[ this.bossSprite ].frame = 0;
               respawnSprite( this.bossSprite, 9, 1, 2, 769 );
               this.bossTimer = 10;
               this.bossState++;
               break;
           case 1:
               if ( this.bossTimer > 0 ) {
                   this.bossTimer--;
               }
               //Move to another of the three positions when the player is below
               if ( this.bossTimer == 0 && rectsOverlap( this.sprites[ this.bossSprite ].x + 8, 0, 16, this.canvas.viewH, this.playerX + 10, this.playerY + 10, 12, 12 ) ) {
                   // From the left or right stop the boss always heads to the middle; from the
                   // middle the side is random.
                   switch ( this.bossMode ) {
                       case 0:
                           this.bossVelocity = 1;
                           this.bossMode = 1;
                           break;
                       case 1:
                           switch ( nextRandom( 2 ) ) {
                               case 0:
                                   this.bossVelocity = 1;
                                   this.bossMode = 2;
                                   break;
                               case 1:
                                   this.bossVelocity = -1;
                                   this.bossMode = 0;
                                   break;
                           }
                           break;
                       case 2:
                           this.bossVelocity = -1;
                           this.bossMode = 1;
                           break;
                   }
                   // Frame block 0 when moving right, 16 when moving left.
                   this.sprites[ this.bossSprite ].frame = ( this.bossVelocity == 1 ) ? 0 : 16;
                   respawnSprite( this.bossSprite, 0, 4, 2, 769 );
                   this.bossState++;
               }
               break;
           case 2:
               // One pixel per frame. Example: from 88 to the right stop at 120 takes 32 frames.
               this.sprites[ this.bossSprite ].x += this.bossVelocity;
               // The middle stop accepts x from 88 to 96 because it is reached from either side:
               // moving right it stops at 88, moving left at 96.
               if ( this.bossMode == 0 && this.sprites[ this.bossSprite ].x <= 56 || this.bossMode == 1 && this.sprites[ this.bossSprite ].x >= 88 && this.sprites[ this.bossSprite ].x <= 96 || this.bossMode == 2 && this.sprites[ this.bossSprite ].x >= 120 ) {
                   this.bossState = 0;
               }
               break;
           case 10:
               if ( this.sprites[ this.bossSprite ].state == 0 ) {
                   this.bossSprite = releaseSprite( this.bossSprite );
                   // The boss's death ends the level through completeLevel.
                   completeLevel();
               }
               break;
       }
       // Skipped when an enemy was the nearest target this frame, so that enemy takes the shot
       // instead. Example: weapon 3 deals 10, so 70 health goes below zero on the eighth hit.
       if ( bossState < 10 && nearestEnemy == null ) {
           int damage = checkPlayerHit( sprites[ bossSprite ].x + 8, sprites[ bossSprite ].y + 8, 16, 16 );
           bossHealth -= damage;
           if ( bossHealth < 0 ) {
               spawnSprite( bossSprite, sprites[ bossSprite ].x, sprites[ bossSprite ].y, 3, 5, 1, 514 );
               bossState = 10;
           } else if ( damage > 0 ) {
               // A hit that does not kill spawns a separate effect sprite at the boss.
               spawnSprite( -1, sprites[ bossSprite ].x, sprites[ bossSprite ].y, 3, 2, 1, 528 );
           }
       }
   }

   /**
    * Shows the screen and holds the state machine in 50 until isTransitionFinished reports done;
    * endTransition then restores the saved state.
    */
   public void startTransition( final int screen )
   {
        this.canvas.showScreen( screen );
        this.savedState = this.state;
        this.state = 50;
        this.transitionActive = true;
        this.transitionFinished = 0;
   }

   public void endTransition( )
   {
        // Restores the state saved at the start; no state update runs until the next frame.
        this.state = this.savedState;
        this.canvas.resumeScreen( );
        this.transitionActive = false;
        System.gc( );
   }

    /**
     * Mode -1 treats any newly pressed key as closing the screen and chains to screen 0 with the
     * same saved state. Mode 20 uses only vertical input. Other modes also accept fire.
     */
    public boolean isTransitionFinished() {
        if (canvas.mode == -1) {
            if ((actionKey != 0 && prevActionKey == 0) || (pressedKey != 0 && prevPressedKey == 0)) {
                endTransition();
                startTransition(0);
            }
        } else if (canvas.mode == 20) {
            if (canvas.checkMove(inputY != prevInputY ? inputY : 0, inputY, false)) {
                canvas.advanceScreen();
            }
        } else if (canvas.checkMove(inputY != prevInputY ? inputY : 0, inputY, actionKey > 0 && prevActionKey != actionKey)) {
            canvas.advanceScreen();
        }
        return transitionFinished != 0;
    }

   /**
    * Splash screens use this to wait delay milliseconds in state 1000.
    */
   public void setTimedState( final int delay, final int stateAfterTimer )
   {
        this.stateAfterTimer = stateAfterTimer;
        this.stateEndTime = System.currentTimeMillis( ) + delay;
        this.state = 1000;
   }

   public void updateTimedState( )
   {
        // Uses the system clock, not a frame count, so the wait does not depend on the frame rate.
        if ( this.stateEndTime < System.currentTimeMillis( ) )
        {
            this.state = this.stateAfterTimer;
        }
   }

   /**
    * Creates the store on first run and writes the defaults; otherwise record 1 replaces
    * prefsData. Exceptions are swallowed. Values outside 0-1 fall back to 1, meaning on.
    */
   public void loadPreferences( )
   {
        try
        {
            final RecordStore store = RecordStore.openRecordStore( "Zombies_Prefs", true );
            if ( store.getNumRecords( ) == 0 )
            {
                store.addRecord( this.prefsData, 0, this.prefsData.length );
            }
            else
            {
                this.prefsData = store.getRecord( 1 );
            }
            store.closeRecordStore( );
        }
        catch ( Exception ex )
        {}
        this.musicEnabled = this.prefsData[0];
        if ( this.musicEnabled > 1 || this.musicEnabled < 0 )
        {
            this.musicEnabled = 1;
        }
        this.sfxEnabled = this.prefsData[1];
        if ( this.sfxEnabled > 1 || this.sfxEnabled < 0 )
        {
            this.sfxEnabled = 1;
        }
   }

   /**
    * Copies the two flags into prefsData and writes record 1, adding it if the store is empty.
    * Failures are ignored.
    */
   public void savePreferences( )
   {
        this.prefsData[0] = (byte)this.musicEnabled;
        this.prefsData[1] = (byte)this.sfxEnabled;
        try
        {
            final RecordStore store = RecordStore.openRecordStore( "Zombies_Prefs", true );
            if ( store.getNumRecords( ) == 0 )
            {
                store.addRecord( this.prefsData, 0, this.prefsData.length );
            }
            else
            {
                store.setRecord( 1, this.prefsData, 0, this.prefsData.length );
            }
            store.closeRecordStore( );
        }
        catch ( Exception ex )
        {}
   }

    //Key sequence that unlocks invulnerability, full bombs and full ammo
    public void checkCheatCode(int key) {
        byte[] sequence = new byte[] { 7, 7, 7, 7, 3, 3, 4, 8, 8, 7, 7, 7, 2 };
        // A wrong key restarts the sequence, and that key is not checked again as the first key.
        if (sequence[cheatIndex++] != key) {
            cheatIndex = 0;
        }
        // cheatIndex is reset once it reaches the full length, so it never indexes past the array.
        if (sequence.length == cheatIndex) {
            cheatUnlocked = true;
            cheatIndex = 0;
            invulnerable = true;
            bombCount = 99;
            ammo[1] = 999;
            ammo[2] = 999;
            ammo[3] = 999;
        }
    }

    //Enemy that walks toward the player and hurts it on contact
    public class Enemy extends Sprite
    {
        /**
         * Set when the dying countdown ends; update then returns true and updateEnemies frees the
         * slot.
         */
        public boolean finished;
        public int dx;
        public int dy;
        /**
         * 0 walking, 1 hurt, 80 dying.
         */
        public int mode;
        public int hitPoints;
        public int deathTimer;
        /**
         * Damage set by updateGame and applied at the next walk.
         */
        public int pendingDamage;
        /**
         * Value 0-3 that shifts the frame by 4 within each block of 16 frames per direction.
         */
        public int animationOffset;

        public Enemy( )
        {
            this.finished = false;
            this.pendingDamage = 0;
        }

        /**
         * Runs the current mode. Returns true once finished so the enemy is removed; otherwise
         * returns the base sprite update's result.
         */
        public boolean update( )
        {
            switch ( this.mode )
            {
                case 0:
                    this.walk( );
                    break;
                case 1:
                    this.updateHurt( );
                    break;
                case 80:
                    this.updateDying( );
                    break;
            }
            if ( this.finished )
            {
                return true;
            }
            return super.update( );
        }

        public void startWalking( )
        {
            this.setAnimation( 0, 4, 2, 257 );
            this.mode = 0;
        }

        public void walk( )
        {
            //Apply the damage of a shot taken last frame
            if ( this.pendingDamage != 0 )
            {
                // spawnEnemy gives 1 to 5 hit points. For example, 3 points
                // hit by weapon 1 (2 damage) leaves 1 and the enemy is hurt; weapon 2 (4 damage)
                // leaves -1 and it dies. On this frame the enemy neither moves nor checks shots.
                if ( ( this.hitPoints -= this.pendingDamage ) > 0 )
                {
                    this.hurt( );
                }
                else
                {
                    this.die( );
                }
                this.pendingDamage = 0;
                return;
            }
            // Records this enemy as the nearest target if it is in the shot's path and closer, by
            // Manhattan distance, than earlier enemies this frame.
            if ( Game.this.checkPlayerHit( this.x + 8, this.y + 8, 16, 16 ) != 0 )
            {
                final int distance = Math.abs( this.x - Game.this.playerX ) + Math.abs( this.y - Game.this.playerY );
                if ( Game.this.nearestEnemy == null || distance < Game.this.nearestDistance )
                {
                    Game.this.nearestDistance = distance;
                    Game.this.nearestEnemy = this;
                }
            }
            this.dy = 0;
            this.dx = 0;
            // Aims one pixel per axis toward the player's position.
            if ( this.x != Game.this.playerX )
            {
                this.dx = this.x < Game.this.playerX ? 1 : -1;
            }
            if ( this.y != Game.this.playerY )
            {
                this.dy = this.y < Game.this.playerY ? 1 : -1;
            }
            if ( !Game.this.rectsOverlap( this.x + 8, this.y + 8, 16, 16, Game.this.playerX + 10, Game.this.playerY + 10, 12, 12 ) )
            {
                // Each axis moves separately, so an enemy blocked on one axis can still slide
                // along the other.
                if ( this.dx != 0 && Game.this.tileMask( this.x + 8 + this.dx, this.y + 8, 15, 15, 1 ) == 0 )
                {
                    boolean free = true;
                    for ( int i = 0; i < Game.this.enemyCount; i++ )
                    {
                        // A step is refused if it would overlap another enemy. dx or dy is then
                        // set to 0 so the frame chosen matches the actual move.
                        if ( Game.this.enemies[Game.this.enemySlots[i]] != this && Game.this.rectsOverlap( this.x + 8 + this.dx, this.y + 8, 16, 16,
                                Game.this.enemies[Game.this.enemySlots[i]].x + 8, Game.this.enemies[Game.this.enemySlots[i]].y + 8, 16, 16 ) )
                        {
                            free = false;
                            break;
                        }
                    }
                    if ( free )
                    {
                        this.x += this.dx;
                    }
                    else
                    {
                        this.dx = 0;
                    }
                }
                if ( this.dy != 0 && Game.this.tileMask( this.x + 8, this.y + 8 + this.dy, 15, 15, 1 ) == 0 )
                {
                    boolean free = true;
                    for ( int i = 0; i < Game.this.enemyCount; i++ )
                    {
                        if ( Game.this.enemies[Game.this.enemySlots[i]] != this && Game.this.rectsOverlap( this.x + 8, this.y + 8 + this.dy, 16, 16,
                                Game.this.enemies[Game.this.enemySlots[i]].x + 8, Game.this.enemies[Game.this.enemySlots[i]].y + 8, 16, 16 ) )
                        {
                            free = false;
                            break;
                        }
                    }
                    if ( free )
                    {
                        this.y += this.dy;
                    }
                    else
                    {
                        this.dy = 0;
                    }
                }
            }
            else if ( !Game.this.invulnerable && Game.this.playerState < 80 )
            {
                //Touching the player drains its health
                Game.this.health--;
            }
            // Frames come in blocks of 16 per direction, clockwise from right. Example: dx -1, dy
            // 1 with animationOffset 2 gives 48 + 8 = 56. With dx and dy both 0 the frame is kept.
            if ( this.dx == 1 && this.dy == 0 )
            {
                this.frame = 0 + this.animationOffset * 4;
            }
            else if ( this.dx == 1 && this.dy == 1 )
            {
                this.frame = 16 + this.animationOffset * 4;
            }
            else if ( this.dx == 0 && this.dy == 1 )
            {
                this.frame = 32 + this.animationOffset * 4;
            }
            else if ( this.dx == -1 && this.dy == 1 )
            {
                this.frame = 48 + this.animationOffset * 4;
            }
            else if ( this.dx == -1 && this.dy == 0 )
            {
                this.frame = 64 + this.animationOffset * 4;
            }
            else if ( this.dx == -1 && this.dy == -1 )
            {
                this.frame = 80 + this.animationOffset * 4;
            }
            else if ( this.dx == 0 && this.dy == -1 )
            {
                this.frame = 96 + this.animationOffset * 4;
            }
            else if ( this.dx == 1 && this.dy == -1 )
            {
                this.frame = 112 + this.animationOffset * 4;
            }
        }

        /**
         * Spawns a hit effect at the enemy and pauses walking until the hurt animation's state
         * reaches 0.
         */
        public void hurt( )
        {
            Game.this.spawnSprite( -1, this.x, this.y, 3, 2, 1, 528 );
            this.setAnimation( 0, 4, 0, 274 );
            this.mode = 1;
        }

        public void updateHurt( )
        {
            if ( this.state == 0 )
            {
                this.startWalking( );
            }
        }

        /**
         * Plays the death sound and animation; the enemy then stays through deathTimer.
         */
        public void die( )
        {
            Game.this.canvas.playSound( 3, 1 );
            this.setAnimation( 0, 3, 1, 514 );
            this.frame = 0;
            this.deathTimer = 10;
            this.mode = 80;
        }

        public void updateDying( )
        {
            // The counter goes down only while the animation's state is 0. Starting from 10 it
            // reaches -1 after 11 such frames, and then the enemy is finished.
            if ( this.state == 0 && --this.deathTimer < 0 )
            {
                this.finished = true;
            }
        }
    }
}
