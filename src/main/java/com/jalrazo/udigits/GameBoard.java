package com.jalrazo.udigits;

import android.content.SharedPreferences;

import java.util.Random;

/**
 * Cells form rows of nine held in one flat array, so index differences of 1, 9, 8 and 10 mean
 * side, column and diagonal neighbours.
 */
public class GameBoard {

	// cells in a row
	public static final int SIZE = 9;

	private GameListener listener;
	private int skillLevel = 1;
	private int gameType = 0;
	private int variant = 0;
	private int score;
	private int bonusCount;
	private Random random = new Random();
	/**
	 * Static and reassigned by every constructor and by hasSavedGame, so all boards share the last
	 * preferences fetched.
	 */
	private static SharedPreferences prefs;
	
	// Current state
	public int cursor = 0;
	/**
	 * -1 means no cell is pending; 0 is a valid index, so -1 is the only "none" value.
	 */
	public int pendingIndex = -1;
	public boolean bonusMode = false;
	
	public Cell[] cells;

	public GameBoard() {
		this(0, 0, 0, false);
	}

	/**
	 * Creates a new game
	 * @param skillLevel - which skill level
	 * @param gameType - which game type
	 * @param variant - which variant of digits
	 */
	public GameBoard(int skillLevel, int gameType, int variant) {
		this(skillLevel, gameType, variant, true);
	}

	/**
	 * isNew false restores skill level, game type, bonus count, score and cells from preferences,
	 * replacing the given skill level and game type.
	 */
	private GameBoard(int skillLevel, int gameType, int variant, boolean isNew) {
		this.skillLevel = skillLevel;
		this.gameType = gameType;
		this.variant = variant;
		prefs = TheGame.getPreferences();
		if (isNew) {
			// Start with a fresh set of cells
			cells = this.createCells();
		} else {
			loadState();
		}
	}

	/**
	 * Sets the value of cursor, taking into account bounds and such
	 * @param i - cursor position
	 * @param draw - not used
	 */
	private void setCursor(int i, boolean draw) {
		if (i >= 0 && cells.length > i)
			cursor = i;
	}

	// keepCursored: when true, the pending selection is kept
	private void clearPending(boolean keepCursored) {
		// Only clears when pendingIndex lies inside the board; keepCursored true leaves it
		// untouched.
		if (null != cells && 0 != cells.length
				&& -1 != pendingIndex && cells.length > pendingIndex)
			if (!keepCursored)
				pendingIndex = -1;
	}

	/**
	 * Determines if two cells can be cleared
	 * @param a - one cell's index
	 * @param b - the other cell's index
	 * @return true if the cells can be cleared, false otherwise
	 */
	private boolean canPair(int a, int b) {
		boolean canPair = false;

		// Either index may be -1 when nothing is pending, which always yields false.
		if (-1 != a && -1 != b && !cells[a].cleared
				&& !cells[b].cleared) {
			int cellA = cells[a].value;
			int cellB = cells[b].value;

			// In bonus mode any two digits pair
			if (bonusMode)
				cellB = cellA;

			// Digits pair when equal or summing to ten, e.g. 3 and 7.
			if (cellA == cellB || 10 == cellA + cellB) {
				// Order the indices so that ai < bi
				int ai, bi;
				if (a > b) {
					ai = b;
					bi = a;
				} else {
					ai = a;
					bi = b;
				}

				boolean isSideNeighbour = 1 == bi - ai;
				boolean isAboveBelow = SIZE == bi - ai;

				if (isSideNeighbour || isAboveBelow) {
					canPair = true;
				} else {
					// Diagonal neighbours pair on skill level 0
					if (0 == skillLevel && (10 == bi - ai && bi % SIZE != 0
							|| 8 == bi - ai && ai % SIZE != 0)) {
						canPair = true;
						return canPair;
					}

					boolean blocked = false;
					// Pair along the row when every cell between A and B is
					// cleared
					for (int i = ai + 1; i < bi; i++) {
						blocked = cells[i].cleared;
						if (!blocked)
							break;
					}
					if (blocked)
						return true;

					// Pair along the column when every cell between A and B
					// in that column is cleared
					boolean blockedY = false;
					if (0 == (bi - ai) % SIZE) {
						for (int i = ai + SIZE; i < bi; i += SIZE) {
							blockedY = cells[i].cleared;
							if (!blockedY)
								break;
						}
						if (blockedY)
							return true;
					}

					// Pair the first and the last remaining cells, except on
					// skill level 2
					boolean atLeftBorder = false;
					// Counts as at the border when no uncleared cell precedes A; index 0 needs its
					// own check because the loop would not run.
					if (0 == ai) {
						atLeftBorder = !cells[0].cleared;
					} else {
						for (int i = 0; i < ai; i++) {
							atLeftBorder = cells[i].cleared;
							if (!atLeftBorder)
								break;
						}
					}
					boolean atRightBorder = false;
					if (cells.length - 1 == bi) {
						atRightBorder = !cells[cells.length - 1].cleared;
					} else {
						for (int i = bi + 1; i < cells.length; i++) {
							atRightBorder = cells[i].cleared;
							if (!atRightBorder)
								break;
						}
					}
					// Pairs the first and last uncleared cells of the whole board, disabled on
					// skill level 2.
					canPair = 2 != skillLevel && atLeftBorder
							&& atRightBorder;
				}
			}
		}

		return canPair;
	}

	/**
	 * Check if all cells of a block are cleared (strikethrough)
	 * @param firstIndex - the start of the range of cells in the block
	 * @return true if all are cleared, false otherwise
	 */
	private boolean isBlockCleared(int firstIndex) {
		boolean removed = true;
		// A block spans nine cells, shortened for the last, incomplete row.
		int lastIndex = firstIndex + SIZE - 1;

		// If last index exceeds array, means we have an incomplete block
		if (lastIndex >= cells.length)
			lastIndex = cells.length - 1;

		for (int i = firstIndex; i <= lastIndex && removed; i++)
			removed = cells[i].cleared;
		return removed;
	}

	/**
	 * Counts the number of cells in one group (aka block, aka row) starting from a cell's
	 * index
	 * @param firstIndex - the first cell of the block
	 * @return the count of cells in the same row
	 */
	private int countInBlock(int firstIndex) {
		int lastIndex = (firstIndex + SIZE - 1);

		// If last index exceeds array, means we have an incomplete block
		if (lastIndex >= cells.length)
			lastIndex = cells.length - 1;
		// For example, a board of 23 cells and firstIndex 18 gives 5.
		return lastIndex - firstIndex + 1;
	}

	/**
	 * Checks if there is a game saved with digits on it
	 * @return true if there is data, false otherwise
	 */
	public static boolean hasSavedGame() {
		prefs = TheGame.getPreferences();
		// Only an empty digits string, the value written by clearSavedDigits, counts as no saved
		// game.
		return !"".equals(prefs.getString("digits", ""));
	}

	/**
	 * Creates a cell array
	 * @return Array of cells
	 */
	private Cell[] createCells() {
		Cell[] cells;
		int digits[];

		switch (gameType) {
		case 0:
			digits = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 1, 1, 2, 1, 3, 1,
					4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9 };
			break;
		case 1:
		case 2:
			// Random digits
			digits = new int[27];
			for (int i = 0; i < digits.length; i++)
				digits[i] = randomDigit();
			break;
		case 3:
			// Only indices below nine get a value; the rest keep 0.
			digits = new int[171];
			for (int i = 0; i < digits.length; i++) {
				// Only the first nine cells get a digit
				if (i < 9) {
					digits[i] = i + 1;
				}
			}
			break;
		default:
			// An unknown game type leaves digits null, so the array creation below throws
			// NullPointerException.
			digits = null;
			break;
		}

		cells = new Cell[digits.length];
		for (int i = 0; i < digits.length; i++) {
			cells[i] = new Cell();
			cells[i].value = digits[i];
		}
		return cells;
	}

	/**
	 * Returns a random digit: a random integer between 1 and 9
	 * @return digit: a random integer between 1 and 9
	 */
	private int randomDigit() {
		return random.nextInt(9) + 1;
	}

	/**
	 * Sets the current game state
	 */
	private void loadState() {
		skillLevel = prefs.getInt("SkillLevel", 0);
		gameType = prefs.getInt("GameType", 0);
		bonusCount = prefs.getInt("BonusCount", 0);
		score = prefs.getInt("CurrentScore", 0);

		String digits = prefs.getString("digits", "");

		if ("".equals(digits)) {
			cells = createCells();
		} else {
			char[] array = digits.toCharArray();
			// Each cell is stored as three characters: digit, cleared flag ('1' or '0'), then ';',
			// so the string length must be a multiple of three.
			cells = new Cell[array.length / 3];
			for (int i = 0; i < array.length; i += 3) {
				Cell cell = new Cell();
				// Only single-character digits round-trip, so values must stay 0 to 9.
				cell.value = Integer.parseInt(String.valueOf(array[i]));
				cell.cleared = '1' == array[i + 1];
				cells[i / 3] = cell;
			}
		}
	}

	/**
	 * Persists everything about the current game
	 */
	private void saveAll() {
		saveCells();
		saveStats();
	}

	/**
	 * Stores the score and other statistics
	 */
	private void saveStats() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SkillLevel", skillLevel);
		editor.putInt("GameType", gameType);
		editor.putInt("BonusCount", bonusCount);
		editor.putInt("CurrentScore", score);
		// commit writes synchronously and blocks the calling thread.
		editor.commit();
	}

	/**
	 * Stores current cells
	 */
	private void saveCells() {
		SharedPreferences.Editor editor = prefs.edit();
		StringBuffer digitsSB = new StringBuffer();
		for (int i = 0; i < cells.length; i++) {
			digitsSB.append(Integer.toString(cells[i].value));
			digitsSB.append(Integer.toString(cells[i].cleared ? 1 : 0));
			digitsSB.append(";");
		}

		editor.putString("digits", digitsSB.toString());
		editor.commit();
	}

	/**
	 * Resets pending game cells
	 */
	private void resetPending() {
		if (cells.length == 0)
			return;

		if (-1 != pendingIndex && cells.length > pendingIndex) {
			// Remove the pending selection
			clearPending(-1 == pendingIndex);
		}
	}

	/**
	 * Removes all completed blocks (rows)
	 * @return true if a block was removed, false otherwise (most likely if no
	 *         blocks were completed)
	 */
	private boolean removeCompletedBlocks() {
		boolean removed = false;
		// Rounds each index down to the first cell of its row, e.g. 23 becomes 18.
		int aStartIndex = pendingIndex / SIZE * SIZE;
		int bStartIndex = cursor / SIZE * SIZE;
		boolean sameBlock = aStartIndex == bStartIndex;
		boolean aRemoved = isBlockCleared(aStartIndex);
		boolean bRemoved = isBlockCleared(bStartIndex);

		if (aRemoved || bRemoved) {
			int aRemovedCount = 0;
			if (aRemoved)
				aRemovedCount = countInBlock(aStartIndex);
			int bRemovedCount = 0;
			if (bRemoved)
				bRemovedCount = countInBlock(bStartIndex);

			int idsToRemove = 0;
			// Full rows are removed; a partial cleared row is removed only when the board has at
			// most 18 cells.
			if (aRemovedCount == SIZE)
				idsToRemove = SIZE;
			else if (aRemoved && cells.length <= 18)
				idsToRemove += aRemovedCount;

			if (!sameBlock) {
				if (bRemovedCount == SIZE)
					idsToRemove += SIZE;
				else if (bRemoved && cells.length <= 18)
					idsToRemove += bRemovedCount;
			}

			int remaining = cells.length - idsToRemove;
			if (remaining > 0) {
				Cell[] auxArray = new Cell[remaining];
				int j = 0;
				for (int i = 0; i < cells.length; i++) {
					// Only complete nine-cell rows are skipped, so the copy relies on idsToRemove
					// matching the full rows found here; the break stops overflow.
					if (i % SIZE == 0 && isBlockCleared(i) && SIZE == countInBlock(i)) {
						// Skip the whole cleared block
						i += 8;
					} else {
						if (auxArray.length > j) {
							auxArray[j] = cells[i];
							j++;
						} else
							break;
					}
				}
				clearPending(false);
				cells = auxArray;
			}

			// A board left with only cleared cells is emptied
			if (remaining > 0 && !(cells.length < SIZE && isBlockCleared(0))) {
				// Keep the cursor on the board after rows were removed
				if (bRemoved && bRemovedCount == SIZE && cursor >= cells.length)
					cursor -= SIZE;

				if (aRemoved && aRemovedCount == SIZE && !sameBlock && cursor >= SIZE)
					cursor -= SIZE;
				if (cursor < 0)
					cursor = 0;
				if (cursor >= cells.length)
					cursor = cells.length - 1;
				removed = true;
			} else {
				// cursor -1 marks an empty board; onCellClicked returns before using it.
				cells = new Cell[0];
				cursor = -1;
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Registers the score if it's a good one
	 */
	public void recordScore() {
		new ScoresDatabase(TheGame.getContext()).saveScore(score, skillLevel, gameType);
	}

	/**
	 * Selects the given cell
	 * @param i - the cell number to select
	 */
	public void select(int i) {
		// The first call has no effect beyond bounds checking, since it sets the current cursor.
		setCursor(cursor, false);
		cursor = i;
		setCursor(cursor, true);
		onCellClicked();
	}

	/**
	 * Allows interacting with the board in various events such as point scored, bonus acquired,
	 * or bonus redeemed for points.
	 * @param listener - the listener to notify
	 */
	public void setListener(GameListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks whether the newly ended game is a new highscore, given the current level
	 * and game type
	 * @return true if the current score is a new high score, false otherwise
	 */
	public boolean isNewHighScore() {
		return new ScoresDatabase(TheGame.getContext()).isNewBest(score, skillLevel, gameType);
	}

	/**
	 * Removes the saved digits from the storage
	 */
	public void clearSavedDigits() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("digits", "");
		editor.commit();
	}

	/**
	 * Appends new cells for every cell not yet cleared: a copy of its digit,
	 * or a random digit on game type 2
	 */
	public void addExtraCells() {
		StringBuffer newDigits = new StringBuffer();

		// Other game types append nothing for a cell.
		for (int i = 0; i < cells.length; i++) {
			if (!cells[i].cleared) {
				switch (gameType) {
				case 0:
				case 1:
					// Doesn't change what's on the cells
					newDigits.append(cells[i].value);
					break;
				case 2:
					newDigits.append(Integer.toString(randomDigit()));
					break;
				}
			}
		}

		String digits = newDigits.toString();

		// One new cell per collected digit, each parsed from a single character, so digits stay 0
		// to 9.
		Cell[] auxArray = new Cell[cells.length + newDigits.length()];
		System.arraycopy(cells, 0, auxArray, 0, cells.length);

		for (int i = 0; i < digits.length(); i++) {
			Cell cell = new Cell();
			cell.value = Integer.parseInt(digits.substring(i, i + 1));
			auxArray[cells.length + i] = cell;
		}
		this.cells = auxArray;
	}

	/**
	 * Toggles bonus mode, in which any two digits can be paired
	 */
	public void toggleBonus() {
		bonusMode = !bonusMode;
	}

	public void onCellClicked() {
		if (isGameOver())
			return;
		
		if (this.cells.length == 0)
			return;

		// Clicking a cleared cell does nothing and keeps the pending selection.
		if (this.cells[cursor].cleared)
			return;

		// Two cases:
		// a) Cursor is over the same cell as the one selected previously
		if (pendingIndex == cursor) {
			resetPending();
		}
		// b) Cursor is over a different cell than the one selected
		// previously
		else {
			boolean matched = canPair(pendingIndex, cursor);

			if (matched) {
				cells[pendingIndex].cleared = true;
				cells[cursor].cleared = true;

				// Removing rows can shift indices, so cells are marked before removal and the
				// pending index is reset afterwards.
				removeCompletedBlocks();

				listener.onMatch();

				int oldScore = score;
				score += 2;

				// A bonus pair costs one bonus and scores 22 points in total.
				if (bonusMode) {
					bonusCount--;
					score += 20;
					listener.onBonusUsed();
				}

				// Increase bonusCount every 100 points
				if (score / 100 > oldScore / 100) {
					bonusCount++;
					listener.onBonusEarned(bonusCount);
				}

				bonusMode = false;
			}

			// 0 is a valid value for the pending index, so we need this
			// variable
			// Clean pending
			clearPending(false); // Don't keep cursored
			// A failed pair makes the clicked cell the new pending one; only a match is saved.
			pendingIndex = matched ? -1 : cursor;
			if (!matched)
				clearPending(true); // Keep cursored

			if (matched) {
				saveAll();
			}
		}
	}

	public int getCellCount() {
		return cells.length;
	}

	public int getRemovedCount() {
		int removed = 0;
		for (int i = 0; i < cells.length; i++)
			if (cells[i].cleared)
				removed++;
		return removed;
	}

	public int getRemainingCount() {
		return getCellCount() - getRemovedCount();
	}

	public int getSkillLevel() {
		return skillLevel;
	}

	public int getGameType() {
		return gameType;
	}

	public int getScore() {
		return score;
	}

	public int getBonusCount() {
		// Skill level 2 reports no bonuses, though the stored count still changes.
		if(2 == skillLevel) {
			return 0;
		} else {
			return bonusCount;
		}
	}
	
	/** Whether the game is over due to a score and count limit reached or not */
	public boolean isLimitReached() {
		// Either 3000 points or 3000 uncleared cells ends the game.
		return score >= 3000 || getRemainingCount() >= 3000;
	}

	/** Whether the game is over due to a cleared board or not */
	public boolean isBoardCleared() {
		return cells.length == 0 || getRemovedCount() == cells.length;
	}
	
	/** Whether the game is over or not for any reason, such as having cleared the current
	 * board or having exceeded reaching a limit of 3000 in score or remaining */
	public boolean isGameOver() {
		return isBoardCleared() || isLimitReached();
	}
}
