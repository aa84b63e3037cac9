package com.bradarel.games.puzzle;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.bradarel.conf.GlobleData;

/**
 * Show the interface views.
 * 
 * 
 */
public class ShowFactory {

	/**
	 * Draw the first scene of this game.
	 * 
	 */
	protected static void drawWelcome(Canvas canvas, Welcome w) {
		// Draw the background picture.
		canvas.drawBitmap(w.background, 0, 0, null);

		// Draw the "start" button.
		float left = w.Width / 2 - w.button.getWidth() / 2.0f, top = w.Height / 2;
		// The start button is centred horizontally with its top edge at mid-screen; the later
		// buttons reuse this left edge.
		canvas.drawBitmap(w.button, left, top, null);
		String text = w.getResources().getString(R.string.welcome_start);
		float textX = w.Width / 2 - w.pButton.measureText(text) / 2;
		// The text baseline sits four fifths down the button, which with text scaled to 80% of the
		// button height keeps the glyphs inside it.
		float textY = top + w.button.getHeight() * 4.0f / 5.0f;
		canvas.drawText(text, textX, textY, w.pButton);

		// Draw the "gallery" button.
		top += w.button.getHeight() * 1.5f;
		canvas.drawBitmap(w.button, left, top, null);
		text = w.getResources().getString(R.string.welcome_gallery);
		textX = w.Width / 2 - w.pButton.measureText(text) / 2;
		textY = top + w.button.getHeight() * 4.0f / 5.0f;
		canvas.drawText(text, textX, textY, w.pButton);

		// / 如果允许显示更多游戏的按钮, 显示之
		if (GlobleData.USE_MORE) {
			top += w.button.getHeight() * 1.5f;
			canvas.drawBitmap(w.button, left, top, null);
			text = w.getResources().getString(R.string.menu_more);
			textX = w.Width / 2 - w.pButton.measureText(text) / 2;
			textY = top + w.button.getHeight() * 4.0f / 5.0f;
			canvas.drawText(text, textX, textY, w.pButton);
		}
	}

	/**
	 * Draw the Puzzle Game in the mode of puzzle
	 * 
	 */
	protected static void drawPuzzleBoard(Canvas canvas, Puzzle p) {
		// Draw the background color of the chess.
		canvas.drawColor(p.getResources().getColor(R.color.backgroud));

		// Draw the tiles of the 5 x 4 board.
		for (int i = 0; i < Puzzle.MAX_ROW; i++) {
			for (int j = 0; j < Puzzle.MAX_COL; j++) {
				drawTile(canvas, p, p.PuzzleMap[i][j]);
			}
		}

		// Draw the chosen tile above the others at its dragged position.
		if (p.pv.choosePos != null) {
			// The chosen tile is drawn last so it stays on top, shifted by the drag offset from
			// its resting left and top.
			canvas.drawBitmap(
					p.PuzzleMap[p.pv.choosePos.row][p.pv.choosePos.col].pic,
					p.PuzzleMap[p.pv.choosePos.row][p.pv.choosePos.col].left
							+ p.pv.xMove,
					p.PuzzleMap[p.pv.choosePos.row][p.pv.choosePos.col].top
							+ p.pv.yMove, null);
		}
	}

	/**
	 * Draw the Puzzle Game in the mode of level board
	 * 
	 */
	protected static void drawLevelBoard(Canvas canvas, Puzzle p) {
		// Draw the background picture
		canvas.drawBitmap(p.ShowPic, 0, 0, null);

		// Draw the "start" button.
		float left = p.Width / 2 - p.button.getWidth() / 2.0f, top = p.Height * 2 / 3;
		canvas.drawBitmap(p.button, left, top, null);
		String text = p.getResources().getString(R.string.puzzle_start);
		float textX = p.Width / 2 - p.pButton.measureText(text) / 2;
		float textY = top + p.button.getHeight() * 4.0f / 5.0f;
		canvas.drawText(text, textX, textY, p.pButton);

		// If current level is not start level, draw left.
		if (p.level != 0) {
			// The left arrow is shown only when a previous level exists.
			left = 0;
			// Both arrows sit halfway down the top two thirds of the screen, above the start
			// button.
			top = p.Height * 2 / 3 / 2;
			canvas.drawBitmap(p.left, left, top, null);
		}

		// If the scene is not the last one, draw right.
		if (p.level != GlobleData.imgResource.length - 1) {
			// The right arrow is shown only when the level is not the last index of imgResource,
			// and is aligned to the right screen edge.
			left = p.Width - p.right.getWidth();
			top = p.Height * 2 / 3 / 2;
			canvas.drawBitmap(p.right, left, top, null);
		}
	}

	/**
	 * Draw an inner tile of the board.
	 * 
	 */
	protected static void drawTile(Canvas canvas, Puzzle p, Tile t) {
		// The tile currently being dragged is skipped here so it is not drawn twice, once at its
		// slot and once under the finger.
		if (p.pv.choosePos == null || t.row != p.pv.choosePos.row
				|| t.col != p.pv.choosePos.col) {
			canvas.drawBitmap(t.pic, t.left, t.top, null);
		}
	}

	/**
	 * Draw the bottom picture.
	 * 
	 */
	protected static void drawBottom(Canvas canvas, Puzzle p) {
		canvas.drawBitmap(p.bottom, 0, 0, null);
	}

	/**
	 * The thread of drawing the welcome scene.
	 * 
	 */
	public static class WelcomeBuild implements Runnable {
		private Welcome parent = null;
		private SurfaceHolder surfaceHolder;

		public WelcomeBuild(Welcome p) {
			parent = p;
			surfaceHolder = parent.wv.holder;
		}

		public void run() {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);

				// Drawing holds the holder's lock; unlockCanvasAndPost runs in finally so a failed
				// draw still releases the canvas.
				synchronized (surfaceHolder) {
					drawWelcome(canvas, parent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// lockCanvas may return null when the surface is not ready, so posting only
				// happens for a real canvas.
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * The thread of drawing puzzle board.
	 */
	public static class PuzzleBoardBuild implements Runnable {
		private Puzzle parent = null;
		private SurfaceHolder surfaceHolder;

		public PuzzleBoardBuild(Puzzle p) {
			parent = p;
			surfaceHolder = parent.pv.holder;
		}

		public void run() {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);

				synchronized (surfaceHolder) {
					// The list mode draws the level chooser, the puzzle mode draws the playing board;
					// any other value leaves the canvas undrawn.
					switch (parent.showMode) {
					case Puzzle.MODE_LIST:
						drawLevelBoard(canvas, parent);
						break;
					case Puzzle.MODE_PUZZLE:
						drawPuzzleBoard(canvas, parent);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * The thread of drawing the bottom view.
	 */
	public static class PuzzleBottomBuild implements Runnable {
		private Puzzle parent = null;
		private SurfaceHolder surfaceHolder;

		public PuzzleBottomBuild(Puzzle p) {
			parent = p;
			surfaceHolder = parent.bv.holder;
		}

		public void run() {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);

				synchronized (surfaceHolder) {
					drawBottom(canvas, parent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
