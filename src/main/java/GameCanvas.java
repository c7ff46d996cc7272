import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas - the game screen.
 *
 * It loads the level, runs its script one tick at a time, draws the map with its units and
 * passes the player's keys to the script. The map and units are plain placeholder shapes.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	/// Milliseconds per tick of the game loop.
	public static final int TICK_TIME = 100;
	/// Delays from this value up mark a dormant group, released by a check or a choice.
	public static final int DORMANT_DELAY = 10000;
	/// Pixels per tile.
	public static final int TILE = 16;

	/// The game loop's thread; cleared to stop it.
	private volatile Thread thread = null;
	/// The hero's last step taken with the arrow keys.
	private ScriptAction heroStep = null;

	public GameCanvas( GameMidlet midlet )
	{
		addCommand( new Command( "Exit", Command.EXIT, 1 ) );
		setCommandListener( this );
	}

	/**
	 * Load the level, units first so that the script can find them, and start the game loop,
	 * once: the loop runs on through a pause, so a resume goes on with the level.
	 */
	public void start()
	{
		if ( thread != null )
			return;
		Unit.readAll( getClass().getResourceAsStream( "/units.dat" ) );
		ScriptAction.readAll( getClass().getResourceAsStream( "/script.dat" ) );
		thread = new Thread( this );
		thread.start();
	}

	public void run()
	{
		while ( thread == Thread.currentThread() )
		{
			tick();
			try
			{
				Thread.sleep( TICK_TIME );
			}
			catch ( InterruptedException e ) { }
		}
	}

	/**
	 * One tick of the game: run the script, hand on the units whose motion is over, and repaint.
	 */
	public synchronized void tick()
	{
		// Run each action that is not in a dormant group.
		Enumeration elements = ScriptAction.allActions.elements();
		while ( elements.hasMoreElements() )
		{
			ScriptAction action = (ScriptAction)elements.nextElement();
			if ( action.delay < DORMANT_DELAY )
				action.execute();
		}

		// Drop the finished actions and add the new ones.
		elements = ScriptAction.finishedActions.elements();
		while ( elements.hasMoreElements() )
			ScriptAction.allActions.removeElement( elements.nextElement() );
		elements = ScriptAction.spawnedActions.elements();
		while ( elements.hasMoreElements() )
			ScriptAction.allActions.addElement( elements.nextElement() );
		ScriptAction.finishedActions.removeAllElements();
		ScriptAction.spawnedActions.removeAllElements();

		// Sprites go when their motion is over; a landing projectile hits its origin.
		elements = Unit.readyUnits.elements();
		while ( elements.hasMoreElements() )
		{
			Unit unit = (Unit)elements.nextElement();
			if ( Unit.sprites.removeElement( unit ) && unit.text == null && unit.kind < 3 )
			{
				unit.origin.hp -= unit.damage;
				ScriptAction.allActions.addElement(
						new ScriptAction( ScriptAction.TYPE_ATTACK, 0, unit.origin, unit.damage ) );
			}
		}
		Unit.readyUnits.removeAllElements();

		// Show one more character of a waiting dialogue.
		if ( Unit.waiting && Unit.sentence != null )
			Unit.sentencePos++;

		repaint();
	}

	protected synchronized void paint( Graphics g )
	{
		int width = getWidth();
		int height = getHeight();
		// Screen position of the map's top left corner, with the focused tile in the middle.
		int left = width / 2 - Unit.focusX * TILE - TILE / 2;
		int top = height / 2 - Unit.focusY * TILE - TILE / 2;
		Font font = Font.getDefaultFont();
		g.setFont( font );

		// Placeholder map: grass with a grid of tiles.
		g.setColor( 0x40A040 );
		g.fillRect( 0, 0, width, height );
		g.setColor( 0x308030 );
		for ( int x = left % TILE; x < width; x += TILE )
			g.drawLine( x, 0, x, height );
		for ( int y = top % TILE; y < height; y += TILE )
			g.drawLine( 0, y, width, y );

		// The highlighted area.
		if ( Unit.highlight )
		{
			g.setColor( 0xFFFF00 );
			g.drawRect( left + Unit.areaX * TILE, top + Unit.areaY * TILE,
					Unit.areaWidth * TILE - 1, Unit.areaHeight * TILE - 1 );
		}

		// The map units, then the sprites over them.
		Enumeration elements = Unit.units.elements();
		while ( elements.hasMoreElements() )
		{
			Unit unit = (Unit)elements.nextElement();
			if ( unit.visible && unit.text == null )
				drawUnit( g, unit, left + unit.offsetX, top + unit.offsetY );
		}
		elements = Unit.sprites.elements();
		while ( elements.hasMoreElements() )
		{
			Unit unit = (Unit)elements.nextElement();
			drawUnit( g, unit, left + unit.offsetX, top + unit.offsetY );
		}

		int lineHeight = font.getHeight() + 4;
		// The sentence box, typed out while a dialogue waits.
		if ( Unit.sentence != null )
		{
			String text = Unit.sentence.text;
			if ( Unit.waiting && Unit.sentencePos < text.length() )
				text = text.substring( 0, Unit.sentencePos );
			drawBox( g, 0, height - lineHeight, width, lineHeight );
			g.drawString( text, 4, height - lineHeight + 2, Graphics.TOP | Graphics.LEFT );
		}

		// The choices, with a mark on the selected one.
		if ( Unit.choices != null )
		{
			int boxTop = height - lineHeight * ( Unit.choices.length + 2 );
			drawBox( g, 0, boxTop, width, lineHeight * Unit.choices.length );
			for ( int i = 0; i < Unit.choices.length; ++i )
			{
				int y = boxTop + i * lineHeight + 2;
				if ( i == Unit.selectedChoice )
					g.drawString( ">", 4, y, Graphics.TOP | Graphics.LEFT );
				g.drawString( Unit.choices[ i ].text, 16, y, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	/// Draw a unit's placeholder, or its text, at the given screen position.
	private void drawUnit( Graphics g, Unit unit, int x, int y )
	{
		if ( unit.text != null )
		{
			g.setColor( 0xFFFFFF );
			g.drawString( unit.text, x + TILE / 2, y, Graphics.TOP | Graphics.HCENTER );
		}
		else if ( unit.origin != unit && unit.kind < 3 )
		{
			// A projectile: an orange ball.
			g.setColor( 0xFF8000 );
			g.fillArc( x + 4, y + 4, 8, 8, 0, 360 );
		}
		else if ( unit.origin != unit )
		{
			// A removal: a grey ring.
			g.setColor( 0x808080 );
			g.drawArc( x + 1, y + 1, TILE - 3, TILE - 3, 0, 360 );
		}
		else
		{
			// The hero in blue, the others in red.
			g.setColor( unit == Unit.hero ? 0x2040FF : 0xD02020 );
			g.fillRect( x + 2, y + 2, TILE - 4, TILE - 4 );
		}
	}

	/// Draw a white box with a black border and leave the colour black.
	private void drawBox( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( 0xFFFFFF );
		g.fillRect( x, y, width, height );
		g.setColor( 0x000000 );
		g.drawRect( x, y, width - 1, height - 1 );
	}

	protected synchronized void keyPressed( int keyCode )
	{
		int action = getGameAction( keyCode );
		if ( Unit.choices != null )
		{
			// Pick a choice.
			if ( action == UP && Unit.selectedChoice > 0 )
				Unit.selectedChoice--;
			else if ( action == DOWN && Unit.selectedChoice < Unit.choiceCount - 1 )
				Unit.selectedChoice++;
			else if ( action == FIRE )
				Unit.inputDone = true;
		}
		else if ( Unit.waiting && Unit.sentence != null )
		{
			// Show the whole sentence, then answer the dialogue.
			if ( action == FIRE )
			{
				if ( Unit.sentencePos < Unit.sentence.text.length() )
					Unit.sentencePos = Unit.sentence.text.length();
				else
					Unit.inputDone = true;
			}
		}
		else if ( ( Unit.allowedActions & 1 ) != 0 && ( heroStep == null || heroStep.duration <= 0 ) )
		{
			// Walk the hero one tile, one step at a time; directions 0 to 3 are up, right,
			// down and left.
			int direction = action == UP ? 0 : action == RIGHT ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : -1;
			if ( direction >= 0 )
			{
				heroStep = new ScriptAction( ScriptAction.TYPE_MOVE_ONE_STEP, 0, Unit.hero, (byte)direction, 1, 2 );
				ScriptAction.spawnedActions.addElement( heroStep );
				Unit.counter++;
			}
		}
		repaint();
	}

	public void commandAction( Command c, Displayable d )
	{
		// Stop the game loop and end the MIDlet.
		thread = null;
		GameMidlet.exit();
	}
}
