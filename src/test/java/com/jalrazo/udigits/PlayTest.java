/*
 * Plays through the real screens. A board is started from the game type screen or continued from
 * the launcher, then given a surface so the field's thread runs, and tapped. Results the thread
 * hands to the UI thread are awaited, and the board is read back by reflection.
 */
package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class PlayTest extends AppTestCase {

	/**
	 * Clicks the chosen type's area on a game type screen opened with this skill level. A locked
	 * type starts Purchases, and then next fails.
	 */
	private Field newGame(int skillLevel, int gameType) {
		Intent intent = new Intent().putExtra("SkillLevel", skillLevel);
		GameType screen = Robolectric.buildActivity(GameType.class, intent).setup().get();
		int[] areas = { R.id.area_gametype_classic, R.id.area_gametype_modern, R.id.area_gametype_random };
		screen.findViewById(areas[gameType]).performClick();
		return next(screen, Field.class);
	}

	@Test
	public void choosingBeginnerClassicStartsAFreshBoard() throws Exception {
		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		menu.findViewById(R.id.menu_play).performClick();
		SkillLevel skillLevel = next(menu, SkillLevel.class);
		skillLevel.findViewById(R.id.area_skilllevel_beginner).performClick();
		GameType gameType = next(skillLevel, GameType.class);
		gameType.findViewById(R.id.area_gametype_classic).performClick();
		Field field = next(gameType, Field.class);

		GameBoard board = board(startSurface(field));
		await(scoreIs(field, "0"));
		assertEquals(27, board.getRemainingCount());
		assertEquals(0, board.getSkillLevel());
		assertEquals(0, board.getGameType());
	}

	@Test
	public void lockedTypesOpenPurchasesAndWinsOpenThem() {
		Intent beginner = new Intent().putExtra("SkillLevel", 0);
		GameType screen = Robolectric.buildActivity(GameType.class, beginner).setup().get();
		screen.findViewById(R.id.area_gametype_modern).performClick();
		next(screen, Purchases.class);

		TheGame.setBeginnerModernUnlocked(true);
		screen.findViewById(R.id.area_gametype_modern).performClick();
		next(screen, Field.class);
		assertTrue(Field.isNewGame);
		assertEquals(1, Field.gameType);

		Intent pro = new Intent().putExtra("SkillLevel", 2);
		screen = Robolectric.buildActivity(GameType.class, pro).setup().get();
		screen.findViewById(R.id.area_gametype_classic).performClick();
		next(screen, Purchases.class);
		TheGame.isFullGame = true;
		screen.findViewById(R.id.area_gametype_random).performClick();
		next(screen, Field.class);
		assertEquals(2, Field.skillLevel);
	}

	@Test
	public void tappingTwoPairableDigitsCrossesThemAndScoresTwo() throws Exception {
		Field field = newGame(0, 0);
		FieldView view = startSurface(field);

		// Cells 0 and 9 start rows 0 and 1, one above the other. Crossing them leaves 25 of the 27
		// digits.
		pair(view, 0, 9);

		await(scoreIs(field, "2"));
		GameBoard board = board(view);
		assertTrue(board.cells[0].cleared);
		assertTrue(board.cells[9].cleared);
		assertEquals(25, board.getRemainingCount());
	}

	@Test
	public void pairingAWholeRowAwayRemovesIt() throws Exception {
		Field field = newGame(0, 0);
		FieldView view = startSurface(field);

		// Seven pairs score 14 and the cell count falls from 27 to 18, so one row of nine is
		// removed.
		pair(view, 0, 9, 6, 14, 8, 17, 10, 11, 7, 12, 13, 15, 5, 16);

		await(scoreIs(field, "14"));
		assertEquals(18, board(view).getCellCount());
	}

	@Test
	public void addingDigitsWritesTheStandingOnesAgain() throws Exception {
		Field field = newGame(0, 0);
		FieldView view = startSurface(field);

		// The add button appends the 27 standing digits again, giving 54. The test expects 1 at
		// cell 27 and 9 at cell 53.
		field.findViewById(R.id.field_add_digits).performClick();

		GameBoard board = board(view);
		assertEquals(54, board.getCellCount());
		assertEquals(1, board.cells[27].value);
		assertEquals(9, board.cells[53].value);
	}

	@Test
	public void aBonusIsEarnedAtOneHundredAndPairsAnyTwoDigits() throws Exception {
		// The saved 98 plus the pair's 2 reaches 100, which earns a bonus. The bonus is told by a
		// dialog and shown by the bonus box.
		Field field = continueGame("10;10;30;40;50;", 98, 0);
		FieldView view = startSurface(field);

		pair(view, 0, 1);
		await(dialogSays(R.string.msg_bonus));
		View bonusBox = field.findViewById(R.id.field_bonus_box);
		assertEquals(View.VISIBLE, bonusBox.getVisibility());

		// Clicking the box uses the bonus on the next pair. The test expects 100 to become 122,
		// the bonus count to drop to 0 and the box to hide.
		bonusBox.performClick();
		pair(view, 2, 3);

		await(scoreIs(field, "122"));
		assertEquals(0, board(view).getBonusCount());
		assertEquals(View.INVISIBLE, bonusBox.getVisibility());
	}

	@Test
	public void aBonusPairThatPassesAHundredEarnsABonus() throws Exception {
		Field field = continueGame("10;20;30;", 80, 1);
		FieldView view = startSurface(field);

		// From 80 with one bonus, the bonus pair reaches 102, past 100, so a bonus is earned again
		// and the count stays 1.
		field.findViewById(R.id.field_bonus_box).performClick();
		pair(view, 0, 1);

		await(scoreIs(field, "102"));
		assertEquals(1, board(view).getBonusCount());
	}

	@Test
	public void theFullGameTellsOfABonusWithAToast() throws Exception {
		// With the full game, the same bonus at 100 is told by a toast, and no dialog appears.
		TheGame.isFullGame = true;
		Field field = continueGame("10;10;30;", 98, 0);
		FieldView view = startSurface(field);

		pair(view, 0, 1);

		await(new Callable<Boolean>() {
			public Boolean call() {
				return field.getString(R.string.msg_bonus).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void winningStoresTheBestScoreAndLeadsToTheHighScores() throws Exception {
		// 10 plus the winning pair gives 12, which is stored as the best. The win also unlocks
		// beginner modern, the type after the default beginner classic.
		Field field = continueGame("50;50;", 10, 0);
		pair(startSurface(field), 0, 1);
		await(dialogSays(R.string.msg_win_newscore));
		assertTrue(TheGame.isBeginnerModernUnlocked());
		assertTrue(TheGame.isGameWon());

		// The dialog's positive button opens the high scores, whose single row shows 12.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		HighScores highScores = next(field, HighScores.class);
		ListView list = (ListView) highScores.findViewById(R.id.highscores_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("12", ((TextView) row.findViewById(R.id.highscore_score)).getText().toString());

		// a higher score leaves the best one as it was
		field = continueGame("50;50;", 20, 0);
		pair(startSurface(field), 0, 1);
		await(dialogSays(R.string.msg_win_scorenotbeaten));
		// A lower score is better: 22 does not beat the stored 12, while 11 would.
		assertFalse(new ScoresDatabase(field).isNewBest(22, 0, 0));
		assertTrue(new ScoresDatabase(field).isNewBest(11, 0, 0));
	}

	@Test
	public void winningAContinuedBoardOpensTheNextTypeOfItsSkillLevel() throws Exception {
		// A continued field reads its skill level and game type from these preferences. So
		// advanced classic is won here, and advanced modern opens, not beginner modern.
		TheGame.getPreferences().edit().putInt("SkillLevel", 1).putInt("GameType", 0).commit();
		Field field = continueGame("50;50;", 10, 0);
		pair(startSurface(field), 0, 1);

		await(dialogSays(R.string.msg_win_newscore));
		assertTrue(TheGame.isAdvancedModernUnlocked());
		assertFalse(TheGame.isBeginnerModernUnlocked());
	}

	@Test
	public void reachingTheLimitLosesAndForgetsTheBoard() throws Exception {
		// 2998 plus the pair's 2 reaches the limit. Losing removes the saved board, so the
		// launcher would hide its continue entry.
		Field field = continueGame("10;10;30;", 2998, 0);
		pair(startSurface(field), 0, 1);

		await(dialogSays(R.string.msg_lose));
		assertFalse(GameBoard.hasSavedGame());
	}

	@Test
	public void leavingTheFieldBetweenTwoBatchesOfInputEndsItsThread() throws Exception {
		FieldView view = startSurface(newGame(0, 0));
		// leaving pauses the thread first, which may just have taken a batch of input
		view.pauseThread();
		view.getThread().wakeUp();

		// stopField fails unless the thread ends within two seconds of the surface being
		// destroyed.
		stopField();
	}

	@Test
	public void aGameLeftCanBeContinuedFromTheMenu() throws Exception {
		Field field = newGame(0, 0);
		FieldView view = startSurface(field);
		pair(view, 0, 9);
		await(scoreIs(field, "2"));
		stopField();
		field.finish();

		MainMenu menu = Robolectric.setupActivity(MainMenu.class);
		View continueEntry = menu.findViewById(R.id.menu_continue);
		assertEquals(View.VISIBLE, continueEntry.getVisibility());
		continueEntry.performClick();
		field = next(menu, Field.class);
		GameBoard board = board(startSurface(field));

		await(scoreIs(field, "2"));
		// The continued board keeps all 27 cells, the score of 2, and cells 0 and 9 crossed.
		assertEquals(27, board.getCellCount());
		assertTrue(board.cells[0].cleared);
		assertTrue(board.cells[9].cleared);
		assertFalse(board.cells[1].cleared);
	}
}
