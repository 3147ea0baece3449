//Animated 32x32 picture on the map, kept in Game's sprite pool; Game.Enemy extends it
public class Sprite
{
    /**
     * Top-left of the frame, in map pixels.
     */
    public int x, y;
    /**
     * Picture the animation steps from. Callers set it, and init and setAnimation leave it alone.
     */
    public int frame;
    /**
     * Number of pictures; step runs from 0 to frames - 1.
     */
    public int frames;
    /**
     * Updates left before the animation ends; 0 means no limit.
     */
    public int timer;
    /**
     * 1 while the animation plays and 0 once it has ended. A sprite with flag 32 animates only while
     * moving: its owner sets state to 1 for each step, and moving to 0 when it stands still.
     */
    public int state;
    /**
     * 0 once releaseSprite frees the sprite, which the next update then removes.
     */
    public int phase;
    /**
     * Set from state by update for flag-32 sprites; only setAnimation or the owner clears it.
     */
    public int moving;
    /**
     * The high byte of flags picks the picture sheet: 0 player, 1 enemies, 2 effects, 3 boss, 7
     * shot. Flag 1 loops the animation and flag 2 holds its last picture once it ends; without
     * either, the sprite is removed when it ends.
     */
    public int flags;
    //Offset of the first picture from frame, updates per picture less one, and the current picture and update
    public int first, speed, step, wait;

    /**
     * frame is passed on as setAnimation's first, so it sets the offset field first and leaves the
     * frame field unchanged.
     */
    public void init( final int x, final int y, final int frame, final int count, final int speed, final int flags )
    {
        this.x = x;
        this.y = y;
        this.setAnimation( frame, count, speed, flags );
    }

    //Starts count pictures from frame + first, each shown speed + 1 updates
    public void setAnimation( final int first, final int count, final int speed, final int flags )
    {
        this.first = first;
        this.frames = count;
        this.speed = speed;
        this.flags = flags;
        // Every new animation restarts from its first picture, with no time limit, and is not yet
        // marked as moving.
        this.step = this.wait = this.timer = this.moving = 0;
        this.state = this.phase = 1;
    }

    //Runs one frame of the animation; returns true when the sprite leaves the pool
    public boolean update( )
    {
        if ( this.phase == 0 )
        {
            // A freed sprite is reported for removal without being animated.
            return true;
        }
        if ( ( this.flags & 32 ) != 0 )
        {
            // A step set at any time is kept in moving, and state is cleared every update, so the
            // owner has to set it again for each step.
            this.moving |= this.state;
            this.state = 0;
            if ( this.moving == 0 )
            {
                return false;
            }
        }
        else if ( this.state == 0 )
        {
            return false;
        }
        // The timer counts only when it was started above 0: a timer of 3 ends the animation on
        // the third update.
        boolean ended = this.timer > 0 && --this.timer == 0;
        // A picture lasts speed + 1 updates: speed 0 advances on every update, and speed 2 on
        // every third.
        if ( ++this.wait > this.speed )
        {
            this.wait = 0;
            if ( ++this.step >= this.frames )
            {
                if ( ( this.flags & 1 ) != 0 )
                {
                    this.step = 0;
                }
                else
                {
                    this.step = this.frames - 1;
                    ended = true;
                }
            }
        }
        if ( !ended )
        {
            return false;
        }
        this.state = 0;
        // With flag 2 the sprite stays in the pool, stopped on its last picture; otherwise it is
        // removed. A looping sprite ends only through its timer.
        return ( this.flags & 2 ) == 0;
    }
}
