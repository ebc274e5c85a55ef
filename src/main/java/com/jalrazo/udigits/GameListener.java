/*
 * Callbacks GameBoard fires after a pair clears: match, bonus spent, bonus earned.
 */
package com.jalrazo.udigits;

interface GameListener {

	public void onMatch();
	
	public void onBonusEarned(int bonusCount);
	
	public void onBonusUsed();
	
}
