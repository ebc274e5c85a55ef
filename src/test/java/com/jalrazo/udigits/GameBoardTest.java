/*
 * Checks the pairing rules of GameBoard on boards built straight from digit strings, without the
 * field or its thread. The indexes used show rows of nine cells. A pair counts as accepted when
 * two selects leave the score at 2.
 */
package com.jalrazo.udigits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameBoardTest extends AppTestCase {

	/** A board of the given skill level and game type holding these digits, '-' for a cleared one. */
	private GameBoard board(int skillLevel, int gameType, String digits) {
		// The cells are replaced after construction, so the constructor's own board plays no part.
		// The listener's callbacks do nothing, so only the board's state is checked.
		GameBoard board = new GameBoard(skillLevel, gameType, 0);
		board.cells = new Cell[digits.length()];
		for (int i = 0; i < digits.length(); i++) {
			board.cells[i] = new Cell();
			board.cells[i].cleared = digits.charAt(i) == '-';
			board.cells[i].value = board.cells[i].cleared ? 1 : digits.charAt(i) - '0';
		}
		board.setListener(new GameListener() {
			public void onMatch() {
			}

			public void onBonusEarned(int bonusCount) {
			}

			public void onBonusUsed() {
			}
		});
		return board;
	}

	private boolean pairs(int skillLevel, String digits, int a, int b) {
		GameBoard board = board(skillLevel, 0, digits);
		board.select(a);
		board.select(b);
		return board.getScore() == 2;
	}

	@Test
	public void digitsPairWhenEqualOrSummingToTen() {
		assertTrue(pairs(1, "55", 0, 1));
		assertTrue(pairs(1, "37", 0, 1));
		assertFalse(pairs(1, "36", 0, 1));
	}

	@Test
	public void neighboursPairSideBySideAndInAColumn() {
		assertTrue(pairs(1, "123456789" + "923456789", 0, 9));
		assertFalse(pairs(1, "1519", 0, 2));
	}

	@Test
	public void digitsPairAcrossClearedCellsOnly() {
		assertTrue(pairs(1, "4---6" + "8", 0, 4));
		assertFalse(pairs(1, "4-2-6" + "8", 0, 4));
		// the column between rows 0 and 2 is cleared
		assertTrue(pairs(1, "312345678" + "-12345678" + "312345678" + "9", 0, 18));
		assertFalse(pairs(1, "312345678" + "512345678" + "312345678" + "9", 0, 18));
	}

	@Test
	public void diagonalsPairOnBeginnerOnly() {
		String rows = "123456789" + "912345678";
		assertTrue(pairs(0, rows, 0, 10));
		assertFalse(pairs(1, rows, 0, 10));
		// the last cell of a row has no diagonal neighbour at the start of the next one
		assertFalse(pairs(0, "123456787" + "321456789" + "3", 8, 18));
	}

	@Test
	public void theFirstAndLastDigitsPairExceptOnPro() {
		// Cells 1 and 7 hold 3 and 7, which sum to ten. With cells 0 and 8 cleared, they are the
		// first and last standing digits, and the digits between them keep them from being
		// neighbours.
		String digits = "-3456787-";
		assertTrue(pairs(1, digits, 1, 7));
		assertFalse(pairs(2, digits, 1, 7));
	}

	@Test
	public void aRowClearedEntirelyIsRemoved() {
		// Pairing cells 0 and 1 clears all of row 0, so its nine cells go and 10 of the 19 remain.
		// The former cell 9, value 2, becomes cell 0.
		GameBoard board = board(1, 0, "11-------" + "234567892" + "5");
		board.select(0);
		board.select(1);
		assertEquals(10, board.getCellCount());
		assertEquals(2, board.cells[0].value);

		// a short board is emptied when its last digits pair
		board = board(1, 0, "73");
		board.select(0);
		board.select(1);
		assertTrue(board.isBoardCleared());
		assertEquals(-1, board.cursor);
	}

	@Test
	public void addedDigitsRepeatTheStandingOnesOrAreRandom() {
		// The cleared middle cell is not copied: only 1 and 3 are appended, giving 5 cells.
		GameBoard board = board(1, 0, "1-3");
		board.addExtraCells();
		assertEquals(5, board.getCellCount());
		assertEquals(1, board.cells[3].value);
		assertEquals(3, board.cells[4].value);

		board = board(1, 2, "1-3");
		board.addExtraCells();
		assertEquals(5, board.getCellCount());
		assertTrue(board.cells[4].value >= 1 && board.cells[4].value <= 9);
	}
}
