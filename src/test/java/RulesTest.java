/*
 * Exercises the game's rules directly on the shared Phone.game: each test sets fields, calls one
 * rule method such as tileMask, checkInteraction, updateTriggers, fireShot or updateBoss, and
 * checks the fields it changes. Phone.park runs before every test and hands over the game, and
 * Phone.newGame runs after it. The helpers load and at place the game in a world, level and player
 * position. The helper take plants one pickup under the player and reports its first byte after a
 * trigger pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//The rules the jobs rest on, called on the running game while its pause screen holds the game thread
public class RulesTest
{
    /**
     * Every test works on the same object, Phone.game, so anything a test leaves behind stays on
     * it until newGameNext runs.
     */
    Game game;

    @Before
    public void park( ) throws Exception
    {
        Phone.park( );
        this.game = Phone.game;
    }

    @After
    public void newGameNext( ) throws Exception
    {
        // A screen that a rule opened closes into a new game, as the game over screen does.
        if ( this.game.canvas.mode != 1 )
        {
            this.game.savedState = 102;
        }
        // Runs after every test, whatever screen it ended on, so each test starts from a new game.
        Phone.newGame( );
    }

    void load( final int world, final int level )
    {
        // Level state is reset before loading, so an opened trigger or taken pickup from an
        // earlier test is not carried into this level; the openedTrigger test shows
        // resetLevelState restoring a negated trigger byte.
        this.game.resetLevelState( );
        this.game.world = world;
        this.game.level = level;
        this.game.loadLevel( );
    }

    void at( final int x, final int y )
    {
        this.game.playerX = x;
        this.game.playerY = y;
    }

    @Test
    public void tileMaskPullsRectanglesOffTheMapInside( )
    {
        this.game.mapWidth = 4;
        this.game.mapHeight = 3;
        this.game.mapData = new byte[] { 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0, 2 };
        this.game.collisionTable = new byte[256];
        // The expectations read tile 1 through entry 129, tile 2 through 130 and tile 5 through
        // 133. They also fit tiles of 8 pixels: the rectangle at x 28, y 20, 10 by 10 covers
        // column 3 row 2 (tile 2, flag 16), and the part past the map edge adds nothing.
        this.game.collisionTable[129] = 1;
        this.game.collisionTable[130] = 16;
        this.game.collisionTable[133] = 4;
        assertEquals( 0, this.game.tileMask( -20, -20, 4, 4, 0xFF ) );
        assertEquals( 16, this.game.tileMask( 28, 20, 10, 10, 0xFF ) );
        // The last argument is ANDed with the flags, so a mask of 1 drops the 16 from tile 2.
        assertEquals( 0, this.game.tileMask( 28, 20, 10, 10, 1 ) );
        // Reaching y 16 takes in row 2 as well as row 1, so flags 16 and 4 are ORed into 20.
        assertEquals( 20, this.game.tileMask( 28, 4, 10, 12, 0xFF ) );
        // The rectangle is pulled inside the map. Starting at -3 with width 9 it reaches tile 1 in
        // column 1, while width 6 stays in column 0.
        assertEquals( 1, this.game.tileMask( -3, 16, 9, 3, 0xFF ) );
        assertEquals( 0, this.game.tileMask( -3, 16, 6, 3, 0xFF ) );
    }

    @Test
    public void shotsHitAlongTheLineAndNearTheDiagonal( )
    {
        at( 100, 100 );
        this.game.weaponType = 2;
        this.game.shotFired = true;
        this.game.facing = 0;
        // A target 100 ahead and 5 off the line is hit; 30 off, or behind the player, it is
        // missed. The returned 4 here and 10 for weapon 3 show the value depends on weaponType.
        assertEquals( 4, this.game.checkPlayerHit( 200, 105, 16, 16 ) );
        assertEquals( 0, this.game.checkPlayerHit( 200, 130, 16, 16 ) );
        assertEquals( 0, this.game.checkPlayerHit( 50, 105, 16, 16 ) );
        this.game.facing = 1;
        // For facing 1 a target at +40, +30 counts as near the diagonal but +40, +20 does not.
        assertEquals( 4, this.game.checkPlayerHit( 140, 130, 16, 16 ) );
        assertEquals( 0, this.game.checkPlayerHit( 140, 120, 16, 16 ) );
        this.game.facing = 5;
        this.game.weaponType = 3;
        assertEquals( 10, this.game.checkPlayerHit( 60, 70, 16, 16 ) );
        this.game.shotFired = false;
        // With no shot fired nothing is hit, even at the same point.
        assertEquals( 0, this.game.checkPlayerHit( 60, 70, 16, 16 ) );
    }

    @Test
    public void exitsMatchTheirTileRangesAndShiftThePlayer( )
    {
        load( 0, 1 );
        // The return value is the shift given to the player, -176 here. The edge argument 13
        // reappears in entryEdge and pendingAction is raised.
        assertEquals( -22 * 8, this.game.checkInteraction( 13, 32 ) );
        assertEquals( 2, this.game.nextLevel );
        assertEquals( 13, this.game.entryEdge );
        assertEquals( 1, this.game.pendingAction );
        // pendingAction is cleared so the next two calls can show that a miss leaves it at 0.
        this.game.pendingAction = 0;
        assertEquals( 0, this.game.checkInteraction( 13, 24 ) );
        assertEquals( 0, this.game.checkInteraction( 11, 20 ) );
        assertEquals( 0, this.game.pendingAction );
        // Another range on the same edge picks level 3 but returns no shift.
        assertEquals( 0, this.game.checkInteraction( 13, 23 ) );
        assertEquals( 3, this.game.nextLevel );
        // World 0 level 9 has one exit, on the left; no other edge leads anywhere.
        this.game.level = 9;
        assertEquals( 0, this.game.checkInteraction( 13, 15 ) );
    }

    @Test
    public void specialTargetsChangeWorld( ) throws Exception
    {
        // Columns are the target passed to Phone.travel, then the expected world, level, playerX
        // and playerY.
        final int[][] targets = { { 90, 0, 10, 0, 32 }, { 91, 1, 1, 104, 224 }, { 92, 2, 1, 88, 224 }, { 99, 0, 6, 80, 56 } };
        for ( int i = 0; i < targets.length; ++i )
        {
            Phone.travel( targets[i][0], 12 );
            assertEquals( targets[i][1], this.game.world );
            assertEquals( targets[i][2], this.game.level );
            assertEquals( targets[i][3], this.game.playerX );
            assertEquals( targets[i][4], this.game.playerY );
        }
    }

    @Test
    public void stairsAndTheGateLeadOn( )
    {
        // Runs for levels 2 and 8 of world 1; each leads to the next level and enters at edge 10.
        for ( int level = 2; level < 9; level += 6 )
        {
            load( 1, level );
            at( 20, 40 );
            this.game.checkLevelTriggers( );
            assertEquals( level + 1, this.game.nextLevel );
            assertEquals( 10, this.game.entryEdge );
        }
        load( 0, 6 );
        at( 90, 120 );
        this.game.lastDy = -1;
        this.game.shotFired = true;
        this.game.weaponType = 2;
        this.game.checkLevelTriggers( );
        // With weapon 2 the blocking tiles in this strip are still there (mask 1 is set).
        assertEquals( 1, this.game.tileMask( 72, 96, 47, 7, 1 ) );
        this.game.weaponType = 3;
        this.game.checkLevelTriggers( );
        // Weapon 3 opens the strip. Reloading the level keeps it open, so the opening is stored
        // outside the map data.
        assertEquals( 0, this.game.tileMask( 72, 96, 47, 7, 1 ) );
        this.game.loadLevel( );
        assertEquals( 0, this.game.tileMask( 72, 96, 47, 7, 1 ) );
        at( 80, 40 );
        this.game.checkLevelTriggers( );
        // Target 92 is one of the special targets that Phone.travel sends to world 2, level 1.
        assertEquals( 92, this.game.nextLevel );
        assertEquals( 1, this.game.pendingAction );
    }

    @Test
    public void walkSlidesAroundTheCornerOfAnOpening( ) throws Exception
    {
        load( 0, 1 );
        // Right held: row 31 of the right edge is wall and rows 32 to 46 are open.
        this.game.canvas.dirX = ( this.game.inputX = 1 );
        at( 202, 240 );
        this.game.handleMovement( );
        this.game.canvas.dirX = 0;
        // One step moves 3 to the right and slides 3 down into the opening, from 202, 240 to 205,
        // 243.
        assertEquals( 205, this.game.playerX );
        assertEquals( 243, this.game.playerY );
        assertEquals( 0, this.game.facing );
    }

    int take( final int type )
    {
        // Replaces world 0, level 1's pickups with a single one of the given type, so a test sees
        // only its own pickup.
        this.game.pickups[0][1] = new byte[][] { { 30, (byte)type, 12, 40 } };
        at( 88, 312 );
        this.game.updateTriggers( );
        // A taken pickup has its first byte negated, 30 becoming -30.
        return this.game.pickups[0][1][0][0];
    }

    @Test
    public void pickupsAreCappedAndWeapon3MovesTheStage( )
    {
        load( 0, 1 );
        this.game.ammo[3] = 995;
        this.game.stage = 1;
        assertEquals( -30, take( 3 ) );
        // 995 plus the pickup is capped at 999.
        assertEquals( 999, this.game.ammo[3] );
        assertEquals( 3, this.game.weaponType );
        assertEquals( 2, this.game.stage );
        this.game.stage = 0;
        take( 3 );
        // A weapon 3 pickup moves the stage from 1 to 2 but leaves stage 0 alone.
        assertEquals( 0, this.game.stage );
        this.game.health = 90;
        take( 4 );
        // Health from 90 is capped at 99, and bombs already at 99 stay there.
        assertEquals( 99, this.game.health );
        this.game.bombCount = 99;
        take( 5 );
        assertEquals( 99, this.game.bombCount );
    }

    @Test
    public void emptyWeaponFallsBackAndKey0CyclesToWeaponsWithAmmo( )
    {
        load( 0, 1 );
        final int[] ammo = this.game.ammo;
        ammo[1] = 5;
        ammo[3] = 1;
        this.game.weaponType = 3;
        this.game.fireShot( );
        // Firing the last round of weapon 3 falls back to weapon 1, which still has ammo.
        assertEquals( 1, this.game.weaponType );
        assertEquals( 0, ammo[3] );
        this.game.fireShot( );
        assertEquals( 4, ammo[1] );
        ammo[3] = 1;
        for ( int weapon = 3; weapon < 5; ++weapon )
        {
            // The game thread copies the canvas keys each frame, so the key is set just before each call.
            this.game.prevPressedKey = 0;
            this.game.pressedKey = 10;
            this.game.handleMovement( );
            // From weapon 1 the press skips weapon 2, which has no ammo, and picks 3. The next
            // press wraps to 0 (4 & 3).
            assertEquals( weapon & 3, this.game.weaponType );
        }
    }

    @Test
    public void openedTriggerStaysOpenUntilANewGame( )
    {
        load( 1, 1 );
        this.game.bombCount = 1;
        this.game.lastDx = 1;
        at( 62, 30 );
        this.game.exitPending = false;
        this.game.updateTriggers( );
        // Using the only bomb here negates the trigger's first byte to -21 and spends the bomb.
        assertEquals( -21, this.game.triggers[1][1][0][0] );
        assertEquals( 0, this.game.bombCount );
        this.game.loadLevel( );
        for ( int y = 4; y < 7; ++y )
        {
            // The reloaded map shows the opened trigger: rows 4 to 6 of column 10 (rows are 32
            // wide) read 1, and row 3 column 8 reads 11.
            assertEquals( 1, this.game.mapData[y * 32 + 10] );
        }
        assertEquals( 11, this.game.mapData[3 * 32 + 8] );
        this.game.resetLevelState( );
        assertEquals( 21, this.game.triggers[1][1][0][0] );
    }

    @Test
    public void enemyIsHurtThenDiesAndDrainsOnlyTheVulnerable( )
    {
        load( 0, 1 );
        final Game.Enemy enemy = this.game.enemies[this.game.spawnEnemy( 150, 200 )];
        enemy.hitPoints = 3;
        enemy.pendingDamage = 2;
        // Damage below the enemy's hit points returns false and puts it in mode 1 until it
        // recovers to mode 0.
        assertFalse( enemy.update( ) );
        assertEquals( 1, enemy.mode );
        for ( int i = 0; i < 10 && enemy.mode != 0; ++i )
        {
            enemy.update( );
        }
        assertEquals( 0, enemy.mode );
        enemy.pendingDamage = 2;
        enemy.update( );
        // A further 2 points, 4 in all against 3, puts it in mode 80. update returns true only
        // after more than 11 and fewer than 50 frames.
        assertEquals( 80, enemy.mode );
        int frames = 1;
        while ( frames < 50 && !enemy.update( ) )
        {
            ++frames;
        }
        assertTrue( frames > 11 && frames < 50 );
        enemy.x = this.game.playerX;
        enemy.y = this.game.playerY;
        enemy.mode = 0;
        enemy.walk( );
        // Walking onto the player takes health to 49 once; with invulnerable set the second walk
        // costs nothing.
        assertEquals( 49, this.game.health );
        this.game.invulnerable = true;
        enemy.walk( );
        assertEquals( 49, this.game.health );
    }

    @Test
    public void bossMovesBetweenStopsAndDiesBelowZero( )
    {
        load( 2, 7 );
        final Sprite boss = this.game.sprites[this.game.bossSprite];
        at( 88, 150 );
        // First waits until the boss is in state 2 and has left x 88, then until it leaves state
        // 2, so it ends at a stop: x 56 in bossMode 0, else 120.
        for ( int i = 0; i < 100 && ( this.game.bossState != 2 || boss.x == 88 ); ++i )
        {
            this.game.updateBoss( );
        }
        for ( int i = 0; i < 100 && this.game.bossState == 2; ++i )
        {
            this.game.updateBoss( );
        }
        assertEquals( this.game.bossMode == 0 ? 56 : 120, boss.x );
        this.game.spawnTimer = 1;
        this.game.spawnEnemies( );
        final Game.Enemy enemy = this.game.enemies[this.game.enemySlots[0]];
        // The first spawned enemy appears at x 16 or 160, y 24.
        assertTrue( ( enemy.x == 16 || enemy.x == 160 ) && enemy.y == 24 );
        at( boss.x, 150 );
        this.game.facing = 6;
        this.game.weaponType = 3;
        this.game.shotFired = true;
        int hits = 0;
        while ( hits < 20 && this.game.bossState != 10 )
        {
            this.game.updateBoss( );
            ++hits;
        }
        // Standing under the boss firing weapon 3 with facing 6, it takes 8 updates to reach state
        // 10.
        assertEquals( 8, hits );
        for ( int i = 0; i < 20 && boss.state != 0; ++i )
        {
            this.game.updateSprites( );
        }
        this.game.updateBoss( );
        // Once the boss sprite has run down to state 0, the next update frees it and sets the
        // canvas mode to 10. newGameNext then handles that open screen.
        assertEquals( -1, this.game.bossSprite );
        assertEquals( 10, this.game.canvas.mode );
    }

    @Test
    public void spritePoolFillsAndReusesAFreedSlot( )
    {
        load( 0, 1 );
        for ( int i = 1; i < 32; ++i )
        {
            // Slots 1 to 31 are handed out in order and a 32nd request gets -1.
            assertEquals( i, this.game.spawnSprite( -1, 0, 0, 3, 2, 1, 528 ) );
        }
        assertEquals( -1, this.game.spawnSprite( -1, 0, 0, 3, 2, 1, 528 ) );
        this.game.releaseSprite( 5 );
        this.game.updateSprites( );
        // Releasing slot 5 takes effect on the next updateSprites: the count drops to 31, slot 5
        // is stored at freeSlots[31], and it is the next slot handed out.
        assertEquals( 31, this.game.spriteCount );
        assertEquals( 5, this.game.freeSlots[31] );
        assertEquals( 5, this.game.spawnSprite( -1, 0, 0, 3, 2, 1, 528 ) );
        for ( int i = 0; i < 4; ++i )
        {
            assertEquals( i, this.game.spawnEnemy( 100, 100 ) );
        }
        // The enemy pool holds four, slots 0 to 3.
        assertEquals( -1, this.game.spawnEnemy( 100, 100 ) );
    }

    @Test
    public void brokenCheatSequenceStartsOver( )
    {
        this.game.cheatIndex = 0;
        this.game.invulnerable = false;
        final int[] keys = { 7, 7, 7, 7, 3, 3, 5, 7, 7, 7, 7, 7 };
        for ( int i = 0; i < keys.length; ++i )
        {
            this.game.checkCheatCode( keys[i] );
        }
        // The sequence breaks partway, and the later keys do not complete a fresh start, so the
        // index ends at 0 with invulnerability still off.
        assertEquals( 0, this.game.cheatIndex );
        assertFalse( this.game.invulnerable );
    }

    @Test
    public void storedSettingsOutOfRangeReadAsOn( ) throws Exception
    {
        final RecordStore store = RecordStore.openRecordStore( "Zombies_Prefs", true );
        if ( store.getNumRecords( ) == 0 )
        {
            // A record is added first when the store is empty, because setRecord needs record 1 to
            // exist.
            store.addRecord( new byte[3], 0, 3 );
        }
        store.setRecord( 1, new byte[] { 5, -3, 0 }, 0, 3 );
        store.closeRecordStore( );
        // Both are zeroed first, so reading 1 afterwards can only come from loadPreferences
        // turning the bytes 5 and -3 into 1.
        this.game.musicEnabled = ( this.game.sfxEnabled = 0 );
        this.game.loadPreferences( );
        assertEquals( 1, this.game.musicEnabled );
        assertEquals( 1, this.game.sfxEnabled );
    }
}
