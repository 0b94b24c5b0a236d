/*
 * Runs one session of a five-card draw game between the player and a computer opponent: dealing,
 * betting before and after a card exchange, showdown, payout, 500-chip loans, lasting debts and
 * drawing the screen. runFrame takes one frame's key mask and elapsed milliseconds, and its
 * loopState moves from waiting for a key, through handleKey, to the call, fold and bet sequences
 * and then the phase handler, before looping back. Every sequence is a switch on its own step
 * counter whose cases fall through, and it returns whenever startWait has set waiting or a sprite
 * animation is running, so it must be called again on later frames until neither flag holds.
 * Player and opponent actions only set request flags and nextPhase; advancePhase copies nextPhase
 * into gamePhase once per loop pass, just before runPhase runs the deal or the opponent logic for
 * that phase. drawScreen reads the same fields to paint the stakes, cards, buttons, cursors and
 * the current message.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One game session. playerChips is the stake of the playerHand side and is charged by chargePlayer.
 * table.chips is the stake of the table.deck side and is charged by chargeOpponent. Both feed
 * totalBet. Phases 1–4 bet before the draw (5, 6) and phases 7–10 after it; 11 is the showdown.
 */
public final class GameSession {

/**
 * Proportional bold small font.
 */
public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
/**
 * Static and mutable. drawScreen swaps both values for the game-over view and restores them right
 * after that view's drawMessage call.
 */
public static int textColor = 0xffffff;
public static int shadowColor = 0x2f3438;

/**
 * Step between wrapped lines in drawMessage, in either direction.
 */
public static final int fontHeight = font.getHeight();

/**
 * Top-level mode read in runFrame state 2: 0 becomes 1 on the first pass, 1 lets the sequences
 * run, and 7 makes runFrame return false. handleKey and settleScore paths set 7.
 */
public int mode = 0;
/**
 * Screen that created this session; its renderer stores per-opponent progress, and it is handed to
 * every Sprite and to the Table.
 */
private GameScreen owner = null;
 /**
  * Card faces, card back, cursors and backgrounds are loaded by initAssets and set to null by
  * freeImages; drawBoard and drawScreen read them.
  */
 private Image cardBackImage = null;
	 private Image faceImageLow = null;
	 private Image faceImageHigh = null;
	 private Image cursorImage = null;
	 private Image chipCursorImage = null;
	 private Image highlightImage = null;
 private Image topBackground = null;
 private Image buttonRowBackground = null;
 private Image buttonImage = null;
 private Image tableImage = null;
/**
 * Which selection row has the cursor: 0 is the upper row (card slots in the card chooser, chip
 * buttons in the bet chooser) and 1 is the action button row, as drawScreen and handleKey read it.
 */
public int selectionPart = 0;
/**
 * Cursor index inside that row: 0..4 over card slots, 0..3 over the chip buttons, 0..1 over the
 * fold and call buttons.
 */
public int selectedIndex = 0;
/**
 * 0 until first set; setSelectMode makes it 1 when raising is allowed and 2 when only call or fold
 * is. Only 1 lets handleKey move along the chip row or bring the cursor up onto it.
 */
public int selectionMode = 0;
/**
 * Request flags set by handleKey and read by callSequence, foldSequence and resolveBetSequence in
 * runFrame states 3 to 5; each sequence clears its own flag when it completes.
 */
public boolean callRequested = false;
public boolean foldRequested = false;
public boolean betRequested = false;
/**
 * Chip value 10, 25, 50 or 100 chosen together with betRequested.
 */
public int betAmount = 0;
/**
 * Static, so it is shared beyond this object; true switches drawScreen to the table-only view.
 */
public static boolean finished = false;
/**
 * Set when the player's debts reach 4; drawScreen then shows only the message on white.
 */
public boolean gameOverScreen = false;
public int targetScore;
public int stakeLimit;
/**
 * Display strings for table.chips, totalBet and playerChips, refreshed by updateInfoTexts and
 * drawn at x 28, 88 and 145.
 */
public String[] infoTexts = new String[3];
/**
 * Wrapped lines from showMessage; null makes drawMessage draw nothing.
 */
private String[] messageLines;
/**
 * Anchor y for drawMessage: the bottom edge of the last line when messageBottomUp is set, the top
 * of the first line otherwise.
 */
private int messageY = 0;
 private boolean messageBottomUp = true;
/**
 * Index 0 is the fold button, 1 the call button and 2 the draw button that takes 0's place in
 * phase 5. kind 1 marks the buttons handleKey acts on; drawScreen paints button 2 when it is
 * visible and buttons 0 and 1 otherwise.
 */
public BackgroundLayer[] actionButtons = null;
/**
 * Labels of the four chip buttons; their order matches the betAmount 10, 25, 50 and 100 that
 * handleKey picks for selectedIndex 0 to 3.
 */
private TextPanel[] chipButtons = {
		new TextPanel("10", 2),
		new TextPanel("25", 2),
		new TextPanel("50", 2),
		new TextPanel("100", 2) };

/**
 * One sprite per hand position. They show the player's cards during play and are reused for the
 * opponent's cards at the showdown.
 */
public Sprite[] cardSlots = new Sprite[5];
/**
 * Mirrors the flag last passed to setDrawButton; phase 5 and exchangeSequence also write it
 * directly.
 */
public boolean drawRound = false;
/**
 * True from construction until phase 0 step 5 clears it, so the settings message of step 4 can
 * appear at most on the first deal.
 */
public boolean debugLogging;
public boolean soundEnabled;
/**
 * Shuffled source deck, rebuilt each round; deckIndex is the next position to take from, and both
 * deals and exchanges advance it.
 */
Deck deck;
/**
 * The player's five cards. exchangeSequence replaces every entry whose faceDown is set.
 */
Deck playerHand;
short deckIndex;
/**
 * Which chooser is active, the chip/button one or the card one; handleKey only navigates and
 * selects inside the open one, and drawScreen draws the matching cursor.
 */
boolean betChoiceOpen;
boolean cardChoiceOpen;
/**
 * The pot. Both charge methods add to it; settleScore pays it out, less loan repayments, and step
 * 10 clears it.
 */
int totalBet;
int playerChips;
/**
 * Bet the side about to act must match. A call charges it and clears it; a bet charges it plus the
 * new amount and leaves the new amount here.
 */
int currentBet;
/**
 * 500-chip loans taken this round by each side; settleScore repays the winner's from the pot and
 * turns the loser's into lasting debt.
 */
int opponentLoans;
/**
 * Lasting player debts; settleScore step 4 pays them off, and 4 or more end the game.
 */
int playerDebtCount;
int playerLoans;
/**
 * playerChips at the start of the round, stored by saveProgress; settleScore sets it to 3100 when
 * either side reaches 4 debts.
 */
int startCredit;
/**
 * table.chips at the start of the round, stored by saveProgress.
 */
int startChips;
int checksum;
Table table;
/**
 * Current phase 0 to 11; only advancePhase changes it, by copying nextPhase.
 */
int gamePhase;
/**
 * True when the opponent acts next; the betting phases then call decideRound instead of waiting
 * for a key.
 */
boolean opponentsTurn;
boolean wasDealt;
boolean gameEnded;
/**
 * Which side opens the betting this round; settleScore step 14 flips it and saveProgress stores it
 * as 1 or 0.
 */
boolean dealerTurn;
/**
 * table.debtCount copied in settleScore step 10; at 4 or more drawScreen stops painting the board.
 */
int lastDebtCount;
public TextPanel numberText;
/**
 * Step counters for the multi-frame sequences, one per method; each returns to 0 when its sequence
 * ends, and resetRound zeroes them all.
 */
int foldStep;
int callStep;
int exchangeStep;
short dealIndex;
int betStep;
int markStep;
int chargeStep;
int resolveStep;
/**
 * Amount decideRound charges the opponent: the bet faced plus any new bet.
 */
int raiseAmount;
boolean wantsBet;
int settleStep;
boolean revealed;
short slotIndex;
boolean wonSomething;
/**
 * Scores kept across settleScore's steps; the higher one wins and equal scores pay no one.
 */
short scoreA;
short scoreB;
public static boolean quitRequested = false;
int revealStep;
boolean fastReveal;
short handIndex;
/**
 * Hand categories from HandEvaluator; revealHands may raise one of them by 1 to break a tie.
 */
short rankA;
short rankB;
/**
 * Number of valid entries in handRanksA and handRanksB after evaluate and sortRanks.
 */
int handLengthA;
int handLengthB;
short[] handRanksA;
short[] handRanksB;
/**
 * Step inside the current phase handler; -1 means the phase is done and runFrame may leave state
 * 6.
 */
int innerStep;
/**
 * Phase that the next advancePhase switches to; calls, folds, bets, the opponent's decisions and
 * settleScore set it.
 */
public int nextPhase;
/**
 * Card position being dealt or turned in phase 0, 0 to 4.
 */
short cardIndex;
/**
 * GameScreen.fastCards captured for this deal and handed to the move and turn animations.
 */
boolean fastDeal;
/**
 * Decided in phase 0 step 4; true builds that hand through fillHand instead of from the top of the
 * shuffled deck.
 */
boolean stackPlayerHand;
boolean stackOpponentHand;
/**
 * Static flag read after each animation call; every sequence returns while it is true and resumes
 * on the next frame.
 */
public static boolean animating = false;
/**
 * Set by showMessage; drawScreen repaints the table and the message only while it is set, then
 * clears it.
 */
public boolean repaintNeeded;
public boolean reloadPending;
/**
 * Step of handleKey's state machine; -7 waits only for the quit key once the game is over.
 */
int keyStep;
/**
 * 1-based card number handed to markCardSequence.
 */
int chosenCard;
/**
 * Wait set by startWait: runFrame adds each frame's milliseconds to waitElapsed and runs nothing
 * else until it reaches waitTarget.
 */
boolean waiting;
int waitTarget;
int waitElapsed;
/**
 * runFrame's top-level state, -1 to 7.
 */
int loopState;
/**
 * Key mask captured in state 0 and handed to handleKey on every frame of state 1.
 */
int lastKey;
/**
 * True while runFrame state 0 must wait for a non-zero key mask; false lets state 0 skip straight
 * to state 2.
 */
public boolean awaitingKey;
Timer timer;

public GameSession(GameScreen owner) {
	this.timer = new Timer();
	this.debugLogging = true;
	this.soundEnabled = true;
	this.table = null;
	this.foldStep = 0;
	this.callStep = 0;
	this.exchangeStep = 0;
	this.dealIndex = 0;
	this.betStep = 0;
	this.markStep = 0;
	this.chargeStep = 0;
	this.resolveStep = 0;
	this.raiseAmount = 0;
	this.settleStep = 0;
	this.revealed = false;
	this.slotIndex = 0;
	this.wonSomething = false;
	this.scoreA = 0;
	this.scoreB = 0;
	this.revealStep = 0;
	this.fastReveal = false;
	this.handIndex = 0;
	this.handRanksA = new short[5];
	this.handRanksB = new short[5];
	this.innerStep = 0;
	this.nextPhase = 0;
	this.cardIndex = 0;
	this.fastDeal = false;
	this.stackPlayerHand = false;
	this.stackOpponentHand = false;
	this.repaintNeeded = true;
	this.keyStep = 0;
	this.chosenCard = 0;
	this.waiting = false;
	this.waitTarget = 0;
	this.waitElapsed = 0;
	this.loopState = 0;
	this.lastKey = 0;
	this.awaitingKey = false;

	this.owner = owner;
	this.lastDebtCount = 0;

	this.mode = 0;
	this.deck = new Deck();
	this.playerHand = new Deck();
	this.numberText = new TextPanel();
	// initAssets must come first: initGame calls the button setters, which use the actionButtons
	// array created there.
	initAssets();
	initGame();
}
 private void initAssets()
 {
     // Each image is cut from packed data by the three numbers given; they must match that data.
     this.topBackground = GameScreen.loadImageFromData(0, 497, 2);
     this.buttonRowBackground = GameScreen.loadImageFromData(497, 346, 2);
     this.buttonImage = GameScreen.loadImageFromData(843, 264, 2);
     this.tableImage = GameScreen.loadImageFromData(4106, 266, 2);
     this.infoTexts[0] = new String();
     this.infoTexts[1] = new String();
     this.infoTexts[2] = new String();
     // Starting anchor for messages; showMessage overwrites it.
     this.messageY = 11;
     this.cardBackImage = GameScreen.loadImageFromData(6210, 516, 1);
     GameScreen.loadImageFromData(1107, 2999, 2);
     this.faceImageLow = GameScreen.loadImageFromData(0, 3079, 1);
     this.faceImageHigh = GameScreen.loadImageFromData(3079, 3131, 1);
     this.cursorImage = GameScreen.loadImageFromData(5084, 205, 2);
     this.chipCursorImage = GameScreen.loadImageFromData(5489, 205, 2);
     this.highlightImage = GameScreen.loadImageFromData(5289, 200, 2);
     // All five sprites share the same three images; setSlot gives each its index 0 to 4.
     for (int i = 0; i < 5; ++i) {
         this.cardSlots[i] = new Sprite(this.faceImageLow, this.faceImageHigh, this.cardBackImage, this.owner);
         this.cardSlots[i].setSlot(i);
     }
     // initGame then sets every button's kind to 2 through the setters.
     this.actionButtons = new BackgroundLayer[3];
     this.actionButtons[0] = new BackgroundLayer(4855, 229, 2, 44, 115, 3, 2);
     this.actionButtons[1] = new BackgroundLayer(4631, 224, 2, 132, 115, 3, 2);
     this.actionButtons[2] = new BackgroundLayer(4372, 259, 2, 44, 115, 3, 1);
 }

 private void resetRound()
 {
     // Zeroes every step counter so each sequence restarts at its first step, and mode 1 lets
     // runFrame state 2 go straight on to the sequences.
     this.mode = 1;
     this.foldStep = 0;
     this.callStep = 0;
     this.exchangeStep = 0;
     this.betStep = 0;
     this.markStep = 0;
     this.chargeStep = 0;
     this.resolveStep = 0;
     this.settleStep = 0;
     this.revealStep = 0;
     this.keyStep = 0;
     this.loopState = 0;
     this.innerStep = 0;
 }

 private void initGame()
 {
     resetRound();
     quitRequested = false;
     finished = false;
     this.opponentsTurn = false;
     this.wasDealt = false;
     this.dealerTurn = true;
     animating = false;
     this.table = new Table(this.owner);
     this.gameEnded = false;
     this.nextPhase = 0;
     this.gamePhase = 0;
     this.totalBet = 0;
     // Both sides start with 500 chips and no debt.
     this.playerChips = 500;
     this.table.chips = 500;
     this.table.debtCount = 0;
     this.playerDebtCount = 0;
     this.startCredit = 0;
     // setDrawButton(false) gives button 0 kind 1, but setLeftButton(false) sets it back to 2, so
     // all three buttons start inactive until a betting phase enables them.
     setDrawButton(false);
     setRightButton(false);
     setLeftButton(false);
     this.drawRound = false;
     this.selectionMode = 0;
   }

 private void setSelectMode(boolean flag) {
     if (flag) {
         // 1 allows raising from the chip row; 2 leaves only call or fold.
         selectionMode = 1;
     } else {
         selectionMode = 2;
     }
 }

private void setDrawButton(boolean flag) {
	// true swaps the fold button for the draw button, so handleKey sends bit 0x10 to keyStep 200;
	// false makes button 0 kind 1 again and hides button 2.
	if (flag) {
		this.actionButtons[0].kind = 2;
		this.actionButtons[0].visible = false;
		this.actionButtons[2].kind = 1;
		this.actionButtons[2].visible = true;
		this.drawRound = true;
	} else {
		this.actionButtons[2].kind = 2;
		this.actionButtons[2].visible = false;
		this.actionButtons[0].kind = 1;
		this.actionButtons[0].visible = false;
		this.drawRound = false;
	}
	// The final value equals flag whichever branch ran.
	this.drawRound = flag;
}

private void setRightButton(boolean flag) {
	// kind 1 on button 1 lets handleKey turn bit 0x40 into a call at keyStep 3; kind 2 blocks it.
	if (flag) {
		this.actionButtons[1].kind = 1;
		this.actionButtons[1].visible = false;
	} else {
		this.actionButtons[1].kind = 2;
		this.actionButtons[1].visible = true;
	}
}
/**
 * kind 1 lets handleKey turn bit 0x10 into a fold request.
 */
private void setLeftButton(boolean flag) {
	if (flag) {
		this.actionButtons[0].kind = 1;
		this.actionButtons[0].visible = false;
	} else {
		this.actionButtons[0].kind = 2;
		this.actionButtons[0].visible = true;
	}
}

/**
 * The player folds during betting, settleScore(0, 1). It is ignored in phases 0 and 5.
 */
private void foldSequence() {
	// Steps fall through; step 2 always waits 2000 ms, then step 3 re-enters settleScore on every
	// frame until it stops waiting and animating.
	switch (foldStep) {
	case 0:
		if (!foldRequested) {
			return;
		}
		foldStep++;
	case 1:
		// In phase 0 (the deal) and phase 5 (the draw) the sequence resets to step 0 without
		// acting.
		if (0 == gamePhase || 5 == gamePhase) {
			foldStep = 0;
			return;
		}
		foldStep++;
	case 2:
		showMessage(StringTable.strings[55], 109, true);
		startWait(2000);
		foldStep++;
		if (waiting) {
			return;
		}
	case 3:
		// (0, 1) gives the opponent the higher score, so the pot goes to table.chips.
		settleScore((short) 0, (short) 1);
		if (waiting || animating) {
			return;
		}
		foldStep++;
	case 4:
		foldRequested = false;
		foldStep = 0;
		return;
	default:
		return;
	}
}

/**
 * The player calls. The bet faced is charged and cleared. Phases 2 and 3 then go to 5, phases 8
 * and 9 to 11, and other phases step on by one. opponentsTurn is set to true except from phases 3, 8
 * and 9.
 */
private void callSequence() {
	if (callRequested) {
		// Only the betting phases listed act on the request.
		switch (gamePhase) {
		case 8:
		case 9:
		case 10:
		case 1:
		case 2:
		case 3:
		case 4:
		case 7:
			switch (callStep) {
			case 0:
				// Step 0 always waits 1000 ms, so the call message is seen before chips move.
				showMessage(StringTable.strings[54], 109, true);
				startWait(1000);
				callStep++;
				if (waiting) {
					return;
				}
			case 1:
				// With currentBet 0 this charges nothing and acts as a check. If chargePlayer
				// waits on a loan message, the next frame re-enters it at its reset step and then
				// carries on here.
				chargePlayer(currentBet);
				if (waiting || animating) {
					return;
				}
				callStep++;
			case 2:
				currentBet = 0;
				if (gamePhase == 3) {
					nextPhase = 5;
				} else if (gamePhase == 2) {
					nextPhase = 5;
					opponentsTurn = true;
				} else if (gamePhase == 8) {
					nextPhase = 11;
				} else if (gamePhase == 9) {
					nextPhase = 11;
				} else {
					nextPhase = gamePhase + 1;
					opponentsTurn = true;
				}
				callRequested = false;
				callStep++;
			case 3:
				callStep = 0;
			}
		}
	}
}

/**
 * In phase 5, fills each playerHand entry that has faceDown set, copying value and suit from the
 * next deck entry, one card per pass. After the fifth slot it sets the next phase and resets the
 * buttons. Steps 1 and 2 loop; 1 + 2 = 3 ends the loop.
 */
private void exchangeSequence() {
	switch (exchangeStep) {
	case 0:
		switch (gamePhase) {
		case 5:
			// Step 0 only arms the loop in phase 5: dealIndex starts at slot 0 and the wait makes
			// the caller return, so the draw begins next frame; every other phase leaves
			// everything unchanged.
			dealIndex = 0;
			exchangeStep += 1;
			startWait(-1);
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			return;
		default:
			return;
		}
	case 1:
		if (dealIndex < 5) {
			MenuEntry entry = playerHand.getCard(dealIndex);
			if (entry.faceDown) {
				// The replacement is the next unused deck position, past every card already dealt.
				MenuEntry drawn = deck.copyCard(deckIndex);
				deckIndex++;
				entry.rank = drawn.rank;
				entry.suit = drawn.suit;
				entry.faceDown = false;
				SoundPlayer.playTrack(3);
				startWait(5);
				// The slot gets the new face before step 2 runs its turn animation.
				cardSlots[dealIndex].setFrame(entry.suit, entry.rank);
				exchangeStep++;
			} else {
				dealIndex++;
				// Unmarked positions are skipped one per call.
				startWait(-1);
				return;
			}
		} else {
			exchangeStep += 2;
				startWait(-1);
			return;
		}
	case 2: {
		cardSlots[dealIndex].turnStep(GameScreen.fastCards);
		if (waiting || animating) {
			return;
		}
		dealIndex++;
		exchangeStep -= 1;
		startWait(-1);
		return;
	}
	case 3: {
		// Only reachable from phase 5, so nextPhase is 6, where the opponent exchanges.
		nextPhase = gamePhase + 1;
		// The draw button goes away and the fold and call buttons return for betting after the
		// draw.
		setDrawButton(false);
		drawRound = false;
		setRightButton(true);
		setLeftButton(true);
		setSelectMode(true);
		exchangeStep = 0;
		return;
	}
	default:
		return;
	}
}

/**
 * The player's bet of amount, accepted only in phases 1, 2, 3, 7, 8 and 9. It charges the bet
 * faced plus amount and leaves amount as the bet the opponent faces. Example: currentBet 25 and
 * amount 50 charge 75 and set currentBet 50.
 */
private void resolveBetSequence(boolean requested, int amount) {
	switch (betStep) {
	case 0:
		// requested false keeps it idle at step 0, so runFrame state 5 passes straight through
		// when no bet was chosen.
		if (!requested) {
			return;
		}
		betStep++;
	case 1:
		switch (gamePhase) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		case 9:
			betStep++;
			// A zero wait ends this call; the message appears on the next one.
			startWait(0);
			return;
		default:
			betStep = 0;
			return;
		}
	case 2:
		// formatMessage puts amount where the string holds %d.
		showMessage(formatMessage(StringTable.strings[53], amount), 109, true);
		startWait(1000);
		betStep++;
		return;
	case 3:
		// If a loan is needed, chargePlayer returns waiting and finishes its reset on the next
		// frame's call here.
		chargePlayer(amount + currentBet);
		if (waiting || animating) {
			return;
		}
		betStep++;
	case 4:
		currentBet = amount;
		opponentsTurn = true;
		// The opponent answers in the next phase. Example: a bet in phase 1 moves to phase 2 with
		// opponentsTurn true, so runPhase calls decideRound there.
		nextPhase = gamePhase + 1;
		// Only call or fold for the player until a phase handler sets the mode again.
		setSelectMode(false);
		betRequested = false;
		betAmount = 0;
		betStep = 0;
		return;
	default:
		return;
	}
}

/**
 * Only in phase 5. Flips the chosen playerHand entry (card is 1-based) and animates its slot.
 */
private void markCardSequence(int card) {
	switch (markStep) {
	case 0:
		// Outside phase 5 step 0 returns with nothing changed.
		switch (gamePhase) {
		case 5:
			markStep++;
			startWait(-1);
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		default:
			return;
		}
	case 1: {
		SoundPlayer.playTrack(3);
		startWait(5);
		// card - 1 turns the 1-based number into the entry and slot index; exchangeSequence later
		// replaces the entries whose faceDown is set.
		playerHand.getCard((short) (card - 1)).flip();
		markStep++;
	}
	case 2: {
		// Animates the flipped card's slot until it stops.
		cardSlots[card - 1].turnStep(GameScreen.fastCards);
		if (waiting || animating) {
			return;
		}
		markStep = 0;
		return;
	}
	default:
		return;
	}
}

 /**
  * The opponent's draw. The category of table.deck decides which cards count as exchanged:
  * category 0 keeps value ranks[4]; 1 and 3 keep ranks[0]; 2 keeps ranks[0] and ranks[1]; -1
  * exchanges all; any other category exchanges none. exchanged counts the exchanged cards for the
  * message, and deckIndex advances by the same number.
  */
 private void exchangeOpponentCards()
 {
     short[] ranks = new short[5];
     short exchanged = 0;
     IntHolder count = new IntHolder(0);
     // evaluate fills ranks, which the cases below use to pick the cards that stay.
     short category = HandEvaluator.evaluate(table.deck, ranks, count);
     // Starts at 1, so with getSmart() of 10 or more the category rules always apply.
     int playsTheOdds = 1;
     // With getSmart() below 10, playsTheOdds is 0 with chance 1/(smart + 2), and each card is then
     // exchanged on a coin flip. Example: smart 3 gives 1 in 5.
     if (table.getSmart() < 10) playsTheOdds = randomBelow(table.getSmart() + 2);

     if (playsTheOdds == 0) {
         for (short k = 0; k < 5; ++k) {
             if (randomBelow(2) == 1) {
                 deck.copyCard(deckIndex);
                 ++deckIndex;
                 ++exchanged;
             }
         }
     } else {
         // When getBrave() is 1, category 1 is turned into exchange-all with chance 1/6 and
         // category 2 with chance 1/8.
         if (table.getBrave() == 1) {
             if (category == 1) {
                 if (randomBelow(6) == 0) {
                     category = -1;
                 }
             } else if (category == 2) {
                 if (randomBelow(8) == 0) {
                     category = -1;
                 }
             }
         }
         switch (category) {
             case 1: {
                 for (short k = 0; k < 5; ++k) {
                     // Example for category 1: with ranks[0] 9, a hand of 9, 9, 3, 5, 12 counts 3
                     // exchanged cards and advances deckIndex by 3.
                     if (table.deck.getCard(k).rank != ranks[0]) {
                         deck.copyCard(deckIndex);
                         ++deckIndex;
                         ++exchanged;
                     }
                 }
                 break;
             }
             case 2: {
                 for (short k = 0; k < 5; ++k) {
                     MenuEntry entry;
                     if ((entry = table.deck.getCard(k)).rank != ranks[1] && entry.rank != ranks[0]) {
                         deck.copyCard(deckIndex);
                         ++deckIndex;
                         ++exchanged;
                     }
                 }
                 break;
             }
             case 3: {
                 for (short k = 0; k < 5; ++k) {
                     if (table.deck.getCard(k).rank != ranks[0]) {
                         deck.copyCard(deckIndex);
                         ++deckIndex;
                         ++exchanged;
                     }
                 }
                 break;
             }
             case -1: {
                 for (short k = 0; k < 5; ++k) {
                     deck.copyCard(deckIndex);
                     ++deckIndex;
                     ++exchanged;
                 }
                 break;
             }
             case 0: {
                 for (short k = 0; k < 5; ++k) {
                     if (table.deck.getCard(k).rank != ranks[4]) {
                         deck.copyCard(deckIndex);
                         ++deckIndex;
                         ++exchanged;
                     }
                 }
                 break;
             }
         }
     }

     String text;
     // Exactly one card has its own message; any other count, 0 included, goes through
     // formatMessage.
     if (exchanged == 1) {
         text = StringTable.strings[62];
     } else {
         text = formatMessage(StringTable.strings[61], exchanged);
     }
     showMessage(text, 109, true);
     startWait(2000);
     // Only called from phase 6, so this is phase 7, the first betting phase after the draw.
     nextPhase = gamePhase + 1;
 }

 /**
  * Pays out and closes a round, step by step through settleStep. playerScore is
  * the playerHand/playerChips side and opponentScore the table.deck/table.chips side; the higher
  * value wins. Callers pass (0, 1) for a player fold, (1, 0) for an opponent fold, and the two ranks
  * after a showdown. Callers must call again on each frame until it stops waiting.
  */
 private void settleScore(short playerScore, short opponentScore)
 {
     // Steps 1 to 5 fall through when they show no message; a step that shows one waits and
     // resumes at the following step on a later call.
     switch (settleStep) {
         case 0: {
             scoreA = playerScore;
             scoreB = opponentScore;
             // The winner's loans from this round are repaid out of the pot first, 500 each, and
             // the rest goes to the winner. Example: totalBet 620 with playerLoans 1 gives
             // playerChips +120. The loser's loan count stays and turns into lasting debt in step
             // 1 or 2. On equal scores nobody receives totalBet, and step 10 clears it.
             if (scoreA > scoreB) {
                 while (playerLoans > 0) {
                     totalBet -= 500;
                     if (playerLoans > 0) {
                         --playerLoans;
                     }
                 }
                 playerChips += totalBet;
             }
             if (scoreB > scoreA) {
                 while (opponentLoans > 0) {
                     totalBet -= 500;
                     --opponentLoans;
                 }
                 table.chips += totalBet;
             }
             // Closes the chip chooser so drawScreen stops drawing its cursor during the payout.
             betChoiceOpen = false;
             ++settleStep;
             if (scoreA > scoreB) {
                 showMessage(StringTable.strings[68], 109, true);
                 startWait(1000);
                 return;
             }
             // Equal scores also show this message.
             showMessage(StringTable.strings[69], 109, true);
             startWait(1000);
             return;
         }
         case 1: {
             if (opponentLoans > 0) {
                 showMessage(StringTable.strings[70], 109, true);
                 startWait(2000);
                 // The opponent's unrepaid loans from this round become lasting table debts, and
                 // its loan count is cleared.
                 table.debtCount += opponentLoans;
                 wonSomething = true;
                 opponentLoans = 0;
                 SoundPlayer.playTrack(2);
             }
             ++settleStep;
             if (waiting) {
                 return;
             }
        }
         case 2: {
             if (playerLoans > 0) {
                 showMessage(StringTable.strings[71], 109, true);
                 startWait(2000);
                 // Same for the player: unrepaid loans move into playerDebtCount.
                 playerDebtCount += playerLoans;
                 playerLoans = 0;
                 SoundPlayer.playTrack(1);
             }
             ++settleStep;
             if (waiting) {
                 return;
             }
         }
         case 3: {
             // Each debt is paid with 500 only while the stake is above 500 before paying, so
             // table.chips stays above 0. Example: chips 1200 with 3 debts gives 700 (2 debts
             // left), then 200 (1 debt left), then stops.
             while (table.debtCount > 0 && table.chips > 500) {
                 table.chips -= 500;
                 --table.debtCount;
                 showMessage(StringTable.strings[72], 109, true);
                 startWait(2000);
                 SoundPlayer.playTrack(1);
             }
             ++settleStep;
             if (waiting) {
                 return;
             }
        }
         case 4: {
             // Same rule as the table's: each debt costs 500 only while playerChips is above 500.
             while (playerDebtCount > 0 && playerChips > 500) {
                 playerChips -= 500;
                 --playerDebtCount;
                 showMessage(StringTable.strings[73], 109, true);
                 startWait(2000);
                 SoundPlayer.playTrack(2);
             }
             ++settleStep;
             if (waiting) {
                 return;
             }
        }
         // table.streak is signed. A positive value counts consecutive opponent wins; a
         // negative value counts consecutive rounds the opponent did not win, ties included.
         // Example: streak 2 followed by a player win gives -1.
         case 5: {
             if (scoreB > scoreA) {
                 if (table.streak > 0) {
                     table.setStreak(table.streak + 1);
                 } else {
                     table.setStreak(1);
                 }
             } else if (table.streak < 0) {
                 table.setStreak(table.streak - 1);
             } else {
                 table.setStreak(-1);
             }
             ++settleStep;
             if (!wonSomething || !table.isReady()) {
                 showMessage(table.getStreakRemark(), 109, true);
                 startWait(2000);
                 return;
             }
         }
         case 6: {
             revealed = GameScreen.fastCards;
             slotIndex = 0;
             ++settleStep;
         }
         case 7: {
             // Steps 7 and 8 loop over the five slots, dismissing one per pass; after the fifth,
             // step 9 follows.
             if (slotIndex >= 5) {
                 settleStep += 2;
                 startWait(-1);
                 return;
             }
             ++settleStep;
         }
         case 8: {
             cardSlots[slotIndex].dismiss();
             if (animating) {
                 return;
             }
             --settleStep;
             ++slotIndex;
             startWait(-1);
             break;
         }
         case 9: {
             // A 2000 ms pause before the round closes.
             startWait(2000);
             ++settleStep;
             break;
         }
         case 10: {
             totalBet = 0;
             nextPhase = 0;
             // Copied for drawScreen, which stops painting the board at 4 or more.
             lastDebtCount = table.debtCount;
             // The opponent is out at 4 debts: the count is capped at 4, the progress record gets
             // startCredit 3100, and step 11 on the next call ends the session through finishGame.
             if (lastDebtCount >= 4) {
                 table.debtCount = 4;
                 startCredit = 3100;
                 owner.renderer.setStartCredit(GameScreen.opponentIndex, startCredit);
                 finished = true;
                 table.loadImage();
                 showMessage(StringTable.strings[67], 109, true);
                 startWait(2000);
                 GameScreen.setStatusTexts(null, StringTable.strings[1]);
                 ++settleStep;
                 return;
             }
             // 10 + 2 = 12: the player's debt check.
             settleStep += 2;
             startWait(-1);
             break;
         }
         case 12: {
             // Four or more player debts show the game-over screen instead. keyStep -7 then
             // leaves handleKey waiting for bit 0x20. Both branches here, like the normal path,
             // land on step 14.
             if (playerDebtCount >= 4) {
                 playerDebtCount = 4;
                 startCredit = 3100;
                 owner.renderer.setStartCredit(GameScreen.opponentIndex, startCredit);
                 gameOverScreen = true;
                 gameEnded = true;
                 showMessage(StringTable.strings[65], 109, true);
                 quitRequested = true;
                 awaitingKey = true;
                 keyStep = -7;
                 GameScreen.setStatusTexts(null, StringTable.strings[1]);
                 loopState = 0;
                 settleStep += 2;
                 return;
             }
             settleStep += 2;
             startWait(-1);
             break;
         }
         case 11: {
             // settleStep is not advanced here; finishGame leaves handleKey at keyStep -7, where
             // only bit 0x20 is accepted.
             finishGame();
             GameScreen.needRepaint = true;
             messageLines = null;
             break;
         }
         case 13: {
             ++settleStep;
         }
         case 14: {
             // Alternates who opens the betting next round. Phases 0 and 7 copy dealerTurn into
             // opponentsTurn, and opponentsTurn true lets decideRound act first.
             if (dealerTurn) {
                 dealerTurn = false;
             } else {
                 dealerTurn = true;
             }
             settleStep = 0;
             break;
         }
         default:
             break;
     }
 }

 private void finishGame()
 {
     // Ends the session: images are released, finished makes drawScreen show the table view, and
     // keyStep -7 waits for bit 0x20 to set mode 7.
     freeImages();
     gameEnded = true;
     finished = true;
     awaitingKey = true;
     quitRequested = true;
     keyStep = -7;
 }

 private void revealHands()
 {
     // Showdown in steps: 0 evaluates and announces the player's hand, 1 and 2 loop over the
     // player's slots, 3 to 5 put the opponent's cards into the same slots, 6 announces the
     // opponent's hand, 7 breaks ties and 8 settles.
     switch (revealStep) {
         case 0: {
             // One holder serves both evaluations, so each length is copied out before the next
             // call reuses it.
             IntHolder i = new IntHolder(0);
             rankA = HandEvaluator.evaluate(playerHand, handRanksA, i);
             handLengthA = i.value;
             rankB = HandEvaluator.evaluate(table.deck, handRanksB, i);
             handLengthB = i.value;
             if (handLengthA != 0) {
                 i.value = handLengthA;
                 // sortRanks reorders the ranks and may change the count, which is read back from
                 // the holder.
                 HandEvaluator.sortRanks(handRanksA, i);
                 handLengthA = i.value;
             }
             if (handLengthB != 0) {
                 i.value = handLengthB;
                 HandEvaluator.sortRanks(handRanksB, i);
                 handLengthB = i.value;
             }
             // The category text is appended: rank 0 uses string 83 and each higher rank the
             // string one lower, down to 75 for rank 8.
             String text = StringTable.strings[74];
             switch (rankA) {
                 case 0: {
                     text += StringTable.strings[83];
                     break;
                 }
                 case 1: {
                     text += StringTable.strings[82];
                     break;
                 }
                 case 2: {
                     text += StringTable.strings[81];
                     break;
                 }
                 case 3: {
                     text += StringTable.strings[80];
                     break;
                 }
                 case 4: {
                     text += StringTable.strings[79];
                     break;
                 }
                 case 5: {
                     text += StringTable.strings[78];
                     break;
                 }
                 case 6: {
                     text += StringTable.strings[77];
                     break;
                 }
                 case 7: {
                     text += StringTable.strings[76];
                     break;
                 }
                 case 8: {
                     text += StringTable.strings[75];
                     break;
                 }
             }
             showMessage(text, 109, true);
             fastReveal = GameScreen.fastCards;
             startWait(1000);
             handIndex = 0;
             ++revealStep;
             return;
         }
         case 1: {
             if (handIndex < 5) {
                 // The player's cards are flipped and their slots dismissed one at a time before
                 // the opponent's cards take those slots.
                 playerHand.getCard(handIndex).flip();
                 ++revealStep;
                 startWait(-1);
                 return;
             }
             startWait(-1);
             // 1 + 2 = 3 once the fifth card is done.
             revealStep += 2;
             return;
         }
         case 2: {
             cardSlots[handIndex].dismiss();
             if (animating) {
                 return;
             }
             ++handIndex;
             startWait(-1);
             --revealStep;
             return;
         }
         case 6: {
             String text = StringTable.strings[84];
             switch (rankB) {
                 case 0: {
                     text += StringTable.strings[83];
                     break;
                 }
                 case 1: {
                     text += StringTable.strings[82];
                     break;
                 }
                 case 2: {
                     text += StringTable.strings[81];
                     break;
                 }
                 case 3: {
                     text += StringTable.strings[80];
                     break;
                 }
                 case 4: {
                     text += StringTable.strings[79];
                     break;
                 }
                 case 5: {
                     text += StringTable.strings[78];
                     break;
                 }
                 case 6: {
                     text += StringTable.strings[77];
                     break;
                 }
                 case 7: {
                     text += StringTable.strings[76];
                     break;
                 }
                 case 8: {
                     text += StringTable.strings[75];
                     break;
                 }
             }
             showMessage(text, 109, true);
             startWait(1000);
             ++revealStep;
             return;
         }
         case 3: {
             table.frame = 3;
             table.loadImage();
             fastReveal = GameScreen.fastCards;
             handIndex = 0;
             ++revealStep;
         }
         case 4: {
             if (handIndex < 5) {
                 MenuEntry entry = null;
                 (entry = table.deck.getCard(handIndex)).faceDown = false;
                 // Each opponent entry is turned face up and drawn into the slot of the same
                 // index.
                 cardSlots[handIndex].setFrame(entry.suit, entry.rank);
                 ++revealStep;
                 startWait(-1);
                 return;
             }
             startWait(-1);
             // 4 + 2 = 6: announce the opponent's hand.
             revealStep += 2;
             return;
         }
         case 5: {
             cardSlots[handIndex].moveStep(fastReveal, false);
             if (animating) {
                 return;
             }
             ++handIndex;
             --revealStep;
             startWait(-1);
             return;
         }
         case 7: {
             // Compares all 25 pairs of player and opponent cards by rank and suit; each match
             // shows the message and blocks the thread for 5000 ms.
             for (short k = 0; k < 5; ++k) {
                 for (short l = 0; l < 5; ++l) {
                     if (playerHand.copyCard(k).rank == table.deck.copyCard(l).rank && playerHand.copyCard(k).suit == table.deck.copyCard(l).suit) {
                         showMessage("ERROR:DOUBLE CARDS!!", 109, true);
                         busyWait(5000);
                     }
                 }
             }
             // Both hands are sorted the same way, so the fallback below compares them in the same
             // order.
             playerHand.sort(false);
             table.deck.sort(false);

             // Equal hand ranks are decided by the ranked cards, then by the sorted hands.
             if (rankB == rankA) {
                 // The loop runs from the last entry down, using handLengthA for both hands.
                 // Example: both rank 1 with handRanksA [10] and handRanksB [8] at length 1 makes
                 // rankA 2, and the player wins.
                 for (short m = (short) (handLengthA - 1); m >= 0; --m) {
                     if (handRanksA[m] > handRanksB[m]) {
                         ++rankA;
                         break;
                     }
                     if (handRanksB[m] > handRanksA[m]) {
                         ++rankB;
                         break;
                     }
                 }
                 if (rankA == rankB) {
                     // Still equal: the first position where the sorted ranks differ decides, and
                     // setting m to 5 ends the loop. If all five match, the scores stay equal and
                     // nobody gets the pot.
                     for (short m = 0; m < 5; ++m) {
                         if (playerHand.copyCard(m).rank < table.deck.copyCard(m).rank) {
                             ++rankB;
                             m = 5;
                         } else if (playerHand.copyCard(m).rank > table.deck.copyCard(m).rank) {
                             ++rankA;
                             m = 5;
                         }
                     }
                 }
             }
             ++revealStep;
         }
         case 8: {
             settleScore(rankA, rankB);
             if (animating || waiting) {
                 return;
             }
             break;
         }
         default:
             return;
     }
     // Reached only after settleScore has finished, so the next showdown starts from step 0.
     revealStep = 0;
 }

 /**
  * Builds five cards with deck.findCard, using one of four patterns, each 4 in 16. The patterns
  * are: consecutive ranks from a start of 2..10; one suit from 0..3; two of one rank plus three of
  * another, both ranks drawn from 2..14 independently; five requests for one rank from 2..14.
  * faceDown is set on each entry. Every request advances deckIndex.
  */
 private void fillHand(Deck hand, boolean faceDown)
 {
     int rank = 0;
     short threeRank = 0;
     short pairRank = 0;
     short suit = 0;
     short startRank = 0;

     switch (randomBelow(16)) {
         case 12:
         case 13:
         case 14:
         case 15: {
             // The start is at most 10, so the fifth request asks for rank 14. Example: start 7
             // requests 7, 8, 9, 10 and 11.
             startRank = (short)(2 + randomBelow(9));
             for (int k2 = 0; k2 < 5; ++k2) {
                 MenuEntry entry = deck.findCard(deckIndex, startRank, (short) -1);
                 ++deckIndex;
                 ++startRank;
                 entry.faceDown = faceDown;
                 hand.add(entry);
             }
             break;
         }
         case 8:
         case 9:
         case 10:
         case 11: {
             suit = (short) randomBelow(4);
             for (int k2 = 0; k2 < 5; ++k2) {
                 MenuEntry entry = deck.findCard(deckIndex, (short) -1, suit);
                 ++deckIndex;
                 entry.faceDown = faceDown;
                 hand.add(entry);
             }
             break;
         }
         case 4:
         case 5:
         case 6:
         case 7: {
             pairRank = (short)(2 + randomBelow(13));
             // The two ranks are drawn independently, so they can be equal, and then all five
             // requests ask for one rank.
             threeRank = (short)(2 + randomBelow(13));
             for (int k2 = 0; k2 < 2; ++k2) {
                 MenuEntry entry = deck.findCard(deckIndex, pairRank, (short) -1);
                 ++deckIndex;
                 entry.faceDown = faceDown;
                 hand.add(entry);
             }
             for (int k2 = 0; k2 < 3; ++k2) {
                 MenuEntry entry = deck.findCard(deckIndex, threeRank, (short) -1);
                 ++deckIndex;
                 entry.faceDown = faceDown;
                 hand.add(entry);
             }
             break;
         }
         case 3:
         case 0:
         case 1:
         case 2: {
             rank = 2 + randomBelow(13);
             for (int k2 = 0; k2 < 5; ++k2) {
                 MenuEntry entry = deck.findCard(deckIndex, (short) rank, (short) -1);
                 ++deckIndex;
                 entry.faceDown = faceDown;
                 hand.add(entry);
             }
        	 break;
        }
     }
 }

 private void advancePhase()
 {
     // Runs once per loop pass from runFrame state 5. innerStep 0 restarts the handler, so if
     // nextPhase still equals gamePhase the same phase runs again from its first step.
     gamePhase = nextPhase;
     innerStep = 0;
 }

 // Each phase handler falls through to the next phase's handler on an unhandled step.
 private void runPhase()
 {
     switch (gamePhase) {
         case 0: {
             switch (innerStep) {
                 // After a finished deal, phase 0 does nothing more until nextPhase moves on.
                 case -1: {
                	 return;
                 }
                 case 0: {
                     // Phase 0 numbers its steps from 4.
                     innerStep = 4;
                 }
                 case 4: {
                     stackPlayerHand = false;
                     stackOpponentHand = false;
                     // Both stakes are snapshotted at round start for saveProgress in step 14.
                     startChips = table.chips;
                     startCredit = playerChips;
                     // Loans count per round, so both start at 0.
                     playerLoans = 0;
                     opponentLoans = 0;
                     table.frame = 0;
                     table.loadImage();
                     updateInfoTexts();
                     // All three decks are emptied, the source deck refilled and shuffled, and
                     // drawing restarts at position 0.
                     playerHand.clear();
                     table.deck.clear();
                     deck.clear();
                     deck.fillStandardDeck();
                     deck.shuffle();
                     deckIndex = 0;
                     int oddn;
                     if (table.getLuck() > 0) {
                         // With getLuck() above 0, table.deck is shaped by fillHand with chance
                         // 1/oddn, where oddn = 20 - debtCount - getLuck() and is at least 2.
                         // Example: debtCount 1 and getLuck() 5 give 1 in 14.
                         if ((oddn = 20 - table.debtCount - table.getLuck()) < 2) {
                             oddn = 2;
                         }
						stackOpponentHand = (randomBelow(oddn) == 0);
                     }
                     if (table.getPlayerLuck() > 0) {
                         // Same rule for playerHand, but here debtCount raises the odds: 20 +
                         // debtCount - getPlayerLuck().
                         if ((oddn = 20 + table.debtCount - table.getPlayerLuck()) < 2) {
                             oddn = 2;
                         }
                         stackPlayerHand = (randomBelow(oddn) == 0);
                     }
                     ++innerStep;
                     // table.ready must also be set; the message waits 4000 ms and step 5 follows
                     // on a later call.
                     if (debugLogging && table.ready) {
                         showMessage(new StringBuffer()
                                 .append("Cheatsettings active smart=")
                                 .append(table.getSmart()).append(" brave=")
                                 .append(table.getBrave()).append(" bluff=")
                                 .append(table.getBluff()).append(" luck=")
                                 .append(table.getLuck()).append(" playerluck=")
                                 .append(table.getPlayerLuck()).toString(), 109, true);
                         startWait(4000);
                         return;
                     }
                 }
                 case 5: {
                     // Cleared here, so the settings message never shows again this session.
                     debugLogging = false;
                     if (!gameEnded) {
                         showMessage(StringTable.strings[50], 109, true);
                     }
                     ++innerStep;
                     startWait(1000);
                     return;
                 }
                 case 6: {
                     // Both sides ante 10, playerChips first. Either may take a 500 loan.
                     chargePlayer(10);
                     if (waiting || animating) {
                         return;
                     }
                     ++innerStep;
                 }
                 case 7: {
                     chargeOpponent(10);
                     ++innerStep;
                     if (waiting || animating) {
                         return;
                     }
                 }
                 case 8: {
                     currentBet = 0;
                     playerHand.allocate((short) 5);
                     // playerHand entries start with faceDown true. Step 12 clears them one by
                     // one as each card is turned.
                     if (stackPlayerHand) {
                         fillHand(playerHand, true);
                     } else {
                         for (short k = 0; k < 5; ++k) {
                             MenuEntry entry = deck.copyCard(deckIndex);
                             ++deckIndex;
                             entry.faceDown = true;
                             playerHand.add(entry);
                         }
                     }
                     // Sorting before the deal makes slot k show the k-th card of the sorted hand.
                     playerHand.sort(false);
                     fastDeal = GameScreen.fastCards;
                     cardIndex = 0;
                     ++innerStep;
                     SoundPlayer.playTrack(4);
                 }
                 case 9: {
                     MenuEntry entry;
                     // Steps 9 and 10 deal one slot per pass: the slot gets the card's face,
                     // moveStep animates it in, and cardIndex goes from 0 to 4.
                     short suit = (entry = playerHand.copyCard(cardIndex)).suit;
                     short value = entry.rank;
                     cardSlots[cardIndex].setFrame(suit, value);
                     ++innerStep;
                 }
                 case 10: {
                     cardSlots[cardIndex].moveStep(fastDeal, true);
                     if (animating) {
                         return;
                     }
                     if (cardIndex < 4) {
                         ++cardIndex;
                         --innerStep;
                         return;
                     }
                     ++innerStep;
                     return;
                 }
                 case 11: {
                     // The opponent's entries stay face up in table.deck but go into no slot until
                     // the showdown.
                     table.deck.allocate((short) 5);
                     if (stackOpponentHand) {
                         fillHand(table.deck, false);
                     } else {
                         for (short k = 0; k < 5; ++k) {
                             MenuEntry entry = deck.copyCard(deckIndex);
                             ++deckIndex;
                             entry.faceDown = false;
                             table.deck.add(entry);
                         }
                     }
                     table.deck.sort(false);
                     table.frame = 2;
                     table.loadImage();
                     updateInfoTexts();
                     fastDeal = GameScreen.fastCards;
                     cardIndex = 0;
                     ++innerStep;
                     return;
                 }
                 case 12: {
                     (playerHand.getCard(cardIndex)).faceDown = false;
                     SoundPlayer.playTrack(3);
                     // A 5 ms wait, then step 13 animates the turn; steps 12 and 13 loop over all
                     // five cards.
                     startWait(5);
                     ++innerStep;
                     return;
                 }
                 case 13: {
                     cardSlots[cardIndex].turnStep(fastDeal);
                     if (animating) {
                         return;
                     }
                     if (cardIndex < 4) {
                         ++cardIndex;
                         --innerStep;
                         return;
                     }
                     ++innerStep;
                     return;
                 }
                 case 14: {
                     table.frame = 1;
                     table.loadImage();
                     updateInfoTexts();
                     // opponentsTurn true lets decideRound open phase 1; false opens the player's
                     // bet choice.
                     if (!this.dealerTurn) {
                         opponentsTurn = false;
                     } else {
                         opponentsTurn = true;
                     }
                     nextPhase = 1;
                     betChoiceOpen = false;
                     cardChoiceOpen = false;
                     // saveProgress runs only while the opponent has fewer than 4 debts; otherwise
                     // the session is marked ended.
                     if (table.debtCount < 4) {
                         this.saveProgress();
                     } else {
                         gameEnded = true;
                     }

                     if (this.checksum == -234) {
                         this.checksum = 3437;
                     }
                     // -1 tells runFrame state 6 that the deal is done.
                     innerStep = -1;
                     return;
                 }
                 default:
                     break;
             }
         }
         case 1: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     // Player's turn: raising allowed, both buttons active, and openChoice puts
                     // the cursor on the chip row.
                     if (!opponentsTurn) {
                         setSelectMode(true);
                         setRightButton(true);
                         setLeftButton(true);
                         awaitingKey = true;
                         showMessage(StringTable.strings[51], 109, true);
                         // betChoiceOpen guards openChoice, so a repeated pass does not reset the
                         // cursor.
                         if (GameScreen.running && !betChoiceOpen) {
                             betChoiceOpen = true;
                             openChoice();
                         }
                         innerStep = -1;
                         return;
                     }
                     ++innerStep;
                 }
                 case 2: {
                     // true lets the opponent bet; the decision sets currentBet and nextPhase.
                     decideRound(true);
                     if (!waiting && !animating) {
                         betChoiceOpen = false;
                         setRightButton(true);
                         setLeftButton(true);
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     break;
             }
         }
         case 2: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     if (!opponentsTurn) {
                         setSelectMode(true);
                         setRightButton(true);
                         setLeftButton(true);
                         awaitingKey = true;
                         showMessage(StringTable.strings[51], 109, true);
                         if (GameScreen.running && !betChoiceOpen) {
                             betChoiceOpen = true;
                             openChoice();
                         }
                         innerStep = -1;
                         return;
                     }
                     ++innerStep;
                 }
                 case 2: {
                     decideRound(true);
                     if (!waiting && !animating) {
                         betChoiceOpen = false;
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     break;
             }
         }
         case 3: {
            switch (innerStep) {
                case -1: {
                    return;
                }
                case 0: {
                    ++innerStep;
                }
                case 1: {
                    if (!opponentsTurn) {
                        setRightButton(true);
                        setLeftButton(true);
                        // setSelectMode(false) leaves call or fold only, and openChoice then
                        // starts on the button row.
                        setSelectMode(false);
                        awaitingKey = true;
                        showMessage(StringTable.strings[51], 109, true);
                        if (GameScreen.running && !betChoiceOpen) {
							betChoiceOpen = true;
                            openChoice();
                        }
                        innerStep = -1;
                        return;
                    }
                    ++innerStep;
                }
                case 2: {
                    // false: the opponent can only call or check.
                    decideRound(false);
                    if (!waiting && !animating) {
						betChoiceOpen = false;
                        innerStep = -1;
                        return;
                    }
                    return;
                }
                default:
                    break;
            }
         }
         case 4: {
            switch (innerStep) {
                case -1: {
                    return;
                }
                case 0: {
                    ++innerStep;
                }
                case 1: {
                    if (!opponentsTurn) {
                        awaitingKey = true;
                        showMessage(StringTable.strings[51], 109, true);
                        setSelectMode(false);
                        innerStep = -1;
                        return;
                    }
                    ++innerStep;
                }
                case 2: {
                    decideRound(false);
                    if (!waiting && !animating) {
                        innerStep = -1;
                        return;
                    }
                    return;
                }
                default:
                    break;
            }
         }
         case 5: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     // Draw phase: the player marks cards, then confirms with the draw button (bit
                     // 0x10) or by selecting on the button row.
                     awaitingKey = true;
                     showMessage(StringTable.strings[52], 109, true);
                     // Button 2 replaces button 0, so the left action in handleKey goes to keyStep
                     // 200 (exchangeSequence).
                     setDrawButton(true);
                     drawRound = true;
                     setRightButton(false);
                     setSelectMode(false);
                     if (GameScreen.running && !cardChoiceOpen) {
                         cardChoiceOpen = true;
                         openChoice();
                     }
                     ++innerStep;
                     return;
                 }
                 // A second pass ends the handler; the exchange itself runs from handleKey.
                 case 2: {
                     innerStep = -1;
                     return;
                 }
                 default:
                     break;
             }
         }
         case 6: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     // exchangeOpponentCards runs once; step 2 waits out its message.
                     exchangeOpponentCards();
                     ++innerStep;
                 }
                 case 2: {
                     if (waiting || animating) {
                         return;
                     }
                     betChoiceOpen = false;
                     cardChoiceOpen = false;
                     innerStep = -1;
                     return;
                 }
                 case 3: {
                     innerStep = -1;
                     return;
                 }
                 default:
                     break;
             }
         }
         case 7: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     // The side that opened before the draw opens after it too, since dealerTurn
                     // changes only in settleScore.
                     if (!dealerTurn) {
                         opponentsTurn = false;
                     } else {
                         opponentsTurn = true;
                     }
                     ++innerStep;
                 }
                 case 2: {
                     if (!opponentsTurn) {
                         setSelectMode(true);
                         setRightButton(true);
                         setLeftButton(true);
                         awaitingKey = true;
                         showMessage(StringTable.strings[51], 109, true);
                         if (GameScreen.running && !betChoiceOpen) {
                             betChoiceOpen = true;
                             openChoice();
                         }
                         innerStep = -1;
                         return;
                     }
                     ++innerStep;
                 }
                 case 3: {
                     decideRound(true);
                     if (!waiting && !animating) {
                         setRightButton(true);
                         setLeftButton(true);
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     break;
             }
         }
         case 8: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     innerStep++;
                 }
                 case 1: {
                     if (!opponentsTurn) {
                        setSelectMode(true);
                        setRightButton(true);
                        setLeftButton(true);
                        awaitingKey = true;
                        showMessage(StringTable.strings[51], 109, true);
                        if (GameScreen.running && !betChoiceOpen) {
							betChoiceOpen = true;
                            openChoice();
                        }
                        innerStep = -1;
                        return;
                     }
                     ++innerStep;
                 }
                 case 2: {
                     decideRound(true);
                     if (!waiting && !animating) {
                         betChoiceOpen = false;
                         setRightButton(true);
                         setLeftButton(true);
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     break;
             }
         }
         case 9: {
             switch (innerStep) {
                 case -1: {
                	 return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     if (!opponentsTurn) {
                        setRightButton(true);
                        setLeftButton(true);
                        setSelectMode(false);
                        awaitingKey = true;
                        showMessage(StringTable.strings[51], 109, true);
                        if (GameScreen.running && !betChoiceOpen) {
                            betChoiceOpen = true;
                            openChoice();
                        }
                        innerStep = -1;
                        return;
                     }
                     ++innerStep;
                 }
                 case 2: {
                     decideRound(false);
                     if (!waiting && !animating) {
                         betChoiceOpen = false;
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     break;
             }
         }
         case 10: {
            switch (innerStep) {
                case -1: {
                    return;
                }
                case 0: {
                    ++innerStep;
                }
                case 1: {
                    if (!opponentsTurn) {
                        awaitingKey = true;
                        showMessage(StringTable.strings[51], 109, true);
                        setSelectMode(false);
                        innerStep = -1;
                        return;
                    }
                    ++innerStep;
                }
                case 2: {
                    decideRound(false);
                    if (!waiting && !animating) {
                        innerStep = -1;
                        return;
                    }
                    return;
                }
                default:
                    break;
            }
         }
         case 11: {
             switch (innerStep) {
                 case -1: {
                     return;
                 }
                 case 0: {
                     ++innerStep;
                 }
                 case 1: {
                     // Re-entered each frame until revealHands and its settleScore have finished.
                     revealHands();
                     if (!waiting && !animating) {
                         innerStep = -1;
                         return;
                     }
                     return;
                 }
                 default:
                     return;
             }
         }
         default: {
            return;
         }
     }
 }

 private void saveProgress()
 {
     // The highest opponent debt count is kept even once the session has ended; the other values
     // are stored only while it is running.
     if (owner.renderer.getMaxDebt(GameScreen.opponentIndex) < table.debtCount) {
         owner.renderer.setMaxDebt(GameScreen.opponentIndex, table.debtCount);
     }
     if (!gameEnded) {
         owner.renderer.setDealerTurn(GameScreen.opponentIndex, dealerTurn ? 1 : 0);
         owner.renderer.setStartChips(GameScreen.opponentIndex, startChips);
         owner.renderer.setStartCredit(GameScreen.opponentIndex, startCredit);
         owner.renderer.setDebtCount(GameScreen.opponentIndex, table.debtCount);
         owner.renderer.setPlayerDebtCount(GameScreen.opponentIndex, playerDebtCount);
         owner.renderer.setStreak(GameScreen.opponentIndex, table.streak);
     }
 }

 // Blocks the calling thread for the given number of milliseconds.
 private static void busyWait(int ms)
 {
     long start = System.currentTimeMillis();
     for (long elapsed = 0L; elapsed < ms; elapsed = System.currentTimeMillis() - start) {}
 }

 /**
  * The table.chips counterpart of chargePlayer, done in a single step. The loan message wait does
  * not delay the deduction.
  */
 private void chargeOpponent(int i)
 {
     // Only one loan per charge. Example: table.chips 5 and a charge of 10 give 495 with
     // opponentLoans 1.
     if (table.chips < i) {
         showMessage(StringTable.strings[57], 109, true);
         startWait(2000);
         ++opponentLoans;
         table.chips += 500;
     }
     table.chips -= i;
     totalBet += i;
     updateInfoTexts();
 }

 /**
  * bound must be positive, since % 0 throws ArithmeticException. One generator, seeded from the
  * clock once, serves every call, so calls in the same millisecond still differ.
  */
 private static final Random random = new Random(System.currentTimeMillis());

 private static int randomBelow(int bound)
 {
     // Java's % keeps the sign of nextInt(), so Math.abs maps the result into 0..bound-1. Example:
     // nextInt -7 with bound 4 gives -3, then 3.
     return Math.abs(random.nextInt() % bound);
 }

 /**
  * The opponent's betting decision for the current phase. mayBet is true in phases 1, 2, 7 and 8 and
  * false in 3, 4, 9 and 10, where the opponent can only call or check. Like the other sequences,
  * it must be called again each frame until it stops waiting.
  */
 private void decideRound(boolean mayBet) {
     short[] ranks = new short[5];
     switch (resolveStep) {
         case 0: {
             this.wantsBet = mayBet;
             int bluff = table.getBluff();
             int brave = table.getBrave();
             int smart = table.getSmart();
             // Snapshot of the bet faced for the penalties below, taken before currentBet is
             // overwritten.
             int betFaced = currentBet;
             IntHolder count = new IntHolder(0);
             int evalRank = HandEvaluator.evaluate(table.deck, ranks, count);
             int max;
             if ((max = 10 - smart) < 2) {
                 max = 2;
             }
             // A rank-0 hand becomes a fold with chance 1/max, where max = 10 - getSmart() and is
             // at least 2. Example: getSmart() 6 gives 1 in 4.
             if (randomBelow(max) == 0 && evalRank == 0) {
                 // -4 is the fold value tested after the buckets.
                 evalRank = -4;
             }
             // currentBet on entry is the bet the opponent faces. With getBrave() at -1 or 0,
             // bigger bets lower evalRank more.
             switch (betFaced) {
                 case 10: {
                     if (brave == -1) {
                         --evalRank;
                     }
                     break;
                 }
                 case 25: {
                     if (brave == -1) {
                         --evalRank;
                     }
                     break;
                 }
                 case 50: {
                     if (brave == -1) {
                         evalRank -= 2;
                     }
                     if (brave == 0) {
                         --evalRank;
                     }
                     break;
                 }
                 case 100: {
                     if (brave == -1) {
                         evalRank -= 3;
                     }
                     if (brave == 0) {
                         evalRank -= 2;
                     }
                     if (brave == 1) {
                         --evalRank;
                     }
                     break;
                 }
             }
             // brave -1 lowers evalRank by at least 1 with chance 1/2 and by 2 with chance 1/8;
             // brave 1 raises it the same way.
             switch (brave) {
                 case -1: {
                     if (randomBelow(2) == 1) {
                         --evalRank;
                         if (randomBelow(4) == 1) {
                             --evalRank;
                         }
                     }
                     break;
                 }
                 case 1: {
                     if (randomBelow(2) == 1) {
                         ++evalRank;
                         if (randomBelow(4) == 1) {
                             ++evalRank;
                         }
                     }
                     break;
                 }
             }
             // With bluff 1, half the time any negative rank, the fold value included, becomes 0,
             // otherwise it gains 2, and then 0..5 more are added. Example: evalRank 1 ends
             // between 3 and 8.
             switch (bluff) {
                 case 1: {
                     if (randomBelow(2) == 1) {
                         if (evalRank < 0) {
                             evalRank = 0;
                         } else {
                             evalRank += 2;
                         }
                         evalRank += randomBelow(6);
                     }
                     break;
                 }
             }
             // raiseAmount is what chargeOpponent takes in step 2: the bet faced plus any new bet.
             // Example: currentBet 25 and evalRank 4 with wantsBet gives raiseAmount 50 and
             // currentBet 25.
             raiseAmount = currentBet;
             // Same odds as in exchangeOpponentCards: with chance 1/(smart + 2) the rank shifts by
             // -4..+4.
             if (smart < 10 && randomBelow(smart + 2) == 0) {
                 evalRank += randomBelow(9) - 4;
             }
             // Buckets: -3..-1 no new bet; 0..2 bet 10; 3..4 bet 25; 5..6 bet 50; 7 and above bet
             // 100. A bet is made only when getSmart() is below 5, the getBrave() condition
             // holds, or table.chips covers raiseAmount plus the bet.
             switch (evalRank) {
                 case -3:
                 case -2:
                 case -1: {
                     if (this.wantsBet) {
                         // A check when betting is allowed; raiseAmount still covers the bet
                         // faced.
                         currentBet = 0;
                     }
                     break;
                 }
                 case 0:
                 case 1:
                 case 2: {
                     if (this.wantsBet && (smart < 5 || brave >= 0 || table.chips >= raiseAmount + 10)) {
                         raiseAmount += 10;
                         currentBet = 10;
                     }
                     break;
                 }
                 case 3:
                 case 4: {
                     if (this.wantsBet && (smart < 5 || brave >= 0 || table.chips >= raiseAmount + 25)) {
                         raiseAmount += 25;
                         currentBet = 25;
                     }
                     break;
                 }
                 case 5:
                 case 6: {
                     if (this.wantsBet && (smart < 5 || brave == 1 || table.chips >= raiseAmount + 50)) {
                         raiseAmount += 50;
                         currentBet = 50;
                     }
                     break;
                 }
                 default: {
                     // Ranks at or below -4 also land here but fail the >= 7 test, so no bet is
                     // made.
                     if (evalRank >= 7 && this.wantsBet && (smart < 5 || brave == 1 || table.chips >= raiseAmount + 100)) {
                         raiseAmount += 100;
                         currentBet = 100;
                     }
                     break;
                 }
             }
             // When betting is not allowed the opponent only matches: raiseAmount keeps the bet
             // faced and currentBet is cleared.
             if (!this.wantsBet) {
                 currentBet = 0;
             }
             // Any value of -4 or less folds, whether it came from the 1/max rule or from the
             // penalties and random shifts.
             if (-4 >= evalRank) {
                 showMessage(StringTable.strings[58], 109, true);
                 table.frame = 2;
                 table.loadImage();
                 opponentsTurn = false;
                 startWait(1000);
                 // 101 runs settleScore(1, 0) on later calls, so the player takes the pot.
                 resolveStep = 101;
                 return;
             }
             ++resolveStep;
             startWait(-1);
             return;
         }
         case 101: {
             // The opponent folded.
             settleScore((short) 1, (short) 0);
             if (waiting || animating) {
                 return;
             }
             // 3 resets resolveStep on the next call without charging anything.
             resolveStep = 3;
             startWait(-1);
             return;
         }
         case 1: {
             if (currentBet != 0) {
                 showMessage(formatMessage(StringTable.strings[59], currentBet), 109, true);
                 // A bet moves to the next phase, where the player answers it.
                 switch (gamePhase) {
                     case 1:
                     case 2: {
                         nextPhase = gamePhase + 1;
                         break;
                     }
                     case 7:
                     case 8: {
                         nextPhase = gamePhase + 1;
                         break;
                     }
                 }
             } else {
                 // A check or call: phases 1 and 7 go on by one, 2 and 3 go to the draw, 8 and 9
                 // to the showdown.
                 showMessage(StringTable.strings[60], 109, true);
                 switch (gamePhase) {
                     case 1:
                     case 7: {
                         nextPhase = gamePhase + 1;
                         break;
                     }
                     case 2:
                     case 3: {
                         nextPhase = 5;
                         break;
                     }
                     case 8:
                     case 9: {
                         nextPhase = 11;
                         break;
                     }
                 }
             }
             startWait(1000);
             ++resolveStep;
             return;
         }
         case 2: {
             chargeOpponent(raiseAmount);
             // opponentsTurn false hands the next betting turn to the player.
             opponentsTurn = false;
             if (waiting || animating) {
                 return;
             }
             ++resolveStep;
         }
         case 3: {
            resolveStep = 0;
        }
     }
 }

 /**
  * Moves total from playerChips into the pot. If playerChips is short, one 500 loan is added first
  * and counted in playerLoans. Example: playerChips 30 and total 60 leave 470 with playerLoans 1.
  * While the loan message waits, chargeStep stays 1. Callers must call again so chargeStep returns
  * to 0, otherwise the next charge only resets it and charges nothing.
  */
 private void chargePlayer(int total) {
     switch (chargeStep) {
         case 0: {
             if (playerChips < total) {
                 ++playerLoans;
                 playerChips += 500;
                 showMessage(StringTable.strings[56], 109, true);
                 startWait(2000);
             }
             playerChips -= total;
             totalBet += total;
             updateInfoTexts();
             ++chargeStep;
             if (waiting) {
                 return;
             }
         }
         case 1: {
             chargeStep = 0;
         }
     }
 }

 private static String formatMessage(String format, int d) {
     int index;
     // Replaces only the first %d with d in decimal. Example: "a%db" with 25 gives "a25b"; a
     // format without %d gives the empty string.
     if ((index = format.indexOf("%d", 0)) == -1) {
         return "";
     }
     return format.substring(0, index).concat(String.valueOf(d)).concat(format.substring(index + 2));
 }

 /**
  * Negative stakes show as 0. Left is table.chips, centre totalBet, right playerChips.
  */
 private void updateInfoTexts() {
     infoTexts[0] = new StringBuffer("").append((table.chips >= 0) ? table.chips : 0).toString();
     infoTexts[1] = new StringBuffer("").append(totalBet).toString();
     infoTexts[2] = new StringBuffer("").append((playerChips >= 0) ? playerChips : 0).toString();
 }

 /**
  * Wraps to 166 px. y 0 means 109. bottomUp selects bottom-up layout anchored on messageY.
  */
 private void showMessage(String text, int y, boolean bottomUp) {
	 // Replaces any earlier message; both repaint flags make the next drawScreen draw it.
	 messageLines = GameScreen.wrapText(text, 166, font);
     if (y == 0) {
         messageY = 109;
     } else {
         messageY = y;
     }
     messageBottomUp = bottomUp;
     repaintNeeded = true;
     GameScreen.needRepaint = true;
 }

 private void drawBoard(final Graphics graphics) {
     // The colour is saved and restored around the white fill below the table picture.
     final int color = graphics.getColor();
     graphics.setColor(0xffffff);
     graphics.fillRect(0, 111, 176, 204);
     graphics.setColor(color);
     if (topBackground != null) {
         graphics.drawImage(this.topBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
     }
     if (this.buttonRowBackground != null) {
         int labelOffset = 4;
         if (this.buttonImage != null && this.chipButtons[0] != null) {
             labelOffset = (this.buttonImage.getHeight() - TextPanel.lineHeight(2)) / 2;
         }
         // Chip buttons are 43 px apart from x 4, with labels centred at 25 + 43k. labelOffset
         // centres the label vertically on the button image, or is 4 without one.
         for (int k = 0; k < 4; ++k) {
             graphics.drawImage(this.buttonImage, 4 + k * 43, 129, Graphics.TOP | Graphics.LEFT);
             this.chipButtons[k].draw(graphics, 28 + k * 43 - 3, 129 + labelOffset, Graphics.TOP | Graphics.HCENTER);
         }
     }
     // The clip is reset to the full 176 x 204 screen before the table image.
     graphics.setClip(0, 0, 176, 204);
     if (this.tableImage != null) {
         graphics.drawImage(this.tableImage, 0, 111, Graphics.TOP | Graphics.LEFT);
     }
     GameScreen.drawTiles(graphics, 1);
 }

 private static void drawGrid(final Graphics graphics) {
     graphics.setClip(0, 0, 176, 204);
     final int color = graphics.getColor();
     graphics.setColor(5855577);
     // Five card outlines 33 px apart: verticals at x 7 and 38 plus the offset from y 146 to 184,
     // horizontals at y 145 and 185.
     for (int k = 0; k < 5; ++k) {
         final int left = k * 33;
         graphics.drawLine(7 + left, 146, 7 + left, 184);
         graphics.drawLine(38 + left, 146, 38 + left, 184);
         graphics.drawLine(8 + left, 145, 37 + left, 145);
         graphics.drawLine(8 + left, 185, 37 + left, 185);
     }
     graphics.setColor(color);
 }

 private void drawMessage(final Graphics graphics) {
     graphics.setClip(0, 0, 176, 204);
     if (this.messageLines == null) {
         return;
     }
     int y = this.messageY;
     // Bottom-up: the last line is drawn first with anchor BOTTOM | HCENTER at messageY, and
     // earlier lines stack above it by fontHeight. Text therefore grows upward from y 109, just
     // above the line drawn at y 110. x 88 is the centre of the 176-px width.
     if (this.messageBottomUp) {
         for (int i = this.messageLines.length - 1; i >= 0; --i) {
             GameScreen.drawOutlinedText(graphics, font, this.messageLines[i], 88, y, Graphics.BOTTOM | Graphics.HCENTER, GameSession.textColor, GameSession.shadowColor);
             y -= GameSession.fontHeight;
         }
     } else {
         // Top-down: the first line's top sits at messageY and later lines go down by fontHeight.
         for (int i = 0; i <= this.messageLines.length - 1; ++i) {
             GameScreen.drawOutlinedText(graphics, font, this.messageLines[i], 88, y, Graphics.TOP | Graphics.HCENTER, GameSession.textColor, GameSession.shadowColor);
             y += GameSession.fontHeight;
         }
     }
 }

 /**
  * Three views: finished shows only the table and the message; gameOverScreen shows the message on
  * white; otherwise the board is drawn while lastDebtCount is below 4. The message is drawn only
  * when repaintNeeded is set, which is then cleared.
  */
 protected final void drawScreen(final Graphics graphics) {
     graphics.setClip(0, 0, 176, 204);
     if (GameSession.finished) {
         if (this.table != null) {
             this.table.paint(graphics);
             drawMessage(graphics);
         } else {
             graphics.setColor(0xffffff);
             graphics.fillRect(0, 0, 176, 204);
         }
         return;
     }
     if (this.gameOverScreen) {
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, 176, 204);
         final int fontColor = GameSession.textColor;
         final int shadowColor = GameSession.shadowColor;
         // Colours swapped for this view only and restored right after.
         GameSession.shadowColor = 0;
         GameSession.textColor = 12632256;
         drawMessage(graphics);
         GameSession.textColor = fontColor;
         GameSession.shadowColor = shadowColor;
         return;
       } else if (this.lastDebtCount < 4) {
        // The table image is repainted only while a new message is pending.
        if (this.table != null && this.repaintNeeded) {
            this.table.paint(graphics);
        }
        graphics.setColor(5798091);
        graphics.drawLine(0, 110, 176, 110);
        drawBoard(graphics);
        graphics.setColor(0);
        // One TextPanel draws all three numbers, so setText must come before each draw.
        this.numberText.setText(this.infoTexts[0], 0);
        this.numberText.draw(graphics, 28, 11, Graphics.TOP | Graphics.HCENTER);
        this.numberText.setText(this.infoTexts[1], 0);
        this.numberText.draw(graphics, 88, 11, Graphics.TOP | Graphics.HCENTER);
        this.numberText.setText(this.infoTexts[2], 0);
        this.numberText.draw(graphics, 145, 11, Graphics.TOP | Graphics.HCENTER);
        drawGrid(graphics);
        for (int k = 0; k < 5; ++k) {
											this.cardSlots[k].paint(graphics);
									}
        if (this.actionButtons[2].visible) {
            this.actionButtons[2].paint(graphics);
        } else {
            (this.actionButtons[0]).paint(graphics);
            (this.actionButtons[1]).paint(graphics);
        }
        if (cardChoiceOpen) {
            if (this.selectionPart > 0) {
				// Card chooser on the button row: the cursor sits at x 0 beside the draw button.
				graphics.drawImage(this.chipCursorImage, 0, (this.actionButtons[2]).y - 5, Graphics.TOP | Graphics.LEFT);
			} else {
                // Otherwise the cursor frames the selected card slot, 2 px up and left.
                graphics.drawImage(this.cursorImage, this.cardSlots[this.selectedIndex].getScreenX() - 2, this.cardSlots[this.selectedIndex].getScreenY() - 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (betChoiceOpen) {
                if (this.selectionPart > 0) {
                    int button = 0;
                    int cursorX = 0;
                    // Button row: index 0 at x 0 by button 0, index 1 at x 88 by button 1.
                    if (this.selectedIndex > 0) {
                        button = 1;
                        cursorX = 88;
                    }
                    graphics.drawImage(this.chipCursorImage, cursorX, (this.actionButtons[button]).y - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Chip row: the highlight sits 1 px left of and above chip button k, which
                    // starts at x 4 + 43k, y 129.
                    graphics.drawImage(this.highlightImage, 3 + this.selectedIndex * 43, 128, Graphics.TOP | Graphics.LEFT);
                }
            }
         }
           } else {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 204);
        }
        // The message is drawn last, over every other layer.
        if (this.repaintNeeded) {
        this.drawMessage(graphics);

        this.repaintNeeded = false;
        }
 }

 private void freeImages()
 {
     this.cardBackImage = null;
     this.faceImageLow = null;
     this.faceImageHigh = null;
     this.cursorImage = null;
     this.chipCursorImage = null;
     this.highlightImage = null;
     this.topBackground = null;
     this.buttonRowBackground = null;
     this.tableImage = null;
     // The image fields are only set to null here; System.gc() asks the VM to reclaim them, and
     // drawBoard's null checks then skip the backgrounds.
     System.gc();
 }

/**
 * keyStep is a second state machine. It is fed the same key mask (lastKey) on every frame until it
 * raises loopState or resets it. From 0, bit 0x20 sets mode 7. Bit 0x10 goes to 1 or 200,
 * depending on which left button has kind 1. Anything else goes to 3, where bit 0x40 (code -10)
 * calls while button 1 has kind 1, then to 5 for navigation and selection. Steps 6 to 13 and 200
 * run multi-frame sequences until they stop waiting.
 */
private void handleKey(int keyMask) {
	switch (keyStep) {
	case -7:
		// After the game ends only bit 0x20 is accepted; any other key re-arms awaitingKey and
		// returns runFrame to state 0.
		if ((keyMask & 0x20) != 0) {
			mode = 7;
			this.loopState += 1;
			return;
		}
		awaitingKey = true;
		loopState = 0;
		return;
	case 0: {
            // Bit 0x20 leaves at once with mode 7; runFrame state 2 then returns false.
            if ((keyMask & 32) != 0) {
				this.mode = 7;
				this.keyStep = 0;
				this.loopState += 1;
				return;
			}
			if ((keyMask & 16) != 0) {
				if (this.actionButtons[0].kind == 1) {
					this.keyStep += 1;
				} else if (this.actionButtons[2].kind == 1) {
					this.keyStep = 200;
				}
				this.startWait(-1);
				return;
			}
			this.keyStep += 3;
			this.startWait(-1);
			return;
		}

	case 1: {
		foldRequested = true;
		selectionPart = 1;
		selectedIndex = 0;
		keyStep += 1;
	}
	case 2: {
		// Once gameEnded is set, any action ends the session.
		if (gameEnded) {
			mode = 7;
		}
		keyStep = 0;
		// Raising loopState sends runFrame to state 2 and then through the sequences, where
		// foldSequence acts on the request.
		loopState += 1;
		return;
	}
	case 3: {
		if ((keyMask & 0x40) != 0) {
			if (actionButtons[1].kind == 1) {
				keyStep += 1;
				startWait(-1);
				return;
			}
		}
		keyStep += 2;
		startWait(-1);
		return;
	}
	case 4: {
		// selectedIndex 1 is the call button.
		callRequested = true;
		selectionPart = 1;
		selectedIndex = 1;
		if (gameEnded) {
			mode = 7;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 5:
		// With the session ended, bits 0x1080 also set mode 7; the key is still handled below.
		if (((keyMask & 0x1080) != 0) && (gameEnded == true)) {
			mode = 7;
		}
		// Bits 0x800 or 0x4 move the cursor back, wrapping 0 to 4 on cards, 0 to 3 on chips (only
		// with selectionMode 1) and 0 to 1 on buttons.
		if ((keyMask & (0x800 | 0x4)) != 0) {
			if (cardChoiceOpen) {
				if (selectionPart == 0) {
					if (--selectedIndex < 0) {
						selectedIndex = 4;
					}
				}
			} else if (betChoiceOpen) {
				switch (selectionPart) {
				case 0:
					if (selectionMode == 1) {
						if (--selectedIndex < 0) {
							selectedIndex = 3;
						}
					}
					break;
				case 1:
					if (--selectedIndex < 0) {
						selectedIndex = 1;
					}
					break;
				}
			}
			// Navigation only redraws; loopState 0 waits for the next key without running any
			// sequence.
			awaitingKey = true;
			GameScreen.needRepaint = true;
			loopState = 0;
			keyStep = 0;
			return;
		}
		// Bits 0x2000 or 0x8 move forward with the same wrap limits.
		if ((keyMask & (0x2000 | 0x8)) != 0) {
			if (cardChoiceOpen) {
				if (selectionPart == 0) {
					if (++selectedIndex > 4) {
						selectedIndex = 0;
					}
				}
			} else if (betChoiceOpen) {
				switch (selectionPart) {
				case 0:
					if (selectionMode == 1) {
						if (++selectedIndex > 3) {
							selectedIndex = 0;
						}
					}
					break;
				case 1:
						if (++selectedIndex > 1) {
							selectedIndex = 0;
						}
					break;
				}
			}
			awaitingKey = true;
			GameScreen.needRepaint = true;
			loopState = 0;
			keyStep = 0;
			return;
		}
		// Bits 0x201 move down to the button row and reset the index; if the cursor is already
		// there, nothing changes.
		if ((keyMask & (0x201)) != 0) {
			if (cardChoiceOpen) {
				if (++selectionPart > 1) {
					selectionPart = 1;
				} else {
					selectedIndex = 0;
				}
			} else if (betChoiceOpen) {
				if (++selectionPart > 1) {
					selectionPart = 1;
				} else {
					selectedIndex = 0;
				}
			}
			awaitingKey = true;
			GameScreen.needRepaint = true;
			loopState = 0;
			keyStep = 0;
			return;
		}
		// Bits 0x8002 move up to the top row; in the bet chooser with selectionMode other than 1
		// the cursor is put back on the button row, so raising stays out of reach.
		if ((keyMask & (0x8002)) != 0) {
			if (cardChoiceOpen) {
				if (--selectionPart < 0) {
					selectionPart = 0;
				} else {
					selectedIndex = 0;
				}
			} else if (betChoiceOpen) {
				if (--selectionPart < 0) {
					selectionPart = 0;
				} else {
					if (selectionMode == 1) {
						selectedIndex = 0;
					} else {
						selectionPart = 1;
					}
				}
			}
			awaitingKey = true;
			GameScreen.needRepaint = true;
			loopState = 0;
			keyStep = 0;
			return;
		}
		// Bits 0x1090 select the item under the cursor.
		if ((keyMask & 0x1090) != 0) {
			if (cardChoiceOpen) {
				if (selectionPart > 0) {
					// 5 + 8 = 13 runs exchangeSequence. 5 + 7 = 12 runs markCardSequence with
					// chosenCard, which is 1-based (selectedIndex + 1).
					keyStep += 8;
					startWait(-1);
					return;
				}
				switch (selectedIndex) {
				case 0:
					chosenCard = 1;
					keyStep += 7;
					startWait(-1);
					return;
				case 1:
					chosenCard = 2;
					keyStep += 7;
					startWait(-1);
					return;
				case 2:
					chosenCard = 3;
					keyStep += 7;
					startWait(-1);
					return;
				case 3:
					chosenCard = 4;
					keyStep += 7;
					startWait(-1);
					return;
				case 4:
					chosenCard = 5;
					keyStep += 7;
					startWait(-1);
					return;
				}
			} else if (betChoiceOpen) {
				// Button row: index 0 requests a fold and index 1 a call. Raising loopState leads
				// runFrame into state 2 and then states 3 to 5.
				if (selectionPart > 0) {
					switch (selectedIndex) {
					case 0:
						foldRequested = true;
						loopState += 1;
						keyStep = 0;
						return;
					case 1:
						callRequested = true;
						loopState += 1;
						keyStep = 0;
						return;
					}
				} else {
					switch (selectedIndex) {
					case 0:
						betRequested = true;
						betAmount = 10;
						loopState += 1;
						keyStep = 0;
						return;
					case 1:
						betRequested = true;
						betAmount = 25;
						loopState += 1;
						keyStep = 0;
						return;
					case 2:
						betRequested = true;
						betAmount = 50;
						loopState += 1;
						keyStep = 0;
						return;
					case 3:
						betRequested = true;
						betAmount = 100;
						loopState += 1;
						keyStep = 0;
						return;
					}
				}
			}
		}

		// Unhandled keys, or no open chooser, drop the key and wait for another.
		loopState = 0;
		keyStep = 0;
		awaitingKey = true;
		return;
	case 6: {
		foldSequence();
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 7: {
		callSequence();
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 8: {
		resolveBetSequence(true, 10);
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 9: {
		resolveBetSequence(true, 25);
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 10: {
		resolveBetSequence(true, 50);
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 11: {
		resolveBetSequence(true, 100);
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 12: {
		markCardSequence(chosenCard);
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 13: {
		exchangeSequence();
		if (waiting || animating) {
			return;
		}
		keyStep = 0;
		loopState += 1;
		return;
	}
	case 200: {
		// After the draw through bit 0x10 the cursor goes to the fold button, and step 2 ends the
		// key handling, setting mode 7 if the session has ended.
		exchangeSequence();
		if (waiting || animating) {
			return;
		}
		selectionPart = 1;
		selectedIndex = 0;
		keyStep = 2;
		startWait(-1);
		return;
	}
	default:
		return;
	}
}

	/**
	 * Runs one frame. loopState is the top-level state: 0 waits for a key while awaitingKey is set,
	 * 1 hands that key to handleKey, and 2 checks mode. States 3 to 6 then run the call, fold,
	 * bet and phase sequences in that order. State 7 goes through -1 back to 0. Returns false only
	 * for mode 7 in state 2 or for an unknown loopState.
	 */
	final boolean runFrame(int keyMask, int frameDeltaMilli) {
		// Each frame's duration is handed to Sprite.speed before anything else runs.
		Sprite.speed = frameDeltaMilli;
		if (waiting) {
			// Example: startWait(1000) with 50 ms frames skips 20 frames and runs on the 21st;
			// startWait(-1) or 0 skips none, it only made the sequence return on the frame that
			// called it.
			if (waitElapsed < waitTarget) {
				waitElapsed += frameDeltaMilli;
				return true;
			}
			waiting = false;
			waitElapsed = 0;
		}
		switch (loopState) {
			case -1: {
		     	// State -1 clears the last key and moves to state 0 for the next frame.
		     	loopState = 0;
			    lastKey = 0;
				return true;
			}
			case 0: {
		     	if (awaitingKey) {
		     		if (keyMask != 0) {
						awaitingKey = false;
						lastKey = keyMask;
		     	     	loopState += 1;
			     		return true;
		     		}
		     	    return true;
		     	}
		     	// No key needed: straight to state 2.
		     	loopState += 2;
    			return true;
			}
			case 1: {
		        this.handleKey(lastKey);
		        return true;
			}
			case 2: {
				try {
					switch (mode) {
						case 0: {
							// The first pass only switches mode to 1; the sequences start from the
							// next frame.
							mode = 1;
	     					return true;
						}
						case 1: {
		     				loopState += 1;
							break;
		            	}
						case 7: {
							if (quitRequested) {
								// quitRequested also releases this session's images; the table's
								// are released either way.
								freeImages();
							}
							table.clearImages();
	              			return false;
		     			}
						default:
							return true;
					}
					return true;
				}
				catch (RuntimeException ex2) {
					// A runtime error in this state is logged and the loop restarts at state 0.
					System.out.println("ERR: HandleMainGameLoop");
					System.gc();
					loopState = 0;
					return true;
				}
			}
		    case 3: {
		     	callSequence();
		     	if (!waiting && !animating) {
		     		loopState += 1;
		     		return true;
		     	}
		     	return true;
		    }
		    case 4: {
		     	foldSequence();
		     	if (!waiting && !animating) {
		     		loopState += 1;
		     		return true;
		     	}
		     	return true;
		    }
		    case 5: {
		     	resolveBetSequence(betRequested, betAmount);
		     	if (!waiting && !animating) {
			     	loopState += 1;
			     	// Call, fold, bet and decideRound only set nextPhase. The actual switch of
			     	// gamePhase happens here, once per pass through the loop.
			     	advancePhase();
			     	return true;
				}
		     	return true;
		    }
		    case 6: {
		    	runPhase();
		     	// innerStep -1 means the phase handler is done; until then state 6 re-runs it
		     	// every frame.
		     	if (innerStep == -1) {
		     		loopState += 1;
		     		return true;
		     	}
		     	return true;
		    }
		    case 7: {
		     	// settleScore caps table.debtCount at 4, so this matches an opponent who is out.
		     	if (table.debtCount == 4) {
		     		GameScreen.gameFlag = false;
		     		GameScreen.setStatusTexts(null, StringTable.strings[1]);
		     	}
			    loopState = -1;
			    return true;
		    }
		    default: {
		     	return false;
		    }
		}
	}

private void startWait(int ms) {
	// waitElapsed is not reset here; it is 0 after each finished wait, but a wait restarted before
	// the old one ends keeps the time already counted.
	this.waitTarget = ms;
	this.waiting = true;
}

private void openChoice() {
	// The card chooser, or raising allowed, starts on the top row; the bet chooser with
	// selectionMode 2 starts on the button row, where only fold and call exist.
	if (cardChoiceOpen || !betChoiceOpen || selectionMode == 1) {
		selectionPart = 0;
	} else {
		selectionPart = 1;
	}
	selectedIndex = 0;
}

}
