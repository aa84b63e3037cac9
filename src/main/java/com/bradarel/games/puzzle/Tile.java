package com.bradarel.games.puzzle;

import android.graphics.Bitmap;

/** A cell of the puzzle board and the piece of picture it holds. */
public class Tile {
	/** Cell row and column */
	public int row, col;
	/** Cell bounds on the board */
	public float left, top, right, bottom;
	/** Piece of picture in this cell */
	public Bitmap pic;

	/** The cell at (row, col) of a board of tileWidth x tileHeight cells whose origin is (x0, y0) */
	public Tile(int row, int col, float tileWidth, float tileHeight, float x0, float y0, Bitmap pic) {
		this.row = row;
		this.col = col;
		// Col 2 with tileWidth 100 and x0 10 gives left 210 and right 310. Rows work the same way
		// from y0.
		this.left = x0 + col * tileWidth;
		this.top = y0 + row * tileHeight;
		this.right = left + tileWidth;
		this.bottom = top + tileHeight;
		this.pic = pic;
	}
}
