package com.jalrazo.udigits;

import java.util.Random;

/**
 * Holds the state of a single cell of the field
 * 
 *
 */

public class Cell {
	public int level = 1;
	public boolean started = false;

	// the digit 0-9, and whether it was paired away
	public int value;
	public boolean cleared = false;

	// for random
	public int randomOffset = 0;

	private static Random random = new Random();

	public Cell() {
		// Each cell draws its own offset from 0 to 4, since nextInt(5) never returns 5.
		randomOffset = random.nextInt(5);
	}

}
