/*
 * Runs the game for the tests on MicroEmulator, keeping one Game in a static field that every test
 * reuses. The key helpers call the canvas callbacks directly and then wait until Game's copies of
 * the held keys match the canvas, so every press is seen by at least one frame. park brings the
 * game to the pause screen, where the game thread only waits. newGame and travel then set Game
 * fields there before the FIRE that resumes play. start boots the emulator on first use and starts
 * the MIDlet again after an exit.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

//The phone the tests play on: Game started by MicroEmulator, headless with the record store in memory, and played with its keys
public class Phone
{
    /**
     * A negative code with no game action, which keyPressed reads as a soft key.
     */
    public static final int SOFT = -6;
    public static Game game;
    //The full-screen pictures that the last start showed, and when
    public static Image[] shown = new Image[3];
    public static long[] shownAt = new long[3];

    //Starts the MIDlet, or starts it again on the same phone once it has ended, and waits for the title
    public static Game start( ) throws Exception
    {
        // A running game is reused; exitFlag set means it has ended.
        if ( game != null && game.exitFlag == 0 )
        {
            return game;
        }
        if ( game == null )
        {
            // The first start boots the emulator headless with the system class loader, so the
            // cast below and the tests' field access use the same Game class as the MIDlet.
            Headless.main( new String[] { "--appclassloader", "system", "Game" } );
        }
        else
        {
            ( (Common) MIDletBridge.getMicroEmulator( ) ).initMIDlet( true );
        }
        game = (Game) MIDletBridge.getCurrentMIDlet( );
        final long end = System.currentTimeMillis( ) + 20000;
        // Polls every 2 ms until the title, recording up to three distinct pictures and when each
        // appeared.
        for ( int n = 0; game.canvas.mode != -1 && System.currentTimeMillis( ) < end; Thread.sleep( 2 ) )
        {
            final Image picture = game.canvas.images[0];
            // Compared by identity, so a picture still up on the next poll is recorded only once.
            if ( picture != null && n < 3 && ( n == 0 || picture != shown[n - 1] ) )
            {
                shown[n] = picture;
                shownAt[n++] = System.currentTimeMillis( );
            }
        }
        waitFor( "the title", () -> game.canvas.mode == -1 );
        return game;
    }

    //Ends the MIDlet through the Exit of the pause screen, and starts it again
    public static Game restart( ) throws Exception
    {
        park( );
        // On the pause menu UP wraps from Continue to Exit.
        press( key( Canvas.UP ) );
        press( key( Canvas.FIRE ) );
        waitFor( "the MIDlet to end", ( ) -> !game.gameThread.isAlive( ) );
        return start( );
    }

    public static int key( final int gameAction )
    {
        return game.canvas.getKeyCode( gameAction );
    }

    public static void down( final int keyCode ) throws Exception
    {
        // Called directly, as the platform would call it.
        game.canvas.keyPressed( keyCode );
        waitFor( "the game to read the key", Phone::inputRead );
    }

    public static void up( final int keyCode ) throws Exception
    {
        game.canvas.keyReleased( keyCode );
        // The end of the game thread also counts, because Exit stops it from reading keys.
        waitFor( "the game to read the key", ( ) -> inputRead( ) || !game.gameThread.isAlive( ) );
    }

    public static void press( final int keyCode ) throws Exception
    {
        down( keyCode );
        up( keyCode );
    }

    //Holds a key until the condition holds
    public static void hold( final int keyCode, final String until, final BooleanSupplier condition ) throws Exception
    {
        down( keyCode );
        try
        {
            waitFor( until, condition );
        }
        finally
        {
            up( keyCode );
        }
    }

    //True once the game has read the keys that the canvas holds now
    public static boolean inputRead( )
    {
        final GameView canvas = game.canvas;
        // Game's copies of the four held-key values must equal the canvas fields.
        return game.inputX == canvas.dirX && game.inputY == canvas.dirY && game.pressedKey == canvas.fireKey && game.actionKey == canvas.actionKey;
    }

    public static void waitFor( final String what, final BooleanSupplier condition ) throws Exception
    {
        // 30 seconds before the test fails.
        final long end = System.currentTimeMillis( ) + 30000;
        while ( !condition.getAsBoolean( ) )
        {
            if ( System.currentTimeMillis( ) > end )
            {
                fail( "timed out waiting for " + what );
            }
            Thread.sleep( 1 );
        }
    }

    public static void frames( final int count ) throws Exception
    {
        for ( int i = 0; i < count; ++i )
        {
            // frameStartTime changes once per frame, so each wait covers one frame.
            final long frame = game.frameStartTime;
            waitFor( "a frame", ( ) -> game.frameStartTime != frame );
        }
    }

    //Opens the pause screen over play; there the game thread only waits for a key
    public static void park( ) throws Exception
    {
        start( );
        // Clears keys a failed test may have left held.
        game.canvas.dirX = ( game.canvas.dirY = ( game.canvas.fireKey = ( game.canvas.actionKey = 0 ) ) );
        final long end = System.currentTimeMillis( ) + 30000;
        while ( game.state != 50 || game.canvas.mode != 1 )
        {
            if ( System.currentTimeMillis( ) > end )
            {
                fail( "could not pause the game" );
            }
            // In play, the soft key opens pause; on help, DOWN closes it; on any other screen,
            // FIRE acts. This repeats until the pause menu is up.
            press( game.state == 104 ? SOFT : key( game.canvas.mode == 20 ? Canvas.DOWN : Canvas.FIRE ) );
        }
    }

    //A new game, from wherever the game is: as on the game over screen, the closing screen returns to state 102
    public static Game newGame( ) throws Exception
    {
        park( );
        game.savedState = 102;
        // FIRE on Continue resumes into the state 102 set here.
        press( key( Canvas.FIRE ) );
        waitFor( "a new game", ( ) -> game.state == 104 );
        return game;
    }

    //Takes the player to the level an exit names, with the edge it leaves by
    public static void travel( final int nextLevel, final int entryEdge ) throws Exception
    {
        park( );
        game.nextLevel = nextLevel;
        game.entryEdge = entryEdge;
        // With these set, the game takes the named exit when play resumes.
        game.pendingAction = 1;
        press( key( Canvas.FIRE ) );
        // Play state, the exit handled and sprites loaded mean the level is ready.
        waitFor( "the level", ( ) -> game.state == 104 && game.pendingAction == 0 && game.sprites != null );
    }
}
