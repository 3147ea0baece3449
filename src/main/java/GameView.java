/*
 * Connects the game to the screen and keys. Key callbacks write the held-key fields, which Game
 * copies once a frame. paint draws either the full-screen picture in images[0] or the tile map,
 * sprites and status line of the part that follow centres on the player, and then a box with the
 * current screen's lines. showScreen, checkMove and advanceScreen run the menus and report back
 * through Game's flags. playSound keeps at most one music player and one effect player. loadAssets
 * must run before enterLevelView, which takes the tile set from images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//Full-screen canvas: reads the keys, draws the play view and the screens over it, and plays the sounds
public class GameView extends Canvas
{
    public Game game;
    /**
     * Read after setFullScreenMode, so they are the whole canvas; paint blacks out all of it,
     * while play is drawn in the game's viewWidth by viewHeight area at offsetX, offsetY.
     */
    public int viewW, viewH;
    /**
     * Keys held now, read once a frame by Game.updateInput: direction keys as -1, 0 or 1, number
     * keys 1 to 9 as their digit and 0 as 10, and 1 for FIRE or -1 for a soft key.
     */
    public int dirX, dirY, fireKey, actionKey;
    /**
     * Screen shown over the view: -1 title, 0 main menu, 1 pause, 8 game over, 10 to 13 level
     * complete, 20 help, and -2 none.
     */
    public int mode = -2;
    /**
     * Index into screenLines on menu screens 0 and 1; showScreen resets it to 0 and checkMove
     * wraps it.
     */
    public int selection;
    /**
     * Recomputed by follow on every paint of the map, so it always matches the player's latest
     * position.
     */
    public Area viewArea = new Area( );
    /**
     * Slot 0 is the full-screen picture, 1 to 3 the tile sets of worlds 0 to 2, and 4 on the
     * sprite sheets, by the high byte of the sprite flags.
     */
    public Image[] images = new Image[12];
    /**
     * A tile code t is cut from column t % 16 and row t / 16 of this sheet in 8-pixel steps, so
     * the sheet is 16 tiles wide; while it is null, paint draws no map.
     */
    public Image tiles;
    /**
     * playSound closes the player of the same kind before storing a new one; close returns null so
     * a field can be cleared in one assignment.
     */
    public Player music, sound;

    //Part of the map on screen, in map pixels
    public static class Area
    {
        public int x, y, width, height;
    }

    public GameView( final Game game )
    {
        this.game = game;
        // Switched on before the size is read, so getWidth and getHeight report the full-screen
        // size.
        this.setFullScreenMode( true );
        this.viewW = this.getWidth( );
        this.viewH = this.getHeight( );
    }

    public void loadAssets( )
    {
        // Collision tables hold the flags of each tile code at code + 128, as tileMask reads them.
        this.game.readResource( this.game.collisionMap0, "/Data/Tiles0.col" );
        this.game.readResource( this.game.collisionMap1, "/Data/Tiles1.col" );
        this.game.readResource( this.game.collisionMap2, "/Data/Tiles2.col" );
        for ( int i = 0; i < 3; ++i )
        {
            this.loadImage( "/Gfx/Tiles" + i + ".png", 1 + i );
        }
        // Sheet n goes to slot 4 + n, so sheet 7 fills slot 11, the last of the 12; slots 8 to 10
        // stay null and paint skips any sprite whose high flag byte points there.
        final int[] sheets = { 0, 1, 2, 3, 7 };
        for ( int i = 0; i < sheets.length; ++i )
        {
            this.loadImage( "/Gfx/Sprites" + sheets[i] + ".png", 4 + sheets[i] );
        }
    }

    /**
     * Any failure leaves the slot null instead of throwing, so a missing sheet hides its sprites
     * and a missing tile set stops the map from drawing.
     */
    public void loadImage( final String path, final int slot )
    {
        try
        {
            this.images[slot] = Image.createImage( path );
        }
        catch ( Exception ex )
        {
            this.images[slot] = null;
        }
    }

    public void initLevelView( )
    {
        // The music starts with the title and loops until it is switched off.
        this.playSound( 0, -1 );
    }

    public void resetScreen( )
    {
        // With slot 0 empty, paint draws the map instead of the picture.
        this.images[0] = null;
    }

    public void enterLevelView( )
    {
        // Worlds 0 to 2 map to slots 1 to 3; follow runs so viewArea is valid before the first
        // paint.
        this.tiles = this.images[1 + this.game.world];
        this.follow( );
    }

    public void clearOverlay( )
    {
        // With mode -2, paint draws no box, unless the game is in the state-200 wait.
        this.mode = -2;
    }

    //Puts the view on the player, inside the map
    public void follow( )
    {
        final Game game = this.game;
        this.viewArea.width = game.viewWidth;
        this.viewArea.height = game.viewHeight;
        // The +16 centres the 32-pixel sprite, and the bounds keep the view on the map. Example
        // from the first level: a view 176 wide on a 29-tile map with the player at x 88 gives 88
        // + 16 - 88 = 16, under the limit 232 - 176 = 56, so x is 16. When the map is narrower
        // than the view, the upper bound goes negative and max makes it 0.
        this.viewArea.x = Math.max( 0, Math.min( game.playerX + 16 - game.viewWidth / 2, game.mapWidth * 8 - game.viewWidth ) );
        // Same for rows: player y 352 with a view 208 high gives 352 + 16 - 104 = 264, capped at
        // 48 * 8 - 208 = 176 on a 48-row map.
        this.viewArea.y = Math.max( 0, Math.min( game.playerY + 16 - game.viewHeight / 2, game.mapHeight * 8 - game.viewHeight ) );
    }

    public void showScreen( final int screen )
    {
        this.mode = screen;
        // Each screen opens on its first item.
        this.selection = 0;
    }

    public void resumeScreen( )
    {
        this.clearOverlay( );
    }

    //Lines of the current screen; on a menu, its items
    public String[] screenLines( )
    {
        // Built on every call, so the labels show a setting as soon as advanceScreen switches it.
        final String music = this.game.musicEnabled == 1 ? "Music: on" : "Music: off";
        final String sound = this.game.sfxEnabled == 1 ? "Sound: on" : "Sound: off";
        switch ( this.mode )
        {
            case -1:
                return new String[] { "Press a key" };
            case 0:
                return new String[] { "Start game", music, sound, "Help", "Exit" };
            case 1:
                return new String[] { "Continue", music, sound, "Exit" };
            case 8:
                return new String[] { "Game over" };
            case 20:
                return new String[] { "Arrows: walk", "Fire: shoot", "0: next weapon", "Soft key: pause", "Up or down: back" };
        }
        // Modes 10 to 13, and any other value, fall through to here.
        return new String[] { "Level complete" };
    }

    //Moves a menu's selection by move; true when the screen is to act
    public boolean checkMove( final int move, final int held, final boolean fire )
    {
        if ( this.mode == 0 || this.mode == 1 )
        {
            // 5 items on the main menu and 4 on the pause menu.
            final int count = this.screenLines( ).length;
            // Adding count keeps the sum non-negative for moves down to -count: selection 0 with
            // move -1 on the main menu gives (0 - 1 + 5) % 5 = 4, wrapping to Exit.
            this.selection = ( this.selection + move + count ) % count;
            return fire;
        }
        // Outside the two menus the selection is left alone, and any move or fire counts as
        // acting.
        return move != 0 || fire;
    }

    public void advanceScreen( )
    {
        final Game game = this.game;
        if ( this.mode == 20 )
        {
            this.showScreen( 0 );
            return;
        }
        if ( this.mode != 0 && this.mode != 1 )
        {
            // Title, game over and level complete screens hand control back to the game through
            // this flag.
            game.transitionFinished = 1;
            return;
        }
        // The pause menu is the main menu less Help, so its last item is Exit.
        switch ( this.mode == 1 && this.selection == 3 ? 4 : this.selection )
        {
            case 0:
                game.transitionFinished = 1;
                break;
            case 1:
                // XOR flips 0 and 1. The flag is flipped before playSound, which checks it;
                // switching music on restarts the tune.
                game.musicEnabled ^= 1;
                if ( game.musicEnabled == 1 )
                {
                    this.playSound( 0, -1 );
                }
                else
                {
                    // close returns null, so the field is cleared along with the player.
                    this.music = this.close( this.music );
                }
                break;
            case 2:
                // Only the flag changes; later effect calls check it.
                game.sfxEnabled ^= 1;
                break;
            case 3:
                this.showScreen( 20 );
                break;
            case 4:
                game.exitFlag = 1;
                break;
        }
    }

    /**
     * Sound 0 is the music, and 1 to 6 the effects: gate, pickup, enemy killed, player died, wall
     * blown and weapon switched. loops -1 repeats it until it is stopped.
     */
    public void playSound( final int id, final int loops )
    {
        // Music obeys musicEnabled and every effect obeys sfxEnabled; anything but 1 plays
        // nothing.
        if ( ( id == 0 ? this.game.musicEnabled : this.game.sfxEnabled ) != 1 )
        {
            return;
        }
        try
        {
            // Each sound is the MIDI resource /Snd/<id>.mid, opened fresh on every call.
            final Player player = Manager.createPlayer( this.getClass( ).getResourceAsStream( "/Snd/" + id + ".mid" ), "audio/midi" );
            if ( id == 0 )
            {
                // The old player of the same kind is closed before it is replaced, so a new effect
                // cuts off the one playing; the returned null is not needed because the field is
                // overwritten next.
                this.close( this.music );
                this.music = player;
            }
            else
            {
                this.close( this.sound );
                this.sound = player;
            }
            // Passed straight to MMAPI: -1 repeats without end and a positive count plays that
            // many times.
            player.setLoopCount( loops );
            player.start( );
        }
        catch ( Exception ex )
        {}
    }

    public Player close( final Player player )
    {
        if ( player != null )
        {
            player.close( );
        }
        return null;
    }

    public void pauseFor( final int ms )
    {
        try
        {
            // An interrupt ends the pause early, with no error.
            Thread.sleep( ms );
        }
        catch ( InterruptedException ex )
        {}
    }

    protected void hideNotify( )
    {
        // The game waits in state 200 until a key; a second call before that keeps the first state.
        // Setting the shown canvas current again also calls this, with the canvas still shown.
        if ( !this.isShown( ) && !this.game.returnPending )
        {
            // Saved so the game can return to this state after the key; the hiddenGameWaitsForAKey
            // test checks that it does.
            this.game.returnState = this.game.state;
            this.game.returnPending = true;
            this.game.state = 200;
        }
    }

    protected void keyPressed( final int keyCode )
    {
        // Digits are checked before game actions, so on a phone that maps 2, 4, 6 or 8 to
        // directions they still act as number keys.
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
        {
            // 0 becomes 10 so that 0 stays free to mean no key: KEY_NUM7 gives 7, KEY_NUM0 gives
            // 10.
            this.fireKey = keyCode == KEY_NUM0 ? 10 : keyCode - KEY_NUM0;
            return;
        }
        // Only keys that are not digits reach here; a positive code with no game action is
        // ignored.
        switch ( this.getGameAction( keyCode ) )
        {
            case UP:
                this.dirY = -1;
                return;
            case DOWN:
                this.dirY = 1;
                return;
            case LEFT:
                this.dirX = -1;
                return;
            case RIGHT:
                this.dirX = 1;
                return;
            case FIRE:
                this.actionKey = 1;
                return;
        }
        // Soft keys have negative codes.
        if ( keyCode < 0 )
        {
            this.actionKey = -1;
        }
    }

    protected void keyReleased( final int keyCode )
    {
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
        {
            // Releasing any digit clears fireKey, even while another digit is still held.
            this.fireKey = 0;
            return;
        }
        switch ( this.getGameAction( keyCode ) )
        {
            case UP:
            case DOWN:
                this.dirY = 0;
                return;
            case LEFT:
            case RIGHT:
                this.dirX = 0;
                return;
        }
        // Any release not handled above, whether FIRE, a soft key or an unmapped key, clears
        // actionKey.
        this.actionKey = 0;
    }

    public void paint( final Graphics g )
    {
        final Game game = this.game;
        final int left = game.offsetX, top = game.offsetY;
        // The first clip covers the whole canvas for the black fill. The second limits tiles,
        // sprites and text to the play area, so edge tiles and sprites cannot spill past it.
        g.setClip( 0, 0, this.viewW, this.viewH );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        g.setColor( 0 );
        g.fillRect( 0, 0, this.viewW, this.viewH );
        g.setClip( left, top, game.viewWidth, game.viewHeight );
        // Taken into locals once, so each array is checked for null and used as the same object
        // even if the game thread replaces it during the paint.
        final byte[] map = game.mapData;
        final Sprite[] sprites = game.sprites;
        final Sprite[] enemies = game.enemies;
        // A full-screen picture, such as a logo or the title, takes the place of the whole map
        // view.
        if ( this.images[0] != null )
        {
            g.drawImage( this.images[0], left + game.viewWidth / 2, top + game.viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
        }
        else if ( map != null && sprites != null && enemies != null && this.tiles != null )
        {
            this.follow( );
            // Add these to a map-pixel position to get its screen position.
            final int x0 = left - this.viewArea.x, y0 = top - this.viewArea.y;
            // The size is taken from the map array itself, as the game thread may be loading another.
            final int width = game.mapWidth;
            // Rows stop at the last row the array holds and at the row under the view's bottom
            // edge. With view y 176 and height 208 on a 48-row map, rows 22 to 47 are drawn,
            // because row 48 is past the array.
            for ( int ty = this.viewArea.y / 8; ty < map.length / width && ty <= ( this.viewArea.y + game.viewHeight ) / 8; ++ty )
            {
                for ( int tx = this.viewArea.x / 8; tx < width && tx <= ( this.viewArea.x + game.viewWidth ) / 8; ++tx )
                {
                    // The mask reads the byte as 0 to 255. Tile 26, for example, is cut from (26 %
                    // 16 * 8, 26 / 16 * 8) = (80, 8).
                    final int tile = map[ty * width + tx] & 0xFF;
                    g.drawRegion( this.tiles, tile % 16 * 8, tile / 16 * 8, 8, 8, 0, x0 + tx * 8, y0 + ty * 8, Graphics.TOP | Graphics.LEFT );
                }
            }
            // Player sprites and enemies share one loop, with enemies last so they are drawn on
            // top; null entries are skipped.
            for ( int i = 0; i < sprites.length + enemies.length; ++i )
            {
                final Sprite sprite = i < sprites.length ? sprites[i] : enemies[i - sprites.length];
                // The high byte of flags picks the sheet: flags 0x0700 read slot 4 + 7 = 11.
                final Image sheet = sprite == null ? null : this.images[4 + ( sprite.flags >> 8 )];
                if ( sheet != null )
                {
                    // A sheet is one column of 32x32 pictures. Picture frame + first + step sits
                    // at y = that sum * 32, so frame 0, first 4 and step 2 read y 192.
                    g.drawRegion( sheet, 0, ( sprite.frame + sprite.first + sprite.step ) * 32, 32, 32, 0, x0 + sprite.x, y0 + sprite.y, Graphics.TOP | Graphics.LEFT );
                }
            }
            g.setColor( 0xFFFFFF );
            // Written at the bottom left inside the play area; ammo shows only the current
            // weapon's count.
            g.drawString( "Health " + game.health + "  Ammo " + game.ammo[game.weaponType] + "  Bombs " + game.bombCount, left + 2, top + game.viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
        }
        // The state-200 wait puts its own line over any screen; mode -2 with no wait draws
        // nothing.
        final String[] lines = game.state == 200 ? new String[] { "Press a key" } : this.mode == -2 ? new String[0] : this.screenLines( );
        final int height = g.getFont( ).getHeight( );
        // The box is centred vertically: 3 lines of height 14 in a 208-pixel view start at top +
        // (208 - 42) / 2 = top + 83.
        final int y = top + ( game.viewHeight - lines.length * height ) / 2;
        if ( lines.length > 0 )
        {
            g.setColor( 0 );
            // The box sits 8 pixels in from each side and is padded 4 pixels above and below the
            // text.
            g.fillRect( left + 8, y - 4, game.viewWidth - 16, lines.length * height + 8 );
        }
        for ( int i = 0; i < lines.length; ++i )
        {
            // Yellow marks the selected item, and only on a menu and outside the wait.
            g.setColor( ( this.mode == 0 || this.mode == 1 ) && game.state != 200 && i == this.selection ? 0xFFFF00 : 0xFFFFFF );
            g.drawString( lines[i], left + game.viewWidth / 2, y + i * height, Graphics.TOP | Graphics.HCENTER );
        }
    }
}
