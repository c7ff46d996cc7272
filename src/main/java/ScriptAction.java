import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ScriptAction - a single action in a scripted sequence of game actions.
 *
 * Each ScriptAction is one operation of the level script, such as a blinking timer,
 * a unit movement, an attack, a dialogue sentence, a condition check that releases
 * a group of waiting actions, or a change of a global value.
 */
public class ScriptAction
{
	// --- All actions loaded from the script
	public static Vector allActions = new Vector();
	// --- Actions created while the script runs
	public static Vector spawnedActions = new Vector();
	// --- Actions that have finished executing
	public static Vector finishedActions = new Vector();
	
    /// The type of action to perform (one of the TYPE_ constants).
	public int type;

	/// The number of ticks of delay before starting the action.
	public int delay;

	/// The Unit to which the action is applied.
	private Unit unit = null;

	/// The number of ticks that the action requires to complete.
	public int duration = 0;

	/// The number of visible and of hidden sub-steps a blink cycle starts with.
	public static final int INITIAL_CYCLE = 1;
	public static final int DEFAULT_STEP = 1;

	// --- Blink action fields ---

	/// Number of visible sub-steps in the blink cycle.
	public int visibleSteps = INITIAL_CYCLE;
	/// Number of hidden sub-steps in the blink cycle.
	public int hiddenSteps = INITIAL_CYCLE;
	/// Current sub-step in the blink cycle (also used as step counter by other actions).
	public int stepIndex = 0;
	public static final int TYPE_BLINK 				= 1;	///< Blink a unit for a number of ticks

	// --- Move step action fields ---

	/// Direction of movement.
	byte direction;
	public static final int TYPE_MOVE_ONE_STEP 		= 2;	///< Move a unit in its direction

	// --- Movement fields ---

	/// Number of tiles to travel.
	public int moveDistance;

	/// The sub-step at which the tile position changes.
	int midStep;
	
	/// Number of sub-steps per tile.
	int totalSteps;
	/// The pixel offset change per tick.
	int stepSize;
	/// The tile change applied at the mid step.
	int stepIncrement;
		public static final int TYPE_ADVANCE_STEP 	= 3;	///< Step-by-step vertical offset animation
		public static final int TYPE_FOCUS_UNIT 	= 4;	///< Focus on a unit
		public static final int TYPE_FOCUS_TILE 	= 5;	///< Focus on a tile

	// --- Start move action fields ---

		public boolean running = false;
		/// The unit being moved, attacked or firing.
		Unit unitToMove = null;
		public static final int TYPE_START_MOVE 	= 6;	///< Focus on the active unit, then move
		public static final int TYPE_SET_SPEAKER 	= 7;	///< Set the active unit and the sentence

	// --- Attack action fields ---

		/// Sum of the offsets applied so far.
		public int totalOffset = 0;

		/**
		 * Pixel offsets per tick for the rising animation in advanceStep. They sum to zero, so the
		 * unit ends at its starting offsetY. The length, 10, is also the attack duration.
		 */
		public static final int[] distancesByStep =
		{
		-5, -3, -1, 0,
		0, 1, 3, 5, 0, 0
		};

		/// Progress of the attack (0 until the damage text is shown).
		int stepState = 0;
		public static final int TYPE_ATTACK 		= 8;	///< Show damage and handle a defeated target

	// --- Fire attack action fields ---

	/// The amount of damage to deal.
	byte damage;
	public static final int TYPE_FIRE_ATTACK_A 		= 10;	///< Launch projectile attack type A

	/// The unit the focus is reset to.
	Unit targetUnit = null;
	public static final int TYPE_FIRE_ATTACK_B 		= 11;	///< Launch projectile attack type B
	public static final int TYPE_FIRE_ATTACK_C 		= 12;	///< Launch projectile attack type C

    public static final int TYPE_MOVE_AND_QUEUE 	= 13;	///< Move and add to queue on completion

	// --- Focus tile action fields ---

    /// The x tile to focus on.
    byte focusX;
    /// The y tile to focus on.
    byte focusY;

    // --- Sentence action fields ---

    private Unit sentence = null;

    /// True if the projectile has been fired.
    boolean fired;

	// --- Choice action fields ---

	/// The range used for new projectiles.
	public static int attackRange;
	/// The index of the first choice unit.
	int unitIndexBase;
	/// The number of choices.
	int unitCount;
	public int areaX;
	public int areaY;
	public int areaHeight;
	public int areaWidth;
	// check unit action fields =======================================================

	/// The index of the value to check or set.
	int slotIndex;
	int unitIndex;
	int compareOp;
	int compareValue;
	boolean conditionMet;
	int setMode;			///< Only mode 0 sets the value.
	int varValue;			///< The value to set.
	int allowedValue;		///< The allowed action flags.

	// plan move action fields ========================================================

	private int secondUnitIndex;
	private int groupBase;			///< The delay base of the group released by this action.
	private int counterLimit;		///< The counter value to exceed.
	int endTime;
	byte secondDirection;
	byte moveDistanceY;				///< The vertical distance to travel.
	byte durationY;					///< The duration of the vertical move.
    /**
     * Ticks per tile for the moves planned by computeDirection.
     */
    private static final int PLAN_TICKS_PER_TILE = 1;
	
	// set priority action fields ==================================================
	public int priority = 51;

    /**
     * Writes a 10-byte record in the layout readAll expects: type, delay, value, four byte
     * arguments and one pad byte. The current delay countdown is written. The value and byte
     * arguments are the ones last loaded by readFrom, so they are 0 for actions built by the
     * constructors.
     */
    public void writeTo ( DataOutputStream store)
    {
        try
        {
            store.writeByte(type);
            store.writeShort(delay);
            store.writeShort(savedValue);
            store.writeByte(byteArg1);
            store.writeByte(byteArg2);
            store.writeByte(byteArg3);
            store.writeByte(byteArg4);
            // The pad byte keeps the record at 10 bytes; readFrom never reads it.
            store.writeByte(0);
        }
        catch (Exception e)
        {
            System.out.println("error ScriptAction.writeTo: " + e);
        }
    }

    /**
     * Decodes one 10-byte record; the array must hold at least 10 bytes or arraycopy throws.
     */
    public static ScriptAction fromBytes ( byte[] bytes)
    {
        ScriptAction action = null;
        byte actionType = bytes[0];
        try
        {
            action = new ScriptAction(actionType);
        }
        catch (Exception e)
        {
            System.out.println("BUG: new ScriptAction "  + e );
        }

        byte argbytes[] = new byte[9];
        System.arraycopy(bytes, 1, argbytes, 0, 9);
        // readFrom switches on the type set by the constructor above. A false return leaves the
        // action with delay 0 and no arguments.
        action.readFrom(argbytes);

        return action;
    }

    /**
     * Runs one tick of this action according to its type.
     */
    public void execute()
    {
        switch (type)
        {
            case TYPE_BLINK:
                blink();
                break;

            case TYPE_MOVE_ONE_STEP:
                moveOneStep();
                break;
                
            case TYPE_ADVANCE_STEP:
                advanceStep();
                break;

            case TYPE_FOCUS_UNIT:
                focusUnit();
                break;

            case TYPE_FOCUS_TILE:
                focusTile();
                break;

            case TYPE_START_MOVE:
                startMove();
                break;

            case TYPE_SET_SPEAKER:
                setSpeaker();
                break;

            case TYPE_ATTACK:
                attack();
                break;

			case TYPE_FIRE_ATTACK_A:
			case TYPE_FIRE_ATTACK_B:
			case TYPE_FIRE_ATTACK_C:
                fireAttack(type);
                break;

            case TYPE_MOVE_AND_QUEUE:
                moveAndQueue();
                break;

            case TYPE_OFFER_CHOICE:
                offerChoice();
                break;

            case TYPE_CHECK_CONDITION:
                checkCondition();
                break;

            case TYPE_SET_VARIABLE:
                setVariable();
                break;

            case TYPE_START_SENTENCE:
                startSentence();
                break;

            case TYPE_HIGHLIGHT_AREA:
                highlightArea();
                break;

            case TYPE_CHECK_POSITION:
                checkPosition();
                break;

            case TYPE_CHECK_ADJACENT:
                checkAdjacent();
                break;

            case TYPE_CHECK_COUNTER:
                checkCounter();
                break;

            case TYPE_SET_ALLOWED:
                setAllowed();
                break;

            case TYPE_PLAN_MOVE:
                planMove();
                break;

            case TYPE_SET_PRIORITY:
                setPriority();
                break;
        }
    }



    /**
     * Reads delay, value and four byte arguments (8 bytes; the trailing pad byte is ignored), then
     * maps them onto the fields of the current type. Types not listed keep their defaults.
     */
    public boolean readFrom ( byte[] src_buf )
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            bais = new ByteArrayInputStream(src_buf);
            dis = new DataInputStream(bais);

            savedDelay = dis.readShort();
            savedValue = dis.readShort();
            byteArg1 = dis.readByte();
            byteArg2 = dis.readByte();
            byteArg3 = dis.readByte();
            byteArg4 = dis.readByte();
        }
        catch ( Exception e)
        {
            // A short buffer returns here, before any type-specific field is set.
            return false;
        }
        finally
        {
            try
            {
                if ( dis != null )
                    dis.close();
            }
            catch (Exception e3) { }

            try
            {
                if ( bais != null )
                    bais.close();
            }
            catch (Exception e4) { }
        }



        // Every listed type copies the raw delay; the value and byte arguments mean different
        // things per type.
        switch ( type)
        {
            case TYPE_BLINK:
                delay = savedDelay;
                duration = savedValue;
                unit = Unit.findUnit(byteArg1);
            		break;
            case TYPE_START_MOVE:
            case TYPE_MOVE_ONE_STEP:
            case TYPE_MOVE_AND_QUEUE:
                delay = savedDelay;
                duration = savedValue;
                unitToMove = Unit.findUnit(byteArg1);
                direction = byteArg2;
                moveDistance = byteArg3;
                // Needs duration and moveDistance set just above, and may lower duration.
                setupMove();
                break;
            case TYPE_FOCUS_UNIT:
                delay = savedDelay;
                targetUnit = Unit.hero;
                unit = Unit.findUnit(byteArg1);
                break;
            case TYPE_FOCUS_TILE:
                delay = savedDelay;
                targetUnit = Unit.hero;
                focusX = byteArg1;
                focusY = byteArg2;
                break;
                
						case TYPE_SET_SPEAKER:
							delay = savedDelay;
							duration = savedValue;
							unit = Unit.findUnit(byteArg1);
							sentence = Unit.findUnit(byteArg2);
							break;

						case TYPE_FIRE_ATTACK_A:
						case TYPE_FIRE_ATTACK_B:
						case TYPE_FIRE_ATTACK_C:
							delay = savedDelay;
							unitToMove = Unit.findUnit(byteArg1);
							direction = byteArg2;
							damage = byteArg3;
							break;
					
                
            case TYPE_OFFER_CHOICE:
                delay = savedDelay;
                // Choice group k occupies delays groupBase + 100*k up to groupBase + 100*k + 99.
                groupBase = savedValue;
                unitCount = byteArg1;
                unitIndexBase = byteArg2;
                break;

            case TYPE_CHECK_CONDITION:
                delay = savedDelay;
                groupBase = savedValue;
                unitIndex = byteArg1;
                slotIndex = byteArg2;
                compareOp = byteArg3;
                compareValue = byteArg4;
                break;

            case TYPE_SET_VARIABLE:
                delay = savedDelay;
                varValue = savedValue;
                unitIndex = byteArg1;
                setMode = byteArg2;
                slotIndex = byteArg3;
                break;

						case TYPE_START_SENTENCE:
							delay = savedDelay;
							duration = savedValue;
							sentence = Unit.findUnit(byteArg1);
							break;
						
            case TYPE_HIGHLIGHT_AREA:
                delay = savedDelay;
                duration = savedValue;
                areaX = byteArg1;
                areaY = byteArg2;
                areaWidth = byteArg3;
                areaHeight = byteArg4;
                break;
            case TYPE_CHECK_POSITION:
                delay = savedDelay;
                groupBase = savedValue;
                unitIndex = byteArg1;
                areaX = byteArg2;
                areaY = byteArg3;
                // Width and height are packed as the tens and units digits of one byte: 23 gives
                // width 2 and height 3, and the largest byte, 127, gives 12 by 7.
                areaWidth = byteArg4 / 10;
                areaHeight = byteArg4 % 10;
                break;

            case TYPE_CHECK_ADJACENT:
                delay = savedDelay;
                groupBase = savedValue;
                unitIndex = byteArg1;
                secondUnitIndex = byteArg2;
                break;

            case TYPE_CHECK_COUNTER:
                delay = savedDelay;
                groupBase = savedValue;
                counterLimit = byteArg1;
                break;

            case TYPE_SET_ALLOWED:
                delay = savedDelay;
                allowedValue = savedValue;    
                break;
            case TYPE_PLAN_MOVE:
                delay = savedDelay;
                unitIndex = byteArg1;
                unit = Unit.findUnit( unitIndex );
                break;
            case TYPE_SET_PRIORITY:
                delay = savedDelay;
                priority = byteArg1;
        }
		        
        return true;
    }


    // blink
    public void blink()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            // With no duration left the action finishes while still delayed, without touching the
            // unit.
            if ( duration <= 0 )
                finishedActions.addElement( this );
            return;
        }

        // Advance the blink cycle.
        --duration;
        // stepIndex runs from visibleSteps - 1 down to -hiddenSteps and then wraps. With both at
        // 1 it goes -1, 0, -1, 0, so the unit blinks every tick and starts hidden.
        if ( --stepIndex < -hiddenSteps )
            stepIndex = visibleSteps - 1;

        // The unit is hidden during the negative part of the cycle.
        if ( stepIndex < 0 )
            unit.visible = false;
        else
            unit.visible = true;

        // Show the unit again and finish when the time is up.
        if ( duration <= 0 )
        {
            // Leaves the unit visible even if the last step fell in the hidden part.
            unit.visible = true;
            finishedActions.addElement( this );
            return;
        }

        if ( duration <= 0 )
            finishedActions.addElement( this );
    }

    // attack
    // Show the damage taken by the unit.
    public void attack()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // duration starts at distancesByStep.length, so a defeated target is removed on the 10th
        // tick after the delay, about when the 10-step damage text has played out.
        --duration;
        // The text is spawned once. hp is only read here, never changed, so the damage must
        // already be applied to the target.
        if ( stepState == 0 )
        {
            // Start the floating damage text.
            stepState = 1;
            String damageStr;
            // Zero or negative damage shows "Miss".
            if ( damage > 0 )
                damageStr = "-" + damage;
            else
                damageStr = "Miss";

            Unit text = new Unit( Unit.nextId(), unitToMove.tileX, unitToMove.tileY, damageStr );
            // This constructor stores the text unit in unitToMove, which advanceStep raises and
            // then adds to Unit.readyUnits.
            ScriptAction showText = new ScriptAction( ScriptAction.TYPE_ADVANCE_STEP, 0, text );
            Unit.sprites.addElement( text );
            spawnedActions.addElement( showText );
            return;
        }

        // Finish if the target still has hit points left.
        if ( unitToMove.hp > 0 )
            finishedActions.addElement( this );
        else if ( duration > 0 )
        {
            // Wait while the damage text is still running.
            if ( duration <= 0 )
                finishedActions.addElement( this );
        }
        else if ( unitToMove.hp <= 0 )
        {
            // The target is defeated: spawn its removal animation and drop it from the units.
            if ( duration <= 0 )
                finishedActions.addElement( this );
            delay = distancesByStep.length;
            Unit removal = new Unit( Unit.nextId(), (byte)3, unitToMove.tileX, unitToMove.tileY, (byte)0, unitToMove );
            Unit.sprites.addElement( removal );
            // With distance 0 and duration 1 the removal unit does not move: it waits 4 ticks,
            // runs one tick, then joins Unit.readyUnits.
            ScriptAction disappear = new ScriptAction( TYPE_MOVE_AND_QUEUE, 4, removal, (byte)0, 0, 1 );
            spawnedActions.addElement( disappear );
            // The target leaves Unit.units on the same tick its removal unit is spawned.
            Unit.units.removeElement( unitToMove );
            return;
        }
        else
            finishedActions.addElement( this );
    }

    // advance a step
    public void advanceStep()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Finish if the motion is complete.
        if ( stepIndex >= distancesByStep.length )
        {
            finishedActions.addElement( this );
            return;
        }

        // Update the offset.
        totalOffset += distancesByStep[ stepIndex ];
        // offsetY follows -5, -8, -9, -9, -9, -8, -5, 0, 0, 0 relative to the start, ending where
        // it began.
        unitToMove.offsetY += distancesByStep[ stepIndex ];
        stepIndex++;

        // Queue the unit once the motion sequence is complete.
        if ( stepIndex >= distancesByStep.length )
        {
            // Queued on the same tick as the last step.
            Unit.readyUnits.addElement( unitToMove );
            finishedActions.addElement( this );
            return;
        }
    }

    /**
     * Derives per-tick pixel and tile changes for moving moveDistance tiles in duration ticks, at
     * 16 pixels per tile. It must run after both are set, and it may lower duration.
     */
    public void setupMove()
    {
        // No movement needed.
        if ( moveDistance == 0 )
        {
            stepIndex = 0;
            // midStep 1 is never reached because stepIndex wraps to 0 with totalSteps 1, so the
            // tile never changes.
            midStep = 1;
            totalSteps = 1;
            stepSize = 0;
            stepIncrement = 0;
            return;
        }

        // More tiles than ticks: move several tiles per tick.
        if ( moveDistance > duration )
        {
            // duration must be positive here, or this divides by zero. Integer division: 5 tiles
            // over 2 ticks gives 40 px and 2 tiles per tick. midStep 0 with totalSteps 1 changes
            // the tile every tick.
            stepSize = ( moveDistance * GameCanvas.TILE ) / duration;
            totalSteps = 1;
            midStep = 0;
            stepIndex = 0;
            stepIncrement = moveDistance / duration;
            return;
        }

        // Make the duration a multiple of the distance traveled.
        if ( duration % moveDistance != 0 )
            duration -= duration % moveDistance;
        if ( duration < moveDistance )
            duration = moveDistance;

        // Set up the remaining variables.
        stepIndex = 0;
        // Example: 2 tiles in 8 ticks gives 4 sub-steps per tile, midStep 2 and 4 px per tick, so
        // the tile changes on the third sub-step. For 3 tiles in 10 ticks, duration is first cut
        // to 9, giving 5 px per tick (16/3 truncates).
        totalSteps = duration / moveDistance;
        midStep = totalSteps >> 1;
        stepSize = GameCanvas.TILE / totalSteps;
        stepIncrement = DEFAULT_STEP;
    }

    /// Move the Unit one step in the currently indicated direction.
    public boolean moveOneStep()
    {
        // Finish if the move is over.
        if ( duration <= 0 )
        {
            // Returns true whenever duration is spent, even on a later call, and adds this action
            // to finishedActions each time.
            finishedActions.addElement( this );
            return true;
        }

        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;

            if ( duration <= 0 )
            {
                finishedActions.addElement( this );
                return true;
            }

            return false;
        }

        // Reposition the Unit according to the indicated direction.
        unitToMove.direction = direction;
        // Direction 0 lowers tileY, 1 raises tileX, 2 raises tileY and 3 lowers tileX. The pixel
        // offset moves every tick; the tile changes only on the sub-step equal to midStep.
        switch ( direction )
        {
            case 0:
                // Change the y offset.
                unitToMove.offsetY -= stepSize;

                // Change the y tile at the midpoint of the step.
                if ( stepIndex == midStep )
                    unitToMove.tileY -= stepIncrement;
                break;

            case 1:
                // Change the x offset.
                unitToMove.offsetX += stepSize;

                // Change the x tile at the midpoint of the step.
                if ( stepIndex == midStep )
                    unitToMove.tileX += stepIncrement;
                break;

            case 2:
                // Change the y offset.
                unitToMove.offsetY += stepSize;

                // Change the y tile at the midpoint of the step.
                if ( stepIndex == midStep )
                    unitToMove.tileY += stepIncrement;
                break;

            case 3:
                // Change the x offset.
                unitToMove.offsetX -= stepSize;

                // Change the x tile at the midpoint of the step.
                if ( stepIndex == midStep )
                    unitToMove.tileX -= stepIncrement;
                break;
        }

        // Advance the sub-step.
        stepIndex++;
        // Wraps once per tile, so midStep recurs for every tile travelled.
        if ( stepIndex >= totalSteps )
            stepIndex = 0;
        --duration;

        // Toggle the walking frame every other tick while the unit is in state 0.
        if ( ( duration & 1 ) == 0 && unitToMove.state == 0 )
            unitToMove.frame = 1 - unitToMove.frame;

        // Add to finished queue if the move is finished.
        if ( duration <= 0 )
        {
            // Callers such as moveAndQueue use this true return to act on the finishing tick.
            finishedActions.addElement( this );
            return true;
        }

        // Not finished yet.
        return false;
    }

    public void moveAndQueue()
    {
        // The unit joins Unit.readyUnits once moveOneStep reports the move complete.
        if ( moveOneStep() )
            Unit.readyUnits.addElement(unitToMove);
    }

    public void startMove()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            if ( duration <= 0 )
                finishedActions.addElement( this );
            return;
        }

        // Focus once on the tile of the active unit.
        if ( !running )
        {
            // Focuses on the active unit, not on unitToMove, and only on the first tick after the
            // delay.
            if ( Unit.activeUnit != null )
                Unit.focusTile( Unit.activeUnit.tileX, Unit.activeUnit.tileY );
            running = true;
        }

        // moveOneStep has already added this action to finishedActions when it returns true.
        if ( moveOneStep() )
            finishedActions.addElement( this );
    }

    // focus on a unit
    public void focusUnit()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        Unit.focusUnit( unit );

        finishedActions.addElement( this );
    }

    // focus on a tile
    public void focusTile()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        Unit.focusTile( focusX, focusY );

        // Add to finished queue.
        finishedActions.addElement( this );
    }

    // set speaker
    public void setSpeaker()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Make the unit active and toggle its frame if given.
        if ( unit != null )
        {
            Unit.activeUnit = unit;
            // Flips frame between 0 and 1, which holds only if frame is one of them.
            unit.frame = 1 - unit.frame;
        }

        // Set the sentence if given.
        if ( sentence != null )
            Unit.sentence = sentence;

	    				// If both are given, wait for the player to finish the sentence.
		    			if ( unit != null && sentence != null )
			    		{
				    		Unit.talking = true;
					    	// Dialogue mode: until input arrives, every pending delay below 10000
					    	// gains one tick, offsetting the countdown each action makes while
					    	// waiting. This action's own delay is 0 by now, so it is never pushed
					    	// back.
					    	if ( !Unit.inputDone )
						    {
							    Unit.waiting = true;
							    Enumeration elements = allActions.elements();
			        		while ( elements.hasMoreElements() )
        					{
            			    ScriptAction action = (ScriptAction)elements.nextElement();

		            		// Postpone the pending actions while waiting.
        		    		if ( action.delay < GameCanvas.DORMANT_DELAY && action.delay > 0 )
                				++action.delay;
            				}
							}
							else
							{
								// The sentence is done: clear it.
        						sentence = null;
								// Clears the shared dialogue state so the next sentence starts
								// again from position 0.
								Unit.sentence = null;
								Unit.waiting = false;
        						Unit.inputDone = false;
        						Unit.sentencePos = 0;

        						// Add to finished queue.
			        			finishedActions.addElement( this );
					    	}
			    			return;
    			}

        Unit.talking = false;

        // Without a dialogue, the action finishes when duration has been decremented to 1 or less:
        // duration 5 ends on the 4th tick after the delay, 2 or less on the first.
        --duration;

        // Clear the sentence when the countdown reaches one or less.
        if ( duration <= 1 )
        {
            sentence = null;
            Unit.sentence = null;
            finishedActions.addElement( this );
            return;
        }
    }

    // fire attack
    public void fireAttack(int type)
    {
        // Finish once the projectile has been fired.
        if ( fired )
        {
            // fired keeps the projectile from being launched twice if this runs again.
            finishedActions.addElement( this );
            return;
        }

        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Calculate the starting map tile next to the origin.
        fired = true;
        // The start is one tile against the travel direction; for example, direction 0 lowers
        // tileY while moving, so the start is origin tileY + 1. A range-1 shot therefore ends on
        // the origin's tile.
        byte newX = unitToMove.origin.tileX;
        byte newY = unitToMove.origin.tileY;
        if ( direction == 0 )
            ++newY;
        else if ( direction == 1 )
            --newX;
        else if ( direction == 2 )
            --newY;
        else if ( direction == 3 )
            ++newX;
        int kind;
        switch ( type )
        {
            case TYPE_FIRE_ATTACK_A:
                kind = 0;
                // attackRange is static and is read by the constructor below, so it must be set
                // first. The three types differ only in the byte passed as the Unit's second
                // argument.
                attackRange = 1;
                break;

            case TYPE_FIRE_ATTACK_B:
                kind = 1;
                attackRange = 1;
                break;

            case TYPE_FIRE_ATTACK_C:
                kind = 2;
                attackRange = 1;
                break;

            default:
                kind = 0;
                attackRange = 1;
                break;
        }

        // Create the projectile facing the fire direction.
        Unit fireball = new Unit( Unit.nextId(), (byte)kind, newX, newY, damage, unitToMove );
        fireball.direction = direction;

        // Move the projectile and queue it when it arrives.
        ScriptAction fire = new ScriptAction( TYPE_MOVE_AND_QUEUE, 0, fireball, direction, ScriptAction.attackRange, ScriptAction.attackRange << 1 );

        // Add the new action to the queues.
        Unit.sprites.addElement( fireball );
        // The projectile moves attackRange tiles at 2 ticks per tile: range 1 gives duration 2 and
        // 8 px per tick, with the tile changing on the second tick.
        spawnedActions.addElement( fire );
        finishedActions.addElement( this );
    }

    // offer choice
    public void offerChoice()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Offer the choices until the player has picked one.
        if ( !Unit.inputDone )
        {
            // Choice mode: until Unit.inputDone, the choices are republished and pending delays
            // below 10000 are pushed back each tick, as in setSpeaker.
            Unit.choiceCount = unitCount;
            Unit.waiting = true;

            // Collect the choice units.
            Unit.choices = new Unit[unitCount];
            for( int i = 0; i < unitCount; ++i )
            {
                Unit.choices[ i ] = Unit.findUnit( unitIndexBase + i );
            }

            // Postpone the pending actions while waiting.
            Enumeration elements = allActions.elements();
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay < GameCanvas.DORMANT_DELAY && action.delay > 0 )
                    ++action.delay;
            }
            return;
        }
        else
        {
            // Clear the choice state.
            Unit.choices = null;
            Unit.inputDone = false;
            Unit.waiting = false;

            // Release the group of actions belonging to the selected choice.
            Enumeration elements = allActions.elements();
            // Example: groupBase 10000, choiceCount 3 and selectedChoice 1 give a choice range of
            // 10000 to 10299, and only 10100 to 10199 are released, so 10150 becomes 50.
            // choiceCount must stay set until after this loop, since it bounds the range.
            int goalDelay = Unit.selectedChoice * 100;
            goalDelay += groupBase;
            Unit.selectedChoice = 0;
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay >= groupBase && action.delay < groupBase + 100 * Unit.choiceCount )
                {
                    if ( action.delay >= goalDelay && action.delay < goalDelay + 100 )
                        action.delay -= goalDelay;
                }
            }

            // Finish up.
            Unit.choiceCount = 0;
            finishedActions.addElement( this );
            return;
        }
    }

    // start sentence
    public void startSentence()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Show the sentence if given.
        if ( sentence != null )
        {
            Unit.sentence = sentence;
            Unit.showSentence = true;
        }
        else
            System.out.println( "BUG: sentence is null" );

        // Keep the longest display time.
        if ( Unit.sentenceTime < duration )
            Unit.sentenceTime = duration;

        // Count down the display time.
        --duration;
        // sentenceTimeLeft mirrors this action's remaining ticks. sentenceTime keeps the largest
        // remaining duration among running sentences.
        Unit.sentenceTimeLeft = duration;
        // A duration of 3 shows the sentence for 3 ticks after the delay, and all shared sentence
        // state is cleared on the last of them.
        if ( duration <= 0 )
        {
            // Reset the flags if this is the end.
            sentence = null;
            Unit.sentence = null;
            Unit.showSentence = false;
            Unit.sentenceTime = 0;
            finishedActions.addElement( this );
            return;
        }
    }

    // highlight area
    public void highlightArea()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            if ( duration <= 0 )
                finishedActions.addElement( this );
            return;
        }

        // Set the highlighted area.
        Unit.highlight = true;
        // The area is rewritten every tick, so the most recently executed highlight action decides
        // what is shown.
        Unit.areaWidth = areaWidth;
        Unit.areaHeight = areaHeight;
        Unit.areaX = areaX;
        Unit.areaY = areaY;

        // Count down the display time.
        --duration;
        if ( duration <= 0 )
        {
            // Remove the highlight.
            Unit.highlight = false;
            finishedActions.addElement( this );
            return;
        }

        if ( duration <= 0 )
            finishedActions.addElement( this );
    }

    // check condition
    public void checkCondition()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Finish if the value is not available.
        int i = Unit.getValue( unitIndex, slotIndex );
        // This value ends the action for good, without releasing the group.
        if ( i == 999 )
        {
            finishedActions.addElement( this );
            return;
        }

        // Evaluate the specified condition.
        conditionMet = false;
        // compareOp 0 to 5 means ==, !=, >=, <=, >, <. Any other code never matches. An unmet
        // condition leaves the action running, so it is tested again every tick.
        switch ( compareOp )
        {
            case 0:
                if ( i == compareValue )
                    conditionMet = true;
                break;

            case 1:
                if ( i != compareValue )
                    conditionMet = true;
                break;

            case 2:
                if ( i >= compareValue )
                    conditionMet = true;
                break;

            case 3:
                if ( i <= compareValue )
                    conditionMet = true;
                break;

            case 4:
                if ( i > compareValue )
                    conditionMet = true;
                break;

            case 5:
                if ( i < compareValue )
                    conditionMet = true;
                break;
        }

        // If the condition was met, release the group.
        if ( conditionMet )
        {
            // Delays from groupBase to groupBase + 99 drop by groupBase, leaving their offset
            // within the group as the remaining wait: 10005 with groupBase 10000 becomes 5.
            Enumeration elements = allActions.elements();
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay >= groupBase && action.delay < groupBase + 100 )
                    action.delay -= groupBase;
            }

            // Finish up.
            finishedActions.addElement( this );
            return;
        }
    }

    // set variable
    public void setVariable()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Set the indicated value.
        if ( setMode == 0 )
            Unit.setValue( unitIndex, slotIndex, varValue );

        // Finish up.
        finishedActions.addElement( this );
    }

    // set allowed actions
    public void setAllowed()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Set the allowed actions.
        finishedActions.addElement( this );
        Unit.allowedActions = allowedValue;
    }

    // check position
    public void checkPosition()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Finish if the unit is missing.
        Unit unit = Unit.findUnit( unitIndex );
        if ( unit == null )
        {
            finishedActions.addElement( this );
            return;
        }

        // Release the group if the unit is inside the area.
        if ( unit.tileX >= areaX && unit.tileX < areaX + areaWidth &&
                unit.tileY >= areaY && unit.tileY < areaY + areaHeight )
        {
            // The area is half-open, areaX <= tileX < areaX + areaWidth and likewise for y, so a
            // width or height of 0 never matches. Outside it, the action checks again next tick.
            Enumeration elements = allActions.elements();
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay >= groupBase && action.delay < groupBase + 100 )
                    action.delay -= groupBase;
            }

            // Finish up.
            finishedActions.addElement( this );
            return;
        }
    }

    // check adjacent
    public void checkAdjacent()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Finish if the first unit is missing.
        Unit unit1 = Unit.findUnit( unitIndex );
        if ( unit1 == null )
        {
            finishedActions.addElement( this );
            return;
        }

        // Finish if the second unit is missing.
        Unit unit2 = Unit.findUnit( secondUnitIndex );
        if ( unit2 == null )
        {
            finishedActions.addElement( this );
            return;
        }

        // Release the group if the units are at most one tile apart.
        int dist = unit1.tileX - unit2.tileX;
        if ( dist < 0 )
            dist = -dist;
        int distY = unit1.tileY - unit2.tileY;
        if ( distY < 0 )
            distY = -distY;
        dist += distY;
        // Manhattan distance: the same tile or one orthogonal step counts, but a diagonal
        // neighbour (distance 2) does not. Otherwise the check repeats next tick.
        if ( dist <= 1 )
        {
            Enumeration elements = allActions.elements();
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay >= groupBase && action.delay < groupBase + 100 )
                    action.delay -= groupBase;
            }

            // Finish up.
            finishedActions.addElement( this );
            return;
        }
    }

    // check counter
    public void checkCounter()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Strictly greater: a limit of 3 needs a counter of 4.
        if ( Unit.counter > counterLimit )
        {
            // Release the group.
            Enumeration elements = allActions.elements();
            while ( elements.hasMoreElements() )
            {
                ScriptAction action = (ScriptAction)elements.nextElement();

                if ( action.delay >= groupBase && action.delay < groupBase + 100 )
                    action.delay -= groupBase;
            }

            // Finish up.
            finishedActions.addElement( this );
            return;
        }
    }

    // plan move
    public void planMove()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Calculate the distances and directions.
        computeDirection();

        // Move the hero horizontally, then vertically.
        // delay is 0 here, so the horizontal move starts at once and the vertical one waits
        // endTime, the horizontal duration. Both moves act on Unit.hero, not on unit.
        ScriptAction newAction = new ScriptAction( TYPE_START_MOVE, delay, Unit.hero,
                direction, moveDistance, duration );
        ScriptAction newAction2 = new ScriptAction( TYPE_START_MOVE, endTime, Unit.hero,
                secondDirection, moveDistanceY, durationY );
        spawnedActions.addElement( newAction );
        spawnedActions.addElement( newAction2 );
        finishedActions.addElement( this );
    }

    /**
     * Plans an L-shaped path of the hero toward unit, x first. dx is hero minus unit, so dx > 0
     * gives direction 3, which lowers tileX. Example: a hero 3 tiles to the right and 2 at higher
     * tileY moves 3 tiles in 3 ticks, then 2 tiles toward lower tileY starting at tick 3. An axis
     * with no difference keeps the earlier values, 0 for a loaded action, so that move finishes at
     * once. Distances are cast to byte and must stay within 127.
     */
    private void computeDirection()
    {
        int dx = Unit.hero.tileX - unit.tileX;
        int dy = Unit.hero.tileY - unit.tileY;

        // Set the distances and directions to the target.
        if ( dx > 0 )
        {
            direction = 3;
            moveDistance = (byte)dx;
            duration = (byte)( moveDistance * PLAN_TICKS_PER_TILE );
        }
        else if ( dx < 0 )
        {
            direction = 1;
            moveDistance = (byte)-dx;
            duration = (byte)( moveDistance * PLAN_TICKS_PER_TILE );
        }
        endTime = delay + duration;
        if ( dy > 0 )
        {
            secondDirection = 0;
            moveDistanceY = (byte)dy;
            durationY = (byte)( moveDistanceY * PLAN_TICKS_PER_TILE );
        }
        else if ( dy < 0 )
        {
            secondDirection = 2;
            moveDistanceY = (byte)-dy;
            durationY = (byte)( moveDistanceY * PLAN_TICKS_PER_TILE );
        }
    }

    // set priority
    public void setPriority()
    {
        // Wait out the delay.
        if ( delay > 0 )
        {
            --delay;
            return;
        }

        // Set the priority.
        Unit.priority = priority;

        // Finish up.
        finishedActions.addElement( this );
    }

    /**
     * Construct an action of the given type; the arguments are read later.
     *
     * @param _type	the type of script action to implement
     */
    public ScriptAction( int _type )
    {
        type = _type;
    }

    /**
     * Construct a focus-tile or fire-attack action.
     *
     * @param _type	 the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _unit	 the focus unit or the firing unit
     * @param _x	 the x tile, or the fire direction
     * @param _y	 the y tile, or the damage
     */
    public ScriptAction( int _type, int _delay, Unit _unit, byte _x, byte _y )
    {
        // Set the parameters.
        type = _type;
        switch( _type )
        {
            case TYPE_FOCUS_TILE:
                delay = _delay;
                focusX = _x;
                focusY = _y;
                targetUnit = _unit;
                break;

            case TYPE_FIRE_ATTACK_A:
            case TYPE_FIRE_ATTACK_B:
            case TYPE_FIRE_ATTACK_C:
                this.direction = 0;
                fired = false;
                this.damage = 10;

                delay = _delay;
                unitToMove = _unit;
                direction = _x;
                damage = _y;
                break;
        }
    }

    /**
     * Construct an action that works on a unit for a number of ticks.
     *
     * @param _type	 the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _unit	 the unit
     * @param _duration  the duration in ticks
     */
    public ScriptAction( int _type, int _delay, Unit _unit, int _duration )
    {
        //	Set the parameters.
        type = _type;
        delay = _delay;
        unit = _unit;
        duration = _duration;
    }

    /**
     * Construct an attack action.
     *
     * @param _type	the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _target  the attacked unit
     * @param _damage  the damage
     */
    public ScriptAction( int _type, int _delay, Unit _target, byte _damage )
    {
        // Set the parameters.
        type = _type;
        delay = _delay;
        unitToMove = _target;
        damage = _damage;
        // The attack lasts as long as the 10-step damage text; see attack().
        duration = distancesByStep.length;
    }

    /**
     * Construct an advance-step or plan-move action.
     *
     * @param _type	the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _unit the unit
     */
    public ScriptAction( int _type, int _delay, Unit _unit )
    {
        // Types other than the two listed only get their type set.
        type = _type;
        switch ( _type )
        {
            case TYPE_ADVANCE_STEP:
                delay = _delay;
                unitToMove = _unit;
                stepIndex = 0;
                break;

            case TYPE_PLAN_MOVE:
                delay = _delay;
                unit = _unit;
                break;
        }
    }

    /**
     * Construct a movement action.
     *
     * @param _type	 the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _unit	 the unit to move
     * @param _direction the direction of travel
     * @param _distance	 the number of tiles to travel
     * @param _duration	 the duration in ticks
     */
    public ScriptAction( int _type, int _delay, Unit _unit, byte _direction, int _distance, int _duration )
    {
        // Set the parameters.
        type = _type;
        delay = _delay;
        unitToMove = _unit;
        direction = _direction;
        moveDistance = _distance;
        duration = _duration;
        // setupMove needs the distance and duration set just above, and may lower duration.
        setupMove();
    }

    /**
     * Construct an action with a focus unit and a unit.
     *
     * @param _type	 the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _focus	 the focus unit
     * @param _unit	 the unit
     */
    public ScriptAction( int _type, int _delay, Unit _focus, Unit _unit )
    {
        // Set the parameters.
        type = _type;
        delay = _delay;
        targetUnit = _focus;
        unit = _unit;
    }

    /**
     * Construct an action with a unit and a sentence.
     *
     * @param _type	the type of script action to implement
     * @param _delay the number of game loops to wait before starting the action
     * @param _unit	the unit
     * @param _sentence	the sentence to use
     * @param _duration	the duration in ticks
     */
    public ScriptAction( int _type, int _delay, Unit _unit, Unit _sentence, int _duration )
    {
        // Set the parameters.
        type = _type;
        duration = 0;
        delay = _delay;
        unit = _unit;
        duration = _duration;
        sentence = _sentence;
    }

    /**
     * Replaces allActions with the stream's 10-byte records, read until end of stream. read may
     * return fewer bytes than asked, so the inner loop fills each record, and a short final record
     * is dropped. An exception stops reading and is thrown on, and the stream is closed either way.
     */
    public static void readAll ( InputStream inStream )
    {
        allActions.removeAllElements();
        int r = 0;
        int len = 0;
        byte argbytes[] = new byte[10];
        try
        {
            // Each action is stored as a 10-byte record.
            while ( r >= 0 )
            {
                len = 0;
                r = 0;
                while ( len < 10 )
                {
                    r = inStream.read( argbytes, len, 10 - len );
                    if ( r <= 0 )
                        break;
                    len += r;
                }
                if ( r < 0 || len < 0 )
                    break;

                ScriptAction action = fromBytes( argbytes );
                allActions.addElement( action);
            }
            inStream.close();
            inStream = null;
            System.gc();
        }
        catch (Exception e)
        {
            throw new RuntimeException( e.toString() );
        }
        finally
        {
            try
            {
                if ( inStream != null )
                    inStream.close();
            }
            catch (Exception e2) { }
        }
    }

    /// Raw delay field of the record.
    private short savedDelay;
    /// Raw value field of the record.
    private short savedValue;
    
    private byte byteArg1;
    private byte byteArg2;
    private byte byteArg3;
    private byte byteArg4;

    final public static int TYPE_OFFER_CHOICE 		= 14;	///< Wait for a choice and release the chosen group
    final public static int TYPE_CHECK_CONDITION 	= 16;	///< Continue only if a certain condition is met
    final public static int TYPE_SET_VARIABLE		= 17;	///< Sets the value of a variable at the given index
    final public static int TYPE_START_SENTENCE		= 18;	///< Show a sentence for a number of ticks
    final public static int TYPE_HIGHLIGHT_AREA		= 19;	///< Highlight an area for a number of ticks
    final public static int TYPE_CHECK_POSITION		= 20;	///< Continue only if a unit is currently in the given area
    final public static int TYPE_CHECK_ADJACENT		= 21;	///< Continue only if two units are adjacent to one another
    final public static int TYPE_CHECK_COUNTER		= 22;	///< Continue only if the counter exceeds a limit
    final public static int TYPE_SET_ALLOWED		= 23;	///< Set the allowed action flags
    final public static int TYPE_PLAN_MOVE			= 24;	///< Move the hero to a unit's location
    final public static int TYPE_SET_PRIORITY		= 25;	///< Set the global priority value
}
