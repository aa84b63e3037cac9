package com.bradarel.games.puzzle;

/** A cell of the puzzle board by row and column. */
public class Position {
	/**
	 * A plain mutable pair; the constructor does not check that it lies on the board.
	 */
	public int row, col;

	public Position(int row, int col) {
		this.row = row;
		this.col = col;
	}
}
