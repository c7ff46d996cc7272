import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Unit - a figure on the map, an effect drawn over it, or a text.
 *
 * The static fields hold the state of the level that the script reads and writes: its units,
 * the focus of the view, the dialogue, the choices and the global values.
 */
public class Unit
{
	// --- The level's units, loaded by readAll
	public static Vector units = new Vector();
	// --- Short-lived units drawn over the map: damage texts, projectiles, removal animations
	public static Vector sprites = new Vector();
	// --- Units whose motion is over, handed on by the game loop
	public static Vector readyUnits = new Vector();

	/// The player's unit: the first unit of the level.
	public static Unit hero = null;
	/// The unit that speaks or acts.
	public static Unit activeUnit = null;

	// --- Dialogue and choice state ---

	/// The text unit shown in the sentence box.
	public static Unit sentence = null;
	/// The text units offered as choices.
	public static Unit[] choices = null;
	public static boolean talking = false;
	/// True while the script waits for the player.
	public static boolean waiting = false;
	/// True once the player has answered.
	public static boolean inputDone = false;
	public static boolean showSentence = false;
	/// Number of characters of the sentence shown in a dialogue.
	public static int sentencePos = 0;
	public static int choiceCount = 0;
	public static int selectedChoice = 0;
	public static int sentenceTime = 0;
	public static int sentenceTimeLeft = 0;

	// --- Highlighted area, in tiles ---

	public static boolean highlight = false;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;

	// --- Global values ---

	/// Steps the hero has walked.
	public static int counter = 0;
	/// Flags of what the player may do: 1 lets the arrow keys walk the hero.
	public static int allowedActions = 0;
	public static int priority = 0;

	/// The tile in the middle of the view.
	public static int focusX;
	public static int focusY;

	/// The largest id given so far.
	private static int lastId = 0;

	// --- Unit fields ---

	public int id;
	/// 0 to 2 a projectile, 3 a removal animation; a map unit's kind comes from the level.
	public byte kind;
	public byte tileX;
	public byte tileY;
	/// Pixel position on the map, 16 pixels a tile.
	public int offsetX;
	public int offsetY;
	public byte direction;
	public int state;
	public int frame;
	public int hp;
	public boolean visible = true;
	/// The unit a projectile hits or a removal animation stands for; a map unit's own self.
	public Unit origin;
	/// The damage a projectile carries.
	public byte damage;
	/// The text of a text unit, else null.
	public String text;
	/// The unit's script variables, indexed by slot.
	public int[] values = new int[8];

	/**
	 * Construct a text unit.
	 *
	 * @param id	the unit's id
	 * @param x		the x tile
	 * @param y		the y tile
	 * @param text	the text shown
	 */
	public Unit( int id, byte x, byte y, String text )
	{
		this.id = id;
		tileX = x;
		tileY = y;
		offsetX = x * GameCanvas.TILE;
		offsetY = y * GameCanvas.TILE;
		this.text = text;
	}

	/**
	 * Construct an effect unit or a map unit.
	 *
	 * @param id		the unit's id
	 * @param kind		the kind of unit
	 * @param x			the x tile
	 * @param y			the y tile
	 * @param damage	the damage a projectile carries
	 * @param origin	the unit hit or removed
	 */
	public Unit( int id, byte kind, byte x, byte y, byte damage, Unit origin )
	{
		this( id, x, y, null );
		this.kind = kind;
		this.damage = damage;
		this.origin = origin;
	}

	/**
	 * Replaces the level's units with the stream's records, read until end of stream: id, kind,
	 * x tile, y tile and hp as bytes, then the text with readUTF, empty for a map unit. The first
	 * unit is the hero.
	 */
	public static void readAll( InputStream inStream )
	{
		units.removeAllElements();
		sprites.removeAllElements();
		readyUnits.removeAllElements();
		hero = null;
		lastId = 0;
		DataInputStream dis = new DataInputStream( inStream );
		try
		{
			while ( true )
			{
				int id = dis.readByte();
				byte kind = dis.readByte();
				byte x = dis.readByte();
				byte y = dis.readByte();
				int hp = dis.readByte();
				String text = dis.readUTF();

				// A unit of the level is its own origin.
				Unit unit = new Unit( id, kind, x, y, (byte)0, null );
				unit.origin = unit;
				unit.hp = hp;
				if ( text.length() > 0 )
					unit.text = text;

				if ( hero == null )
					hero = unit;
				if ( id > lastId )
					lastId = id;
				units.addElement( unit );
			}
		}
		catch ( Exception e )
		{
			// End of stream.
		}
		try
		{
			dis.close();
		}
		catch ( Exception e ) { }
	}

	/// The unit of the level with the given id, else null.
	public static Unit findUnit( int id )
	{
		Enumeration elements = units.elements();
		while ( elements.hasMoreElements() )
		{
			Unit unit = (Unit)elements.nextElement();
			if ( unit.id == id )
				return unit;
		}
		return null;
	}

	/// An id that no unit has yet.
	public static int nextId()
	{
		return ++lastId;
	}

	/// Centre the view on a tile.
	public static void focusTile( int x, int y )
	{
		focusX = x;
		focusY = y;
	}

	/// Centre the view on a unit's tile.
	public static void focusUnit( Unit unit )
	{
		focusTile( unit.tileX, unit.tileY );
	}

	/// The value of a unit's variable, or 999 when the unit or the slot is missing.
	public static int getValue( int unitIndex, int slotIndex )
	{
		Unit unit = findUnit( unitIndex );
		if ( unit == null || slotIndex < 0 || slotIndex >= unit.values.length )
			return 999;
		return unit.values[ slotIndex ];
	}

	/// Set a unit's variable; a missing unit or slot is left alone.
	public static void setValue( int unitIndex, int slotIndex, int value )
	{
		Unit unit = findUnit( unitIndex );
		if ( unit != null && slotIndex >= 0 && slotIndex < unit.values.length )
			unit.values[ slotIndex ] = value;
	}
}
