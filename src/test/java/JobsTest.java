/*
 * Plays the game through Phone and checks each job against Game's fields, the map bytes, the
 * pickup and trigger tables, the canvas mode and drawn pixels. All tests share the one running
 * MIDlet that Phone holds, so each starts with restart, newGame or travel, which bring it to a
 * known point whatever the previous test left. Input goes through the canvas key callbacks, and
 * every step waits until the game thread has read the keys, so the assertions run on a settled
 * state. Waits poll with timeouts and fail the test instead of hanging.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

//One test for each job of the game, played with key presses on the running MIDlet
public class JobsTest
{
    /**
     * Game actions, turned into this device's key codes by key.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    static int key( final int action )
    {
        return Phone.key( action );
    }

    /**
     * Reads one ARGB pixel, so drawn output can be compared with a picture loaded fresh from its
     * PNG.
     */
    static int pixel( final Image image, final int x, final int y )
    {
        final int[] rgb = new int[1];
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0];
    }

    @Test
    public void startShowsTheLogosThenTheTitle( ) throws Exception
    {
        final Game game = Phone.restart( );
        final String[] pictures = { "/Gfx/Manga.png", "/Gfx/Producido.png", "/Gfx/Caratula.png" };
        for ( int i = 0; i < 3; ++i )
        {
            // Pixel (5, 5) of each captured picture must match the matching PNG, in the order the
            // pictures were shown.
            assertEquals( pixel( Image.createImage( pictures[i] ), 5, 5 ), pixel( Phone.shown[i], 5, 5 ) );
        }
        for ( int i = 1; i < 3; ++i )
        {
            // Consecutive pictures must stay up for 2450 to 3500 ms.
            final long shownFor = Phone.shownAt[i] - Phone.shownAt[i - 1];
            assertTrue( "logo shown for " + shownFor, shownFor >= 2450 && shownFor < 3500 );
        }
        // The title picture stays in slot 0 as the same object Phone recorded.
        assertSame( Phone.shown[2], game.canvas.images[0] );
        // The title waits in state 50, the same state park waits for under the pause screen.
        assertEquals( 50, game.state );
        assertEquals( -1, game.canvas.mode );
    }

    @Test
    public void mainMenuSwitchesMusicAndSoundShowsHelpAndExits( ) throws Exception
    {
        final Game game = Phone.restart( );
        // A number key on the title opens the main menu.
        Phone.press( Canvas.KEY_NUM5 );
        assertEquals( 0, game.canvas.mode );
        final int music = game.musicEnabled, sound = game.sfxEnabled;
        // DOWN moves to item 1, Music, and FIRE switches it; the next two rounds reach Sound and
        // then Help.
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        assertEquals( 1 - music, game.musicEnabled );
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        assertEquals( 1 - sound, game.sfxEnabled );
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        assertEquals( 20, game.canvas.mode );
        // FIRE leaves help open, and only a vertical move closes it, as its own text says.
        Phone.press( key( FIRE ) );
        assertEquals( 20, game.canvas.mode );
        Phone.press( key( UP ) );
        assertEquals( 0, game.canvas.mode );
        // From Start game, UP wraps to Exit: (0 - 1 + 5) % 5 = 4.
        Phone.press( key( UP ) );
        Phone.press( key( FIRE ) );
        // Ended means the game thread has stopped and the emulator no longer holds this MIDlet.
        Phone.waitFor( "the MIDlet to end", ( ) -> !game.gameThread.isAlive( ) && MIDletBridge.getCurrentMIDlet( ) != game );
    }

    @Test
    public void settingsAreSavedAtTheEndAndReadAtTheStart( ) throws Exception
    {
        final Game game = Phone.restart( );
        // FIRE also opens the main menu from the title.
        Phone.press( key( FIRE ) );
        // The values expected after both switches are flipped.
        final int music = 1 - game.musicEnabled, sound = 1 - game.sfxEnabled;
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        // Two more DOWNs from Sound, item 2, reach Exit, item 4.
        Phone.press( key( DOWN ) );
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        Phone.waitFor( "the MIDlet to end", ( ) -> !game.gameThread.isAlive( ) );
        // Record 1 of the preferences store holds the music byte and then the sound byte.
        final RecordStore store = RecordStore.openRecordStore( "Zombies_Prefs", false );
        final byte[] record = store.getRecord( 1 );
        store.closeRecordStore( );
        assertEquals( music, record[0] );
        assertEquals( sound, record[1] );
        // start sees exitFlag set and starts the MIDlet again, which must read both settings back.
        assertEquals( music, Phone.start( ).musicEnabled );
        assertEquals( sound, Phone.game.sfxEnabled );
    }

    @Test
    public void newGameLoadsTheFirstLevelAndDrawsIt( ) throws Exception
    {
        final Game game = Phone.newGame( );
        assertEquals( 0, game.world );
        assertEquals( 1, game.level );
        // The first level starts the player at (88, 352), with full health and lives.
        assertEquals( 88, game.playerX );
        assertEquals( 352, game.playerY );
        assertEquals( 6, game.facing );
        assertEquals( 50, game.health );
        assertEquals( 3, game.lives );
        // The level file is the raw 29 by 48 tile bytes, which must equal the loaded map.
        final byte[] map = new byte[29 * 48];
        new DataInputStream( Game.class.getResourceAsStream( "/Data/Fase01.map" ) ).readFully( map );
        assertArrayEquals( map, game.mapData );
        // The view keeps the player in sight and stays inside the map.
        assertEquals( 16, game.canvas.viewArea.x );
        assertEquals( 48 * 8 - 208, game.canvas.viewArea.y );
        final Image screen = Image.createImage( game.canvas.viewW, game.canvas.viewH );
        game.canvas.paint( screen.getGraphics( ) );
        // Screen position of map pixel (0, 0): the offset minus the view's (16, 176).
        final int left = game.offsetX - 16, top = game.offsetY - 176;
        // The tile at map pixel (40, 200), column 5 and row 25, is checked against the top-left
        // pixel of the tile set.
        assertEquals( pixel( Image.createImage( "/Gfx/Tiles0.png" ), 0, 0 ), pixel( screen, left + 40, top + 200 ) );
        // A point 4 pixels into the player's 32x32 frame at (88, 352) must match the top-left
        // pixel of the player sheet.
        assertEquals( pixel( Image.createImage( "/Gfx/Sprites0.png" ), 0, 0 ), pixel( screen, left + 92, top + 356 ) );
        boolean text = false;
        // The band 196 to 208 rows below offsetY holds the status line. A pixel counts as text
        // when all three channels are at least 0xC0.
        for ( int x = 0; x < 176; ++x )
        {
            for ( int y = game.offsetY + 196; y < game.offsetY + 208; ++y )
            {
                text |= ( pixel( screen, x, y ) & 0xC0C0C0 ) == 0xC0C0C0;
            }
        }
        assertTrue( "health, ammo and bombs are written", text );
    }

    @Test
    public void walkingStopsAtWallsAndFacesTheDirection( ) throws Exception
    {
        final Game game = Phone.newGame( );
        // Up and left are held together.
        Phone.down( key( UP ) );
        Phone.down( key( LEFT ) );
        // The player stops at x -2, against the left wall.
        Phone.waitFor( "the left wall", ( ) -> game.playerX == -2 );
        Phone.frames( 3 );
        assertEquals( -2, game.playerX );
        assertEquals( 5, game.facing );
        // More than 90 pixels up, in steps of 3.
        assertTrue( game.playerY < 352 - 90 );
        assertEquals( 0, ( 352 - game.playerY ) % 3 );
        Phone.up( key( LEFT ) );
        Phone.up( key( UP ) );
    }

    @Test
    public void fireHurtsTheNearestEnemyInLine( ) throws Exception
    {
        final Game game = Phone.newGame( );
        // A drop in health shows an enemy is touching the player.
        Phone.waitFor( "an enemy at the player", ( ) -> game.health < 50 );
        Game.Enemy enemy = null;
        for ( int i = 0; i < game.enemyCount; ++i )
        {
            final Game.Enemy other = game.enemies[game.enemySlots[i]];
            // The same overlap as the game's touch test: the enemy's central 16x16 square against
            // the player's central 12x12.
            if ( game.rectsOverlap( other.x + 8, other.y + 8, 16, 16, game.playerX + 10, game.playerY + 10, 12, 12 ) )
            {
                enemy = other;
            }
        }
        final int before = enemy.hitPoints;
        // One press turns the player toward the enemy, then FIRE shoots.
        Phone.press( key( enemy.y < game.playerY ? UP : DOWN ) );
        Phone.press( key( FIRE ) );
        Phone.frames( 2 );
        // Exactly one hit point is lost per shot.
        assertEquals( before - 1, enemy.hitPoints );
        assertTrue( enemy.mode == 1 || enemy.mode == 80 );
    }

    @Test
    public void enemiesComeFromOutsideTheViewAndDrainHealth( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.waitFor( "an enemy", ( ) -> game.enemyCount > 0 );
        final Game.Enemy enemy = game.enemies[game.enemySlots[0]];
        final GameView.Area view = game.canvas.viewArea;
        // New enemies appear just outside one edge of the view; a 32-pixel sprite at view.x - 32
        // is fully hidden on the left.
        assertTrue( enemy.x == view.x + view.width || enemy.x == view.x - 32 || enemy.y == view.y + view.height || enemy.y == view.y - 32 );
        // The timer for the next spawn is between 48 and 99 right after a spawn.
        assertTrue( game.spawnTimer >= 48 && game.spawnTimer < 100 );
        final int distance = Math.abs( enemy.x - game.playerX ) + Math.abs( enemy.y - game.playerY );
        Phone.frames( 5 );
        // Over five frames the enemy's x plus y distance to the player shrinks.
        assertTrue( Math.abs( enemy.x - game.playerX ) + Math.abs( enemy.y - game.playerY ) < distance );
        Phone.waitFor( "the enemy to reach the player", ( ) -> game.health < 50 );
        final int health = game.health;
        Phone.frames( 5 );
        // While touching, health falls by at least 5 over five frames.
        assertTrue( game.health <= health - 5 );
    }

    @Test
    public void pickupsAddAmmoHealthAndBombsAndStayTaken( ) throws Exception
    {
        final Game game = Phone.newGame( );
        // Pickup entries of world 0, level 1; an entry's first byte goes negative once taken and
        // is 30 in a fresh game.
        final byte[][] pickups = game.pickups[0][1];
        // Walking up takes weapon 3, which selects it with 10 rounds.
        Phone.hold( key( UP ), "weapon 3", ( ) -> pickups[2][0] < 0 );
        assertEquals( 10, game.ammo[3] );
        assertEquals( 3, game.weaponType );
        Phone.hold( key( LEFT ), "weapons 2 and 1", ( ) -> pickups[0][0] < 0 );
        assertEquals( 50, game.ammo[2] );
        assertEquals( 100, game.ammo[1] );
        Phone.hold( key( RIGHT ), "the health", ( ) -> game.playerX >= 108 );
        final int health = game.health;
        Phone.hold( key( RIGHT ), "the health and the bomb", ( ) -> pickups[4][0] < 0 );
        assertTrue( game.health > health );
        assertEquals( 1, game.bombCount );
        Phone.hold( key( LEFT ), "the top opening", ( ) -> game.playerX < 100 );
        Phone.hold( key( UP ), "level 10", ( ) -> game.level == 10 );
        // Going to level 10 and back reloads level 1, with the same entries still taken.
        Phone.hold( key( DOWN ), "level 1", ( ) -> game.level == 1 && game.state == 104 );
        for ( int i = 0; i < 5; ++i )
        {
            assertTrue( game.pickups[0][1][i][0] < 0 );
            // Taken pickups sit on row 40 of the 29-wide map, at columns 2, 7, 12, 17 and 22, and
            // read 26 after the reload.
            assertEquals( 26, game.mapData[40 * 29 + 2 + 5 * i] );
        }
        assertEquals( 100, game.ammo[1] );
        Phone.newGame( );
        // A new game restores every pickup.
        assertEquals( 30, game.pickups[0][1][0][0] );
    }

    @Test
    public void bombOpensTriggerWallForGood( ) throws Exception
    {
        final Game game = Phone.newGame( );
        // Taking the exit named 91 leads into world 1.
        Phone.travel( 91, 0 );
        assertEquals( 1, game.world );
        Phone.hold( key( UP ), "the pickup row", ( ) -> game.playerY <= 198 );
        Phone.hold( key( RIGHT ), "the bomb", ( ) -> game.bombCount == 1 );
        Phone.hold( key( RIGHT ), "the wall", ( ) -> game.playerX >= 172 );
        // The trigger entry's first byte goes negative as the bomb opens the wall, using up the
        // bomb.
        Phone.hold( key( UP ), "the wall to open", ( ) -> game.triggers[1][1][2][0] < 0 );
        assertEquals( 0, game.bombCount );
        // Row 22 of this 32-wide map: columns 25 to 27 turn to tile 1.
        for ( int x = 25; x < 28; ++x )
        {
            assertEquals( 1, game.mapData[22 * 32 + x] );
        }
        // Leaving and coming back keeps the wall open; only a new game restores the trigger, to
        // 20.
        Phone.travel( 90, 12 );
        Phone.travel( 91, 0 );
        assertEquals( 1, game.mapData[22 * 32 + 26] );
        Phone.newGame( );
        assertEquals( 20, game.triggers[1][1][2][0] );
    }

    @Test
    public void edgeOpeningLeadsToTheNamedLevelAndBack( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.hold( key( RIGHT ), "level 2", ( ) -> game.level == 2 && game.state == 104 );
        // Entering level 2 from the right edge of level 1 moves y by 22 rows, 352 - 176 = 176, and
        // puts x off the left edge.
        assertEquals( 352 - 22 * 8, game.playerY );
        assertTrue( game.playerX < 0 );
        Phone.hold( key( LEFT ), "level 1", ( ) -> game.level == 1 && game.state == 104 );
        assertEquals( 352, game.playerY );
        // Going back restores y 352 and places x past 29 * 8 - 32 = 200, at the right edge.
        assertTrue( game.playerX > 29 * 8 - 32 );
    }

    @Test
    public void exitTileShowsTheLevelCompleteScreen( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.hold( key( UP ), "the rows of the exit to level 3", ( ) -> game.playerY <= 120 );
        Phone.hold( key( RIGHT ), "level 3", ( ) -> game.level == 3 && game.state == 104 );
        Phone.hold( key( RIGHT ), "the column of the exit tile", ( ) -> game.playerX >= 88 );
        // Stepping on the exit tile brings state 50 with screen 10.
        Phone.hold( key( UP ), "the level complete screen", ( ) -> game.state == 50 );
        assertEquals( 10, game.canvas.mode );
        // FIRE resumes play in level 3.
        Phone.press( key( FIRE ) );
        assertEquals( 104, game.state );
        assertEquals( 3, game.level );
    }

    @Test
    public void bossDiesToShotsAndCompletesTheLevel( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.travel( 92, 0 );
        // A run of two exits and a walk that ends in world 2, where the boss is.
        Phone.hold( key( RIGHT ), "the columns of the exit from level 6", ( ) -> game.playerX >= 145 );
        Phone.travel( 7, 10 );
        assertEquals( 2, game.world );
        // The cheat from cheatCodeMakesThePlayerInvulnerable, followed by three 0 presses; 0
        // arrives as fireKey 10, which the help screen names as next weapon, and the assertion
        // expects weapon 3.
        final int[] cheat = { 7, 7, 7, 7, 3, 3, 4, 8, 8, 7, 7, 7, 2, 0, 0, 0 };
        for ( int i = 0; i < cheat.length; ++i )
        {
            Phone.press( Canvas.KEY_NUM0 + cheat[i] );
        }
        assertEquals( 3, game.weaponType );
        Phone.hold( key( UP ), "the boss's reach", ( ) -> game.playerY <= 206 );
        // The fight is capped at 60 seconds.
        final long end = System.currentTimeMillis( ) + 60000;
        while ( game.bossState < 10 && System.currentTimeMillis( ) < end )
        {
            final int offset = game.sprites[game.bossSprite].x - game.playerX;
            // Moves until the boss is within 4 pixels horizontally, turns up until facing is 6,
            // then fires.
            Phone.press( key( offset > 4 ? RIGHT : offset < -4 ? LEFT : game.facing != 6 ? UP : FIRE ) );
        }
        Phone.waitFor( "screen 10", ( ) -> game.canvas.mode == 10 );
        // After the boss dies, level complete shows and no boss sprite remains.
        assertEquals( -1, game.bossSprite );
    }

    @Test
    public void deathShowsGameOverThenANewGame( ) throws Exception
    {
        final Game game = Phone.newGame( );
        // With no input, enemies drain health to 0 and the game over screen appears.
        Phone.waitFor( "the game over screen", ( ) -> game.canvas.mode == 8 );
        assertEquals( 0, game.health );
        Phone.press( key( FIRE ) );
        // FIRE starts over with the first level's starting values.
        Phone.waitFor( "a new game", ( ) -> game.state == 104 );
        assertEquals( 50, game.health );
        assertEquals( 88, game.playerX );
        assertEquals( 1, game.level );
    }

    @Test
    public void pauseKeepsThePlaceSwitchesSettingsAndExits( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.hold( key( RIGHT ), "a step", ( ) -> game.playerX > 100 );
        final int x = game.playerX, music = game.musicEnabled, sound = game.sfxEnabled;
        // The soft key opens the pause menu over play.
        Phone.press( Phone.SOFT );
        assertEquals( 1, game.canvas.mode );
        // Items 1 and 2 switch music and sound.
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        Phone.press( key( DOWN ) );
        Phone.press( key( FIRE ) );
        assertEquals( 1 - music, game.musicEnabled );
        assertEquals( 1 - sound, game.sfxEnabled );
        // Two UPs return to Continue, which resumes play with the player where he stood.
        Phone.press( key( UP ) );
        Phone.press( key( UP ) );
        Phone.press( key( FIRE ) );
        assertEquals( 104, game.state );
        assertEquals( x, game.playerX );
        Phone.press( Phone.SOFT );
        // From Continue, UP wraps to Exit: (0 - 1 + 4) % 4 = 3.
        Phone.press( key( UP ) );
        Phone.press( key( FIRE ) );
        Phone.waitFor( "the MIDlet to end", ( ) -> !game.gameThread.isAlive( ) );
    }

    @Test
    public void hiddenGameWaitsForAKey( ) throws Exception
    {
        final Game game = Phone.newGame( );
        final Display display = Display.getDisplay( game );
        // Showing another screen hides the canvas, so hideNotify saves state 104 and switches to
        // the wait state.
        display.setCurrent( new Form( "Call" ) );
        Phone.waitFor( "the wait", ( ) -> game.state == 200 );
        // A second call while still waiting must keep the saved state.
        game.canvas.hideNotify( );
        assertEquals( 104, game.returnState );
        display.setCurrent( game.canvas );
        Phone.waitFor( "the game on screen", game.canvas::isShown );
        final int x = game.playerX;
        // One key ends the wait and restores play without moving the player.
        Phone.press( key( FIRE ) );
        assertEquals( 104, game.state );
        assertEquals( x, game.playerX );
        assertFalse( game.returnPending );
    }

    @Test
    public void cheatCodeMakesThePlayerInvulnerable( ) throws Exception
    {
        final Game game = Phone.newGame( );
        final int[] cheat = { 7, 7, 7, 7, 3, 3, 4, 8, 8, 7, 7, 7, 2 };
        for ( int i = 0; i < cheat.length; ++i )
        {
            Phone.press( Canvas.KEY_NUM0 + cheat[i] );
        }
        assertTrue( game.invulnerable );
        assertEquals( 99, game.bombCount );
        // Weapon 0 keeps 0 ammo, and the other three get 999.
        assertArrayEquals( new int[] { 0, 999, 999, 999 }, game.ammo );
    }

    @Test
    public void soundsPlayOnlyWhileSwitchedOn( ) throws Exception
    {
        final Game game = Phone.newGame( );
        Phone.press( Phone.SOFT );
        Phone.press( key( DOWN ) );
        // Two FIREs on Music: the music player exists exactly while music is on.
        for ( int i = 0; i < 2; ++i )
        {
            Phone.press( key( FIRE ) );
            assertEquals( game.musicEnabled == 1, game.canvas.music != null );
        }
        Phone.press( key( UP ) );
        Phone.press( key( FIRE ) );
        for ( int i = 0; i < 2; ++i )
        {
            // Each round switches effects through the pause menu and resumes. The next 0 press
            // must leave a new effect player only while effects are on.
            Phone.press( Phone.SOFT );
            Phone.press( key( DOWN ) );
            Phone.press( key( DOWN ) );
            Phone.press( key( FIRE ) );
            Phone.press( key( UP ) );
            Phone.press( key( UP ) );
            Phone.press( key( FIRE ) );
            final Player sound = game.canvas.sound;
            Phone.press( Canvas.KEY_NUM0 );
            assertEquals( game.sfxEnabled == 1, sound != game.canvas.sound );
        }
    }
}
