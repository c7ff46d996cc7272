import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet in its host: it starts the level on its canvas, and its Exit command ends it.
 * The level's state is static, so the start is checked first.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameMidletTest
{
	private static void startMidlet()
	{
		Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" } );
	}

	@Test
	public void aStartShowsTheCanvasAndRunsTheLevel() throws Exception
	{
		startMidlet();
		// The display shows the canvas a moment after startApp.
		for ( int i = 0; i < 100 && !( Unit.waiting && GameMidlet.canvas.isShown() ); ++i )
			Thread.sleep( 20 );
		assertSame( GameMidlet.canvas, Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent() );
		assertEquals( 1, Unit.hero.id );
		// The script's first actions have run: the view is focused and the opening dialogue waits.
		assertEquals( 5, Unit.focusX );
		assertSame( Unit.findUnit( 10 ), Unit.sentence );
		assertTrue( Unit.waiting );
		// A pause and a resume go on with the level instead of loading it again.
		Unit hero = Unit.hero;
		MIDletAccess access = MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() );
		access.pauseApp();
		access.startApp();
		assertSame( hero, Unit.hero );
	}

	@Test
	public void bExitCommandEndsTheMidlet() throws Exception
	{
		startMidlet();
		Method getCommands = Displayable.class.getDeclaredMethod( "getCommands" );
		getCommands.setAccessible( true );
		Command exit = (Command)( (Vector)getCommands.invoke( GameMidlet.canvas ) ).elementAt( 0 );
		assertEquals( Command.EXIT, exit.getCommandType() );
		GameMidlet.canvas.commandAction( exit, GameMidlet.canvas );
		assertFalse( MIDletBridge.getCurrentMIDlet() instanceof GameMidlet );
	}
}
