/*
 * Each test writes unit and script records into byte buffers in the formats the readers expect,
 * loads them with load(), then drives the game with ticks() and press() and checks the static
 * state of Unit and ScriptAction. That state is shared by every test, so setUp resets the globals
 * that Unit.readAll leaves alone. Units must be loaded before the script, as in GameCanvas.start.
 * Delays of 10000 and 10100 put actions in dormant groups, which tick skips until a check or a
 * choice releases them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Each job of the script as the game joins it: units through the level's loader, records
 * through ScriptAction.readAll, ticks and keys through the canvas.
 */
public class ScriptJobsTest
{
	/**
	 * The GameCanvas constructor never uses its argument, so null works for it here.
	 */
	private GameCanvas canvas;
	/**
	 * Unit records pile up here through unit(); JUnit makes a new test object for each test, so
	 * each test starts with empty buffers.
	 */
	private ByteArrayOutputStream units = new ByteArrayOutputStream();
	private ByteArrayOutputStream script = new ByteArrayOutputStream();

	@BeforeClass
	public static void readyDevice()
	{
		// Runs once before the tests. Unlike GameMidletTest, it names no MIDlet class, so it only
		// readies the emulated device that the canvas and Image calls below need.
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system" } );
	}

	@Before
	public void setUp() throws IOException
	{
		canvas = new GameCanvas( null );
		// Unit.readAll clears the units, sprites, hero and ids but not these globals, so without
		// this reset a value from one test would carry into the next.
		Unit.counter = 0;
		Unit.allowedActions = 0;
		Unit.priority = 0;
		// The hero, two map units, a sentence and two choices.
		unit( 1, 2, 2, 20, "" );
		// Unit 2 stands three tiles right of the hero at (2, 2), and unit 3 stands diagonal to it
		// at (3, 3).
		unit( 2, 5, 2, 5, "" );
		unit( 3, 3, 3, 5, "" );
		// These records have text, so readAll makes them text units; the hero is id 1 because its
		// record comes first.
		unit( 10, 0, 0, 0, "Hello" );
		unit( 20, 0, 0, 0, "Yes" );
		unit( 21, 0, 0, 0, "No" );
	}

	/**
	 * Writes five bytes and then a writeUTF string, the order Unit.readAll reads; the kind is
	 * always 0, and values above 127 would read back negative because readAll reads signed bytes.
	 */
	private void unit( int id, int x, int y, int hp, String text ) throws IOException
	{
		// DataOutputStream writes straight through to the byte buffer, so a new wrapper on each
		// call needs no flush.
		DataOutputStream out = new DataOutputStream( units );
		out.writeByte( id );
		out.writeByte( 0 );
		out.writeByte( x );
		out.writeByte( y );
		out.writeByte( hp );
		out.writeUTF( text );
	}

	/**
	 * A record is nine bytes: type, a 16-bit delay and value, four argument bytes and a closing
	 * zero. The dormant delays 10000 and 10100 fit in the 16 bits.
	 */
	private void action( int type, int delay, int value, int arg1, int arg2, int arg3, int arg4 ) throws IOException
	{
		DataOutputStream out = new DataOutputStream( script );
		out.writeByte( type );
		out.writeShort( delay );
		out.writeShort( value );
		out.writeByte( arg1 );
		out.writeByte( arg2 );
		out.writeByte( arg3 );
		out.writeByte( arg4 );
		out.writeByte( 0 );
	}

	/// Load the units and the script as GameCanvas.start does.
	private void load()
	{
		// Units come first so the script's records can find their units by id.
		Unit.readAll( new ByteArrayInputStream( units.toByteArray() ) );
		ScriptAction.readAll( new ByteArrayInputStream( script.toByteArray() ) );
	}

	private void ticks( int count )
	{
		// Runs exactly count ticks; zero runs none.
		while ( count-- > 0 )
			canvas.tick();
	}

	private void press( int gameAction )
	{
		// getKeyCode turns the game action into a key code, and keyPressed turns it back with
		// getGameAction, the same way a real key goes.
		canvas.keyPressed( canvas.getKeyCode( gameAction ) );
	}

	@Test
	public void readAllDropsAShortRecordAndWriteToWritesItBack() throws IOException
	{
		action( ScriptAction.TYPE_BLINK, 3, 4, 2, 0, 0, 0 );
		byte[] record = script.toByteArray();
		// Appends the record's first five bytes, a second record cut short; the test expects
		// readAll to keep only the whole one.
		script.write( record, 0, 5 );
		load();
		assertEquals( 1, ScriptAction.allActions.size() );
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		( (ScriptAction)ScriptAction.allActions.elementAt( 0 ) ).writeTo( new DataOutputStream( written ) );
		assertArrayEquals( record, written.toByteArray() );
	}

	@Test
	public void blinkHidesAndShowsEachTickAndEndsShown() throws IOException
	{
		action( ScriptAction.TYPE_BLINK, 0, 3, 2, 0, 0, 0 );
		load();
		Unit unit = Unit.findUnit( 2 );
		ticks( 1 );
		assertFalse( unit.visible );
		ticks( 1 );
		assertTrue( unit.visible );
		// The last tick falls in the hidden part of the cycle.
		ticks( 1 );
		assertTrue( unit.visible );
		assertTrue( ScriptAction.allActions.isEmpty() );
	}

	@Test
	public void movesWalkTheirDistanceInTilesAndPixels() throws IOException
	{
		// Unit 2 moves right from column 5 to 7, two tiles or 32 pixels, and unit 3 moves up from
		// row 3 to 2, all within four ticks.
		action( ScriptAction.TYPE_MOVE_ONE_STEP, 0, 4, 2, 1, 2, 0 );
		action( ScriptAction.TYPE_MOVE_AND_QUEUE, 0, 2, 3, 0, 1, 0 );
		load();
		ticks( 4 );
		assertEquals( 7, Unit.findUnit( 2 ).tileX );
		assertEquals( 7 * 16, Unit.findUnit( 2 ).offsetX );
		assertEquals( 2, Unit.findUnit( 3 ).tileY );
		assertEquals( 2 * 16, Unit.findUnit( 3 ).offsetY );
		assertTrue( ScriptAction.allActions.isEmpty() );
	}

	@Test
	public void startMoveFocusesTheActiveUnitFirst() throws IOException
	{
		// A speaker without a sentence is active for its duration; 1 or less ends on the first tick.
		action( ScriptAction.TYPE_SET_SPEAKER, 0, 3, 3, 0, 0, 0 );
		// The hero is expected to go down from row 2 to 3 by the second tick.
		action( ScriptAction.TYPE_START_MOVE, 0, 2, 1, 2, 1, 0 );
		action( ScriptAction.TYPE_SET_SPEAKER, 1, 1, 3, 0, 0, 0 );
		load();
		ticks( 1 );
		assertSame( Unit.findUnit( 3 ), Unit.activeUnit );
		assertEquals( 3, Unit.focusX );
		assertEquals( 3, Unit.focusY );
		ticks( 1 );
		assertEquals( 3, Unit.hero.tileY );
		assertTrue( ScriptAction.allActions.isEmpty() );
	}

	@Test
	public void planMoveWalksTheHeroAlongXThenY() throws IOException
	{
		// From (2, 2) the hero reaches column 3 after two ticks while still on row 2, and reaches
		// row 3 two ticks later.
		action( ScriptAction.TYPE_PLAN_MOVE, 0, 0, 3, 0, 0, 0 );
		load();
		ticks( 2 );
		assertEquals( 3, Unit.hero.tileX );
		assertEquals( 2, Unit.hero.tileY );
		ticks( 2 );
		assertEquals( 3, Unit.hero.tileY );
		assertEquals( 3 * 16, Unit.hero.offsetY );
	}

	@Test
	public void focusCentresOnAUnitThenOnATile() throws IOException
	{
		// Unit 2 stands at (5, 2). The tile focus has delay 1, so it takes effect one tick after
		// the unit focus.
		action( ScriptAction.TYPE_FOCUS_UNIT, 0, 0, 2, 0, 0, 0 );
		action( ScriptAction.TYPE_FOCUS_TILE, 1, 0, 7, 8, 0, 0 );
		load();
		ticks( 1 );
		assertEquals( 5, Unit.focusX );
		assertEquals( 2, Unit.focusY );
		ticks( 1 );
		assertEquals( 7, Unit.focusX );
		assertEquals( 8, Unit.focusY );
	}

	@Test
	public void dialogueHoldsTheScriptUntilFire() throws IOException
	{
		// For ten ticks the dialogue waits and the priority action, only two ticks later, does not
		// run; after FIRE it runs two ticks after the dialogue ends.
		action( ScriptAction.TYPE_SET_SPEAKER, 0, 0, 1, 10, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 2, 0, 7, 0, 0, 0 );
		load();
		ticks( 10 );
		assertSame( Unit.hero, Unit.activeUnit );
		assertSame( Unit.findUnit( 10 ), Unit.sentence );
		assertEquals( 0, Unit.priority );
		press( Canvas.FIRE );
		ticks( 1 );
		assertNull( Unit.sentence );
		ticks( 2 );
		assertEquals( 7, Unit.priority );
	}

	@Test
	public void fireFirstShowsTheWholeSentence() throws IOException
	{
		action( ScriptAction.TYPE_SET_SPEAKER, 0, 0, 1, 10, 0, 0 );
		load();
		// tick adds one to sentencePos each tick while the dialogue waits, so two ticks show 2
		// characters.
		ticks( 2 );
		assertEquals( 2, Unit.sentencePos );
		// The first FIRE sets sentencePos to the length of "Hello", 5; only the second one sets
		// inputDone.
		press( Canvas.FIRE );
		assertEquals( 5, Unit.sentencePos );
		ticks( 1 );
		assertNotNull( Unit.sentence );
		press( Canvas.FIRE );
		ticks( 1 );
		assertNull( Unit.sentence );
		assertEquals( 0, Unit.sentencePos );
	}

	@Test
	public void timedSentenceShowsForItsDuration() throws IOException
	{
		// The sentence is still shown after two ticks and gone after the third.
		action( ScriptAction.TYPE_START_SENTENCE, 0, 3, 10, 0, 0, 0 );
		load();
		ticks( 2 );
		assertSame( Unit.findUnit( 10 ), Unit.sentence );
		ticks( 1 );
		assertNull( Unit.sentence );
	}

	@Test
	public void choiceRunsTheChosenGroupOnly() throws IOException
	{
		// Offers two choices starting at id 20, so units 20 and 21. Choice 1 is expected to
		// release the 10100 group, setting priority 2.
		action( ScriptAction.TYPE_OFFER_CHOICE, 0, 10000, 2, 20, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10100, 0, 2, 0, 0, 0 );
		load();
		ticks( 1 );
		assertSame( Unit.findUnit( 21 ), Unit.choices[ 1 ] );
		// The mark stays within the choices.
		press( Canvas.UP );
		// keyPressed moves up only above 0 and down only below choiceCount - 1, so UP at 0 and a
		// second DOWN both do nothing.
		assertEquals( 0, Unit.selectedChoice );
		press( Canvas.DOWN );
		press( Canvas.DOWN );
		assertEquals( 1, Unit.selectedChoice );
		press( Canvas.FIRE );
		ticks( 5 );
		assertNull( Unit.choices );
		assertEquals( 2, Unit.priority );
		// The other group stays dormant.
		assertEquals( 10000, ( (ScriptAction)ScriptAction.allActions.elementAt( 0 ) ).delay );
	}

	@Test
	public void conditionReleasesItsGroupWhenItsComparisonHolds() throws IOException
	{
		// The operator, the value compared with 5, and whether the group is released.
		int[][] cases = { { 0, 5, 1 }, { 0, 6, 0 }, { 1, 6, 1 }, { 1, 5, 0 }, { 2, 5, 1 }, { 2, 6, 0 },
				{ 3, 5, 1 }, { 3, 4, 0 }, { 4, 4, 1 }, { 4, 5, 0 }, { 5, 6, 1 }, { 5, 5, 0 } };
		// With 5 stored and compared against each case value, the rows match operator 0 to equal,
		// 1 to not equal, 2 to at least, 3 to at most, 4 to greater and 5 to less.
		for ( int i = 0; i < cases.length; ++i )
		{
			// Each case rebuilds only the script; the unit records stay and are read again, so
			// each case starts with fresh units.
			script.reset();
			action( ScriptAction.TYPE_SET_VARIABLE, 0, 5, 2, 0, 1, 0 );
			action( ScriptAction.TYPE_CHECK_CONDITION, 1, 10000, 2, 1, cases[ i ][ 0 ], cases[ i ][ 1 ] );
			action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
			Unit.priority = 0;
			load();
			ticks( 3 );
			String which = "operator " + cases[ i ][ 0 ] + " with " + cases[ i ][ 1 ];
			// A met check leaves no actions and sets priority 1; an unmet one leaves 2 actions and
			// priority 0.
			assertEquals( which, cases[ i ][ 2 ], Unit.priority );
			// An unmet check keeps waiting beside its dormant group.
			assertEquals( which, 2 - 2 * cases[ i ][ 2 ], ScriptAction.allActions.size() );
		}
	}

	@Test
	public void conditionEndsOnAMissingUnitAndOnlyModeZeroSets() throws IOException
	{
		// The outcome expected is priority 1 with one action left: the unit 2 check releases the
		// 10000 group, and the check of missing unit 99 ends without releasing 10100.
		action( ScriptAction.TYPE_SET_VARIABLE, 0, 9, 2, 1, 1, 0 );
		action( ScriptAction.TYPE_CHECK_CONDITION, 1, 10000, 2, 1, 0, 0 );
		action( ScriptAction.TYPE_CHECK_CONDITION, 1, 10100, 99, 1, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10100, 0, 2, 0, 0, 0 );
		load();
		ticks( 3 );
		assertEquals( 1, Unit.priority );
		assertEquals( 1, ScriptAction.allActions.size() );
	}

	@Test
	public void highlightShowsTheAreaForItsDuration() throws IOException
	{
		// Area at tile (4, 5), 2 wide and 3 high; it is on after one tick and off after the next.
		action( ScriptAction.TYPE_HIGHLIGHT_AREA, 0, 2, 4, 5, 2, 3 );
		load();
		ticks( 1 );
		assertTrue( Unit.highlight );
		assertEquals( 4, Unit.areaX );
		assertEquals( 5, Unit.areaY );
		assertEquals( 2, Unit.areaWidth );
		assertEquals( 3, Unit.areaHeight );
		ticks( 1 );
		assertFalse( Unit.highlight );
	}

	@Test
	public void positionCheckReleasesOnceTheUnitIsInside() throws IOException
	{
		// The hero steps into the one-tile area at (3, 2); a check of a missing unit just ends.
		action( ScriptAction.TYPE_CHECK_POSITION, 0, 10000, 1, 3, 2, 11 );
		action( ScriptAction.TYPE_CHECK_POSITION, 0, 10100, 99, 0, 0, 99 );
		// After a delay of 2 the hero steps right from (2, 2) to (3, 2), inside the area, and the
		// check is expected to release its group two ticks later.
		action( ScriptAction.TYPE_MOVE_ONE_STEP, 2, 1, 1, 1, 1, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10100, 0, 2, 0, 0, 0 );
		load();
		ticks( 3 );
		assertEquals( 0, Unit.priority );
		ticks( 2 );
		assertEquals( 1, Unit.priority );
		assertEquals( 1, ScriptAction.allActions.size() );
	}

	@Test
	public void adjacentCheckReleasesOnceTheUnitsAreOneStepApart() throws IOException
	{
		// Unit 3 stands diagonal to the hero, then steps up beside it.
		action( ScriptAction.TYPE_CHECK_ADJACENT, 0, 10000, 1, 3, 0, 0 );
		// Unit 3 steps up from (3, 3) to (3, 2), next to the hero at (2, 2).
		action( ScriptAction.TYPE_MOVE_ONE_STEP, 2, 1, 3, 0, 1, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
		load();
		ticks( 3 );
		assertEquals( 0, Unit.priority );
		ticks( 2 );
		assertEquals( 1, Unit.priority );
	}

	@Test
	public void counterCheckReleasesOnceTheHeroStepsExceedTheLimit() throws IOException
	{
		// This sets bit 1 of allowedActions, which lets keyPressed walk the hero. Each step adds 1
		// to Unit.counter; one step does not release the group, and the second step does.
		action( ScriptAction.TYPE_SET_ALLOWED, 0, 1, 0, 0, 0, 0 );
		action( ScriptAction.TYPE_CHECK_COUNTER, 0, 10000, 1, 0, 0, 0 );
		action( ScriptAction.TYPE_SET_PRIORITY, 10000, 0, 1, 0, 0, 0 );
		load();
		ticks( 1 );
		press( Canvas.RIGHT );
		ticks( 3 );
		assertEquals( 0, Unit.priority );
		press( Canvas.RIGHT );
		ticks( 2 );
		assertEquals( 1, Unit.priority );
	}

	@Test
	public void arrowKeysWalkTheHeroOnlyWhileAllowed() throws IOException
	{
		// The delay of 1 means the first press, made before any tick, finds allowedActions still
		// 0, so the hero stays in column 2.
		action( ScriptAction.TYPE_SET_ALLOWED, 1, 1, 0, 0, 0, 0 );
		load();
		press( Canvas.RIGHT );
		ticks( 2 );
		assertEquals( 2, Unit.hero.tileX );
		// One step at a time: the second press comes while the first step runs.
		press( Canvas.LEFT );
		// The first LEFT's step has not run yet, so its duration is still above 0 and keyPressed
		// ignores this press; counter ends at 1.
		press( Canvas.LEFT );
		ticks( 4 );
		assertEquals( 1, Unit.hero.tileX );
		assertEquals( 16, Unit.hero.offsetX );
		assertEquals( 1, Unit.counter );
	}

	@Test
	public void fireAttackHitsItsTargetAndShowsTheDamage() throws IOException
	{
		// Unit 2 starts with 5 hp, so the damage of 3 leaves 2 and shows the text "-3". tick
		// removes the projectile from sprites once its motion is over and takes its damage from
		// its origin.
		action( ScriptAction.TYPE_FIRE_ATTACK_A, 0, 0, 2, 1, 3, 0 );
		load();
		ticks( 1 );
		Unit projectile = (Unit)Unit.sprites.elementAt( 0 );
		assertEquals( 4 * 16, projectile.offsetX );
		ticks( 3 );
		assertEquals( 2, Unit.findUnit( 2 ).hp );
		assertEquals( 1, Unit.sprites.size() );
		Unit text = (Unit)Unit.sprites.elementAt( 0 );
		assertEquals( "-3", text.text );
		ticks( 10 );
		assertTrue( Unit.sprites.isEmpty() );
		assertEquals( 2 * 16, text.offsetY );
		assertTrue( ScriptAction.allActions.isEmpty() );
	}

	@Test
	public void attacksShowAMissAndRemoveADefeatedUnit() throws IOException
	{
		// The first attack misses; the one 10 ticks later takes unit 2 to 0 hp, removes it, and
		// leaves a kind 3 removal sprite that drawUnit draws as a grey ring.
		action( ScriptAction.TYPE_FIRE_ATTACK_C, 0, 0, 2, 0, 0, 0 );
		action( ScriptAction.TYPE_FIRE_ATTACK_B, 10, 0, 2, 2, 5, 0 );
		load();
		ticks( 4 );
		assertEquals( "Miss", ( (Unit)Unit.sprites.lastElement() ).text );
		ticks( 18 );
		assertEquals( 0, Unit.findUnit( 2 ).hp );
		ticks( 1 );
		assertNull( Unit.findUnit( 2 ) );
		assertEquals( 3, ( (Unit)Unit.sprites.lastElement() ).kind );
		ticks( 5 );
		assertTrue( Unit.sprites.isEmpty() );
		assertTrue( ScriptAction.allActions.isEmpty() );
	}

	@Test
	public void priorityTakesTheRecordsValue() throws IOException
	{
		// The delay of 1 postpones the action by one tick.
		action( ScriptAction.TYPE_SET_PRIORITY, 1, 0, 9, 0, 0, 0 );
		load();
		ticks( 1 );
		assertEquals( 0, Unit.priority );
		ticks( 1 );
		assertEquals( 9, Unit.priority );
	}

	@Test
	public void paintPlacesTheFocusedTileInTheMiddle() throws IOException
	{
		action( ScriptAction.TYPE_FOCUS_UNIT, 0, 0, 1, 0, 0, 0 );
		load();
		ticks( 1 );
		Image image = Image.createImage( canvas.getWidth(), canvas.getHeight() );
		// With the hero at (2, 2) and a 176-pixel width, left = 88 - 32 - 8 = 48, so the hero is
		// drawn at 80 and filled over pixels 82 to 93, which contains the centre pixel 88; the
		// same holds vertically.
		canvas.paint( image.getGraphics() );
		int[] pixel = new int[ 1 ];
		image.getRGB( pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1 );
		// The mask drops the alpha byte that getRGB returns.
		assertEquals( 0x2040FF, pixel[ 0 ] & 0xFFFFFF );
	}
}
